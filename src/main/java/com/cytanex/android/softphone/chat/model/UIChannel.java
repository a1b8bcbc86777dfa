package com.cytanex.android.softphone.chat.model;

import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.softphone.TimeLineEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel (group conversation, EEntityType.PRIVATE or PUBLIC) with its members.
 */
public class UIChannel extends AUIConversation {

    private List<UIChatContact> mUiChatContactList = new ArrayList<UIChatContact>();

    public UIChannel(TimeLineEntity timeLineEntity) {
        super(timeLineEntity);
    }

    @Override
    public boolean isChannel() {
        return true;
    }

    public List<UIChatContact> getUiChatContactList() {
        return mUiChatContactList;
    }

    /**
     * Asks the server for the channel's properties (blocking; callers run it off the UI thread):
     * "channel getproperties <deviceId> <vmid> <channelId>". The reply holds "name=<name>" and
     * "members=<number>&<number>..." lines (members joined by '&' as in the channel pushes).
     * The members get their names from the contacts.
     */
    public void loadChannelProperties() {
        try {
            String reply = PushAppHelper.getInstance().sendToServer("channel getproperties " + PhoneHelper.getInstance().getDeviceId() + " "
                    + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID);
            if (reply == null)
                return;
            for (String line : reply.split("\n")) {
                line = line.trim();
                if (line.startsWith("name=")) {
                    mConversationName = line.substring("name=".length());
                } else if (line.startsWith("members=")) {
                    List<UIChatContact> members = new ArrayList<UIChatContact>();
                    for (String number : line.substring("members=".length()).split("&")) {
                        if (!number.isEmpty())
                            members.add(new UIChatContact(PhoneHelper.lookUpDisplayNameByNumber(number), number));
                    }
                    mUiChatContactList = members;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
