/*
 * Lists the kinds of chat entry; a ChatMessage starts as TEXT unless _type is changed.
 */
package com.cytanex.android.softphone.chat;

// ===========================================================================
public enum ChatMessageType 
{
	TEXT, 
	CALL,
	FILE,
	AUDIO_TEXT,
	AUDIO,
	VOICEMAIL,
	TRASNCRIPTION,
	FAX,
	UNKNOWN;
}
