/*
 * Sorts ChatMessage objects newest first, using the server-adjusted times from getTimestampMSec.
 */
package com.cytanex.android.softphone.chat;

import java.util.Comparator;

public class ChatMessageTimeComparator implements Comparator<ChatMessage>
{
	// ------------------------------------------------------------------------

	// Orders messages from newest to oldest
	@Override
	public int compare(ChatMessage lhs, ChatMessage rhs) throws ClassCastException
	{

		// A positive difference means rhs is newer and lhs sorts after it; for example, lhs 1000
		// and rhs 2000 give 1. Only the sign is returned, so the long is never cut down to an int.
		long value = rhs.getTimestampMSec() - lhs.getTimestampMSec();

		if (value < 0)
		{
			return (-1);
		}
		else
		{
			if (value > 0)
			{
				return (1);
			}
			else
			{
				return (0);
			}
		}
	}

}
