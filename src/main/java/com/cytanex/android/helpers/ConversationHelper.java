/*
 * Keeps the app's conversation state in one Observable singleton: the timeline and favorites lists
 * parsed from '|'-separated server text, the chat messages of each conversation, and the sends
 * that failed to upload. Timeline, favorites and failed sends are saved with Java serialization in
 * the app files directory and read back at startup; on success each synchronize call rebuilds its
 * list, saves it and notifies observers. Each chat message lives on disk as files sharing one base
 * filename ('<seconds>_<number>_<five letters>') in conversation/<boxNumber>: a .vm properties
 * file, an optional .txt body, audio and attachments. The send methods write those files, register
 * the message in three indexes (by conversation, by base filename, by random id) and upload; the
 * receive and restore paths rebuild ChatMessage objects from the same files through
 * getChatMessage. A one-permit semaphore makes file writes and a conversation's first restore run
 * one at a time.
 */
package com.cytanex.android.helpers;

import android.os.SystemClock;

import com.cytanex.android.softphone.TimeLineEntity;
import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.android.softphone.chat.ChatMessageAttachment;
import com.cytanex.android.softphone.chat.ChatMessageType;
import com.cytanex.android.softphone.chat.FailedChatMessage;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIChatMessage;
import com.cytanex.android.softphone.contacts.FavoriteEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;


/**
 * Only getInstance creates the object, so every caller shares the same caches. After each timeline
 * or favorites rebuild the code calls setChanged before notifyObservers, because
 * Observable.notifyObservers does nothing unless the changed flag is set.
 */
public class ConversationHelper extends Observable {

	/**
	 * Token positions in one '|'-separated line of the timeline feed read by parseTimeLineFeed.
	 * Positions 0 to 12 must be present, and positions 6 and 7 must be numbers, or the line is
	 * dropped; a bad or missing position 13 only leaves the data type unset; position 14 is read
	 * only when the line splits into exactly 15 tokens. String.split drops trailing empty tokens,
	 * so a line ending in '||' yields fewer tokens than it has separators.
	 */
	public final static int INDEX_COLUMN_CONV_ID = 0;
	public final static int INDEX_COLUMN_CONV_NAME = 1;
	public final static int INDEX_COLUMN_CONV_NUMBER = 2;
	public final static int INDEX_COLUMN_MSG_TYPE = 3;
	public final static int INDEX_COLUMN_CONV_STARED = 4;
	public final static int INDEX_COLUMN_CONV_MUTED = 5;
	public final static int INDEX_COLUMN_CONV_UNREAD_COUNT = 6;
	public final static int INDEX_COLUMN_LASTTIME_EVENT = 7;

	// Desc channel
	public final static int INDEX_COLUMN_3RD_ICON_NUMBER = 8;
	public final static int INDEX_COLUMN_2ND_ICON_NUMBER = 9;
	public final static int INDEX_COLUMN_1ST_ICON_NUMBER = 10;

	// Direct conv
	public final static int INDEX_COLUMN_LAST_OWNER_NAME_EVENT = 11;
	public final static int INDEX_COLUMN_LAST_OWNER_NUMBER_EVENT = 12;
	public final static int INDEX_COLUMN_MSG_DESC_TYPE = 13;
	public final static int INDEX_COLUMN_MSG_DESC_DATA = 14;

	/**
	 * Box folder used by uploadAndDeleteMessage, so a message sent that way gets its files under
	 * conversation/TEMP rather than in a conversation folder and is not added to any index.
	 */
	private static final String TEMP_FOLDER = "TEMP";

	/**
	 * Root folder name under the app files directory; each conversation's files sit in
	 * conversation/<boxNumber>, and the same relative path is handed to PushAppHelper for uploads.
	 */
	public final static String conversationDirectory = "conversation";
	private int baseFilename;
	private static ConversationHelper mInstance;

	/**
	 * Box numbers whose folder restoreConversationMessages has already scanned. Entries are only
	 * added, so each folder is read from disk once for the life of the singleton; later changes
	 * reach memory only through the send and receive methods.
	 */
	private volatile CopyOnWriteArrayList<String> mListConversationIDRestored = new CopyOnWriteArrayList<String>();

	private volatile ConcurrentMap<String, Properties> mMapConversationPropsByID = new ConcurrentHashMap<String, Properties>();

	/**
	 * Index from base filename to message. newMessage and restoreConversationMessages consult it
	 * to give a rebuilt message the id of the one it replaces and to remove that older object from
	 * the conversation list.
	 */
	private volatile ConcurrentMap<String, ChatMessage> mMapChatMsgByBasefileName = new ConcurrentHashMap<String, ChatMessage>();

	/**
	 * Messages of each conversation keyed by box number. Copy-on-write lists let one thread
	 * iterate a conversation while another adds or removes a message without a
	 * ConcurrentModificationException; getChatMessages and the getMessageFile methods hand out
	 * copies of them.
	 */
	private volatile ConcurrentMap<String, CopyOnWriteArrayList<ChatMessage>> mMapChatMsgsByConversationID = new ConcurrentHashMap<String, CopyOnWriteArrayList<ChatMessage>>();
	
	private volatile CopyOnWriteArrayList<String> _newMsgNumberList = new CopyOnWriteArrayList<String>();
	
	/**
	 * Index from random message id to message. Only the send methods put entries here;
	 * deleteCachedMessage and the two resend methods remove them.
	 */
	private ConcurrentMap<Integer, ChatMessage> mMapChatMsgByMsgID = new ConcurrentHashMap<Integer, ChatMessage>();

	
	/**
	 * One permit guards conversation files. writeToFileChat and restoreConversationMessages take
	 * it; readFileChat takes it only when asked, because restoreConversationMessages reads text
	 * files through getChatMessage while it already holds the permit and a Semaphore is not
	 * reentrant.
	 */
	private Semaphore mFileLock = new Semaphore(1);

	private ConversationHelper() {
	}

	// *****************************************************************************************************************
	// Timeline Api
	// *****************************************************************************************************************
	private ConcurrentMap<String, TimeLineEntity> mMapTimeLineEntities = new ConcurrentHashMap<String, TimeLineEntity>();
	/**
	 * Timeline list in feed order; synchronizeTimeLineFeed clears and refills it,
	 * deserializeTimeline replaces it, and getTimeLineEntities returns this same object. The ID
	 * map above is filled alongside it by both rebuild methods and is not cleared by either, so an
	 * ID missing from a newer feed still resolves to its last entity.
	 */
	private CopyOnWriteArrayList<TimeLineEntity> mTimeLineEntities = new CopyOnWriteArrayList<TimeLineEntity>();
	/**
	 * Subset of the timeline whose entities are starred, rebuilt in the same pass as the unread
	 * counters.
	 */
	private CopyOnWriteArrayList<TimeLineEntity> mStarredTimeLineEntities = new CopyOnWriteArrayList<TimeLineEntity>();
	/**
	 * Favorites list and, below, its index by phone number; synchronizeFavorites refills both
	 * together.
	 */
	private CopyOnWriteArrayList<FavoriteEntry> mFavoritesEntries = new CopyOnWriteArrayList<FavoriteEntry>();
	private ConcurrentMap<String, FavoriteEntry> mMapFavoritesEntities = new ConcurrentHashMap<String, FavoriteEntry>();

	/**
	 * Sends whose upload reported failure, each added by a send method and written to disk right
	 * away so the resend methods can reload them after a restart.
	 */
	private CopyOnWriteArrayList<FailedChatMessage> mFailedChatMessageList = new CopyOnWriteArrayList<FailedChatMessage>();

	/**
	 * Count of timeline entities with a non-zero unread count, not the sum of their unread
	 * messages: two conversations with 3 and 5 unread give 2. mUnreadFavoriteCount counts the same
	 * way over starred entities only.
	 */
	private int mUnreadTimeLineCount;
	private int mUnreadFavoriteCount;

	/**
	 * Server commands in this class share one shape, 'conversation <verb> <deviceId> <vmid>'
	 * followed by any arguments. When the vmid preference is unset, string concatenation writes
	 * the word null in its place.
	 */
	public String getTimeLineFeed() throws Exception {
		return PushAppHelper.getInstance().sendToServer("conversation gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null));
	}

	// **************************************** Time line accessors *****************************************************

	public TimeLineEntity getTimeLineEntityByID(String conversationID) {
		return mMapTimeLineEntities.get(conversationID);
	}

	public FavoriteEntry getFavoriteEntryByNumber(String conversationNumber) {
		return mMapFavoritesEntities.get(conversationNumber);
	}

	/**
	 * Reloads the saved timeline and favorites, then asks UserHelper for the small picture of
	 * every number the timeline shows: the conversation number for a DIRECT entity, and the three
	 * icon numbers for any other type. Counters and the starred list are not rebuilt here;
	 * loadCachedTimeLineFeed does that from the list this call leaves in mTimeLineEntities.
	 */
	public void loadCachedMainActivity() {
		deserializeTimeline();
		deserializeFavorites();
		try {
			List<String> listShortNames = new ArrayList<String>();
			for (TimeLineEntity entity : mTimeLineEntities) {
				if (entity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT)) {
					listShortNames.add(entity.getConversationNumber());
				} else {
					listShortNames.add(entity.getFirstIconeNumber());
					listShortNames.add(entity.getSecondIconeNumber());
					listShortNames.add(entity.getThirdIconeNumber());
				}
			}

			// One catch surrounds both loops, so a failure for any number ends the remaining
			// picture requests.
			for (String shortName : listShortNames) {
				UserHelper.getInstance().getSmallPictureDrawable(shortName, LifeCycleHelper.getInstance().getAppContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * File names in the app files directory for the three serialized lists; each serialize and
	 * deserialize pair must use the same name.
	 */
	private static String TIMELINE_SER = "TIMELINE_SER";
	private static String FAVORITE_SER = "FAVORITE_SER";
	private static String FAILED_CHAT_MESSAGES_SER = "FAILED_CHAT_MESSAGES_SER";

	// *****************************************************************************************************************
	// Timeline
	// *****************************************************************************************************************

	public boolean deserializeFavorites() {
		// Replaces the favorites list with the saved one and indexes it by phone number. The map
		// is added to rather than cleared, so an entry with a repeated phone number overwrites the
		// earlier one. If reading fails, the list reference stays as it was and false is returned.
		boolean isDeserializSuccess = true;
		File appFilesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

		try {
			mFavoritesEntries = (CopyOnWriteArrayList<FavoriteEntry>) RBBUtils.readObject(new File(appFilesDir + File.separator + FAVORITE_SER));

			// build map
			if (mFavoritesEntries != null) {
				for (FavoriteEntry entry : mFavoritesEntries) {
					mMapFavoritesEntities.put(entry.getPhoneNumber(), entry);
				}
			}
		} catch (Exception e) {
			isDeserializSuccess = false;
			e.printStackTrace();

		}
		return isDeserializSuccess;
	}

	/**
	 * Replaces the timeline list with the saved one and indexes it by conversation ID. A missing
	 * file returns false silently; other failures are printed. In both cases the previous list
	 * stays in place, because the assignment is the statement that fails.
	 */
	public boolean deserializeTimeline() {
		boolean isDeserializSuccess = true;
		File appFilesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

		try {
			mTimeLineEntities = (CopyOnWriteArrayList<TimeLineEntity>) RBBUtils.readObject(new File(appFilesDir + File.separator + TIMELINE_SER));

			// Start deserial iterate give map by conv id
			if (mTimeLineEntities != null) {
				for (TimeLineEntity timeLineEntity : mTimeLineEntities) {
					mMapTimeLineEntities.put(timeLineEntity.getConversationID(), timeLineEntity);
				}
			}
		} catch (FileNotFoundException fe) {
			isDeserializSuccess = false;
		} catch (Exception e) {
			isDeserializSuccess = false;
			e.printStackTrace();
		}
		return isDeserializSuccess;
	}

	/**
	 * Writes the whole failed-send list, replacing the previous file. The send methods call it
	 * right after each add, and both resend methods call it once they have rebuilt the list, so
	 * the file follows memory.
	 */
	private boolean serializeFailedChatMessages() {
		boolean isSerialisationSucess = true;
		File appFilesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(appFilesDir + File.separator + FAILED_CHAT_MESSAGES_SER));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(mFailedChatMessageList);
			out.close();
			fos.close();
		} catch (FileNotFoundException fe) {
			isSerialisationSucess = false;
		} catch (Exception e) {
			e.printStackTrace();
			isSerialisationSucess = false;
		}

		return isSerialisationSucess;
	}

	/**
	 * Replaces the in-memory failed-send list with the saved one. Both resend methods start with
	 * it, so the file is their source; that works because every add to the list is followed by
	 * serializeFailedChatMessages. On failure the current list stays.
	 */
	public boolean deserializeFailedChatMessages() {
		boolean isDeserializSuccess = true;
		File appFilesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

		try {
			mFailedChatMessageList = (CopyOnWriteArrayList<FailedChatMessage>) RBBUtils.readObject(new File(appFilesDir + File.separator + FAILED_CHAT_MESSAGES_SER));
		} catch (FileNotFoundException fe) {
			isDeserializSuccess = false;
		} catch (Exception e) {
			isDeserializSuccess = false;
			e.printStackTrace();

		}
		return isDeserializSuccess;
	}

	// *****************************************************************************************************************
	// Favorite
	// *****************************************************************************************************************

	private boolean serializeFavorites() {
		// Same pattern as serializeFailedChatMessages, for the favorites list that
		// synchronizeFavorites has just rebuilt.
		boolean isSerialisationSucess = true;
		File appFilesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(appFilesDir + File.separator + FAVORITE_SER));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(mFavoritesEntries);
			out.close();
			fos.close();
		} catch (FileNotFoundException fe) {
			isSerialisationSucess = false;
		} catch (Exception e) {
			e.printStackTrace();
			isSerialisationSucess = false;
		}

		return isSerialisationSucess;
	}

