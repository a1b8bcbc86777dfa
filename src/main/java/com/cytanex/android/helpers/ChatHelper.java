package com.cytanex.android.helpers;

import com.cytanex.android.softphone.NGMainTabActivity;
import com.cytanex.android.softphone.chat.AChatGroupDialogActivity;
import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.android.softphone.chat.ChatMessageType;

/**
 * Keeps the chat screens and the timeline up to date when a message is sent or received, and
 * posts the notice of a received message.
 */
public class ChatHelper {

	private static ChatHelper mInstance = null;

	public static synchronized ChatHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ChatHelper();
		}
		return mInstance;
	}

	/**
	 * The number in the form the server and the contact look-ups use: digits only, a 10-digit
	 * number prefixed with 1, an extension appended after a comma ("15551234567,89").
	 */
	public String getCleanNumber(String number) {
		return ConversationHelper.getInstance().getCleanNumber(number);
	}

	/**
	 * After a message of mine was stored: the open chat screen showing its conversation reloads
	 * its messages, and the main screen its pages.
	 */
	public void refreshChatUIs(boolean isOld, ChatMessage message, String myNumber) {
		final AChatGroupDialogActivity chatActivity = LifeCycleHelper.getInstance().getLastChatDialogActivity();
		if (chatActivity != null && message.conversationID != null && message.conversationID.equals(ChatModelHelper.getInstance().getLastOpenedID())) {
			chatActivity.setNeedRefresh(true);
			chatActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					chatActivity.refreshUI();
				}
			});
		}
		if (LifeCycleHelper.getInstance().getMainActivity() != null) {
			LifeCycleHelper.getInstance().getMainActivity().refreshApp();
		}
	}

	/**
	 * A message pushed by the server: posts its notice (channel message, transcription, missed
	 * call or chat message), then the timeline is fetched again. An old message posts nothing.
	 */
	public void refreshAndShowNotification(boolean isOld, String number, ChatMessage message) {
		if (!isOld) {
			if (message.isChannel) {
				NotificationHelper.getInstance().statusNewChannelMessage(message);
			} else if (message._type == ChatMessageType.TRASNCRIPTION) {
				NotificationHelper.getInstance().statusNewTransciptionMessage(message);
			} else if (message.callLogType != null && message.callLogType.contains("missed")) {
				NotificationHelper.getInstance().statusNotifyMissedCall(message);
			} else {
				NotificationHelper.getInstance().statusNewChatMessage(message);
			}
		}
		refreshTL();
	}

	/**
	 * Fetches the timeline again (its reply refreshes the pages of the main screen).
	 */
	public void refreshTL() {
		final NGMainTabActivity mainActivity = LifeCycleHelper.getInstance().getMainActivity();
		if (mainActivity != null) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainActivity.resynchronizeTimeLines();
				}
			});
		}
	}
}
