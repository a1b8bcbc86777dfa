package com.cytanex.android.softphone.chat.model;

import com.cytanex.android.softphone.TimeLineEntity;

/**
 * A direct (one-to-one) conversation (EEntityType.DIRECT).
 */
public class UIChat extends AUIConversation {

    public UIChat(TimeLineEntity timeLineEntity) {
        super(timeLineEntity);
    }
}
