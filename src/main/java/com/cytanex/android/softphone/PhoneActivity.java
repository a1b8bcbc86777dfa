/*
 * Runs a phone dialpad screen: on-screen keys, the Enter key and a pause menu edit a formatted
 * number field, with a vibration and a key click for each press. After each edit, a contact list
 * below is filtered by the cleaned digits. The call button or Enter passes the stripped number to
 * PhoneHelper.preCallIntent, and an empty field recalls the last number dialed. The chat icon
 * sends one server command through ExecuteCommandsFragment, and the answer comes back through
 * updateFromCommands, which opens a chat screen and closes this one. onCreate must fill the
 * contact list before the adapter is built, and must bind views before setEvents attaches
 * listeners, since the listeners read those fields.
 */
package com.cytanex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.ContactsHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.android.softphone.chat.ChatUCaaSDialogActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.search.ASearchEntryModelData;
import com.cytanex.android.softphone.search.ContactEntryModelData;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.CommandsCallback;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the CommandsCallback for the chat-opening command, so command results come back here as
 * a list of strings.
 */
public class PhoneActivity extends AppCompatActivity implements CommandsCallback<ArrayList<String>> {
	public static final String TAG = "PhoneActivity";
	
	private Spinner mSpinnerPhoneContext;
	private LinearLayout mLinearLayoutPhoneContext;
	private TextView mTextViewCompany;
	private TextView mTextViewContextName;
	
	// Dialpad buttons
	private ImageButton dialButton0;
	private ImageButton dialButtonPound;
	private ImageButton dialButtonStar;
	private ImageButton dialButton1;
	private ImageButton dialButton2;
	private ImageButton dialButton3;
	private ImageButton dialButton4;
	private ImageButton dialButton5;
	private ImageButton dialButton6;
	private ImageButton dialButton7;
	private ImageButton dialButton8;
	private ImageButton dialButton9;
	private ImageButton deleteButton;
	private ImageButton callButton;
	private ImageButton dialpadInsert;
	private EditText dialInfo;

	private LinearLayout dialpad_text;
	
	private Vibrator vibrator;
	
	private ToneGenerator tonePlayer;
	
	// Vibration length for each keypress
	private int DIALER_HAPTIC_FEEDBACK_MS = 10;
	
	// Fonts
	private Typeface typeFaceRobotoMedium = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Medium.ttf");
	private Typeface typeFaceRobotoRegular = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Regular.ttf");
	private Typeface typeFaceRobotoLight = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Light.ttf");

	/**
	 * Raw text of the last non-empty number dialed; it stays null until the first call and lets an
	 * empty field be refilled for redial.
	 */
	private String		_lastPhoneDialed = null;
	
	protected ImageView mChatImageView;
	protected RecyclerView mSearchEntryListView;
	protected ProgressBar mLoadingProgressBar;
	protected SearchContactsDialpadAdapter mContactEntryAdapter;
	/**
	 * Shared with the adapter built in onCreate, which filters against this list; loadContacts
	 * fills it before the adapter is created.
	 */
	protected List<ContactEntry> mContacts = new ArrayList<>();
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Nothing to do when the commands finish; updateFromCommands already hides the progress bar.
	 */
	@Override
	public void finishCommands() {
	
	}
	
	@Override
	public void onProgressUpdate(int progressCode, int percentComplete) {
	
	}
	
