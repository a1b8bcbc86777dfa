/*
 * Describes a file picked for sending, either a named file with its size or an image paired with a
 * preview file. isImage tells the two apart by whether fileName is null, which holds for the
 * two-File constructor unless setFileName is called later.
 */
package com.cytanex.android.softphone.chat;

import java.io.File;
import java.io.Serializable;

public class ChatMessageAttachmentPreview implements Serializable {
	public String fileName;
	public Long fileSize;
	public File fileToSend;
	public File previewFile;

	public ChatMessageAttachmentPreview(String fileName, Long fileSize, File fileToSend) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileToSend = fileToSend;
	}

	public boolean isImage() {
		return fileName == null;
	}

	/**
	 * Leaves fileName and fileSize null, which makes isImage return true.
	 */
	public ChatMessageAttachmentPreview(File fileToSend, File previewFile) {
		this.fileToSend = fileToSend;
		this.previewFile = previewFile;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public File getFileToSend() {
		return fileToSend;
	}

	public void setFileToSend(File fileToSend) {
		this.fileToSend = fileToSend;
	}

	public File getPreviewFile() {
		return previewFile;
	}

	public void setPreviewFile(File previewFile) {
		this.previewFile = previewFile;
	}
}
