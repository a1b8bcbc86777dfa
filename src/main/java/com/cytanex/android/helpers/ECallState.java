/*
 * Enumerates the call states: none, phone call, WebRTC phone call, and video call.
 */
package com.cytanex.android.helpers;

public enum ECallState {
	NO_CALL,
	PHONE_CALL,
	PHONE_CALL_WEBRTC,
	VIDEO_CALL
}
