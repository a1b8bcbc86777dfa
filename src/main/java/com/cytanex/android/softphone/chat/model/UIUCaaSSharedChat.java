package com.cytanex.android.softphone.chat.model;

import com.cytanex.android.softphone.TimeLineEntity;

/**
 * A conversation of a shared UCaaS line, seen by the whole team (EEntityType.UCaaS_Shared).
 */
public class UIUCaaSSharedChat extends AUIConversation {

    public UIUCaaSSharedChat(TimeLineEntity timeLineEntity) {
        super(timeLineEntity);
    }
}
