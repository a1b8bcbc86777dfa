/*
 * Adds a group-chat options menu on top of AChatGroupDialogActivity for leaving the conversation,
 * opening its info screen, and muting or unmuting it. Which mute items are visible follows the
 * muted flag of the conversation that ChatModelHelper holds for mConversationID. When offline,
 * each action only shows a toast. Otherwise the server actions build one text command from the
 * device id, the stored "vmid" preference and the conversation id, and pass it to
 * ExecuteCommandsFragment. Leaving then closes the activity, while mute changes call
 * invalidateOptionsMenu so onPrepareOptionsMenu runs again.
 */
package com.cytanex.android.softphone.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.ConversationInfosActivity;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import java.util.ArrayList;
import java.util.List;

public class ChatGroupDialogActivity extends AChatGroupDialogActivity
{
	private static final String TAG = "ChatGroupDialogActivity";

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.chat_group_menu, menu);

		return (true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The items are adjusted only when the conversation is known; a muted conversation shows
		// action_chat_muted and action_chat_unmute and hides action_chat_mute.
		if ((mConversationID != null) && (ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null))
		{
			menu.findItem(R.id.action_chat_muted).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
			menu.findItem(R.id.action_chat_mute).setVisible(!ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
			menu.findItem(R.id.action_chat_unmute).setVisible(ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			onBackPressed();
		}
		else
		{
			switch (item.getItemId())
			{
				case R.id.action_chat_leave:

					if (!ConnectionHelper.getInstance().isConnected())
					{
						NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
					}
					else
					{
						try
						{
							List<String> list = new ArrayList<String>();

							// Produces "channel leave <deviceId> <vmid> <conversationId> false",
							// with single spaces between the parts.
							String command = "channel leave " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID + " false";

							list.add(command);

							// The one-item list is turned into an array because the fragment takes
							// a String[].
							String[] listCommand = new String[list.size()];
							listCommand = list.toArray(listCommand);

							ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_LEAVE", listCommand);

							// The activity closes right after the command is handed over, without
							// waiting for its outcome.
							finish();

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					return true;

				case R.id.action_chat_infos:

					{
						if (!ConnectionHelper.getInstance().isConnected())
						{
							NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
						}
						else
						{
							Intent intentConvInfos = new Intent(ChatGroupDialogActivity.this, ConversationInfosActivity.class);
							intentConvInfos.putExtra("TAG_INTENT_CONVID", mConversationID);
							// The info screen gets the conversation id as an extra and is started
							// for a result with request code 47.
							startActivityForResult(intentConvInfos, 47);
						}
					}

					return true;

				case R.id.action_chat_mute:
				{
					if (!ConnectionHelper.getInstance().isConnected())
					{
						NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
					}
					else
					{
						try
						{
							List<String> list = new ArrayList<String>();

							// Mute and unmute send the same verb and the same fragment key; only
							// the trailing true or false differs.
							String command = "conversation mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
									+ mConversationID + " " + true;

							list.add(command);

							String[] listCommand = new String[list.size()];
							listCommand = list.toArray(listCommand);

							ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", listCommand);

							// Makes onPrepareOptionsMenu run again, so item visibility follows the
							// muted flag currently stored in ChatModelHelper.
							invalidateOptionsMenu();

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				return true;

				case R.id.action_chat_unmute:

					if (!ConnectionHelper.getInstance().isConnected())
					{
						NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
					}
					else
					{
						try
						{
							List<String> list = new ArrayList<String>();

							String command = "conversation mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
									+ mConversationID + " " + false;

							list.add(command);

							String[] listCommand = new String[list.size()];
							listCommand = list.toArray(listCommand);

							ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", listCommand);

							invalidateOptionsMenu();

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					return true;

				default:
					// Items not handled here go to the base class.
					return super.onOptionsItemSelected(item);
			}
		}

		// Reached only for the home button, which is reported as consumed after onBackPressed.
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

}
