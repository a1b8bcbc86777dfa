package com.cytanex.android.softphone.contacts;

import java.io.Serializable;

/**
 * An e-mail address of a contact.
 */
public class EmailEntry implements Serializable {

	private String _emailAddr;

	public EmailEntry(String emailAddr) {
		this._emailAddr = emailAddr;
	}

	public String getEmailAddr() {
		return _emailAddr;
	}

}
