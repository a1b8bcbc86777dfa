/*
 * Holds a serializable phone number together with its label and a flag that marks it as a Centrex
 * extension. Equality and hash depend on the number alone.
 */
package com.cytanex.android.softphone.contacts;

import java.io.Serializable;

public class PhoneEntry implements Serializable {

	private String _phoneNumber;
	private String _phoneNumberLabel;
	private boolean _isCentrexExtension = false;
	
	public PhoneEntry(String phoneNumber, String phoneNumberLabel) {
		this._phoneNumber = phoneNumber;
		this._phoneNumberLabel = phoneNumberLabel;
	}

	public PhoneEntry(String phoneNumber, String phoneNumberLabel, boolean isCentrexExtension) {
		this._phoneNumber = phoneNumber;
		this._phoneNumberLabel = phoneNumberLabel;
		this._isCentrexExtension = isCentrexExtension;
	}

    /**
     * Only the numbers are compared, so entries with the same number and different labels are
     * equal, and a HashSet keeps one of them. If the other entry's number is null, the method
     * falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PhoneEntry) {
            PhoneEntry other = (PhoneEntry) o;
            if (other.getPhoneNumber() != null)
                return other.getPhoneNumber().equals(_phoneNumber);
        }
        return super.equals(o);
    }

    /**
     * This agrees with equals: entries with equal non-null numbers get the same hash.
     */
    @Override
    public int hashCode() {
        if (_phoneNumber != null)
            return _phoneNumber.hashCode();
        return super.hashCode();
    }

    public String getPhoneNumber() {
		return _phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this._phoneNumber = phoneNumber;
	}

	public String getPhoneNumberLabel() {
		return _phoneNumberLabel;
	}

	public void setPhoneNumberLabel(String phoneNumberLabel) {
		this._phoneNumberLabel = phoneNumberLabel;
	}
	
	public void setIsCentrexExtension(boolean isExtension) {
		this._isCentrexExtension = isExtension;
	}
	
	public boolean isCentrexExtension() {
		return _isCentrexExtension;
	}

}