	/**
	 * Writes the timeline list that synchronizeTimeLineFeed has just rebuilt, so
	 * deserializeTimeline can restore it on the next start.
	 */
	private boolean serializeTimeline() {
		boolean isSerialisationSucess = true;
		File appFilesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(appFilesDir + File.separator + TIMELINE_SER));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(mTimeLineEntities);
			out.close();
			fos.close();
		} catch (FileNotFoundException fe) {
			isSerialisationSucess = false;
		} catch (Exception e) {
			e.printStackTrace();
			isSerialisationSucess = false;
		}

		return isSerialisationSucess;
	}

	/**
	 * Rebuilds the starred list, both unread counters and the ID map from whatever
	 * mTimeLineEntities holds, usually the list deserializeTimeline just read. Example: three
	 * entities, a starred one with 2 unread, an unstarred one with 1 unread and one with 0, give
	 * mUnreadTimeLineCount 2 and mUnreadFavoriteCount 1. Observers are notified only if the whole
	 * pass succeeds.
	 */
	public void loadCachedTimeLineFeed() {
		try {
			// Load cached timeline entities
			ChatModelHelper.getInstance().initWithTimeLine(mTimeLineEntities); // call the init
			mUnreadTimeLineCount = 0;
			mUnreadFavoriteCount = 0;

			mStarredTimeLineEntities.clear();
			// Re build the models :)
			for (TimeLineEntity timeLineEntity : mTimeLineEntities) {

				if (timeLineEntity.isStarred()) {
					mStarredTimeLineEntities.add(timeLineEntity);
					if (timeLineEntity.getUnreadCount() != 0)
						mUnreadFavoriteCount++;
				}

				if (timeLineEntity.getUnreadCount() != 0)
					mUnreadTimeLineCount++;

				mMapTimeLineEntities.put(timeLineEntity.getConversationID(), timeLineEntity);
			}

			setChanged();
			notifyObservers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the saved timeline and failed-send files and empties the timeline and starred lists.
	 * The favorites file, the ID map, the unread counters and the failed-send list in memory are
	 * left as they are.
	 */
	public void clearCachedElements() {
		File appFilesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		try { // Remove old serializetimeline
			File serializationFile = new File(appFilesDir + File.separator + TIMELINE_SER);
			if (serializationFile.exists())
				serializationFile.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

		try { // Remove old failed message serialization
			File serializationFile = new File(appFilesDir + File.separator + FAILED_CHAT_MESSAGES_SER);
			if (serializationFile.exists())
				serializationFile.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

		mTimeLineEntities.clear();
		mStarredTimeLineEntities.clear();
	}

	/**
	 * Parses first and only then clears, so input that throws before parsing finishes, a null
	 * string for instance, leaves the old favorites untouched. Synchronized, like the getters, so
	 * two concurrent calls cannot interleave their clear and refill steps.
	 */
	public synchronized void synchronizeFavorites(String favorites) {
		try {

			// Load cached timeline entities
			List<FavoriteEntry> newFavoritesEntries = parseFavorites(favorites);
			mFavoritesEntries.clear();
			mMapFavoritesEntities.clear();

			mFavoritesEntries.addAll(newFavoritesEntries);

			// Build map
			if (mFavoritesEntries != null) {
				for (FavoriteEntry entry : mFavoritesEntries) {

					mMapFavoritesEntities.put(entry.getPhoneNumber(), entry);
				}
			}

			// Save model
			serializeFavorites();

			// Call observer
			setChanged();
			notifyObservers();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same order as synchronizeFavorites: parse, hand the new list to ChatModelHelper, clear and
	 * recount, copy the entities into mTimeLineEntities, save, notify. Between the clear and the
	 * addAll, a caller that kept the list from getTimeLineEntities sees it empty. The elapsed time
	 * is printed to standard output.
	 */
	public synchronized void synchronizeTimeLineFeed(String timeLineFeed) {

		try {
			long start = System.currentTimeMillis();

			// Load cached timeline entities
			List<TimeLineEntity> newTimeLineEntities = parseTimeLineFeed(timeLineFeed);
			ChatModelHelper.getInstance().initWithTimeLine(newTimeLineEntities); // Call the init model Helper

			mTimeLineEntities.clear();
			mStarredTimeLineEntities.clear();
			mUnreadTimeLineCount = 0;
			mUnreadFavoriteCount = 0;

			// Re build the starred and unread items
			for (TimeLineEntity newtimeLineEntity : newTimeLineEntities) {
				if (newtimeLineEntity.isStarred()) {
					mStarredTimeLineEntities.add(newtimeLineEntity);

					if (newtimeLineEntity.getUnreadCount() != 0) {
						mUnreadFavoriteCount++;
					}
				}
				if (newtimeLineEntity.getUnreadCount() != 0)
					mUnreadTimeLineCount++;

				mMapTimeLineEntities.put(newtimeLineEntity.getConversationID(), newtimeLineEntity);
			}
			mTimeLineEntities.addAll(newTimeLineEntities);

			// Save model
			serializeTimeline();

			// Call observer
			setChanged();
			notifyObservers();

			long stop = System.currentTimeMillis();
			System.out.println("Perfs synchronizeTimeLineFeed " + (stop - start) + "ms");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ***************************************** Accessor *******************************************************

	public synchronized int getUnreadTimeLineCount() {
		return mUnreadTimeLineCount;

	}

	public synchronized int getUnreadFavoriteCount() {
		return 0;

	}

	/**
	 * Returns the live list rather than a copy, so callers see later clears and refills; as a
	 * copy-on-write list it can be iterated while it changes.
	 */
	public synchronized List<TimeLineEntity> getTimeLineEntities() {
		return mTimeLineEntities;
	}

	public synchronized List<TimeLineEntity> getStarredTimeLineEntities() {
		return mStarredTimeLineEntities;
	}

	public synchronized List<FavoriteEntry> getFavoriteContacts() {
		return mFavoritesEntries;
	}

	// **********************************************************************************************************
	// Parsing
	// **********************************************************************************************************

	public List<FavoriteEntry> parseFavorites(String favorites) {
		// Parse the content to prepare
		List<FavoriteEntry> favoriteEntries = new ArrayList<FavoriteEntry>();
		// Reads one favorite per line as 'first|second|order'. Traces: 'A' gives (A, ''), 'A|B'
		// gives (A, B) without setting an order, 'A|B|7' sets order 7, and 'A|B|x' sets order 0
		// after printing the parse error. Input that starts with 'empty' yields an empty list. A
		// blank line in the middle splits to one empty token and becomes an entry with two empty
		// strings.
		if (!favorites.startsWith("empty")) {
			String[] entries = favorites.split("\n");
			for (String entry : entries) {
				try {
					String[] tokens = entry.split("\\|");
					if (tokens.length == 1) {

						favoriteEntries.add(new FavoriteEntry(tokens[0], ""));
					} else if (tokens.length == 2) {

						favoriteEntries.add(new FavoriteEntry(tokens[0], tokens[1]));
					} else if (tokens.length > 2) {
						FavoriteEntry fentry = new FavoriteEntry(tokens[0], tokens[1]);
						int order = 0;
						try {
							order = Integer.parseInt(tokens[2]);
						} catch (Exception e) {
							e.printStackTrace();
						}
						fentry.setOrder(order);
						favoriteEntries.add(fentry);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return favoriteEntries;
	}

	/**
	 * Builds one TimeLineEntity per line from the column constants above. An exception on a
	 * required column drops only that line; an unknown entity type name makes valueOf throw, so
	 * that line is dropped too. Input starting with 'empty' yields an empty list.
	 */
	public List<TimeLineEntity> parseTimeLineFeed(String timeLineFeed) {

		// Parse the content to prepare
		List<TimeLineEntity> timeLineEntities = new ArrayList<TimeLineEntity>();
		if (!timeLineFeed.startsWith("empty")) {
			String[] entities = timeLineFeed.split("\n");
			for (String entity : entities) {
				try {
					String[] tokens = entity.split("\\|");

					final TimeLineEntity timeLineEntity = new TimeLineEntity();

					timeLineEntity.setConversationID(tokens[INDEX_COLUMN_CONV_ID]);
					timeLineEntity.setConversationName(tokens[INDEX_COLUMN_CONV_NAME]);
					timeLineEntity.setConversationNumber(tokens[INDEX_COLUMN_CONV_NUMBER]);
					timeLineEntity.setLastEventTimeStamp(Long.parseLong(tokens[INDEX_COLUMN_LASTTIME_EVENT]));

					// Desc channel
					timeLineEntity.setThirdIconeNumber(tokens[INDEX_COLUMN_3RD_ICON_NUMBER]);
					timeLineEntity.setSecondIconeNumber(tokens[INDEX_COLUMN_2ND_ICON_NUMBER]);
					timeLineEntity.setFirstIconeNumber(tokens[INDEX_COLUMN_1ST_ICON_NUMBER]);

					// Direct conv
					timeLineEntity.setLastEventOwnerName(tokens[INDEX_COLUMN_LAST_OWNER_NAME_EVENT]);
					timeLineEntity.setLastEventOwnerNumber(tokens[INDEX_COLUMN_LAST_OWNER_NUMBER_EVENT]);

					timeLineEntity.setEEntityType(TimeLineEntity.EEntityType.valueOf(tokens[INDEX_COLUMN_MSG_TYPE]));
					// The star and mute columns count as set only when they equal STAR and MUTED
					// exactly; any other text reads as false.
					timeLineEntity.setStarred(tokens[INDEX_COLUMN_CONV_STARED].equals("STAR") ? true : false);
					timeLineEntity.setMuted(tokens[INDEX_COLUMN_CONV_MUTED].equals("MUTED") ? true : false);
					timeLineEntity.setUnreadCount(Integer.parseInt(tokens[INDEX_COLUMN_CONV_UNREAD_COUNT]));


					// The description type is optional: an unknown name or a missing column is
					// printed and the entity is still kept, with no data type.
					try {
						TimeLineEntity.EDataType eDataType = TimeLineEntity.EDataType.valueOf(tokens[INDEX_COLUMN_MSG_DESC_TYPE]);
						timeLineEntity.setEDataType(eDataType);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
					// Only a line of exactly 15 tokens carries the description data; a longer line
					// leaves its extra tokens unread.
					if (tokens.length == 15) {
						timeLineEntity.setDataDesc(tokens[INDEX_COLUMN_MSG_DESC_DATA]);
					}

					timeLineEntities.add(timeLineEntity);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return timeLineEntities;
	}

	// **************************************************************************************************************
	// Conversations
	// **************************************************************************************************************

	public static synchronized ConversationHelper getInstance() {
		// Lazily created; the static synchronized lock means two first calls from different
		// threads still create one instance.
		if (mInstance == null) {
			mInstance = new ConversationHelper();

		}

		return mInstance;
	}

	/**
	 * Loads the conversation from disk once, then clears its new-message counter. A conversation
	 * the timeline doesn't list yet (just created or opened) is held by ChatModelHelper first.
	 */
	public void openConversation(String conversationID) throws Exception {
		// Exceptions from any step are printed and not rethrown. If ChatModelHelper holds no
		// conversation for the ID after holdConversation, the resulting NullPointerException skips
		// the counter reset and setLastOpenedID.
		try {
			System.out.println("openConversation");
			restoreConversationMessages(conversationID);
			ChatModelHelper.getInstance().holdConversation(conversationID, false);
			// Remove Counter
			ChatModelHelper.getInstance().getAUIConversation(conversationID).setNewMessagesCount(0);
			ChatModelHelper.getInstance().setLastOpenedID(conversationID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes a message from the three in-memory indexes only; no file is deleted. An id of 0
	 * means unknown: the id is then taken from the message stored under baseFilename. In the
	 * conversation list the last message with that base filename is the one removed, and nothing
	 * is removed when none matches. Returns true in every case.
	 */
	public boolean deleteCachedMessage(String box, String baseFilename, int idToRemove) {
		int id = idToRemove;

		if (id == 0 && mMapChatMsgByBasefileName.containsKey(baseFilename)) {

			id = mMapChatMsgByBasefileName.get(baseFilename).id;
		}

		// The base filename entry goes only after the id lookup above, which needs it.
		mMapChatMsgByBasefileName.remove(baseFilename);
		mMapChatMsgByMsgID.remove(id);

		if (mMapChatMsgsByConversationID.get(box) != null) {
			ChatMessage toDeleteChatMsg = null;
			for (ChatMessage msg : mMapChatMsgsByConversationID.get(box)) {
				if (msg.baseFilesname.equals(baseFilename)) {
					toDeleteChatMsg = msg;
				}
			}
			mMapChatMsgsByConversationID.get(box).remove(toDeleteChatMsg);
		}

		return true;
	}

	/**
	 * Resends the one saved failed send whose id equals chatMsg.id. That entry's old message is
	 * taken out of the three indexes, then sent again as a new message with a new base filename. A
	 * resend that fails again is appended to the cleared list by the send method itself, so the
	 * final save keeps both that new entry and every unmatched one.
	 */
	public void resendFailedMessages(ChatMessage chatMsg) {

		deserializeFailedChatMessages();

		List<FailedChatMessage> listFailedChatMessage = new ArrayList<FailedChatMessage>();
		listFailedChatMessage.addAll(mFailedChatMessageList);

		// Entries that do not match are put back one by one. Only the first entry whose id matches
		// chatMsg.id is resent; the list is saved again after the loop.
		mFailedChatMessageList.clear();
		boolean resent = false;

		for (FailedChatMessage failedChatMessage : listFailedChatMessage) {
			if (!resent && failedChatMessage.getIDToDelete() == chatMsg.id) {

				mMapChatMsgByMsgID.remove(failedChatMessage.getIDToDelete());
				mMapChatMsgByBasefileName.remove(failedChatMessage.getBaseFileNameToDelete());

				ChatMessage toDeleteChatMsg = null;

				for (ChatMessage deleteChatMsg : mMapChatMsgsByConversationID.get(failedChatMessage.getConversationID())) {
					if (deleteChatMsg.baseFilesname.equals(failedChatMessage.getBaseFileNameToDelete())) {
						toDeleteChatMsg = deleteChatMsg;
					}
				}

				mMapChatMsgsByConversationID.get(failedChatMessage.getConversationID()).remove(toDeleteChatMsg);

				try {
					// Resend it
					if (failedChatMessage.getChatMessageType() == FailedChatMessage.EChatMessageType.TEXT) {
						// A text resend deletes the old files through RBBUtils and writes fresh
						// .txt and .vm files under a new base filename, marked sendfailed=-1.
						RBBUtils.deleteFiles(failedChatMessage.getConversationID(), failedChatMessage.getBaseFileNameToDelete());
						saveUploadNewMessage(failedChatMessage.getConversationID(), failedChatMessage.getTextSent(), true);
					} else if (failedChatMessage.getChatMessageType() == FailedChatMessage.EChatMessageType.AUDIO) {
						// Rename the file
						long timestamp = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
						// Audio and file resends keep the data and rename it instead: the new base
						// filename is built as in saveUploadNewMessage from the server time in
						// seconds, the first comma-separated part of the user's number and five
						// random letters, so a number '15551234567,89' contributes '15551234567'.
						String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);

						if (number == null)
							number = RESTFulHelper.getInstance().getMyPhoneNumber();

						number = number.split(",")[0];

						String newBaseFileName = timestamp + "_" + number + "_" + generateRandomCharString(5);
						RBBUtils.renameFiles(failedChatMessage.getConversationID(), failedChatMessage.getRecorderBaseFileName(), newBaseFileName);

						// saveUploadNewAudioFromMe then writes a fresh .vm for the renamed audio
						// with sendfailed=-1.
						saveUploadNewAudioFromMe(failedChatMessage.getConversationID(), newBaseFileName, failedChatMessage.getRecorderDurationSec(), true);
					}
					else if (failedChatMessage.getChatMessageType() == FailedChatMessage.EChatMessageType.FILE) {
						// Rename the file
						long timestamp = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
						String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);

						if (number == null)
							number = RESTFulHelper.getInstance().getMyPhoneNumber();

						number = number.split(",")[0];

						String newBaseFileName = timestamp + "_" + number + "_" + generateRandomCharString(5);
						RBBUtils.renameFiles(failedChatMessage.getConversationID(), failedChatMessage.getRecorderBaseFileName(), newBaseFileName);

						// Only the first attachment's name and size are passed on, so the .vm
						// written for the resend describes file0 alone.
						retryUploadNewFileFromMe(failedChatMessage.getConversationID(),
								failedChatMessage.getChatMessage().attachedFilenameList.get(0), ""
										+ failedChatMessage.getChatMessage().attachedFileSizeList.get(0),
								newBaseFileName);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Screens are refreshed only while the main activity exists; the last chat dialog
				// only gets setNeedRefresh(true) here, while the other overload also posts
				// refreshUI to its UI thread.
				if (LifeCycleHelper.getInstance().getMainActivity() != null) {
					LifeCycleHelper.getInstance().getMainActivity().synchronizeTimeLines();
					if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null)
						LifeCycleHelper.getInstance().getLastChatDialogActivity().setNeedRefresh(true);

					LifeCycleHelper.getInstance().getMainActivity().refreshApp();
				}
				// Set once the first match is handled, so a second entry with the same id falls
				// through to the else branch and is kept.
				resent = true;
			} else {
				mFailedChatMessageList.add(failedChatMessage);
			}
		}
		serializeFailedChatMessages();
	}

	/**
	 * Resends every saved failed send, oldest base filename first, then refreshes the screens once
	 * and saves the list. The list is cleared before the loop and nothing is put back directly;
	 * only sends that fail again reappear, added by the send methods. The call blocks for at least
	 * one second per entry, so five entries take at least five seconds and it must run off the
	 * Android UI thread.
	 */
	public void resendFailedMessages() {
		// Collection used to sort
		deserializeFailedChatMessages();

		List<FailedChatMessage> listFailedChatMessage = new ArrayList<FailedChatMessage>();
		listFailedChatMessage.addAll(mFailedChatMessageList);

		mFailedChatMessageList.clear();

		// Base filenames start with the send time in seconds, so for second values of equal length
		// comparing them as strings puts older sends first.
		Collections.sort(listFailedChatMessage, new Comparator<FailedChatMessage>() {
			@Override
			public int compare(FailedChatMessage lhs, FailedChatMessage rhs) {
				return (lhs.getBaseFileNameToDelete().compareTo(rhs.getBaseFileNameToDelete()));
			}
		});

		for (FailedChatMessage failedChatMessage : listFailedChatMessage) {

			// Index clean-up errors here, such as a conversation with no list in memory, are
			// caught per entry and the resend below still runs.
			try {
				mMapChatMsgByMsgID.remove(failedChatMessage.getIDToDelete());
				mMapChatMsgByBasefileName.remove(failedChatMessage.getBaseFileNameToDelete());

				ChatMessage toDeleteChatMsg = null;

				Iterator<ChatMessage> i = mMapChatMsgsByConversationID.get(failedChatMessage.getConversationID()).iterator();

				while (i.hasNext()) {
					ChatMessage c = i.next();
					if (c.baseFilesname.equals(failedChatMessage.getBaseFileNameToDelete())) {
						toDeleteChatMsg = c;
					}
				}
				mMapChatMsgsByConversationID.get(failedChatMessage.getConversationID()).remove(toDeleteChatMsg);

				// Print the remove
				System.out.println(mMapChatMsgsByConversationID.get(failedChatMessage.getConversationID()).size());

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				if (failedChatMessage.getChatMessageType() == FailedChatMessage.EChatMessageType.TEXT) {
					RBBUtils.deleteFiles(failedChatMessage.getConversationID(), failedChatMessage.getBaseFileNameToDelete());
					saveUploadNewMessage(failedChatMessage.getConversationID(), failedChatMessage.getTextSent(), true);
				} else if (failedChatMessage.getChatMessageType() == FailedChatMessage.EChatMessageType.AUDIO) {
					// Rename the file
					long timestamp = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
					String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);

					if (number == null) {
						number = RESTFulHelper.getInstance().getMyPhoneNumber();
					}

					number = number.split(",")[0];

					String newBaseFileName = timestamp + "_" + number + "_" + generateRandomCharString(5);
					RBBUtils.renameFiles(failedChatMessage.getConversationID(), failedChatMessage.getRecorderBaseFileName(), newBaseFileName);

					saveUploadNewAudioFromMe(failedChatMessage.getConversationID(), newBaseFileName, failedChatMessage.getRecorderDurationSec(), true);
				} else if (failedChatMessage.getChatMessageType() == FailedChatMessage.EChatMessageType.FILE) {
					// Rename the file
					long timestamp = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
					String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);

					if (number == null)
						number = RESTFulHelper.getInstance().getMyPhoneNumber();

					number = number.split(",")[0];

					String newBaseFileName = timestamp + "_" + number + "_" + generateRandomCharString(5);
					RBBUtils.renameFiles(failedChatMessage.getConversationID(), failedChatMessage.getBaseFileNameToDelete(), newBaseFileName);

					retryUploadNewFileFromMe(failedChatMessage.getConversationID(),
							failedChatMessage.getChatMessage().attachedFilenameList.get(0), ""
									+ failedChatMessage.getChatMessage().attachedFileSizeList.get(0),
							newBaseFileName);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Pause between entries; the new base filenames carry a time in seconds, and the
			// one-second gap spaces those values apart.
			SystemClock.sleep(1000);

		}

		if (LifeCycleHelper.getInstance().getMainActivity() != null) {
			LifeCycleHelper.getInstance().getMainActivity().synchronizeTimeLines();
			if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
				LifeCycleHelper.getInstance().getLastChatDialogActivity().setNeedRefresh(true);

				// refreshUI is posted to the dialog's UI thread because this method may run on a
				// background thread; the activity is looked up again inside the Runnable since it
				// may be gone by the time it runs.
				LifeCycleHelper.getInstance().getLastChatDialogActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
							LifeCycleHelper.getInstance().getLastChatDialogActivity().refreshUI();
						}

					}
				});
			}

			if (LifeCycleHelper.getInstance().getMainActivity() != null) {
				LifeCycleHelper.getInstance().getMainActivity().refreshApp();
			}
		}

		// Saved after the loop, so the file holds only the sends that failed again during this
		// pass.
		serializeFailedChatMessages();
	}

	/**
	 * Both overloads send 'setallread'; the second appends allReadInc as one more space-separated
	 * argument.
	 */
	public String setAllRead() throws Exception {
		return PushAppHelper.getInstance().sendToServer("conversation setallread " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null));
	}

	public String setAllRead(String allReadInc) throws Exception {
		return PushAppHelper.getInstance().sendToServer(
				"conversation setallread " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + allReadInc);
	}

	/**
	 * Booleans are appended as the words true or false.
	 */
	public String starConversation(String conversationID, boolean star) throws Exception {
		return PushAppHelper.getInstance().sendToServer(
				"conversation star " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + conversationID
						+ " " + star);
	}

	public String muteConversation(String conversationID, boolean mute) throws Exception {
		return PushAppHelper.getInstance().sendToServer(
				"conversation mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + conversationID
						+ " " + mute);
	}

	public String hideConversation(String conversationID, boolean hide) throws Exception {
		return PushAppHelper.getInstance().sendToServer(
				"conversation hide " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + conversationID
						+ " " + hide);
	}

	public String openDirectMessage(String callParticipant) throws Exception {
		return PushAppHelper.getInstance().sendToServer(
				"conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
						+ callParticipant);
	}

	public String get10LastEventCallParticipants() throws Exception {
		return PushAppHelper.getInstance().sendToServer(
				"conversation get10LastEventCallParticipants " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null));
	}

	public String getConversationIcon3Participants(String conversationID) throws Exception {
		return PushAppHelper.getInstance().sendToServer(
				"conversation getConversationIcon3Participants " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)
						+ " " + conversationID);
	}

	// Chat functions

	// *****************************************************************
	// Send Messages
	// *****************************************************************

	public ChatMessage saveUploadNewMessage(String dialNumber, String content, boolean isSendFailed) throws Exception {

		// The base filename is '<seconds>_<first part of my number>_<five letters>', e.g.
		// '42_15551234567_kqzpa'; every file of the message shares it, and other methods read the
		// seconds back from the part before the first '_'.
		long timestamp = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
		String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);

		// The saved 'mynumber' preference is preferred; RESTFulHelper is asked only when it is
		// unset. A null from both makes number.split throw before any file is written.
		if (number == null) {
			number = RESTFulHelper.getInstance().getMyPhoneNumber();
		}

		String baseFileName = timestamp + "_" + number.split(",")[0] + "_" + generateRandomCharString(5);

		// The body goes to <base>.txt before <base>.vm; writeToFileChat rethrows write errors
		// unchecked, so a failure here stops the send with nothing registered.
		writeToFileChat(dialNumber, baseFileName + ".txt", content.getBytes("UTF-8"));

		String myName = RESTFulHelper.getInstance().getDisplayName();
		String boxNumber = dialNumber;

		// For a direct conversation the destination written to VM_CIDNUMDEST is the conversation's
		// chat number instead of the folder's box number.
		if (ChatModelHelper.getInstance().getAUIConversation(dialNumber) != null && ChatModelHelper.getInstance().getAUIConversation(dialNumber).isChatDirect()) {
			boxNumber = ChatModelHelper.getInstance().getAUIConversation(dialNumber).getChatNumber();
		}

		if (isSendFailed) {
			// The .vm is a properties file: 'type=text', 'VM_CIDNUMDEST=<box>', 'VM_CIDNUM=<full
			// number>', then 'VM_CIDNAME=<name>' only when a display name exists. A resend adds
			// 'sendfailed=-1'. VM_CIDNUM keeps the whole number, comma part included, unlike the
			// base filename.
			writeToFileChat(dialNumber, baseFileName + ".vm", ("type=text\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + ((myName != null) ? ("\nVM_CIDNAME=" + myName) : "") + "\n" + "sendfailed="
					+ "-1" + "\n").getBytes("UTF-8"));

		} else {
			writeToFileChat(dialNumber, baseFileName + ".vm", ("type=text\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + ((myName != null) ? ("\nVM_CIDNAME=" + myName) : "") + "\n")
					.getBytes("UTF-8"));
		}

		// The message is built back from the files just written, so its fields match what a later
		// restore would produce, and it is registered in all three indexes before the upload
		// starts.
		int id = generateRandomNumberId();
		ChatMessage message = this.getChatMessage(id, dialNumber, Long.valueOf(timestamp), baseFileName);

		if (!mMapChatMsgsByConversationID.containsKey(dialNumber)) {
			mMapChatMsgsByConversationID.put(dialNumber, new CopyOnWriteArrayList<ChatMessage>());
		}

		mMapChatMsgsByConversationID.get(dialNumber).addIfAbsent(message);
		mMapChatMsgByMsgID.put(id, message);
		mMapChatMsgByBasefileName.put(baseFileName, message);
	

		// Only while the app is in the foreground is this recorded as the last uploaded message;
		// getServerChatMessages sends that base filename to the server as a marker.
		if (!LifeCycleHelper.getInstance().isAppBackgroundState())
			if (ChatModelHelper.getInstance().getAUIConversation(dialNumber) != null) {
				ChatModelHelper.getInstance().getAUIConversation(dialNumber).setLastUploadedMessage(new UIChatMessage(message));
			}

		// An upload that reports failure is recorded together with the text so
		// resendFailedMessages can resend it; the message stays in memory and the caller still
		// gets it back.
		if (!PushAppHelper.getInstance().uploadNewMsgFromMe(dialNumber, baseFileName, conversationDirectory + File.separator + dialNumber)) {
			FailedChatMessage failedChatMessage = new FailedChatMessage(content, dialNumber, baseFileName, id, message);

			mFailedChatMessageList.add(failedChatMessage);
			serializeFailedChatMessages();
		}

		return message;
	}

	/**
	 * Sends text through the TEMP folder without touching any index, the failed-send list or the
	 * UI, and without the direct-conversation destination lookup: boxNumber is written as given.
	 * The result of uploadNewMsgThenDelete is not recorded here.
	 */
	public void uploadAndDeleteMessage(String boxNumber, String content) throws Exception {

		long timestamp = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
		String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);

		if (number == null)
			number = RESTFulHelper.getInstance().getMyPhoneNumber();

		String baseFileName = timestamp + "_" + number.split(",")[0] + "_" + generateRandomCharString(5);

		writeToFileChat(TEMP_FOLDER, baseFileName + ".txt", content.getBytes("UTF-8"));

		String myName = RESTFulHelper.getInstance().getDisplayName();
		writeToFileChat(TEMP_FOLDER, baseFileName + ".vm", ("type=text\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + ((myName != null) ? ("\nVM_CIDNAME=" + myName) : "") + "\n")
				.getBytes("UTF-8"));

		PushAppHelper.getInstance().uploadNewMsgThenDelete(boxNumber, baseFileName, conversationDirectory + File.separator + TEMP_FOLDER);

	}

	/**
	 * Re-describes an image whose data already sits in the conversation folder under baseFileName;
	 * only file0 and filesize0 are written, and the .vm carries sendfailed=-1 and no type line.
	 * The seconds are read from the first '_'-separated part of baseFileName, so a non-numeric
	 * prefix throws NumberFormatException after the .vm is written but before the message is
	 * registered.
	 */
	public ChatMessage retryUploadNewImageFromMe(String dialNumber, String fileName, String fileSize, String baseFileName) throws Exception {
		// Main data
		String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);

		if (number == null)
			number = RESTFulHelper.getInstance().getMyPhoneNumber();

		// We get the attachement content
		String myName = RESTFulHelper.getInstance().getDisplayName();
		String filesText = "";
		filesText += "file0=" + fileName + "\n";
		// Only a single attachment (file0) is described here
		filesText += "filesize0=" + fileSize + "\n";

		String boxNumber = dialNumber;

		if (ChatModelHelper.getInstance().getAUIConversation(dialNumber) != null && ChatModelHelper.getInstance().getAUIConversation(dialNumber).isChatDirect()) {
			boxNumber = ChatModelHelper.getInstance().getAUIConversation(dialNumber).getChatNumber();
		}

		// With no display name the VM_CIDNAME line is left blank, which Properties.load skips.
		writeToFileChat(
				dialNumber,
				baseFileName + ".vm",
				("VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + "\n" + ((myName != null) ? ("VM_CIDNAME=" + myName) : "") + "\n" + filesText + "sendfailed="
						+ "-1" + "\n").getBytes("UTF-8"));

		long timestamp = Long.valueOf(baseFileName.split("_", 2)[0]);

		int id = generateRandomNumberId();
		ChatMessage message = this.getChatMessage(id, dialNumber, Long.valueOf(timestamp), baseFileName);

		if (!mMapChatMsgsByConversationID.containsKey(dialNumber)) {
			mMapChatMsgsByConversationID.put(dialNumber, new CopyOnWriteArrayList<ChatMessage>());
		}

		mMapChatMsgsByConversationID.get(dialNumber).addIfAbsent(message);
		mMapChatMsgByMsgID.put(id, message);
		mMapChatMsgByBasefileName.put(baseFileName, message);

		ChatHelper.getInstance().refreshChatUIs(false, message, number);

		// Requires ChatModelHelper to hold a conversation for dialNumber; the value is not
		// null-checked here.
		ChatModelHelper.getInstance().getAUIConversation(dialNumber).setLastUploadedMessage(new UIChatMessage(message));

		if (!PushAppHelper.getInstance().uploadNewMsgFromMe(dialNumber, baseFileName, conversationDirectory + File.separator + dialNumber)) {
			FailedChatMessage failedChatMessage = new FailedChatMessage(dialNumber, baseFileName, id, message);
			mFailedChatMessageList.add(failedChatMessage);
			serializeFailedChatMessages();
		}
		return message;
	}

	/**
	 * Same steps as retryUploadNewImageFromMe with a 'type=file' line, plus a device statistics
	 * report of the upload outcome carrying the fileSize string; a failure to report is printed
	 * and ignored.
	 */
	public ChatMessage retryUploadNewFileFromMe(String dialNumber, String fileName, String fileSize, String baseFileName) throws Exception {
		// Main data
		String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);

		if (number == null)
			number = RESTFulHelper.getInstance().getMyPhoneNumber();

		// We get the attachement content
		String myName = RESTFulHelper.getInstance().getDisplayName();
		String filesText = "";
		filesText += "file0=" + fileName + "\n";
		// Only a single attachment (file0) is described here
		filesText += "filesize0=" + fileSize + "\n";

		String boxNumber = dialNumber;

		if (ChatModelHelper.getInstance().getAUIConversation(dialNumber) != null && ChatModelHelper.getInstance().getAUIConversation(dialNumber).isChatDirect()) {
			boxNumber = ChatModelHelper.getInstance().getAUIConversation(dialNumber).getChatNumber();
		}

		writeToFileChat(
				dialNumber,
				baseFileName + ".vm",
				("type=file\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + "\n" + ((myName != null) ? ("VM_CIDNAME=" + myName) : "") + "\n" + filesText + "sendfailed="
						+ "-1" + "\n").getBytes("UTF-8"));

		long timestamp = Long.valueOf(baseFileName.split("_", 2)[0]);

		int id = generateRandomNumberId();
		ChatMessage message = this.getChatMessage(id, dialNumber, Long.valueOf(timestamp), baseFileName);

		if (!mMapChatMsgsByConversationID.containsKey(dialNumber)) {
			mMapChatMsgsByConversationID.put(dialNumber, new CopyOnWriteArrayList<ChatMessage>());
		}

		mMapChatMsgsByConversationID.get(dialNumber).addIfAbsent(message);
		mMapChatMsgByMsgID.put(id, message);
		mMapChatMsgByBasefileName.put(baseFileName, message);

		ChatHelper.getInstance().refreshChatUIs(false, message, number);

		ChatModelHelper.getInstance().getAUIConversation(dialNumber).setLastUploadedMessage(new UIChatMessage(message));

		if (!PushAppHelper.getInstance().uploadNewMsgFromMe(dialNumber, baseFileName, conversationDirectory + File.separator + dialNumber)) {
			FailedChatMessage failedChatMessage = new FailedChatMessage(dialNumber, baseFileName, id, message);
			mFailedChatMessageList.add(failedChatMessage);
			serializeFailedChatMessages();
			try {
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer " + fileSize + " error");
			} catch (Exception stats) {
				stats.printStackTrace();
			}
		} else {
			try {
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer " + fileSize + " ok");
			} catch (Exception stats) {
				stats.printStackTrace();
			}
		}
		return message;
	}

	/**
	 * Copies one image and its preview into the conversation folder, describes them in the .vm,
	 * registers and uploads. The folder is not created here, and copy runs before writeToFileChat
	 * would create it, so the conversation folder must already exist.
	 */
	public ChatMessage saveUploadNewImageFromMe(String dialNumber, File image, File previewImage) throws Exception {
		// Main data
		String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (number == null)
			number = RESTFulHelper.getInstance().getMyPhoneNumber();
		// We get the attachement content
		String myName = RESTFulHelper.getInstance().getDisplayName();
		long timestamp = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
		String baseFileName = timestamp + "_" + number.split(",")[0] + "_" + generateRandomCharString(5);

		// Save file to conv folder
		File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + dialNumber);

		String filesText = "";
		filesText += "file0=" + image.getName() + "\n";

		// The image becomes '<base>.file0' and its preview '<base>.file0_preview', the same names
		// saveUploadNewFilesFromMe gives index 0.
		File DestFile = new File(folder + File.separator + baseFileName + ".file0");

		// Only a single attachment (file0) is described here
		filesText += "filesize0=" + image.length() + "\n";

		// Copy file
		copy(image, DestFile);
		File DestPrevieFile = new File(folder + File.separator + baseFileName + ".file0" + "_preview");
		copy(previewImage, DestPrevieFile);

		String boxNumber = dialNumber;

		if (ChatModelHelper.getInstance().getAUIConversation(dialNumber) != null && ChatModelHelper.getInstance().getAUIConversation(dialNumber).isChatDirect()) {
			boxNumber = ChatModelHelper.getInstance().getAUIConversation(dialNumber).getChatNumber();
		}

		writeToFileChat(
				dialNumber,
				baseFileName + ".vm",
				("type=file\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + "\n" + ((myName != null) ? ("VM_CIDNAME=" + myName) : "") + "\n" + filesText).getBytes("UTF-8"));

		long timestampSec = Long.valueOf(baseFileName.split("_", 2)[0]);

		int id = generateRandomNumberId();
		ChatMessage message = this.getChatMessage(id, dialNumber, Long.valueOf(timestampSec), baseFileName);

		if (!mMapChatMsgsByConversationID.containsKey(dialNumber)) {
			mMapChatMsgsByConversationID.put(dialNumber, new CopyOnWriteArrayList<ChatMessage>());
		}

		mMapChatMsgsByConversationID.get(dialNumber).addIfAbsent(message);
		mMapChatMsgByMsgID.put(id, message);
		mMapChatMsgByBasefileName.put(baseFileName, message);

		ChatHelper.getInstance().refreshChatUIs(false, message, number);

		ChatModelHelper.getInstance().getAUIConversation(dialNumber).setLastUploadedMessage(new UIChatMessage(message));

		if (!PushAppHelper.getInstance().uploadNewMsgFromMe(dialNumber, baseFileName, conversationDirectory + File.separator + dialNumber)) {
			FailedChatMessage failedChatMessage = new FailedChatMessage(dialNumber, baseFileName, id, message);
			mFailedChatMessageList.add(failedChatMessage);
			serializeFailedChatMessages();
			try {
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer " + image.length() + " error");
			} catch (Exception stats) {
				stats.printStackTrace();
			}
		} else {
			try {
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer " + image.length() + " ok");
			} catch (Exception stats) {
				stats.printStackTrace();
			}
		}
		return message;
	}

	/**
	 * Sends optional text plus any number of files. Each file i is copied twice, to <base>.file<i>
	 * and to <base>_files/<original name>, the path isFileAlreadyDL checks, and an image also gets
	 * its preview from previewFiles at the same index, so the two lists must line up. With no
	 * files the .vm is written as a text message.
	 */
	public ChatMessage saveUploadNewFilesFromMe(String dialNumber, String content, List<File> files, List<File> previewFiles, boolean isSendFailed) throws Exception {

		String boxNumber = dialNumber;

		// Main data
		String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (number == null) {
			number = RESTFulHelper.getInstance().getMyPhoneNumber();
		}

		// We get the attachement content
		String myName = RESTFulHelper.getInstance().getDisplayName();
		long timestamp = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
		String baseFileName = timestamp + "_" + number.split(",")[0] + "_" + generateRandomCharString(5);

		// save file to conv folder content - optional
		if (content != null && !content.isEmpty()) {
			// The .txt exists only when there is text; getChatMessage treats a missing body as no
			// message.
			writeToFileChat(dialNumber, baseFileName + ".txt", content.getBytes("UTF-8"));
		}

		File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + dialNumber);

		// Check the folder first
		if (!folder.exists()) {
			folder.mkdirs();
		}

		String filesText = "";
		File DestFile;
		// We iterate on the file list
		for (int i = 0; i < files.size(); i++) {

			// For two files 'a.pdf' of 1234 bytes and 'b.png' of 567 bytes this builds
			// file0=a.pdf, filesize0=1234, file1=b.png, filesize1=567, one per line;
			// getChatMessage reads these pairs back from 0 upward until an index is missing.
			filesText += "file" + i + "=" + files.get(i).getName() + "\n";

			File sourceFile = new File(files.get(i).getPath());

			DestFile = new File(folder + File.separator + baseFileName + ".file" + i);

			filesText += "filesize" + i + "=" + sourceFile.length() + "\n";

			// Copy the file into chat directory
			copy(sourceFile, DestFile);

			// Copy the attachment
			final File chatAttachedFolder = new File(folder + File.separator + baseFileName + "_files");
			if (!chatAttachedFolder.exists()) {
				chatAttachedFolder.mkdir();
			}
			File attachedFile = new File(chatAttachedFolder.getPath() + File.separator + sourceFile.getName());
			copy(sourceFile, attachedFile);

			// Check if we are in the case of picture
			String ext = files.get(i).getName().substring(files.get(i).getName().lastIndexOf('.') + 1).toUpperCase();
			// The extension is the text after the last dot, upper-cased, e.g. 'photo.jpg' gives
			// JPG. A name without a dot yields the whole name, which matches only if the name
			// itself is PNG, JPEG, JPG or BMP.
			boolean isImage = false;
			if (ext.toUpperCase().equals("PNG") || ext.toUpperCase().equals("JPEG") || ext.toUpperCase().equals("JPG") || ext.toUpperCase().equals("BMP")) {
				isImage = true;
			}

			if (isImage) {
				// Copy the preview
				File previewFile = new File(folder + File.separator + baseFileName + ".file" + i + "_preview");
				copy(previewFiles.get(i), previewFile);
			}

		}

		if (ChatModelHelper.getInstance().getAUIConversation(dialNumber) != null && ChatModelHelper.getInstance().getAUIConversation(dialNumber).isChatDirect()) {
			boxNumber = ChatModelHelper.getInstance().getAUIConversation(dialNumber).getChatNumber();
		}

		// The blank line after filesText is skipped when the properties are loaded.
		if (files.size() > 0) {

			if (isSendFailed) {
				writeToFileChat(
						dialNumber,
						baseFileName + ".vm",
						("type=file\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + ((myName != null) ? ("\nVM_CIDNAME=" + myName) : "") + "\n" + filesText + "\n" + "sendfailed="
								+ "-1" + "\n").getBytes("UTF-8"));

			} else {
				writeToFileChat(
						dialNumber,
						baseFileName + ".vm",
						("type=file\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + ((myName != null) ? ("\nVM_CIDNAME=" + myName) : "") + "\n" + filesText + "\n").getBytes("UTF-8"));
			}
		} else {
			if (isSendFailed) {
				writeToFileChat(dialNumber, baseFileName + ".vm", ("type=text\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + ((myName != null) ? ("\nVM_CIDNAME=" + myName) : "") + "\n"
						+ "sendfailed=" + "-1" + "\n").getBytes("UTF-8"));

			} else {
				writeToFileChat(dialNumber, baseFileName + ".vm",
						("type=text\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + ((myName != null) ? ("\nVM_CIDNAME=" + myName) : "") + "\n").getBytes("UTF-8"));
			}
		}

		// Generate return timestamp in seconds
		long timestampSec = Long.valueOf(baseFileName.split("_", 2)[0]);

		int id = generateRandomNumberId();
		ChatMessage message = this.getChatMessage(id, dialNumber, Long.valueOf(timestampSec), baseFileName);

		if (!mMapChatMsgsByConversationID.containsKey(dialNumber)) {
			mMapChatMsgsByConversationID.put(dialNumber, new CopyOnWriteArrayList<ChatMessage>());
		}

		mMapChatMsgsByConversationID.get(dialNumber).addIfAbsent(message);
		mMapChatMsgByMsgID.put(id, message);
		mMapChatMsgByBasefileName.put(baseFileName, message);

		ChatHelper.getInstance().refreshChatUIs(false, message, number);

		ChatModelHelper.getInstance().getAUIConversation(dialNumber).setLastUploadedMessage(new UIChatMessage(message));

		if (!PushAppHelper.getInstance().uploadNewMsgFromMe(dialNumber, baseFileName, conversationDirectory + File.separator + dialNumber)) {
			FailedChatMessage failedChatMessage = new FailedChatMessage(dialNumber, baseFileName, id, message);
			mFailedChatMessageList.add(failedChatMessage);
			serializeFailedChatMessages();

			try {

				// Unlike the other file senders, this statistics line carries NA instead of a
				// size.
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer NA " + " error");
			} catch (Exception stats) {
				stats.printStackTrace();
			}

		} else {

			try {

				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer NA " + " ok");
			} catch (Exception stats) {
				stats.printStackTrace();
			}
		}
		return message;
	}

	/**
	 * Copies each file only to <base>.file<i>, with no _files copy, no previews and no text, and
	 * does not create the folder, so copy needs the conversation folder to exist already.
	 */
	public ChatMessage saveUploadNewFilesFromMe(String dialNumber, File... files) throws Exception {

		String boxNumber = dialNumber;

		// Main data
		String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (number == null) {
			number = RESTFulHelper.getInstance().getMyPhoneNumber();
		}

		// We get the attachement content
		String myName = RESTFulHelper.getInstance().getDisplayName();
		long timestamp = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
		String baseFileName = timestamp + "_" + number.split(",")[0] + "_" + generateRandomCharString(5);

		// Save file to conv folder
		File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + dialNumber);

		String filesText = "";
		File DestFile;

		// We iterate on the file list
		for (int i = 0; i < files.length; i++) {

			filesText += "file" + i + "=" + files[i].getName() + "\n";

			File sourceFile = new File(files[i].getPath());

			DestFile = new File(folder + File.separator + baseFileName + ".file" + i);

			filesText += "filesize" + i + "=" + sourceFile.length() + "\n";

			// Copy file
			copy(sourceFile, DestFile);
		}

		if (ChatModelHelper.getInstance().getAUIConversation(dialNumber) != null && ChatModelHelper.getInstance().getAUIConversation(dialNumber).isChatDirect()) {
			boxNumber = ChatModelHelper.getInstance().getAUIConversation(dialNumber).getChatNumber();
		}

		writeToFileChat(
				dialNumber,
				baseFileName + ".vm",
				("type=file\n" + "VM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + "\n" + ((myName != null) ? ("VM_CIDNAME=" + myName) : "") + "\n" + filesText).getBytes("UTF-8"));

		long timestampSec = Long.valueOf(baseFileName.split("_", 2)[0]);

		int id = generateRandomNumberId();
		ChatMessage message = this.getChatMessage(id, dialNumber, Long.valueOf(timestampSec), baseFileName);

		if (!mMapChatMsgsByConversationID.containsKey(dialNumber)) {
			mMapChatMsgsByConversationID.put(dialNumber, new CopyOnWriteArrayList<ChatMessage>());
		}

		mMapChatMsgsByConversationID.get(dialNumber).addIfAbsent(message);
		mMapChatMsgByMsgID.put(id, message);
		mMapChatMsgByBasefileName.put(baseFileName, message);

		ChatHelper.getInstance().refreshChatUIs(false, message, number);

		ChatModelHelper.getInstance().getAUIConversation(dialNumber).setLastUploadedMessage(new UIChatMessage(message));

		if (!PushAppHelper.getInstance().uploadNewMsgFromMe(dialNumber, baseFileName, conversationDirectory + File.separator + dialNumber)) {
			FailedChatMessage failedChatMessage = new FailedChatMessage(dialNumber, baseFileName, id, message);

			mFailedChatMessageList.add(failedChatMessage);
			serializeFailedChatMessages();
			try {
				// Statistics report the size of the first file only; with no files the index error
				// is caught here and printed.
				File sourceFile = new File(files[0].getPath());

				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer " + sourceFile.length() + " error");
			} catch (Exception stats) {
				stats.printStackTrace();
			}

		} else {

			try {
				File sourceFile = new File(files[0].getPath());

				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer " + sourceFile.length() + " ok");
			} catch (Exception stats) {
				stats.printStackTrace();
			}
		}

		return message;
	}

	/**
	 * Creates dst if missing, then maps all of src read-only and writes the mapped bytes through
	 * dst's channel from position 0. Both files are closed by try-with-resources; an empty source
	 * maps zero bytes.
	 */
	public void copy(File src, File dst) throws IOException {

		dst.createNewFile();
		try (RandomAccessFile rafsource = new RandomAccessFile(src, "r");
			 RandomAccessFile rafdest = new RandomAccessFile(dst, "rw")) {
			rafdest.getChannel().write(rafsource.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, src.length()));
		}
	}

	/**
	 * Describes an audio message whose files already carry baseFileName in the conversation
	 * folder. When <base>.txt already exists the type is GeneratedV2T, otherwise v2t;
	 * getChatMessage sets isV2T for v2t, and then picks AUDIO_TEXT or AUDIO from whether text and
	 * an audio file are present. The duration in seconds goes into the 'duration' property.
	 */
	public ChatMessage saveUploadNewAudioFromMe(String dialNumber, String baseFileName, long durationSec, boolean isSendFailed) throws Exception {

		String boxNumber = dialNumber;

		String number = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (number == null) {
			number = RESTFulHelper.getInstance().getMyPhoneNumber();
		}

		String myName = RESTFulHelper.getInstance().getDisplayName();

		File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + dialNumber);

		boolean hasSttText = false;

		if (new File(folder + File.separator + baseFileName + ".txt").exists()) {

			hasSttText = true;
		}

		if (ChatModelHelper.getInstance().getAUIConversation(dialNumber) != null && ChatModelHelper.getInstance().getAUIConversation(dialNumber).isChatDirect()) {
			boxNumber = ChatModelHelper.getInstance().getAUIConversation(dialNumber).getChatNumber();
		}

		if (isSendFailed) {
			writeToFileChat(
					dialNumber,
					baseFileName + ".vm",
					(((hasSttText) ? "type=GeneratedV2T" : "type=v2t") + "\n" + "duration=" + durationSec + "\nVM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + "\n"
							+ ((myName != null) ? ("VM_CIDNAME=" + myName) : "") + "\n" + "sendfailed=" + "-1" + "\n").getBytes("UTF-8"));

		} else {
			writeToFileChat(
					dialNumber,
					baseFileName + ".vm",
					(((hasSttText) ? "type=GeneratedV2T" : "type=v2t") + "\n" + "duration=" + durationSec + "\nVM_CIDNUMDEST=" + boxNumber + "\n" + "VM_CIDNUM=" + number + "\n"
							+ ((myName != null) ? ("VM_CIDNAME=" + myName) : "") + "\n").getBytes("UTF-8"));

		}
		long timestampSec = Long.valueOf(baseFileName.split("_", 2)[0]);

		int id = generateRandomNumberId();
		ChatMessage message = this.getChatMessage(id, dialNumber, Long.valueOf(timestampSec), baseFileName);

		if (!mMapChatMsgsByConversationID.containsKey(dialNumber)) {
			mMapChatMsgsByConversationID.put(dialNumber, new CopyOnWriteArrayList<ChatMessage>());
		}

		mMapChatMsgsByConversationID.get(dialNumber).addIfAbsent(message);
		mMapChatMsgByMsgID.put(id, message);
		mMapChatMsgByBasefileName.put(baseFileName, message);

		ChatHelper.getInstance().refreshChatUIs(false, message, number);

		// On upload failure the entry also keeps the duration, which an audio resend passes back
		// into saveUploadNewAudioFromMe.
		if (!PushAppHelper.getInstance().uploadNewMsgFromMe(dialNumber, baseFileName, conversationDirectory + File.separator + dialNumber)) {
			FailedChatMessage failedChatMessage = new FailedChatMessage(baseFileName, durationSec, dialNumber, baseFileName, id, message);
			mFailedChatMessageList.add(failedChatMessage);
			serializeFailedChatMessages();
		}

		// Here the last uploaded message is set after the upload attempt and without the
		// foreground check used for text.
		ChatModelHelper.getInstance().getAUIConversation(dialNumber).setLastUploadedMessage(new UIChatMessage(message));

		return message;
	}

	// *****************************************************************
	// Receive new chat message from server
	// *****************************************************************

	public ChatMessage getChatMessageFrombaseFilename(String baseFileName) {
		return mMapChatMsgByBasefileName.get(baseFileName);
	}

	/**
	 * Registers a message the server delivered into conversation boxNumber. The sender starts as
	 * the middle part of the base filename ('42_15551234567_kqzpa' gives 15551234567), is replaced
	 * by VM_CIDNUM when the .vm exists, then normalized by getCleanNumber. A base filename without
	 * '_' or with a non-numeric prefix throws before anything is registered.
	 */
	public void newMessage(String boxNumber, String baseFilename, boolean getFile, boolean isOld) {

		System.out.println("newChatMsg " + baseFilename);

		String[] timestampsplit = baseFilename.split("_");
		String fromNumber = timestampsplit[1];
		Long timestamp = Long.valueOf(timestampsplit[0]);

		File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File vmProp = new File(folder + File.separator + baseFilename + ".vm");
		if (vmProp.exists()) {
			try {

				FileInputStream fis;
				fis = new FileInputStream(vmProp);

				Properties prop = new Properties();
				// The .vm is read as UTF-8, matching the bytes the send methods write with
				// getBytes("UTF-8").
				prop.load(new InputStreamReader(fis, Charset.forName("UTF-8")));

				fis.close();

				if (prop.getProperty("VM_CIDNUM") != null)
					fromNumber = prop.getProperty("VM_CIDNUM");

				if (prop.getProperty("VM_CIDNUMDEST") != null) {
					String chatNumber = prop.getProperty("VM_CIDNUMDEST");
				}

				if (prop.getProperty("toOrig") != null) {
					String toOrig = prop.getProperty("toOrig");
				}

				if (prop.getProperty("fromOrig") != null) {
					String fromOrig = prop.getProperty("fromOrig");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		String returncleanNumber = getCleanNumber(fromNumber);

		// An empty result means no leading digits were found, so the raw sender string is kept.
		if (!returncleanNumber.equals("")) {
			fromNumber = returncleanNumber;
		}

		boolean isOneOfMyNumber = (!(fromNumber != null)) ? false : RESTFulHelper.getInstance().isOneOfMyNumber(fromNumber);

		int id = generateRandomNumberId();
		ChatMessage message = this.getChatMessage(id, boxNumber, timestamp, baseFilename);
		// The cleaned sender overrides the VM_CIDNUM value getChatMessage just read, so the list
		// holds the normalized number.
		message.fromNumber = fromNumber;

		// A message already known under this base filename keeps its id, and the older object is
		// dropped from the conversation list so the rebuilt one replaces it.
		if (mMapChatMsgByBasefileName.containsKey(baseFilename)) {
			ChatMessage oldMessage = mMapChatMsgByBasefileName.get(baseFilename);
			message.id = oldMessage.id;

			try {
				mMapChatMsgsByConversationID.get(boxNumber).remove(oldMessage);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		System.out.println("Restore id:" + message.id + " boxNumber:" + boxNumber + " timestamp:" + timestamp + " baseFilename:" + baseFilename);

		if (!mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			mMapChatMsgsByConversationID.put(boxNumber, new CopyOnWriteArrayList<ChatMessage>());
		}

		mMapChatMsgsByConversationID.get(boxNumber).addIfAbsent(message);
		mMapChatMsgByBasefileName.put(baseFilename, message);

		boolean showNotification;

		// No notification for the user's own messages or for a muted conversation; ChatModelHelper
		// still receives the message either way.
		if (isOneOfMyNumber || (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null && ChatModelHelper.getInstance().getAUIConversation(boxNumber).isMuted())) {
			showNotification = false;
		} else {
			showNotification = true;
		}

		// isGetFile and isOld travel unchanged on the message to ChatModelHelper.addNewMessage.
		message.isGetFile = getFile;
		message.isOld = isOld;
		ChatModelHelper.getInstance().addNewMessage(true, message);

		if (!showNotification) {
			System.out.println("No statusNewChatMessage");
		}

		// Even then, only messages whose channelInfo contains 'newmsg' produce a channel
		// notification here.
		if (showNotification && !isOneOfMyNumber) {
			if (message != null && message.channelInfo != null && message.channelInfo.contains("newmsg")) {
				NotificationHelper.getInstance().statusNewChannelMessage(message);
			}
		}
	}

	public ChatMessage getChatMessage(int id, String boxNumber, Long timestamp, String baseFilename) {
		return this.getChatMessage(id, boxNumber, timestamp, baseFilename, true);
	}

	/**
	 * Rebuilds a ChatMessage from the files sharing baseFilename in the box folder: the .txt body,
	 * audio, fax files and the .vm properties. The text file is read without taking mFileLock,
	 * which lets restoreConversationMessages call this while holding it. Missing files just leave
	 * fields unset.
	 */
	public ChatMessage getChatMessage(int id, String boxNumber, Long timestamp, String baseFilename, boolean checked) {

		ChatMessage chatMessage = new ChatMessage(id, boxNumber, timestamp, baseFilename);

		// Mark channel messages
		if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null && ChatModelHelper.getInstance().getAUIConversation(boxNumber).isChannel()) {
			chatMessage.isChannel = true;
		}

		File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);

		// Extracting the text
		try {
			// An empty body counts as no text, so a file-only message is not typed TEXT.
			File textFile = new File(folder + File.separator + baseFilename + ".txt");
			if (textFile.exists()) {
				chatMessage.message = new String(readFileChat(textFile, false), "UTF-8");

				if (chatMessage.message.equals("")) {
					chatMessage.message = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Adding the wave file
		File voiceMail = new File(folder + File.separator + baseFilename + ".wav");
		// Audio is probed as .wav, .mp3 then .m4a, each overwriting the previous, so with several
		// present .m4a wins, then .mp3; an 'audioFile' property in the .vm overrides all three.
		if (voiceMail.exists()) {
			try {

				chatMessage.audioFilename = baseFilename + ".wav";
				System.out.println(" voicemail:" + chatMessage.audioFilename + " path:" + voiceMail.getAbsoluteFile());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String fromNumber;

		File audioFile = new File(folder + File.separator + baseFilename + ".mp3");
		if (audioFile.exists()) {
			try {

				chatMessage.audioFilename = baseFilename + ".mp3";
				System.out.println(" audioFilename:" + chatMessage.audioFilename + " path:" + audioFile.getAbsoluteFile());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Adding the m4a file
		File voiceMailM4A = new File(folder + File.separator + baseFilename + ".m4a");
		if (voiceMailM4A.exists()) {
			try {

				chatMessage.audioFilename = baseFilename + ".m4a";
				System.out.println(" voicemail:" + chatMessage.audioFilename + " path:" + voiceMailM4A.getAbsoluteFile());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Adding the property file
		File vmProp = new File(folder + File.separator + baseFilename + ".vm");
		// One catch covers the whole property block, so any exception, e.g. a non-numeric
		// 'duration', skips every property read after it.
		if (vmProp.exists()) {
			try {
				FileInputStream fis;

				fis = new FileInputStream(vmProp);

				Properties prop = new Properties();
				prop.load(new InputStreamReader(fis, Charset.forName("UTF-8")));

				fis.close();

				if (prop.getProperty("VM_CIDNUM") != null) {
					chatMessage.fromNumber = prop.getProperty("VM_CIDNUM");
				}

				if (prop.getProperty("toOrig") != null) {
					chatMessage.toOrig = prop.getProperty("toOrig");
				}

				if (prop.getProperty("fromOrig") != null) {
					chatMessage.fromOrig = prop.getProperty("fromOrig");
				}

				// 'isDeleted' is true only for the text true, ignoring case; 'deletedTime' falls
				// back to 0 when it is not a number.
				if (prop.getProperty("isDeleted") != null) {
					// Read file content
					String isDeleteStr = prop.getProperty("isDeleted");
					boolean isDelete = false;
					try {
						isDelete = Boolean.parseBoolean(isDeleteStr);
					} catch (Exception e) {
						// Keep the default value
					}

					chatMessage.isDeleted = isDelete;
				}

				if (prop.getProperty("deletedTime") != null) {
					// Read file content
					String deletedTimeStr = prop.getProperty("deletedTime");
					Long deleteTime = 0l;
					try {
						deleteTime = Long.parseLong(deletedTimeStr);
					} catch (Exception e) {
						// Keep the default value
					}

					chatMessage.deletedTimeStamp = deleteTime;
				}

				// isFromPeer is true only when a sender number is known and is not one of the
				// user's numbers. Under UCaaS a peer whose number starts with the company number
				// counts as a team member.
				boolean isFromPeer = (!(chatMessage.fromNumber != null)) ? false : !RESTFulHelper.getInstance().isOneOfMyNumber(chatMessage.fromNumber);
				chatMessage.isFromPeer = isFromPeer;

				if (UCaaSHelper.getInstance().isLoggedInUCaaS())
					if (isFromPeer && chatMessage.fromNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()))
						chatMessage.isFromTeamMember = true;

				if (prop.getProperty("UCaaS-Context-Number") != null) {
					// Read file content
					chatMessage.fromContextNumber = prop.getProperty("UCaaS-Context-Number");

				}

				if (prop.getProperty("UCaaS-Context-Name") != null) {
					// Read file content
					chatMessage.fromContextName = prop.getProperty("UCaaS-Context-Name");
				}

				// Display name order: a non-empty VM_CIDNAME; else for a peer the contact name for
				// VM_CIDNUM, or the number itself; else for the user the display name, or
				// VM_CIDNUM.
				if (prop.getProperty("VM_CIDNAME") != null && !prop.getProperty("VM_CIDNAME").isEmpty()) {
					chatMessage.fromName = prop.getProperty("VM_CIDNAME");
				} else {
					if (chatMessage.isFromPeer) {
						fromNumber = null;
						if (!(chatMessage.fromName != null)) {

							fromNumber = prop.getProperty("VM_CIDNUM");
							String contactName = PhoneHelper.getInstance().lookUpDisplayNameByNumber(fromNumber);

							if (contactName != null) {
								chatMessage.fromName = contactName;
							} else {
								chatMessage.fromName = fromNumber;
							}
						}
					} else {
						if (RESTFulHelper.getInstance().getDisplayName() != null) {
							chatMessage.fromName = RESTFulHelper.getInstance().getDisplayName();
						} else {
							chatMessage.fromName = prop.getProperty("VM_CIDNUM");
						}
					}
				}

				// When the sender equals the UCaaS context number, the context name replaces the
				// name chosen above.
				if (chatMessage.fromNumber != null && chatMessage.fromNumber.equals(chatMessage.fromContextNumber)) {
					chatMessage.isFromTeamMember = true;
					chatMessage.fromName = chatMessage.fromContextName;
				}

				if (prop.getProperty("file") != null) {
					chatMessage.attachedFilename = prop.getProperty("file");
				}

				// Attachments are read as file0, file1, ... and stop at the first missing index,
				// so with file0 and file2 only file0 is read. A filesize that is absent or not an
				// int becomes 0.
				boolean notFinished = true;
				int i = 0;
				while (notFinished) {
					if (prop.getProperty("file" + i) != null) {
						String value = prop.getProperty("file" + i);

						Integer filesize = 0;

						if (prop.getProperty("filesize" + i) != null) {
							try {
								filesize = Integer.parseInt(prop.getProperty("filesize" + i));
							} catch (Exception e) {
								// Keep the default value
							}

						} else {
							filesize = 0;
						}

						ChatMessageAttachment attachment = new ChatMessageAttachment(chatMessage, baseFilename, value, i, filesize);

						chatMessage.attachedFilenameList.add(value);

						// Add the size of attachement
						chatMessage.attachedFileSizeList.add(filesize);

						chatMessage.chatMessageAttachments.add(attachment);
						++i;
					} else {
						notFinished = false;
					}
				}

				// Type precedence: VM_REF makes it VOICEMAIL, which the 'type' property and the
				// content checks below leave alone; otherwise CALL and v2t are taken from 'type'.
				if (prop.getProperty("VM_REF") != null) {

					chatMessage._type = ChatMessageType.VOICEMAIL;
				}

				if (prop.getProperty("type") != null) {
					if (prop.getProperty("type").equals("v2t")) {
						chatMessage.isV2T = true;
					}
				}

				if (prop.getProperty("senderror") != null) {
					chatMessage.senderror = prop.getProperty("senderror");

				}

				if (prop.getProperty("type") != null) {
					if (chatMessage._type != ChatMessageType.VOICEMAIL) {
						if (prop.getProperty("type").equals("CALL")) {
							chatMessage._type = ChatMessageType.CALL;
						} else if (prop.getProperty("type").equals("v2t")) {
							chatMessage._type = ChatMessageType.AUDIO_TEXT;
						}
					}
				}

				if (prop.getProperty("CALL_TYPE") != null) {

					chatMessage.callLogType = prop.getProperty("CALL_TYPE");
				}

				// 'duration' is preferred over 'VM_DUR'; either must be a plain int or the
				// remaining properties are skipped.
				if (prop.getProperty("duration") != null) {

					chatMessage.durationSec = Integer.valueOf(prop.getProperty("duration"));
					System.out.println(" durationSec:" + chatMessage.durationSec);
				} else if (prop.getProperty("VM_DUR") != null) {

					chatMessage.durationSec = Integer.valueOf(prop.getProperty("VM_DUR"));
					System.out.println(" VM_DUR:" + chatMessage.durationSec);
				}

				// FAX_PAGES sets the page count; a non-numeric value also ends property parsing.
				if (prop.getProperty("FAX_PAGES") != null) {

					chatMessage.nbrPages = Integer.valueOf(prop.getProperty("FAX_PAGES"));
					System.out.println(" nbrPages:" + chatMessage.nbrPages);
				}

				if (prop.getProperty("channelinfo") != null) {
					chatMessage.channelInfo = prop.getProperty("channelinfo");
				}

				// When both are present, conversationinfo overwrites channelinfo.
				if (prop.getProperty("conversationinfo") != null) {
					chatMessage.channelInfo = prop.getProperty("conversationinfo");
				}

				if (prop.getProperty("audioFile") != null) {
					chatMessage.audioFilename = prop.getProperty("audioFile");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Extracting the message type

		if (chatMessage._type != ChatMessageType.VOICEMAIL) {
			// Content decides the type for non-voicemail messages: text with audio is AUDIO_TEXT,
			// text alone TEXT, audio alone AUDIO; with neither, a type from the properties such as
			// CALL is kept.
			if (chatMessage.message != null && chatMessage.audioFilename != null) {
				chatMessage._type = ChatMessageType.AUDIO_TEXT;
			} else if (chatMessage.message != null) {
				chatMessage._type = ChatMessageType.TEXT;
			} else if (chatMessage.audioFilename != null) {
				chatMessage._type = ChatMessageType.AUDIO;
			}
		}

		// Any numbered attachment makes the message FILE, overriding every earlier choice
		// including VOICEMAIL.
		if (chatMessage.attachedFilenameList.size() > 0) {

			chatMessage._type = ChatMessageType.FILE;
		}

		// In this case we have received file but there is something in the
		// message
		if (chatMessage.attachedFilename != null && chatMessage.attachedFilename.endsWith(".txt")) {
			// Nothing to do
		} else {

			// Extracting the text
			try {
				File textFile = new File(folder + File.separator + baseFilename + ".txt");
				if (textFile.exists()) {
					chatMessage.message = new String(readFileChat(textFile, false), "UTF-8");

					if (chatMessage.message.equals("")) {
						chatMessage.message = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Case who has attachement and message
		if (chatMessage.chatMessageAttachments.size() > 0 && chatMessage.message != null) {

			// A file message that also has text gets that text as one more attachment after the
			// files.
			ChatMessageAttachment textAttachment = new ChatMessageAttachment(chatMessage, baseFilename, chatMessage.message);
			chatMessage.chatMessageAttachments.add(textAttachment);

		}

		// Adding the tif file
		File fax = new File(folder + File.separator + baseFilename + ".tiff");
		// A .pdf found after a .tiff replaces it as the fax file.
		if (fax.exists()) {
			try {

				chatMessage.fax = baseFilename + ".tiff";
				System.out.println(" voicemail:" + chatMessage.audioFilename + " path:" + fax.getAbsoluteFile());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Adding the pdf
		File faxPdf = new File(folder + File.separator + baseFilename + ".pdf");
		if (faxPdf.exists()) {
			try {

				chatMessage.fax = baseFilename + ".pdf";
				System.out.println(" voicemail:" + chatMessage.audioFilename + " path:" + faxPdf.getAbsoluteFile());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return chatMessage;
	}

	/**
	 * Loads a conversation's messages from disk the first time it is asked for that box number,
	 * holding mFileLock throughout. The box is marked restored before scanning, so an exception
	 * partway, e.g. a .vm whose name has no numeric prefix, leaves it marked and it is not scanned
	 * again; the permit is still released by the finally.
	 */
	public void restoreConversationMessages(String boxNumber) throws Exception {

		try {
			mFileLock.acquire();

			if (!mListConversationIDRestored.contains(boxNumber)) {
				mListConversationIDRestored.add(boxNumber);

				// Dropping the in-memory list first means messages of this box added before the
				// first restore leave the conversation list, though they stay in the base-filename
				// index and their ids are reused when their files are read.
				mMapChatMsgsByConversationID.remove(boxNumber);

				File foldersd = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + conversationDirectory + File.separator + boxNumber);
				if (foldersd.exists()) {

					File[] listFiles = foldersd.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(".vm");
						}
					});

					// Sort by date
					Arrays.sort(listFiles, new Comparator<File>() {
						// Files are ordered by last-modified time, oldest first, so the last
						// setLastDownloadedMessage call below leaves the most recently modified
						// .vm as the conversation's last downloaded message.
						public int compare(File f1, File f2) {
							Long f1val = Long.valueOf(f1.lastModified());
							Long f2val = Long.valueOf(f2.lastModified());

							return f1val.compareTo(f2val);
						}
					});

					for (final File f : listFiles) {
						// Get the name of Ref
						String baseName = f.getName().substring(0, f.getName().length() - 3);
						FileInputStream fis;

						fis = new FileInputStream(f);

						Properties prop = new Properties();
						prop.load(new InputStreamReader(fis, Charset.forName("UTF-8")));

						fis.close();
						// add new message
						ChatMessage chatMessage = this.getChatMessage(generateRandomNumberId(), boxNumber, Long.valueOf(Long.parseLong(baseName.substring(0, baseName.indexOf("_")))), baseName);

						// The timestamp is the number before the first '_' of the base name, e.g.
						// '42_15551234567_kqzpa.vm' gives base '42_15551234567_kqzpa' and 42. An
						// older object under that base name hands over its id and leaves the list.
						if (mMapChatMsgByBasefileName.containsKey(baseName)) {
							ChatMessage oldMessage = mMapChatMsgByBasefileName.get(baseName);
							chatMessage.id = oldMessage.id;

							try {
								mMapChatMsgsByConversationID.get(boxNumber).remove(oldMessage);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {

							mMapChatMsgsByConversationID.get(boxNumber).addIfAbsent(chatMessage);
						} else {
							CopyOnWriteArrayList<ChatMessage> chatList = new CopyOnWriteArrayList<ChatMessage>();
							chatList.add(chatMessage);

							mMapChatMsgsByConversationID.put(boxNumber, chatList);
						}

						// Store the last read message
						if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null) {
							ChatModelHelper.getInstance().getAUIConversation(boxNumber).setLastDownloadedMessage(new UIChatMessage(chatMessage));
						}

						// The oldest message is tracked by timestamp rather than file order,
						// because modification times need not follow the times in the names;
						// getServerPreviousChatMessages pages back from it.
						if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null) {

							if (ChatModelHelper.getInstance().getAUIConversation(boxNumber).getOldestMessage() != null) {
								if (chatMessage.getTimestampMSec() < ChatModelHelper.getInstance().getAUIConversation(boxNumber).getOldestMessage().getChatMessage().getTimestampMSec()) {
									ChatModelHelper.getInstance().getAUIConversation(boxNumber).setOldestMessage(new UIChatMessage(chatMessage));
								}
							} else {
								ChatModelHelper.getInstance().getAUIConversation(boxNumber).setOldestMessage(new UIChatMessage(chatMessage));
							}
						}

						// Indexed under the same base name as above, replacing any earlier object
						// stored there.
						mMapChatMsgByBasefileName.put(f.getName().substring(0, f.getName().length() - 3), chatMessage);
					}
				}
			}

		} finally {
			mFileLock.release();
		}
	}

	public boolean isFileAlreadyDL(String boxNumber, String baseFileName, String file) {

		try {

			File foldersd = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber + File.separator + baseFileName
					+ "_files");

			if (!foldersd.exists()) {
				return false;
			} else {
				File att = new File(foldersd.getPath() + File.separator + file);

				if (att.exists()) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks for the file directly in the box folder; any error reads as not downloaded.
	 */
	public boolean isFileAlreadyDL(String boxNumber, String file) {

		try {

			File foldersd = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);

			if (!foldersd.exists()) {
				return false;
			} else {
				File att = new File(foldersd.getPath() + File.separator + file);

				if (att.exists()) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Asks PushAppHelper to fetch an attachment of baseFileName after making sure the box folder
	 * and a '_files' folder directly under it exist, reports the outcome to device statistics, and
	 * returns a snapshot of the box's messages as they stand afterward. Fetch errors are printed,
	 * and the snapshot is returned anyway.
	 */
	public ArrayList<ChatMessage> getMessageFile(String boxNumber, String baseFileName, String file, String sizeOfFile) {

		try {
			File fodlerFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);

			if (!fodlerFile.exists()) {
				fodlerFile.mkdirs();
			}

			File foldersd = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber + File.separator + "_files");

			if (!foldersd.exists()) {
				foldersd.mkdirs();
			}

			PushAppHelper.getInstance().getMessageFile(boxNumber, baseFileName, sizeOfFile);
			PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransferreceived download " + file + " ok");
		} catch (Exception e) {
			PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransferreceived download " + file + " error");
			e.printStackTrace();
		}

		ArrayList<ChatMessage> listOfChatMessages = new ArrayList<ChatMessage>();

		if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			for (ChatMessage msg : mMapChatMsgsByConversationID.get(boxNumber)) {
				listOfChatMessages.add(msg);
			}
		}

		return listOfChatMessages;
	}

	/**
	 * Same fetch without size or statistics and without creating a '_files' folder.
	 */
	public ArrayList<ChatMessage> getMessageFile(String boxNumber, String baseFileName) {
		try {
			File fodlerFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);

			if (!fodlerFile.exists()) {
				fodlerFile.mkdirs();
			}

			PushAppHelper.getInstance().getMessageFile(boxNumber, baseFileName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<ChatMessage> listOfChatMessages = new ArrayList<ChatMessage>();

		if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			for (ChatMessage msg : mMapChatMsgsByConversationID.get(boxNumber)) {
				listOfChatMessages.add(msg);
			}
		}

		return listOfChatMessages;
	}

	/**
	 * Same as the four-argument version minus the size and the '_files' folder; the file name is
	 * used only in the statistics line.
	 */
	public ArrayList<ChatMessage> getMessageFile(String boxNumber, String baseFileName, String file) {
		try {
			File fodlerFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);

			if (!fodlerFile.exists()) {
				fodlerFile.mkdirs();
			}

			PushAppHelper.getInstance().getMessageFile(boxNumber, baseFileName);
			PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransferreceived download " + file + " ok");
		} catch (Exception e) {
			PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransferreceived download " + file + " error");
			e.printStackTrace();
		}

		ArrayList<ChatMessage> listOfChatMessages = new ArrayList<ChatMessage>();

		if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			for (ChatMessage msg : mMapChatMsgsByConversationID.get(boxNumber)) {
				listOfChatMessages.add(msg);
			}
		}

		return listOfChatMessages;
	}

	/**
	 * Requests newer messages for a box, passing the base filenames of the last downloaded and
	 * last uploaded messages as markers, each null when unknown, then returns a copy of the box's
	 * in-memory list. Errors are printed and the copy is returned anyway.
	 */
	public ArrayList<ChatMessage> getServerChatMessages(String boxNumber) {
		try {

			System.out.println("getServerChatMessages Start");

			File fodlerFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);

			System.out.println("getServerChatMessages folderFile " + fodlerFile);

			if (!fodlerFile.exists()) {
				fodlerFile.mkdirs();
				System.out.println("getServerChatMessages fodlerFileMKDIR");
			}

			String lastDownloaded = null;
			String lastUploaded = null;

			AUIConversation auiConversation = ChatModelHelper.getInstance().getAUIConversation(boxNumber);

			if (auiConversation != null && ChatModelHelper.getInstance().getAUIConversation(boxNumber).getLastDownloadedMessage() != null) {
				lastDownloaded = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getLastDownloadedMessage().getChatMessage().baseFilesname;
			}

			if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null && ChatModelHelper.getInstance().getAUIConversation(boxNumber).getLastUploadedMessage() != null) {
				lastUploaded = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getLastUploadedMessage().getChatMessage().baseFilesname;
			}

			System.out.println("getServerChatMessages " + boxNumber + " " + lastDownloaded + " " + lastUploaded);

			PushAppHelper.getInstance().getMessages(boxNumber, lastDownloaded, lastUploaded);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<ChatMessage> listOfChatMessages = new ArrayList<ChatMessage>();

		if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			for (ChatMessage msg : mMapChatMsgsByConversationID.get(boxNumber)) {
				listOfChatMessages.add(msg);
			}
		}

		return listOfChatMessages;
	}

	/**
	 * Asks the server for up to 25 messages older than the oldest one held. Its time is turned
	 * from milliseconds to seconds, e.g. 1,500,000 ms gives '1500'; with no oldest message the
	 * largest long value is sent. Returns PushAppHelper's count, or 0 on error.
	 */
	public int getServerPreviousChatMessages(String boxNumber) {
		int count = 0;
		try {

			File fodlerFile = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);

			if (!fodlerFile.exists()) {
				fodlerFile.mkdirs();
			}

			long lastTimestampStoredInSec = Long.MAX_VALUE;

			if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null && ChatModelHelper.getInstance().getAUIConversation(boxNumber).getOldestMessage() != null) {
				lastTimestampStoredInSec = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getOldestMessage().getChatMessage().getTimestampMSec() / 1000;
			}

			// The cutoff and the page size travel as strings.
			count = PushAppHelper.getInstance().getPrevMessages(boxNumber, lastTimestampStoredInSec + "", 25 + "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Returns a new list so callers can keep or change it without touching the shared conversation
	 * list; an unknown box gives an empty list.
	 */
	public ArrayList<ChatMessage> getChatMessages(String boxNumber) {
		ArrayList<ChatMessage> listOfChatMessages = new ArrayList<ChatMessage>();

		if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {

			for (ChatMessage msg : mMapChatMsgsByConversationID.get(boxNumber)) {
				listOfChatMessages.add(msg);
			}
		}

		System.out.println("size list getChatMessages " + listOfChatMessages.size());

		return listOfChatMessages;
	}

	/**
	 * Scans a copy of the box's messages and returns the first with this base filename, or null.
	 */
	public ChatMessage extactMessageFromConversation(String boxNumer, String basefileName) {

		ArrayList<ChatMessage> conversation = getChatMessages(boxNumer);

		for (ChatMessage msg : conversation) {
			if (msg.baseFilesname.equals(basefileName))
				return msg;
		}

		return null;
	}

	/**
	 * Replaces any existing file whole. Errors are printed and rethrown unchecked, so callers stop
	 * when nothing was written.
	 */
	private void writeToFileChat(String boxNumber, String filename, byte[] data) {
		try {

			mFileLock.acquire();

			File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);

			if (!folder.exists()) {
				folder.mkdirs();
			}

			File file = new File(folder + File.separator + filename);
			// Creating the parent also covers a filename that contains a separator, which places
			// the file in a subfolder of the box.
			file.getParentFile().mkdirs();
			// The old file is deleted first so the new content replaces it whole.
			if (file.exists()) {
				file.delete();
			}
			System.out.println("writeToFileChat " + file.getAbsoluteFile());
			FileOutputStream fos;

			fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		} finally {
			mFileLock.release();
		}
	}

	/**
	 * Reads the whole file into memory in 2 KB chunks. Pass isLocked true to hold mFileLock while
	 * reading, and false when the caller already holds it, as restoreConversationMessages does
	 * through getChatMessage, since the semaphore has a single permit.
	 */
	public byte[] readFileChat(File file, boolean isLocked) throws Exception {
		String content = "";

		try {

			if (isLocked)
				mFileLock.acquire();

			FileInputStream fis = new FileInputStream(file);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int read = 0;
			while ((read = fis.read(buffer)) != -1) {
				// The bytes are collected and decoded once with the platform default charset, and
				// the result is re-encoded with it on return.
				bos.write(buffer, 0, read);
			}
			content = new String(bos.toByteArray());
			fis.close();

		} finally {
			if (isLocked)
				mFileLock.release();
		}
		return content.getBytes();
	}

	/**
	 * Ids fall in 0 to 99999. They are not checked against mMapChatMsgByMsgID, so two messages can
	 * draw the same id and the later put replaces the earlier entry.
	 */
	private int generateRandomNumberId() {
		int result = -1;

		while (result == -1) {
			Random random = new Random();
			result = random.nextInt(100000);
		}
		return result;
	}

	/**
	 * Each character is 97 plus a value from 0 to 25, a lowercase ASCII letter, so len 5 gives
	 * something like 'kqzpa'.
	 */
	public String generateRandomCharString(int len) {
		char[] chars = new char[len];

		for (int i = 0; i < len; i++) {
			int n = (int) Math.floor(Math.random() * 26);

			chars[i] = (char) (n + 97);
		}

		return new String(chars);
	}

	/**
	 * Strips spaces, '+', '(', ')' and '-', keeps the leading digits as the number and the first
	 * run of digits after them as an extension, prefixes 1 to a ten-digit number and joins an
	 * extension with a comma. Traces: '555-123-4567' gives '15551234567'; '+1 (555) 123-4567 ext
	 * 89' becomes '15551234567ext89' and then '15551234567,89'. Input with no leading digit, e.g.
	 * 'abc', gives ''. A null argument throws.
	 */
	public String getCleanNumber(String myNum) {
		myNum = myNum.replace(" ", "");
		myNum = myNum.replace("+", "");
		myNum = myNum.replace("(", "");
		myNum = myNum.replace(")", "");
		myNum = myNum.replace("-", "");

		char[] chars = myNum.toCharArray();

		boolean firstExtNbOccur = false;

		String number = "";
		String ext = "";

		boolean isAtStart = true;

		// The first non-digit ends the number part; after it non-digits are skipped until
		// extension digits start, and the first non-digit after them ends the scan, so
		// '5551234567x12y34' gives '15551234567,12'.
		for (char c : chars) {

			if (isAtStart) {
				if (Character.isDigit(c)) {
					number += c;
				} else {
					isAtStart = false;
				}
			} else {
				if (Character.isDigit(c)) {
					if (!firstExtNbOccur)
						firstExtNbOccur = true;

					ext += c;
				} else {
					if (firstExtNbOccur) {
						break;
					}
				}
			}
		}

		// Add a 1
		if (number.length() == 10) {
			// Only a ten-digit number gets the leading 1; an eleven-digit one such as
			// '15551234567' is left as it is.
			number = "1" + number;
		}

		// if we have some ext add it
		if (!ext.equals("")) {
			number = number + "," + ext;
		}

		return (!number.equals(myNum)) ? number : myNum;
	}

}
