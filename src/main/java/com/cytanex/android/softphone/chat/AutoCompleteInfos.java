package com.cytanex.android.softphone.chat;

/**
 * A destination of a group being built: search key (lower-cased name without accents), name shown
 * in its token, contact id and an extra value. Two of them are equal when their contact ids are.
 */
public class AutoCompleteInfos {
    String _key;
    String _displayName;
    String _contactId;
    String _extra;

    public AutoCompleteInfos(String key, String displayName, String contactId, String extra) {
        _key = key;
        _displayName = displayName;
        _contactId = contactId;
        _extra = extra;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AutoCompleteInfos) {
            return _contactId != null && _contactId.equals(((AutoCompleteInfos) obj)._contactId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (_contactId != null) ? _contactId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return _displayName;
    }
}
