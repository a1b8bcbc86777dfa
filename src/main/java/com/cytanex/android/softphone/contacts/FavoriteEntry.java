package com.cytanex.android.softphone.contacts;

import java.io.Serializable;

/**
 * A favourite from the server's favourites feed (lines "number|label|order"). ConversationHelper
 * keeps them in FAVORITE_SER and maps them by number.
 */
public class FavoriteEntry implements Serializable {

	public String mPhoneNumber;
	private String mLabel;
	private int mOrder = 0;

	public FavoriteEntry(String phoneNumber, String label) {
		this.mPhoneNumber = phoneNumber;
		this.mLabel = label;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setOrder(int order) {
		this.mOrder = order;
	}

}
