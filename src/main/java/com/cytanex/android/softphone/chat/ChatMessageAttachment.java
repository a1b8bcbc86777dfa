/*
 * Describes one attachment of a ChatMessage: a reference back to the parent message, plus the file
 * name, size, index, and old and get-file flags. The three-argument constructor makes a text-only
 * entry, while the five-argument one describes a file at position indexFile. Each accessor reads
 * or writes its public field directly.
 */
package com.cytanex.android.softphone.chat;

import java.io.Serializable;

public class ChatMessageAttachment implements Serializable {
	/**
	 * A plain serializable field, so serializing an attachment also writes out its parent message.
	 */
	public ChatMessage mParentMessage;

	public int indexFile;
	public String baseFilesname;
	public String message;
	public Integer attachedFileSize;
	public String attachedFilename;
	public String audioFilename;
	public boolean isOld = false;
	public boolean isGetFile = false;

	public ChatMessageAttachment(ChatMessage parentMessage, String baseFilesname, String message) {
		this.mParentMessage = parentMessage;
		this.baseFilesname = baseFilesname;
		this.message = message;
	}

	/**
	 * The size is an Integer and may be null; indexFile is the file's position within the parent's
	 * attachments.
	 */
	public ChatMessageAttachment(ChatMessage parentMessage, String baseFilesname, String filename, int indexFile, Integer size) {
		this.mParentMessage = parentMessage;
		this.indexFile = indexFile;
		this.baseFilesname = baseFilesname;
		this.attachedFilename = filename;
		this.attachedFileSize = size;
	}

	public String getAttachedFilename() {
		return attachedFilename;
	}

	public void setAttachedFilename(String attachedFilename) {
		this.attachedFilename = attachedFilename;
	}

	public Integer getAttachedFileSize() {
		return attachedFileSize;
	}

	public void setAttachedFileSize(Integer attachedFileSize) {
		this.attachedFileSize = attachedFileSize;
	}

	public String getAudioFilename() {
		return audioFilename;
	}

	public void setAudioFilename(String audioFilename) {
		this.audioFilename = audioFilename;
	}

	public String getBaseFilesname() {
		return baseFilesname;
	}

	public void setBaseFilesname(String baseFilesname) {
		this.baseFilesname = baseFilesname;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isOld() {
		return isOld;
	}

	public void setOld(boolean isOld) {
		this.isOld = isOld;
	}

	public boolean isGetFile() {
		return isGetFile;
	}

	public void setGetFile(boolean isGetFile) {
		this.isGetFile = isGetFile;
	}

}
