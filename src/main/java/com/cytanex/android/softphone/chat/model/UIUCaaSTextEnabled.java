package com.cytanex.android.softphone.chat.model;

import com.cytanex.android.softphone.TimeLineEntity;

/**
 * A conversation of a text-enabled external UCaaS number, seen by the team (EEntityType.UCaaS_ExternalTextEnabled).
 */
public class UIUCaaSTextEnabled extends AUIConversation {

    public UIUCaaSTextEnabled(TimeLineEntity timeLineEntity) {
        super(timeLineEntity);
    }
}
