package com.cytanex.android.softphone.contacts;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A contact: a phone-book contact (id from the contacts provider) or a company directory entry
 * (id "x" + extension, its first number the extension). The company directory is written to disk
 * with ObjectOutputStream, so it is Serializable. Two entries are equal when their ids are.
 */
public class ContactEntry implements Serializable {

	private String _id;
	private String _displayName;
	private String _familyName;
	private String _givenName;
	private String _photoURI;
	private boolean _hasPhoneNumber = false;
	private boolean _isITT = false;
	private ArrayList<PhoneEntry> _phoneNumbers = new ArrayList<PhoneEntry>();
	private ArrayList<EmailEntry> _emails = new ArrayList<EmailEntry>();

	public ContactEntry(String id) {
		this._id = id;
	}

	public ContactEntry(String id, String displayName) {
		this._id = id;
		this._displayName = displayName;
	}

	public ContactEntry(String id, String displayName, PhoneEntry phoneEntry) {
		this._id = id;
		this._displayName = displayName;
		addPhoneNumber(phoneEntry);
	}

	public String getId() {
		return _id;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		this._displayName = displayName;
	}

	public void setFamilyName(String familyName) {
		this._familyName = familyName;
	}

	public void setGivenName(String givenName) {
		this._givenName = givenName;
	}

	public void setPhotoURI(String photoURI) {
		this._photoURI = photoURI;
	}

	public ArrayList<PhoneEntry> getPhoneNumbers() {
		return _phoneNumbers;
	}

	public void setPhoneNumbers(ArrayList<PhoneEntry> phoneNumbers) {
		this._phoneNumbers = (phoneNumbers != null) ? phoneNumbers : new ArrayList<PhoneEntry>();
	}

	public void addPhoneNumber(PhoneEntry phoneEntry) {
		_phoneNumbers.add(phoneEntry);
	}

	/**
	 * The number at this index, or null when there is none.
	 */
	public PhoneEntry getPhoneNumber(int index) {
		if (index < 0 || index >= _phoneNumbers.size())
			return null;
		return _phoneNumbers.get(index);
	}

	/**
	 * The number to reach the contact in the app: the company extension. Never null; its number
	 * is null when the contact has no extension.
	 */
	public PhoneEntry getITTPhoneNumber() {
		for (PhoneEntry phoneEntry : _phoneNumbers) {
			if (phoneEntry.isCentrexExtension())
				return phoneEntry;
		}
		return new PhoneEntry(null, null);
	}

	/**
	 * Label of the contact's number equal to this one (separators ignored), or "" when none.
	 */
	public String getPhoneLabel(String number) {
		if (number != null) {
			String digits = number.replaceAll("[^0-9*#,]", "");
			for (PhoneEntry phoneEntry : _phoneNumbers) {
				String entryNumber = phoneEntry.getPhoneNumber();
				if (entryNumber != null && (entryNumber.equals(number) || entryNumber.replaceAll("[^0-9*#,]", "").equals(digits))) {
					return (phoneEntry.getPhoneNumberLabel() != null) ? phoneEntry.getPhoneNumberLabel() : "";
				}
			}
		}
		return "";
	}

	/**
	 * True when the provider said so or the entry holds a number.
	 */
	public boolean hasPhoneNumber() {
		return _hasPhoneNumber || !_phoneNumbers.isEmpty();
	}

	public void setHasPhoneNumber(boolean hasPhoneNumber) {
		this._hasPhoneNumber = hasPhoneNumber;
	}

	public boolean isITT() {
		return _isITT;
	}

	public void setITT(boolean isITT) {
		this._isITT = isITT;
	}

	public void addEmail(EmailEntry emailEntry) {
		_emails.add(emailEntry);
	}

	/**
	 * The e-mail at this index, or null when there is none.
	 */
	public EmailEntry getEmail(int index) {
		if (index < 0 || index >= _emails.size())
			return null;
		return _emails.get(index);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ContactEntry) {
			ContactEntry other = (ContactEntry) o;
			if (_id != null)
				return _id.equals(other._id);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return (_id != null) ? _id.hashCode() : super.hashCode();
	}
}
