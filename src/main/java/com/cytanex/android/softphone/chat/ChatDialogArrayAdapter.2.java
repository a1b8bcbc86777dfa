package com.cytanex.android.softphone.chat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import java.text.CharacterIterator;
import java.text.DateFormatSymbols;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {
	private List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
    private int[] mRowStates;

	private boolean mIsGetMessageFile=false;

    private PlayerAdapter mCurrentPlayerAdapter = null;
    private ImageView     mCurrentPlayButton    = null;
    private ImageView     mCurrentPauseButton   = null;

    private AppCompatActivity mContext;

    public ChatDialogArrayAdapter(AppCompatActivity context ) {
        super(context, ChatDialogArrayAdapter.getID("layout", "chat_message_peer"));
        // add, insert and clear do not refresh the view, so callers must call notifyDataSetChanged
        // themselves.
        setNotifyOnChange(false);
        mContext = context;
    }

    public boolean isGetMessageFile() {
    	return mIsGetMessageFile;
    }
    public void setIsGetMessageFile(boolean isGetMessageFile) {
    	this.mIsGetMessageFile = isGetMessageFile;
    }

    public PlayerAdapter getCurrentPlayerAdapter()
    {
        return mCurrentPlayerAdapter;
    }

    /**
     * Expects a current player and both of its buttons to be set; a null field throws.
     */
    public void pauseCurrentAdapter() {
        ImageView currentPlayButton = mCurrentPlayButton;
        currentPlayButton.setVisibility(View.VISIBLE);
        ImageView currentPauseButton = mCurrentPauseButton;
        currentPauseButton.setVisibility(View.INVISIBLE);
        PlayerAdapter currentPlayerAdapter = mCurrentPlayerAdapter;
        currentPlayerAdapter.pause();
    }

    public void addAll(ChatMessage... items) {
        chatMessageList.addAll(Arrays.asList(items));
        super.addAll(items);
    }

    /**
     * Merges the given list into the adapter. Returns false when the list was
     * empty before or when a message had to be appended at the end.
     */
    public boolean computeList(ArrayList<ChatMessage> list) {
		// Messages are matched by position. getCount() reads chatMessageList, so the insert-or-add
		// choice follows the local list's size.
		boolean nothingAppended = false;
		if(chatMessageList.size() == 0) {
			chatMessageList.addAll(list);
		}
		else {
			nothingAppended = true;
			for(int i =0; i< list.size(); i ++) {
				ChatMessage newChatMessage = list.get(i);
				if(chatMessageList.size() > i  ) {
					if(newChatMessage.equals( chatMessageList.get(i))) {
						//no changed;
                    }
					else {
						if( i  !=  getCount()) {
							// Insert into both the parent adapter and the local list so that both
							// keep the same order.
							insert(newChatMessage, i);
			        		chatMessageList.add(i, newChatMessage);
			        	} else {
			        		add(newChatMessage);
                            nothingAppended = false;
			        	}
					}
					
				} else {
					if( i  !=  getCount()) {
						insert(newChatMessage, i);
		        		chatMessageList.add(i, newChatMessage);
		        	} else {
		        		add(newChatMessage);
                        nothingAppended = false;
		        	}
				}
			}
		}
        return nothingAppended;
	}
    public void add(ChatMessage object) {
    	chatMessageList.add(object);
        super.add(object);
    }
    
    public void clear() {
    	chatMessageList.clear();
        mRowStates = null;
        super.clear();
    }
    
    public int getCount() {
        return this.chatMessageList.size();
    }

    /**
     * Items come from chatMessageList rather than the parent adapter's storage.
     */
    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    private String computeDateString(long i) {
    	Date now = new Date();
		String date;
		// Under a minute shows "now", under an hour shows relative minutes, and anything older
		// shows the full day and time.
		if (now.getTime() - i < 60 * 1000) {
			date = getString("now");
        } else if (now.getTime() - i < 60 * 60 * 1000) {
			date = DateUtils.getRelativeTimeSpanString(i, now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
        } else {
			Calendar dateTime = Calendar.getInstance();
			dateTime.setTimeInMillis(i);
			DateFormatSymbols symbols = new DateFormatSymbols();
			// DAY_OF_WEEK starts at 1 and MONTH at 0, which match the getWeekdays and getMonths
			// arrays.
			String dayOfWeek = symbols.getWeekdays()[dateTime.get(Calendar.DAY_OF_WEEK)];
			String dayOfMonth = String.valueOf(dateTime.get(Calendar.DAY_OF_MONTH));
			String month = symbols.getMonths()[dateTime.get(Calendar.MONTH)];
			// HOUR runs from 0 to 11, and AM_PM supplies the half of the day.
			String hour = String.valueOf(dateTime.get(Calendar.HOUR));
			String minute = String.format("%02d", dateTime.get(Calendar.MINUTE));
			String am_pm = symbols.getAmPmStrings()[dateTime.get(Calendar.AM_PM)];
			date = dayOfWeek + ", " + dayOfMonth + " " + month + " \u2022 "  + hour + ":" + minute + " " + am_pm;
		}
        return date;
	}

    private String computeHourString(long i) {
		Calendar dateTime = Calendar.getInstance();
		dateTime.setTimeInMillis(i);
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		DateFormatSymbols symbols = new DateFormatSymbols();
		return DateUtils.formatDateTime(getContext(), i, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
	}

    public static String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // Divide until the value would no longer round to 1000.0 in the current unit; each step
        // moves to the next prefix. For example, 999950 becomes 999 and prints "1.0 MB", while
        // 1500 prints "1.5 kB".
        while (bytes <= -999950 || bytes >= 999950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

}
