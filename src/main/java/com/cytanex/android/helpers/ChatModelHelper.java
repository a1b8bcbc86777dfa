package com.cytanex.android.helpers;

import com.cytanex.android.softphone.TimeLineEntity;
import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIChannel;
import com.cytanex.android.softphone.chat.model.UIChat;
import com.cytanex.android.softphone.chat.model.UIChatMessage;
import com.cytanex.android.softphone.chat.model.UIUCaaSChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSSharedChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSTextEnabled;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The conversations of the timeline by conversation id, as the chat screens, notifications and
 * message download use them, and the id of the conversation opened last.
 */
public class ChatModelHelper {

	private static ChatModelHelper mInstance = null;

	private ConcurrentHashMap<String, AUIConversation> mMapConversations = new ConcurrentHashMap<String, AUIConversation>();
	private String mLastOpenedID = null;

	public static synchronized ChatModelHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ChatModelHelper();
		}
		return mInstance;
	}

	/**
	 * The conversation with this id, or null when neither the timeline nor its creation or opening
	 * brought it.
	 */
	public AUIConversation getAUIConversation(String conversationID) {
		if (conversationID == null)
			return null;
		return mMapConversations.get(conversationID);
	}

	/**
	 * Builds one conversation per conversation entry of the timeline, by its type. A conversation
	 * already known keeps its object (and so its message markers) and takes the new values.
	 * Entries of other types (onboarding, OPN, rating cards) are not conversations.
	 */
	public synchronized void initWithTimeLine(List<TimeLineEntity> timeLineEntities) {
		for (TimeLineEntity entity : timeLineEntities) {
			if (entity.getConversationID() == null || entity.getEEntityType() == null)
				continue;
			AUIConversation known = mMapConversations.get(entity.getConversationID());
			AUIConversation conversation;
			switch (entity.getEEntityType()) {
				case DIRECT:
					conversation = (known instanceof UIChat) ? known : new UIChat(entity);
					break;
				case PRIVATE:
				case PUBLIC:
					conversation = (known instanceof UIChannel) ? known : new UIChannel(entity);
					break;
				case UCaaS_Personal:
					conversation = (known instanceof UIUCaaSChat) ? known : new UIUCaaSChat(entity);
					break;
				case UCaaS_Shared:
					conversation = (known instanceof UIUCaaSSharedChat) ? known : new UIUCaaSSharedChat(entity);
					break;
				case UCaaS_ExternalTextEnabled:
					conversation = (known instanceof UIUCaaSTextEnabled) ? known : new UIUCaaSTextEnabled(entity);
					break;
				default:
					continue;
			}
			if (conversation == known)
				conversation.update(entity);
			mMapConversations.put(entity.getConversationID(), conversation);
		}
	}

	/**
	 * Holds a conversation once it is created or opened, before a timeline lists it: a channel, else
	 * a direct conversation (of the current line when logged in to UCaaS). Its id stands for its
	 * number, as the box of its messages, until the next timeline gives it its values.
	 */
	public synchronized void holdConversation(String conversationID, boolean isChannel) {
		if (conversationID == null || mMapConversations.containsKey(conversationID))
			return;
		TimeLineEntity entity = new TimeLineEntity();
		entity.setConversationID(conversationID);
		entity.setConversationNumber(conversationID);
		entity.setEEntityType(isChannel ? TimeLineEntity.EEntityType.PRIVATE
				: UCaaSHelper.getInstance().isLoggedInUCaaS() ? TimeLineEntity.EEntityType.UCaaS_Personal : TimeLineEntity.EEntityType.DIRECT);
		initWithTimeLine(Collections.singletonList(entity));
	}

	/**
	 * A message stored in its conversation: a downloaded one becomes the last downloaded message
	 * when it is newer than it, and the oldest message when it is older than it; one of mine (not
	 * downloaded) becomes the last uploaded message.
	 */
	public void addNewMessage(boolean isDownloaded, ChatMessage message) {
		AUIConversation conversation = getAUIConversation(message.conversationID);
		if (conversation == null)
			return;
		if (isDownloaded) {
			UIChatMessage last = conversation.getLastDownloadedMessage();
			if (last == null || message.getTimestampMSec() >= last.getChatMessage().getTimestampMSec()) {
				conversation.setLastDownloadedMessage(new UIChatMessage(message));
			}
			UIChatMessage oldest = conversation.getOldestMessage();
			if (oldest == null || message.getTimestampMSec() < oldest.getChatMessage().getTimestampMSec()) {
				conversation.setOldestMessage(new UIChatMessage(message));
			}
		} else {
			conversation.setLastUploadedMessage(new UIChatMessage(message));
		}
	}

	public void setLastOpenedID(String conversationID) {
		this.mLastOpenedID = conversationID;
	}

	public String getLastOpenedID() {
		return mLastOpenedID;
	}

	/**
	 * Forgets every conversation (logout).
	 */
	public synchronized void clearModel() {
		mMapConversations.clear();
		mLastOpenedID = null;
	}
}
