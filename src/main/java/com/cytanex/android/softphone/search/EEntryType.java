package com.cytanex.android.softphone.search;

import com.cytanex.R;

/**
 * Enum for the layout type of different entries in search contacts
 * content is also set here for tag reference
 *
 */
public enum EEntryType {
    CONTACT(R.id.CONTACT_ENTRY),
    CALL(R.id.CALL_LOG_ENTRY),
    CHAT(R.id.CHAT_LOG_ENTRY),

    //dummytypes
    EXPAND_CONTACTS(R.id.SEARCH_EXPAND_CONTACTS),
    EXPAND_CALLS(R.id.SEARCH_EXPAND_CALLS),
    EXPAND_CHAT(R.id.SEARCH_EXPAND_CHAT),

    REDUCE_CONTACTS(R.id.SEARCH_REDUCE_CONTACTS),
    REDUCE_CALLS(R.id.SEARCH_REDUCE_CALLS),
    REDUCE_CHAT(R.id.SEARCH_REDUCE_CHAT);

    int mTagKey = -1;

    /**
     * Tag keys are resource ids because View.setTag(int, Object) accepts only application resource
     * ids as keys.
     */
    EEntryType(int tagKey){
        mTagKey = tagKey;
    }

    public int getTagKey(){
        return mTagKey;
    }
}