	/**
	 * The toolbar's back arrow, set up in onCreate, arrives as android.R.id.home and behaves like
	 * the system back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			
			
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is looked up by name through getID; an unknown name yields resource id 0.
		this.setContentView(this.getID("layout", "phone"));
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Toolbar setup is wrapped so that a failure there is only logged and the rest of the
		// screen is still built.
		try {
			Toolbar myToolbar = findViewById(R.id.my_toolbar);
			setSupportActionBar(myToolbar);
			myToolbar.setTitleTextColor(getColor(R.color.white));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			Drawable drawable = this.getResources().getDrawable(R.drawable.ico_back_arrow_white);
			getSupportActionBar().setHomeAsUpIndicator(drawable);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// collect all the required UI controls
		this.mChatImageView = findViewById(R.id.chatImageView);
		// The chat entry point is shown only when the user is logged in to UCaaS or SMS is
		// enabled; the label below copies whatever visibility the icon ends up with.
		if(!UCaaSHelper.getInstance().isLoggedInUCaaS() && !SIPHelper.getInstance().isSMSEnabled()) {
			this.mChatImageView.setVisibility(View.INVISIBLE);
		}else{
			this.mChatImageView.setVisibility(View.VISIBLE);
		}
		findViewById(this.getID("id", "chat_label")).setVisibility(this.mChatImageView.getVisibility());
		this.mLoadingProgressBar = findViewById(this.getID("id", "progressBar_loading"));
		this.mSearchEntryListView = findViewById(R.id.searchListViewDialpad);
		this.mTextViewContextName = findViewById(R.id.phoneNumberContextName);
		this.mSearchEntryListView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		this.mSearchEntryListView.setLayoutManager(layoutManager);
		// Contacts must be loaded before the adapter is created, because the adapter receives
		// mContacts as its backing list.
		this.loadContacts();
		this.mContactEntryAdapter = new SearchContactsDialpadAdapter(this, mContacts);
		this.mSearchEntryListView.setAdapter(this.mContactEntryAdapter);
		// Filtering with an empty string fills the list's first view before any digit is typed.
		this.mContactEntryAdapter.getFilter().filter("", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int i) {
				mContactEntryAdapter.notifyDataSetChanged();
			}
		});
		this.mLinearLayoutPhoneContext = findViewById(R.id.layoutPhoneContext);
		// The phone-number context row appears only for a UCaaS login and shows the name of the
		// current context.
		if(UCaaSHelper.getInstance().isLoggedInUCaaS()) {
			this.mLinearLayoutPhoneContext.setVisibility(View.VISIBLE);
			this.mTextViewContextName.setText(UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getName());
			this.mTextViewContextName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the context name asks the main activity to open its drawer and
					// closes the dialpad; if there is no main activity, the tap does nothing.
					if(LifeCycleHelper.getInstance().getMainActivity() != null) {
						LifeCycleHelper.getInstance().getMainActivity().setShouldDisplayDrawer(true);
						finish();
					}
				}
			});
		} else {
			this.mLinearLayoutPhoneContext.setVisibility(View.GONE);
		}
		this.vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		
		bindUIComponents();
		setEvents();
	}
	
	/**
	 * Waits one second on a Timer thread, then posts to the UI thread, because the input method
	 * call and dialInfo's window token must be used on the main thread. Each call starts a new
	 * Timer.
	 */
	public void hideKeyboard()
	{
		Timer timer1 = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Log.v(TAG, "hiding keyboard");
								InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(dialInfo.getWindowToken(), 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		timer1.schedule(timerTask, 1000L); //delay 1s before hiding the keyboard
	}
	/**
	 * Resolves every control by resource name, so it must run after setContentView; a name with no
	 * match gives id 0 and a null view.
	 */
	public void bindUIComponents() {
		deleteButton = (ImageButton) findViewById(this.getID("id", "phone_deleteButton"));
		dialpadInsert = (ImageButton) findViewById(this.getID("id", "phone_dialpad_insert"));
		callButton = (ImageButton) findViewById(this.getID("id", "callButton"));
		
		dialButtonStar = (ImageButton) findViewById(this.getID("id", "dialButtonStar"));
		dialButtonPound = (ImageButton) findViewById(this.getID("id", "dialButtonPound"));
		dialButton0 = (ImageButton) findViewById(this.getID("id", "dialbtn0"));
		dialButton1 = (ImageButton) findViewById(this.getID("id", "dialbtn1"));
		dialButton2 = (ImageButton) findViewById(this.getID("id", "dialbtn2"));
		dialButton3 = (ImageButton) findViewById(this.getID("id", "dialbtn3"));
		dialButton4 = (ImageButton) findViewById(this.getID("id", "dialbtn4"));
		dialButton5 = (ImageButton) findViewById(this.getID("id", "dialbtn5"));
		dialButton6 = (ImageButton) findViewById(this.getID("id", "dialbtn6"));
		dialButton7 = (ImageButton) findViewById(this.getID("id", "dialbtn7"));
		dialButton8 = (ImageButton) findViewById(this.getID("id", "dialbtn8"));
		dialButton9 = (ImageButton) findViewById(this.getID("id", "dialbtn9"));
		dialInfo = (EditText)findViewById(this.getID("id", "phone_dialinfo_text"));

		dialpad_text = (LinearLayout)findViewById(this.getID("id", "dialpad_text"));

		// The field keeps focus and a cursor for editing but never raises the soft keyboard, so
		// digits come only from the dialpad buttons or a hardware keyboard.
		dialInfo.setShowSoftInputOnFocus(false);

		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//enabling pressing enter to initiate call
		dialInfo.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so a single Enter or D-pad centre press places one
				// call and does not fire again on key up.
				if(event.getAction() == KeyEvent.ACTION_DOWN &&
						(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)){
					//perform as if user clicked the call button
					dialClicked();
					return true;
				}
				return false;
			}
		});
	}
	
	
	/**
	 * Attaches all dialpad listeners; bindUIComponents must run first, or these fields are still
	 * null.
	 */
	public void setEvents() {
		// Returning true consumes the long press, so the normal click handler for 1 does not also
		// add a "1". The voicemail code is dialed at once without touching the text field.
		dialButton1.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.v(TAG, "Voicemail Button clicked");
				SIPHelper.getInstance().setLastCallInitFrom("dialpad");
				PhoneHelper.getInstance().preCallIntent("*98", PhoneActivity.this);
				return true;
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Delete Button clicked");
				deleteNumber();
			}
		});

		// Shows a popup that can add a pause character to the number being dialed.
		dialpadInsert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(PhoneActivity.this, dialpadInsert);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.insert_dialpad_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {

						// Appends the pause character at the end of the text whatever the cursor
						// position.
						if (item.getItemId() == R.id.menu_insert_pause) {
							String dialText = dialInfo.getText().toString();
							char nextDigit = ',';
							// Example: "123" becomes "123," and the cursor moves to index 4, the
							// new end of the text.
							String newString = dialText + nextDigit;
							dialInfo.setText(newString);
							dialInfo.setSelection(dialText.length() + 1);

							// The contact filter is rerun on the cleaned number so the list
							// matches the text now in the field.
							mContactEntryAdapter.getFilter().filter(PhoneHelper.getInstance().getCleanNumber(newString), new Filter.FilterListener() {
								@Override
								public void onFilterComplete(int i) {
									mContactEntryAdapter.notifyDataSetChanged();
								}
							});
						}

						return true;

					}
				});
				popup.show();


			}
		});

		callButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialClicked();
			}
		});
		
		dialButtonStar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "* Dial Button clicked");
				addTextInfo("*");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				// Each key passes its own tone code, with 10 for star and 11 for pound;
				// playPhoneSound plays the same system click for all of them.
				playPhoneSound(10);
			}
		});
		
		dialButtonPound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "# Dial Button clicked");
				addTextInfo("#");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(11);
			}
		});
		
		dialButton0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "0 Dial Button clicked");
				
				addTextInfo("0");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(0);
			}
		});
		
		dialButton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "1 Dial Button clicked");
				addTextInfo("1");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(1);				
			}
		});
		
		dialButton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "2 Dial Button clicked");
				addTextInfo("2");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(2);
			}
		});
		
		dialButton3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "3 Dial Button clicked");
				addTextInfo("3");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(3);
			}
		});
		
		dialButton4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "4 Dial Button clicked");
				addTextInfo("4");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(4);
			}
		});
		
		dialButton5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "5 Dial Button clicked");
				addTextInfo("5");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(5);
			}
		});
		
		dialButton6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "6 Dial Button clicked");
				addTextInfo("6");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(6);
			}
		});
		
		dialButton7.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "7 Dial Button clicked");
				addTextInfo("7");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(7);
			}
		});
		
		dialButton8.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "8 Dial Button clicked");
				addTextInfo("8");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(8);
			}
		});
		
		dialButton9.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v(TAG, "9 Dial Button clicked");
				addTextInfo("9");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(9);
			}
		});
		
		dialInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialInfo.setCursorVisible(true);
			}
		});
		
		// Consuming the long press stops the click handler from also adding "0", so holding 0
		// enters only "+".
		dialButton0.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Log.v(TAG, "0 Dial Button Long Press");
				addTextInfo("+");
				vibratePhone(DIALER_HAPTIC_FEEDBACK_MS);
				playPhoneSound(0);
				return true;
			}
		});

		// Shows the spinner, then sends one command built from the device id, the "vmid"
		// preference and the cleaned dialed text. The spinner is hidden again in
		// updateFromCommands, or right away if building or sending the command throws.
		this.mChatImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mLoadingProgressBar.setVisibility(View.VISIBLE);
				String extension = dialInfo.getText().toString();
				// With a UCaaS login, both branches send a "ucaascontext create" command that also
				// carries the number of the current phone-number context. Without it, a
				// "conversation opendirectmessage" command is sent instead.
				if(UCaaSHelper.getInstance().isLoggedInUCaaS()) {
					if(!UCaaSHelper.getInstance().isInExtContext() && PhoneHelper.getInstance().getCleanNumber(extension).length() >= 5) {
						try {
							List<String> cmds = new ArrayList<>();
							cmds.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(extension));
							// The result comes back through updateFromCommands under the key
							// COMMAND_KEY_OPEN.
							ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmds.toArray(new String[0]));
						} catch (Exception e) {
							mLoadingProgressBar.setVisibility(View.GONE);
							e.printStackTrace();
						}
					} else {
						try {
							List<String> cmds = new ArrayList<>();
							cmds.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(extension));
							ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmds.toArray(new String[0]));
						} catch (Exception e) {
							mLoadingProgressBar.setVisibility(View.GONE);
							e.printStackTrace();
						}
					}
				} else {
					try {
						List<String> cmds = new ArrayList<>();
						cmds.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + PhoneHelper.getInstance().getCleanNumber(extension));
						ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmds.toArray(new String[0]));
					} catch (Exception e) {
						mLoadingProgressBar.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}
			}
		});

	}
	
	/**
	 * Pressing call on an empty field only refills it with the last number and returns, so
	 * redialing takes a second press. A non-empty field is remembered, stripped of separators and
	 * handed to preCallIntent, and the field is then cleared.
	 */
	private void dialClicked() {
		String phoneNumber = dialInfo.getText().toString();
		
		if (phoneNumber.equals("") && _lastPhoneDialed != null) {
			Log.v(TAG, "redial");
			dialInfo.setText(_lastPhoneDialed);
			return;
		}
		Log.v(TAG, "action Dial Button clicked");
		
		if (!phoneNumber.equals("")) {
			_lastPhoneDialed = phoneNumber;
		}
		
		// stripSeparators keeps digits and dialable characters such as +, *, #, and the ',' pause;
		// for example "(555) 123-4567" becomes "5551234567".
		String number = PhoneNumberUtils.stripSeparators(phoneNumber);
		SIPHelper.getInstance().setLastCallInitFrom("dialpad");
		PhoneHelper.getInstance().preCallIntent(number, PhoneActivity.this);
		dialInfo.setText("");
	}
	
	public void vibratePhone(long milliseconds) {
		vibrator.vibrate(milliseconds);
	}
	
	/**
	 * As in the Vibrator API, a repeat of -1 plays the pattern once, and any other value is the
	 * index in the pattern to loop from.
	 */
	public void vibratePhone(long[] pattern, int repeat) {
		vibrator.vibrate(pattern, repeat);
	}
	
	public void stopVibratePhone() {
		vibrator.cancel();
	}
	
	/**
	 * Plays the system key-click sound effect on a new short-lived thread, so the click handler
	 * returns without waiting on the audio service.
	 */
	public void playPhoneSound(final int tone) {
		Thread soundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
			}
		});
		soundThread.start();
	}
	
	/**
	 * Inserts the key's text at the cursor, reformats the whole number, then puts the cursor back.
	 * If the cursor was at the end, it goes to the new end; otherwise it goes one place after the
	 * old position.
	 */
	public void addTextInfo(String digit) {
		// The cursor position is read before the insert, because setText below resets the
		// selection.
		boolean atEnd = (dialInfo.getSelectionStart() == dialInfo.getText().toString().length());
		int  cursorPos = dialInfo.getSelectionStart();
		dialInfo.getText().insert(dialInfo.getSelectionStart(), digit);
		String dialText = dialInfo.getText().toString();
		String formattedNumber = PhoneNumberUtils.formatNumber(dialText);
		dialInfo.setText(formattedNumber);
		if (atEnd) {
			dialInfo.setSelection(dialInfo.getText().length());
		} else {
			// Example: "1234" with the cursor at 2, inserting "9", gives "12934" with the cursor
			// at 3, right after the new digit, as long as formatting added no separators before
			// it.
			dialInfo.setSelection(cursorPos + 1);
		}

		// The filter gets the cleaned text from before formatting, so separators added by
		// formatNumber do not affect matching.
		mContactEntryAdapter.getFilter().filter(PhoneHelper.getInstance().getCleanNumber(dialText), new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int i) {
				mContactEntryAdapter.notifyDataSetChanged();
			}
		});

		if(dialInfo.getText().length() > 0) {
			dialpadInsert.setVisibility(View.VISIBLE);
		}else{
			dialpadInsert.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Deletes the character just before the cursor. It does nothing when the field is empty or the
	 * cursor is at position 0, since there is nothing to its left.
	 */
	private void deleteNumber() {
		if (dialInfo.getText().toString().length() > 0 && dialInfo.getSelectionStart() > 0) {
			boolean atEnd = (dialInfo.getSelectionStart() == dialInfo.getText().toString().length());
			int cursorPos = dialInfo.getSelectionStart();
			dialInfo.getText().delete(dialInfo.getSelectionStart() - 1, dialInfo.getSelectionStart());
			String number = PhoneNumberUtils.formatNumber(dialInfo.getText().toString());
			dialInfo.setText(number);
			// Example: "12345" with the cursor at 3 becomes "1245" with the cursor at 2. If the
			// cursor was at the end, or reformatting made the text no longer than the old cursor
			// position, the cursor goes to the end.
			if (atEnd || cursorPos >= dialInfo.getText().length()) {
				dialInfo.setSelection(dialInfo.getText().length());
			} else {
				dialInfo.setSelection(cursorPos - 1);
			}

			mContactEntryAdapter.getFilter().filter(PhoneHelper.getInstance().getCleanNumber(dialInfo.getText().toString()), new Filter.FilterListener() {
				@Override
				public void onFilterComplete(int i) {
					mContactEntryAdapter.notifyDataSetChanged();
				}
			});

			// Once the field is empty, the pause button is hidden again.
			if(dialInfo.getText().length() > 0) {
				dialpadInsert.setVisibility(View.VISIBLE);
				dialpad_text.setVisibility(View.VISIBLE);
			}else {
				dialpadInsert.setVisibility(View.INVISIBLE);
			}
		}
	}

	
	/**
	 * Looks up a string resource by name; an unknown name is logged and the literal "Not found" is
	 * returned instead of throwing.
	 */
	public String getString(String string){
		
        int resId = getResources().getIdentifier(string, "string",getPackageName());
 
        if (resId == 0) {
            Log.e(TAG, "Cannot find resource String: " + string);
            return "Not found";
        }
 
        return getResources().getString(resId);
    }
    /**
     * Resolves a resource of the given type by name in this package, returning 0 when none
     * matches.
     */
    public int getID(String type, String resName)
    {
        return getResources().getIdentifier(resName, type,getPackageName());
    }
    /**
     * Builds model entries from personal contacts, then company directory entries. Personal
     * contacts that match an entry from getiTTContacts are flagged with setITT first. Any
     * exception gives an empty list.
     */
    private List<ASearchEntryModelData<ContactEntry>> populateContactList() {
		try {
			List<ContactEntry> contacts = new ArrayList<>();
			contacts.addAll(ContactsHelper.getInstance().getPersonnalContacts(this));
			ArrayList<ContactEntry> ittContacts = PushAppHelper.getInstance().getiTTContacts();
			if (ittContacts != null) {
				for (ContactEntry iC : ittContacts) {
					// contains and indexOf rely on ContactEntry.equals, and only the first equal
					// entry is flagged.
					if (contacts.contains(iC)) {
						contacts.get(contacts.indexOf(iC)).setITT(true);
					}
				}
			}
			ArrayList<ContactEntry> companyContacts = RESTFulHelper.getInstance().getCompanyDirectory();
			if (companyContacts != null) {
				contacts.addAll(companyContacts);
			}
			List<ASearchEntryModelData<ContactEntry>> results = new ArrayList<>();
			for (ContactEntry contactEntry : contacts) {
				results.add(new ContactEntryModelData(contactEntry));
			}
			return results;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Fills mContacts with company directory entries, then personal contacts. It sorts them, then
	 * flags entries that equal a contact from getiTTContacts.
	 */
	private void loadContacts() {
		ArrayList<ContactEntry> companyContacts = RESTFulHelper.getInstance().getCompanyDirectory();
		if (companyContacts != null) {
			this.mContacts.addAll(companyContacts);
		}
		this.mContacts.addAll(ContactsHelper.getInstance().getPersonnalContacts(this));
		// Sort order: entries whose isITT is true come first, then entries with a phone number,
		// and within each group entries are ordered by display name using case-sensitive
		// String.compareTo.
		Collections.sort(this.mContacts, new Comparator<ContactEntry>() {
			@Override
			public int compare(ContactEntry contactEntryOne, ContactEntry contactEntryTwo) {
				if (contactEntryOne.isITT() && !contactEntryTwo.isITT()) {
					return -1;
				}
				if (!contactEntryOne.isITT() && contactEntryTwo.isITT()) {
					return 1;
				}
				boolean contactOneHasNumber = contactEntryOne.hasPhoneNumber();
				boolean contactTwoHasNumber = contactEntryTwo.hasPhoneNumber();
				if (contactOneHasNumber && !contactTwoHasNumber) {
					return -1;
				}
				if (!contactOneHasNumber && contactTwoHasNumber) {
					return 1;
				}
				return contactEntryOne.getDisplayName().compareTo(contactEntryTwo.getDisplayName());
			}
		});
		// This flagging runs after the sort, so the order above uses the isITT values the entries
		// had before this step. For duplicates, indexOf flags only the first equal entry.
		ArrayList<ContactEntry> ittContacts = PushAppHelper.getInstance().getiTTContacts();
		if (ittContacts != null) {
			for (ContactEntry iC : ittContacts) {
				if (this.mContacts.contains(iC)) {
					this.mContacts.get(this.mContacts.indexOf(iC)).setITT(true);
				}
			}
		}
	}

	@Override
	public void updateFromCommands(String key, ArrayList<String> commandsResults) {
		if(key.equals("COMMAND_KEY_OPEN")) {
			// A null or empty result list means the command gave no reply, so the user gets a
			// toast instead of a chat screen.
			if (commandsResults != null && commandsResults.size() != 0) {
				String response = commandsResults.get(0).trim();
				if (!response.startsWith("error")) {
					// A UCaaS login opened a UCaaS conversation ("ucaascontext create"), shown by its own screen.
					Intent chatIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), UCaaSHelper.getInstance().isLoggedInUCaaS() ? ChatUCaaSDialogActivity.class : ChatDialogActivity.class);
					chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					chatIntent.putExtra("ConversationID", response);
					// A failure in openConversation is only logged, so the chat screen still
					// starts and the dialpad still closes.
					try {
						ConversationHelper.getInstance().openConversation(response);
					} catch (Exception e) {
						e.printStackTrace();
					}
					startActivity(chatIntent);
					finish();
				} else {
					RBBUtils.manageServerError(response);
				}
			} else {
				NotificationHelper.getInstance().toastNotify(PhoneActivity.this.getID("string", "cannotexecutechatcommand"));
			}
		}
		// Runs for every key and outcome, so the spinner shown by the chat click is always
		// cleared.
		mLoadingProgressBar.setVisibility(View.GONE);
	}

	@Override
	public NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}

	public void vibPhone() {
		
	}
}
