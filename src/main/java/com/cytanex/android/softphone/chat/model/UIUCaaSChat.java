package com.cytanex.android.softphone.chat.model;

import com.cytanex.android.softphone.TimeLineEntity;

/**
 * A conversation of the user's own UCaaS line with one number (EEntityType.UCaaS_Personal).
 */
public class UIUCaaSChat extends AUIConversation {

    public UIUCaaSChat(TimeLineEntity timeLineEntity) {
        super(timeLineEntity);
    }
}
