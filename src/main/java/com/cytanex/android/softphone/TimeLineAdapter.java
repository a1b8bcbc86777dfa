/*
 * Binds a list of timeline entries (chats, calls, voicemails, files and three kinds of special
 * cards) to list rows. Each row's layout is chosen by entity type, and its views are cached in a
 * holder stored as a tag under a per-layout key. getView caches per position whether a day
 * separator shows, formats a relative timestamp, and for ordinary entries fills the name, owner,
 * message, file description and avatar by parsing the entry's "~"-separated key=value descriptor.
 * Row clicks open a chat activity, or, once a long press has started an action mode, toggle ids in
 * a selection set. The action mode callback turns that set into server commands and clears it when
 * the mode ends.
 */
package com.cytanex.android.softphone;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.android.softphone.chat.ChatGroupDialogActivity;
import com.cytanex.android.softphone.chat.ChatUCaaSDialogActivity;
import com.cytanex.android.softphone.chat.model.UIChatContact;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.softphone.user.OPNUser;
import com.cytanex.android.util.ESelectionMode;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.cytanex.android.util.RBBConstants.TYPEFACE_ROBOTO_BOLD;
import static com.cytanex.android.util.RBBConstants.TYPEFACE_ROBOTO_LIGHT;
import static com.cytanex.android.util.RBBConstants.TYPEFACE_ROBOTO_MEDIUM;
import static com.cytanex.android.util.RBBConstants.TYPEFACE_ROBOTO_REGULAR;

/**
 * Item storage, getItem and getCount come from ArrayAdapter. This class adds per-row rendering, a
 * cached separator decision for each position, and selection state that the row listeners and the
 * action mode callback both read and write.
 */
public class TimeLineAdapter extends ArrayAdapter<TimeLineEntity>
{
    /**
     * The two cached separator decisions stored in mRowStates. A slot still holding 0, the default
     * of a new int array, falls to the default branch of getView's switch and is computed on first
     * display.
     */
    private final static int SECTIONED_STATE = 1;
    private final static int REGULAR_STATE = 2;

    /**
     * Log tag used by getString when a resource name cannot be resolved.
     */
    private static String TAG = "TimeLineAdapter";

    /**
     * Kept as an AppCompatActivity rather than a plain Context because the handlers need
     * getSupportFragmentManager for server commands and startSupportActionMode for
     * multi-selection.
     */
    private final AppCompatActivity context;
    /**
     * Stays null when the constructor receives a null context. getView inflates every layout
     * through it, so such an adapter cannot render rows.
     */
    private LayoutInflater mInflater;

    /**
     * One slot per item, indexed by position, holding SECTIONED_STATE, REGULAR_STATE or 0 for not
     * yet computed. It must be reallocated whenever the item count changes, and the
     * notifyDataSetChanged override does that. getView indexes it directly after checking position
     * against getCount.
     */
    private int[] mRowStates;

    /**
     * Used to keep track of the current row selection mode
     */
    protected ESelectionMode mSelectionMode = ESelectionMode.NONE;

    /**
     * Used to keep track of all selected conversation ids
     */
    protected Set<String> mSetSelectedTimelineEntityID = new HashSet<>();

    /**
     * Used to keep track of all the timeline entities handled by the timeline adapter
     */
    protected Map<String, TimeLineEntity> mMapTimeLineEntityByID = new HashMap<>();

    /**
     * Used to keep track of the action mode (displayed when in multiple-selection mode)
     */
    private ActionMode mActionMode;

    /**
     * Last fragment used to send commands to the server
     */
    ExecuteCommandsFragment executeCommandsFragment;


    /**
     * Holder fields shared by all four row layouts. Keeping them in a base type lets the separator
     * and timestamp code after the layout branch in getView work on any holder.
     */
    static class ViewHolder
    {
        TextView conversationName;
        TextView ownerName;
        TextView messageText;
        TextView timeStampText;
        TextView separatorDate;

    }

    /**
     * Holder for ordinary conversation rows. It also carries the bound entity so that listeners
     * created during a bind read whatever entity the recycled row currently shows.
     */
    static class ViewHolderTL extends ViewHolder
    {
        /**
         * Reassigned on every bind in getView. Listeners capture the holder rather than the
         * entity, so after a row is recycled to another position they act on the new entry.
         */
        TimeLineEntity timeLineEntity;

        TextView pbxExtText;

        RelativeLayout timeLineEntryLayout;

        CircleImageView contactPhoto;
        CardView expandStateCircle;
        CardView contact_cardView;

        TextView contactExtension;

        ImageView callTypeIcon;
        TextView callText;
        TextView file_desc;
    }

    /**
     * Holder for the card that invites the user to add a number. Its two buttons are found under
     * the ids "rateLater" and "rateNow" inside the opn_add_timeline layout.
     */
    static class ViewHolderAddOPN extends ViewHolder
    {
        Button addNow;

        Button addLater;
    }

    /**
     * Holder for the rating card, with its two answer buttons.
     */
    static class ViewHolderRateMe extends ViewHolder
    {
        Button rateLater;

        Button rateNow;
    }

    /**
     * Adds no fields. It exists so the onboarding tag holds its own holder type, separate from the
     * others.
     */
    static class ViewHolderOnBoarding extends ViewHolder
    {

    }


    /**
     * The base adapter keeps the given list, and mRowStates is sized to its initial count. Rows
     * can be rendered only after mInflater is set, which requires a non-null context.
     */
    public TimeLineAdapter(AppCompatActivity context, List<TimeLineEntity> timelineEntities)
    {
        // getID is static and resolves ids through the application context from LifeCycleHelper,
        // so it can be used here before this.context is assigned.
        super(context, getID("layout", "timeline_entry"), timelineEntities);
        this.context = context;

        // A fresh array is all zeros, so every row's separator decision starts as pending.
        mRowStates = new int[this.getCount()];
        if (context != null)
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Positions may now map to different entries, so the separator cache is discarded before the
     * base class asks the list to redraw. The id map is also refreshed for the Leave action.
     * Entries are only added or replaced, never removed, so an id that left the list still
     * resolves to its last entity.
     */
    @Override
    public void notifyDataSetChanged()
    {
        mRowStates = new int[this.getCount()];
        // Fill maps
        for (int i = 0; i < this.getCount(); i++)
        {
            // Keyed by conversation id. When two items share an id, the one at the later position
            // wins.
            mMapTimeLineEntityByID.put(this.getItem(i).getConversationID(), this.getItem(i));
        }
        // Called last so that rows redrawn as a result see the new state array and the filled map.
        super.notifyDataSetChanged();
    }

    /**
     * Resolves a string resource by name at runtime through the application context. A missing
     * name is logged and the literal text "Not found" is returned, so a mistyped key shows that
     * text instead of throwing.
     */
    public String getString(String name)
    {
        int resID = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package.
        if (resID == 0)
        {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        }
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resID);
    }
    /**
     * Returns 0 when no resource matches. Callers pass the value straight to inflate or
     * findViewById, so a missing name only shows up there, as a failed inflate or a null view.
     */
    static public int getID(String type, String name)
    {
        int resID = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());

        return resID;
    }

    /**
     * Renders one row. It picks one of four layouts by entity type and reuses convertView only
     * when it carries that layout's tag. It then applies the shared separator and timestamp logic,
     * and for ordinary entries fills all content and wires the click, long-click and avatar
     * listeners. It returns convertView unchanged when the list is empty or the position is past
     * the end.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Guards the mRowStates and getItem lookups below against an empty list or a stale
        // position.
        if (getCount() == 0 || (position > getCount() - 1))
            return convertView;

        ViewHolder viewHolder;
        ViewHolderAddOPN viewHolderAddOPN;
        ViewHolderRateMe viewHolderRateMe;
        ViewHolderOnBoarding viewHolderOnBoarding;

        // If Rating
        if(getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.RATING)){
            // Each layout stores its holder under a different tag key. A recycled view is reused
            // only when it holds this key; otherwise a fresh layout is inflated. For example, a
            // classic row recycled into a rating position has no rating tag, so the rating layout
            // is inflated.
            boolean hasAlreadyTimeLineConvertView = ((convertView != null) && (convertView.getTag(R.id.TIMELINE_ENTRY_RATING) != null));
            if (!hasAlreadyTimeLineConvertView)
            {
                // attachToRoot is false because the list itself adds the returned row to its
                // parent.
                convertView = mInflater.inflate(getID("layout", "timeline_rateme"), parent, false);

                viewHolderRateMe = new ViewHolderRateMe();
                viewHolderRateMe.rateLater = convertView.findViewById(getID("id","rateLater"));
                viewHolderRateMe.rateNow = convertView.findViewById(getID("id","rateNow"));
                viewHolderRateMe.conversationName = convertView.findViewById(getID("id", "conversationName"));
                viewHolderRateMe.ownerName = convertView.findViewById(getID("id", "ownerName"));
                viewHolderRateMe.messageText = convertView.findViewById(getID("id", "messageText"));
                viewHolderRateMe.timeStampText = convertView.findViewById(getID("id", "timestamp"));
                viewHolderRateMe.separatorDate = convertView.findViewById(getID("id", "separatorDate"));
                convertView.setTag(R.id.TIMELINE_ENTRY_RATING, viewHolderRateMe);

            }
            else
            {
                viewHolderRateMe = (ViewHolderRateMe) convertView.getTag(R.id.TIMELINE_ENTRY_RATING);
            }
            // From here on the shared code works through the base holder; the rating-specific
            // parts are handled in this branch only.
            viewHolder = viewHolderRateMe;
            // Typefaces are reapplied on every bind, whether the holder is new or reused.
            viewHolderRateMe.conversationName.setTypeface(TYPEFACE_ROBOTO_BOLD);
            viewHolderRateMe.messageText.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderRateMe.ownerName.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderRateMe.timeStampText.setTypeface(TYPEFACE_ROBOTO_LIGHT);
            viewHolderRateMe.rateNow.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderRateMe.rateLater.setTypeface(TYPEFACE_ROBOTO_REGULAR);

            // Listeners are replaced on every bind because the view may come from another
            // position. This one stores the "later" choice, asks the server for the timeline feed,
            // then ends onboarding.
            viewHolderRateMe.rateLater.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PreferenceHelper.getInstance().setPref("CLICK_ON_LATER", true);
                    if(UCaaSHelper.getInstance().isLoggedInUCaaS())
                    {
                        // The command is one space-separated string: verb and subverb, device id,
                        // the "vmid" preference, and, when logged into UCaaS, the local context
                        // number as a fourth argument. The latest command fragment is kept in
                        // executeCommandsFragment.
                        executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_TIMELINE",
                                new String[]{"ucaascontext gettimelinefeeds "+
                                        PhoneHelper.getInstance().getDeviceId()+ " "+ PreferenceHelper.getInstance().getStringPreference("vmid", null)
                                + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber()});

                    }
                    else {
                        executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_TIMELINE",
                                new String[]{"conversation gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)});
                    }

                    // The same call appears in most row and card handlers in this adapter, so
                    // interacting with a card passes through it.
                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                }
            });
            // Opens the store page for this package and records that the user chose to rate.
            viewHolderRateMe.rateNow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // The store opens as a separate document and task that is not kept in the back
                    // stack once the user leaves it.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try
                    {
                        // Devices with no handler for the market scheme raise
                        // ActivityNotFoundException, which is caught so the same page opens
                        // through a web store URL instead.
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e)
                    {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                    // Only the plain conversation form of the feed request is sent here, whatever
                    // the UCaaS login state.
                    PreferenceHelper.getInstance().setPref("CLICK_ON_RATE", true);
                    executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_TIMELINE",
                            new String[]{"conversation gettimelinefeeds " +PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)});

                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                }
            });

            // Manage click on whole view
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap anywhere on the rating card outside its buttons only ends onboarding.
                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);

                }
            });

        }
        // If OPN
        else if(getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.OPN)){
            // Same recycle test as the rating branch, but under the OPN tag key, so only
            // number-card views are reused here.
            boolean hasAlreadyTimeLineConvertView = ((convertView != null) && (convertView.getTag(R.id.TIMELINE_ENTRY_OPN) != null));
            if (!hasAlreadyTimeLineConvertView)
            {
                convertView = mInflater.inflate(getID("layout", "opn_add_timeline"), parent, false);

                viewHolderAddOPN = new ViewHolderAddOPN();
                // The number card's layout reuses the rating buttons' ids, so "rateLater" becomes
                // addLater and "rateNow" becomes addNow.
                viewHolderAddOPN.addLater = convertView.findViewById(getID("id","rateLater"));
                viewHolderAddOPN.addNow = convertView.findViewById(getID("id","rateNow"));
                viewHolderAddOPN.conversationName = convertView.findViewById(getID("id", "conversationName"));
                viewHolderAddOPN.ownerName = convertView.findViewById(getID("id", "ownerName"));
                viewHolderAddOPN.messageText = convertView.findViewById(getID("id", "messageText"));
                viewHolderAddOPN.timeStampText = convertView.findViewById(getID("id", "timestamp"));
                viewHolderAddOPN.separatorDate = convertView.findViewById(getID("id", "separatorDate"));
                convertView.setTag(R.id.TIMELINE_ENTRY_OPN, viewHolderAddOPN);

            }
            else
            {
                viewHolderAddOPN = (ViewHolderAddOPN) convertView.getTag(R.id.TIMELINE_ENTRY_OPN);
            }
            viewHolder = viewHolderAddOPN;
            viewHolderAddOPN.conversationName.setTypeface(TYPEFACE_ROBOTO_BOLD);
            viewHolderAddOPN.messageText.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderAddOPN.ownerName.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderAddOPN.timeStampText.setTypeface(TYPEFACE_ROBOTO_LIGHT);
            viewHolderAddOPN.addNow.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderAddOPN.addLater.setTypeface(TYPEFACE_ROBOTO_REGULAR);

            // The default cell message is replaced by the home message when any validated or
            // unvalidated number carries the label "cellLabelId". Each break only leaves its own
            // loop, so both loops may set the same text.
            viewHolderAddOPN.messageText.setText(getString("opn_timeline_cell_message"));
            if (RESTFulHelper.getInstance().getMyOPNS().size() > 0) {
                for (OPNUser opn : RESTFulHelper.getInstance().getMyOPNS()) {
                    if (opn.getOPNLabel() != null && opn.getOPNLabel().equals("cellLabelId")) {
                        viewHolderAddOPN.messageText.setText(getString("opn_timeline_home_message"));
                        break;
                    }
                }
            }
            if (RESTFulHelper.getInstance().getUnvalidatedOPNS().size() > 0) {
                for (OPNUser opn : RESTFulHelper.getInstance().getUnvalidatedOPNS()) {
                    if (opn.getOPNLabel() != null && opn.getOPNLabel().equals("cellLabelId")) {
                        viewHolderAddOPN.messageText.setText(getString("opn_timeline_home_message"));
                        break;
                    }
                }
            }
            // Listeners are re-set on every bind because the recycled view may hold ones created
            // for another position.
            viewHolderAddOPN.addLater.setOnClickListener(null);
            viewHolderAddOPN.addLater.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Stores the dismissal and requests a fresh feed, in the UCaaS or the
                    // conversation form depending on login. Unlike the rating card, it does not
                    // call finishOnBoarding.
                    PreferenceHelper.getInstance().setPref("CLICK_ON_LATER_OPN", true);
                    if(UCaaSHelper.getInstance().isLoggedInUCaaS())
                    {
                        executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_TIMELINE",
                                new String[]{"ucaascontext gettimelinefeeds "+
                                        PhoneHelper.getInstance().getDeviceId()+ " "+ PreferenceHelper.getInstance().getStringPreference("vmid", null)
                                        + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber()});

                    }
                    else {
                        executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_TIMELINE",
                                new String[]{"conversation gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)});
                    }
                }
            });
            viewHolderAddOPN.addNow.setOnClickListener(null);
            viewHolderAddOPN.addNow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Stores the same "CLICK_ON_LATER_OPN" preference as addLater, so both buttons
                    // leave the same flag. It then opens ProfileActivity through the adapter's
                    // context, which is the activity passed to the constructor.
                    PreferenceHelper.getInstance().setPref("CLICK_ON_LATER_OPN", true);
                    Intent profileIntent = new Intent(TimeLineAdapter.this.getContext(), ProfileActivity.class);
                    profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TimeLineAdapter.this.getContext().startActivity(profileIntent);

                }
            });

            // Manage click on whole view
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap on the card body outside the buttons only ends onboarding.
                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);

                }
            });

        }
        // If Onboarding
        else if(getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.ONBOARDING)) {
            // Onboarding rows reuse only views tagged with the onboarding key; any other recycled
            // view is replaced by a fresh layout.
            boolean hasAlreadyTimeLineConvertView = ((convertView != null) && (convertView.getTag(R.id.TIMELINE_ENTRY_ONBOARDING) != null));
            if (!hasAlreadyTimeLineConvertView) {
                convertView = mInflater.inflate(getID("layout", "timeline_selecthub"), parent, false);

                viewHolderOnBoarding = new ViewHolderOnBoarding();
                viewHolderOnBoarding.conversationName = convertView.findViewById(getID("id", "conversationName"));
                viewHolderOnBoarding.ownerName = convertView.findViewById(getID("id", "ownerName"));
                viewHolderOnBoarding.messageText = convertView.findViewById(getID("id", "messageText"));
                viewHolderOnBoarding.timeStampText = convertView.findViewById(getID("id", "timestamp"));
                viewHolderOnBoarding.separatorDate = convertView.findViewById(getID("id", "separatorDate"));
                convertView.setTag(R.id.TIMELINE_ENTRY_ONBOARDING, viewHolderOnBoarding);

            } else {
                viewHolderOnBoarding = (ViewHolderOnBoarding) convertView.getTag(R.id.TIMELINE_ENTRY_ONBOARDING);
            }
            viewHolder = viewHolderOnBoarding;

            viewHolderOnBoarding.conversationName.setTypeface(TYPEFACE_ROBOTO_BOLD);
            viewHolderOnBoarding.messageText.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderOnBoarding.ownerName.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderOnBoarding.timeStampText.setTypeface(TYPEFACE_ROBOTO_LIGHT);

            // Tapping the onboarding row ends onboarding, then shows the overlay built by
            // displayAlertPopup.
            convertView.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View view) {
                                                      LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                                                      displayAlertPopup();
                                                  }


                                              }
            );

        }
        else // If classic TL item
        {
            ViewHolderTL viewHolderTL;
            // Classic rows use the same layout resource passed to the base constructor. Reuse
            // again depends on the TIMELINE_ENTRY tag.
            boolean hasAlreadyTimeLineConvertView = ((convertView != null) && (convertView.getTag(R.id.TIMELINE_ENTRY) != null));
            if (!hasAlreadyTimeLineConvertView)
            {
                convertView = mInflater.inflate(getID("layout", "timeline_entry"), parent, false);

                viewHolderTL = new ViewHolderTL();
                // Set when the holder is created and reassigned on every bind further down, so a
                // reused holder never keeps an old entity.
                viewHolderTL.timeLineEntity = getItem(position);

                viewHolderTL.separatorDate = convertView.findViewById(getID("id", "separatorDate"));
                viewHolderTL.contactPhoto = convertView.findViewById(getID("id", "contactPhoto"));
                viewHolderTL.contactExtension = convertView.findViewById(getID("id", "contactExtension"));

                viewHolderTL.conversationName = convertView.findViewById(getID("id", "conversationName"));
                viewHolderTL.ownerName = convertView.findViewById(getID("id", "ownerName"));
                viewHolderTL.messageText = convertView.findViewById(getID("id", "messageText"));
                viewHolderTL.callTypeIcon = convertView.findViewById(getID("id", "callTypeIcon"));
                viewHolderTL.callText = convertView.findViewById(getID("id", "callText"));
                viewHolderTL.contact_cardView = convertView.findViewById(getID("id", "contact_cardView"));
                viewHolderTL.file_desc = convertView.findViewById(getID("id", "file_desc"));
                viewHolderTL.pbxExtText = convertView.findViewById(getID("id", "pbxExtText"));
                viewHolderTL.timeStampText = convertView.findViewById(getID("id", "timestamp"));
                viewHolderTL.expandStateCircle = convertView.findViewById(getID("id", "expandStateCircle"));

                viewHolderTL.timeLineEntryLayout = convertView.findViewById(getID("id", "timeLineEntryLayout"));

                convertView.setTag(R.id.TIMELINE_ENTRY, viewHolderTL);
            }
            else
            {
                viewHolderTL = (ViewHolderTL) convertView.getTag(R.id.TIMELINE_ENTRY);
            }
            viewHolder = viewHolderTL;

        }

        // -------------------------------------------------------------------------------------------------------------------
        // Define separator state
        // -------------------------------------------------------------------------------------------------------------------
        int mode = mRowStates[position];
        // The cached state is used when present. Otherwise the default branch compares this
        // entry's day with the previous one's and stores the result.
        boolean displaySeparator = false;
        // Example: the previous entry at 23:50 on day 100 and this one at 00:10 on day 101 differ
        // in DAY_OF_YEAR, so this row gets a separator. Two entries on day 101 of the same year do
        // not.
        switch (mode)
        {
            case SECTIONED_STATE:
                displaySeparator = true;
                break;
            case REGULAR_STATE:
                displaySeparator = false;
                break;
            default:
                displaySeparator = true;
                // Position 0 has no predecessor and keeps the separator set just above.
                if (position != 0)
                {
                    Long lastEventTimeStamp = getItem(position - 1).getLastEventTimeStamp();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(lastEventTimeStamp);
                    int jumpDay = cal.get(Calendar.DAY_OF_YEAR);
                    int jumpYear = cal.get(Calendar.YEAR);
                    lastEventTimeStamp = getItem(position).getLastEventTimeStamp();
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTimeInMillis(lastEventTimeStamp);
                    int newJumpDay = cal2.get(Calendar.DAY_OF_YEAR);
                    int newJumpYear = cal2.get(Calendar.YEAR);

                    // The year is compared as well, so day 5 of two different years still counts
                    // as a new day.
                    if ((newJumpDay != jumpDay) || (newJumpYear != jumpYear))
                        displaySeparator = true;
                    else
                        displaySeparator = false;
                }
                // Later binds of this position take the cached case and skip the calendar work
                // until notifyDataSetChanged resets the array.
                mRowStates[position] = (displaySeparator ? SECTIONED_STATE : REGULAR_STATE);
                break;
        }

        // -------------------------------------------------------------------------------------------------------------------
        // Manage separator
        // -------------------------------------------------------------------------------------------------------------------
        TextView separator = viewHolder.separatorDate;
        // The label is "today", "yesterday" or a weekday name for events within the last six days,
        // and a numeric day/month/year date for older ones.
        if (displaySeparator)
        {

            Long lastEventTimeStamp = getItem(position).getLastEventTimeStamp();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastEventTimeStamp);
            long currentTime = System.currentTimeMillis();

            String dateStr = null;
            // The window is six 24-hour periods before now. Example: now is Monday 10:00 and the
            // event is the previous Tuesday 11:00, five days and 23 hours earlier. It falls
            // inside, matches neither today nor yesterday, and shows the weekday name.
            if (lastEventTimeStamp > (currentTime - 6 * DateUtils.DAY_IN_MILLIS))
            {
                Calendar calDate = Calendar.getInstance();
                calDate.setTimeInMillis(currentTime);
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                int dayOfWeekDate = calDate.get(Calendar.DAY_OF_WEEK);
                // Inside a six-day window, two moments share a weekday only when they fall on the
                // same calendar day, so matching weekdays is enough to mean today.
                if (dayOfWeekDate == dayOfWeek)
                {
                    dateStr = getString("today");
                }
                else if ((dayOfWeekDate == dayOfWeek + 1) || ((dayOfWeekDate == Calendar.SUNDAY) && (dayOfWeek == Calendar.SATURDAY)))
                {
                    dateStr = getString("yesterday");
                }
                else
                {
                    // DateFormatSymbols weekday arrays are indexed by the Calendar weekday
                    // constants, with index 0 unused, so DAY_OF_WEEK indexes the array directly.
                    // The first letter is then capitalised because some locales return lowercase
                    // names.
                    dateStr = new DateFormatSymbols().getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
                    dateStr = dateStr.substring(0, 1).toUpperCase() + dateStr.substring(1);
                }
            }
            else
            {
                dateStr = null;
            }

            // Reached for events older than the six-day window, which get a numeric date.
            if (dateStr == null)
            {
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, hence the +1 below. For 5 March 2024 this yields
                // "5/3/2024".
                int month = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);
                if (Locale.getDefault().getLanguage().equals("fr"))
                {
                    dateStr = dayOfMonth + "/" + (month + 1) + "/" + year;
                }
                else
                {
                    dateStr = dayOfMonth + "/" + (month + 1) + "/" + year;
                }
            }
            // The separator takes its text, visibility and typeface here on every bind, so a
            // recycled row never keeps an old label.
            separator.setText(dateStr);
            separator.setVisibility(View.VISIBLE);
            separator.setTypeface(TYPEFACE_ROBOTO_MEDIUM);

        }
        else
            viewHolder.separatorDate.setVisibility(View.GONE);

        // -------------------------------------------------------------------------------------------------------------------
        // Manage timestamp
        // -------------------------------------------------------------------------------------------------------------------
        TimeLineEntity entity = getItem(position);
        // The timestamp text uses three tiers based on the age of the last event. Under an hour it
        // shows a relative minutes string; under two days, the time of day; otherwise a relative
        // date with the time.
        Long lastEventTimeStamp = entity.getLastEventTimeStamp();
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(lastEventTimeStamp);
        long currentTime = System.currentTimeMillis();
        calDate.setTimeInMillis(currentTime);

        // Example: an event 30 minutes old gets a relative "minutes ago" form, one 20 hours old
        // shows only its clock time, and one 3 days old gets a relative date string with the time.
        // A timestamp later than now gives a negative difference and takes the first tier.
        if ((currentTime - lastEventTimeStamp) < DateUtils.HOUR_IN_MILLIS)
        {
            // Display time difference
            viewHolder.timeStampText.setText(DateUtils.getRelativeTimeSpanString(getItem(position).getLastEventTimeStamp(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        }
        else if ((currentTime - lastEventTimeStamp) < (2 * DateUtils.DAY_IN_MILLIS))
        {
            // Display time of day
            viewHolder.timeStampText.setText(DateUtils.formatDateTime(getContext(), getItem(position).getLastEventTimeStamp(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
        }
        else // > 2 days
        {
            // Display date
            viewHolder.timeStampText.setText(DateUtils.getRelativeDateTimeString(getContext(), getItem(position).getLastEventTimeStamp(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME));
        }

        // -------------------------------------------------------------------------------------------------------------------
        // Manage classic timeline entry content
        // -------------------------------------------------------------------------------------------------------------------
        if (!getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.RATING) && !getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.ONBOARDING) && !getItem(position).getEEntityType().equals(TimeLineEntity.EEntityType.OPN) )
        {
            // Only the final layout branch above creates a ViewHolderTL, and it runs for exactly
            // the types excluded by this condition, so the cast matches the holder.
            final ViewHolderTL viewHolderTL = (ViewHolderTL) viewHolder;

            // Rebinding the entity here is what the listeners below rely on when they read
            // viewHolderTL.timeLineEntity later.
            viewHolderTL.timeLineEntity = getItem(position);
            // These visibilities are reset first because a recycled row may still show
            // call-specific views; the call branch further down turns them back on.
            viewHolderTL.messageText.setVisibility(View.VISIBLE);
            viewHolderTL.callTypeIcon.setVisibility(View.GONE);
            viewHolderTL.callText.setVisibility(View.GONE);
            viewHolderTL.ownerName.setVisibility(View.VISIBLE);

            // manage name
            if (viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_ExternalTextEnabled) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Shared) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Personal))
            {
                // Try to resolve callerID
                String resolvedName = PhoneHelper.lookUpDisplayNameByNumber(viewHolderTL.timeLineEntity.getConversationNumber());

                // For one-to-one types, the name comes from the first available of: a contact
                // lookup by number, the server conversation name when non-empty, and the formatted
                // number. Other types show the server name as is.
                if (resolvedName == null)
                {
                    if ((viewHolderTL.timeLineEntity != null) && !viewHolderTL.timeLineEntity.getConversationName().isEmpty())
                    {
                        resolvedName = viewHolderTL.timeLineEntity.getConversationName();
                    }
                    else
                    {
                        resolvedName = RBBUtils.formatPhoneNumber(viewHolderTL.timeLineEntity.getConversationNumber());
                    }
                }

                viewHolderTL.conversationName.setText(resolvedName);
            }
            else
            {
                // Group and other entries show the conversation name from the server unchanged.
                viewHolderTL.conversationName.setText(viewHolderTL.timeLineEntity.getConversationName());
            }
            viewHolderTL.conversationName.setTypeface(TYPEFACE_ROBOTO_BOLD);
            viewHolderTL.messageText.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderTL.ownerName.setTypeface(TYPEFACE_ROBOTO_REGULAR);
            viewHolderTL.pbxExtText.setTypeface(TYPEFACE_ROBOTO_LIGHT);

            viewHolderTL.timeStampText.setTypeface(TYPEFACE_ROBOTO_LIGHT);
            viewHolderTL.file_desc.setTypeface(TYPEFACE_ROBOTO_LIGHT);
            viewHolderTL.callText.setTypeface(TYPEFACE_ROBOTO_LIGHT);

            // manage unread state
            if (viewHolderTL.timeLineEntity.getUnreadCount() != 0)
            {
                // Unread rows get the unread background and white text for the name, description,
                // owner and message.
                Drawable unreadBackground = getContext().getDrawable(R.drawable.timeline_bg_unread);

                // Manage color notification in the last received element
                viewHolderTL.conversationName.setTextColor(getContext().getColor(R.color.white));
                viewHolderTL.file_desc.setTextColor(getContext().getColor(R.color.white));
                viewHolderTL.ownerName.setTextColor(getContext().getColor(R.color.white));
                viewHolderTL.messageText.setTextColor(getContext().getColor(R.color.white));

                viewHolderTL.conversationName.setTypeface(TYPEFACE_ROBOTO_BOLD);
                viewHolderTL.timeLineEntryLayout.setBackground(unreadBackground);
            }
            // For all other elements
            else
            {
                // Read rows only get the regular background; the text colours are not changed in
                // this branch.
                viewHolderTL.timeLineEntryLayout.setBackground(getContext().getDrawable(R.drawable.timeline_bg_secondtolast));
            }

            // If no Owner
            String lastEventOwnerName = viewHolderTL.timeLineEntity.getLastEventOwnerName();
            // The owner label falls back in the same order as the conversation name: stored owner
            // name, a contact lookup by owner number, then the raw owner number.
            if ((lastEventOwnerName == null) || lastEventOwnerName.isEmpty())
            {
                lastEventOwnerName = PhoneHelper.lookUpDisplayNameByNumber(viewHolderTL.timeLineEntity.getLastEventOwnerNumber());
                if ((lastEventOwnerName == null) || lastEventOwnerName.isEmpty())
                    lastEventOwnerName = viewHolderTL.timeLineEntity.getLastEventOwnerNumber();
            }

            // Events by the user show a fixed "me" string chosen by data type. Others show the
            // owner's first word plus a suffix string; for example, a call by an owner named
            // "Robin Ash" shows "Robin" followed by the called_peer text.
            if (lastEventOwnerName.equals(RESTFulHelper.getInstance().getDisplayName()))
            {
                if (viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CHANNEL_INFO) || viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CONVERSATION_INFO))
                    viewHolderTL.ownerName.setText(getString("chat_me_notif"));
                else if (viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CALL))
                    viewHolderTL.ownerName.setText(getString("called_me"));
                else
                    viewHolderTL.ownerName.setText(getString("chat_me"));
            }
            else
            {
                if (viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CHANNEL_INFO) || viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CONVERSATION_INFO))
                    viewHolderTL.ownerName.setText(lastEventOwnerName.split("\\s+")[0] + getString("chat_notif1"));
                else if (viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CALL))
                    viewHolderTL.ownerName.setText(lastEventOwnerName.split("\\s+")[0] + getString("called_peer"));
                else
                    viewHolderTL.ownerName.setText(lastEventOwnerName.split("\\s+")[0] + getString("chat_said1"));
            }

            // -----------------------------------------------------------------------------------------------------------------------
            // If deleted
            // -----------------------------------------------------------------------------------------------------------------------
            if (viewHolderTL.timeLineEntity.getEDataType() != null && viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.DELETED))
            {
                // Deleted entries hide the owner line entirely; the deletion text itself comes
                // from computeTimeLineMessage.
                viewHolderTL.ownerName.setVisibility(View.GONE);
            }
            else
                viewHolderTL.ownerName.setVisibility(View.VISIBLE);
            // manage last message text
            if (!viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.VOICEMAIL) && !viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.AUDIO))
            {
                // computeTimeLineMessage chooses the text by data type. For calls and for channel
                // or conversation info, the text is overwritten further down in this method.
                viewHolderTL.messageText.setText(computeTimeLineMessage(viewHolderTL.timeLineEntity));
            }
            else
            {
                viewHolderTL.messageText.setText(computeTimeLineMessage(viewHolderTL.timeLineEntity));
            }

            // Set file Type name
            viewHolderTL.file_desc.setText(computeFileDescMessage(viewHolderTL.timeLineEntity));
            // The description line under the message comes from computeFileDescMessage, for
            // example "File, PDF" or the call summary.
            viewHolderTL.file_desc.setTypeface(TYPEFACE_ROBOTO_LIGHT);

            // layout changes
            viewHolderTL.contactPhoto.setBorderWidth(2); // keep sure the circle is visible

            // The extension label is hidden by default and shown again below only for company
            // numbers.
            viewHolderTL.pbxExtText.setVisibility(View.INVISIBLE);

            // The message area always reserves two lines, whatever the length of the text.
            viewHolderTL.messageText.setLines(2);

            // Display contact or group photo
            if (viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Shared) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Personal) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_ExternalTextEnabled))
            {
                // The selection set outlives scrolling, so a selected entry must show the check
                // icon whenever its row is rebound. Otherwise the contact picture for the number
                // is applied.
                if (mSetSelectedTimelineEntityID.contains(viewHolderTL.timeLineEntity.getConversationID()))
                {
                    viewHolderTL.contactExtension.setVisibility(View.GONE);
                    viewHolderTL.contactPhoto.setImageDrawable(getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null));
                }
                else
                {
                    RBBUtils.applySmallUserPicture(getContext(), viewHolderTL.contactPhoto, viewHolderTL.contact_cardView, viewHolderTL.contactExtension, viewHolderTL.timeLineEntity.getConversationNumber(), viewHolderTL.expandStateCircle);
                }

                // No extension label for the voicemail number
                if (viewHolderTL.timeLineEntity.getConversationNumber().equals("*98"))
                {
                    viewHolderTL.pbxExtText.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // For company numbers the label shows an extension. A number shorter than six
                    // characters is used whole; "company,ext" with a matching company number uses
                    // the part after the comma; any other number leaves the label text null.
                    // Example: "12345" shows "12345".
                    if (PushAppHelper.getInstance().isCompanyID(viewHolderTL.timeLineEntity.getConversationNumber()))
                    {
                        // Centrex or PBX ?

                        viewHolderTL.pbxExtText.setVisibility(View.VISIBLE);
                        String separatedExtension = null;
                        if (viewHolderTL.timeLineEntity.getConversationNumber().length() < 6) // Assume that's a Centrex number
                            separatedExtension = viewHolderTL.timeLineEntity.getConversationNumber();
                        else if (viewHolderTL.timeLineEntity.getConversationNumber().contains(",") && viewHolderTL.timeLineEntity.getConversationNumber().split(",")[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber()))
                        {
                            // The -1 limit keeps trailing empty parts, so a number ending in a
                            // comma yields an empty extension instead of a missing array element.
                            separatedExtension = viewHolderTL.timeLineEntity.getConversationNumber().split(",", -1)[1];
                        }

                        viewHolderTL.pbxExtText.setText(separatedExtension);
                    }
                }
            }
            else if (viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.PRIVATE) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.PUBLIC))
            {
                // Group entries have no extension label. Their avatar is composed from up to three
                // member numbers supplied by the entity.
                viewHolderTL.contactExtension.setVisibility(View.GONE);
                if (mSetSelectedTimelineEntityID.contains(viewHolderTL.timeLineEntity.getConversationID()))
                {
                    viewHolderTL.contactPhoto.setImageDrawable(getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null));
                }
                else
                {
                    List<UIChatContact> groupMembers = new ArrayList<>();
                    groupMembers.add(new UIChatContact(null, viewHolderTL.timeLineEntity.getFirstIconeNumber()));
                    groupMembers.add(new UIChatContact(null, viewHolderTL.timeLineEntity.getSecondIconeNumber()));
                    groupMembers.add(new UIChatContact(null, viewHolderTL.timeLineEntity.getThirdIconeNumber()));
                    RBBUtils.applyGroupPicture(getContext(), groupMembers, viewHolderTL.contactPhoto, viewHolderTL.contact_cardView, viewHolderTL.contactExtension);
                }
            }

            // The description line is visible by default and hidden only for call rows just below.
            viewHolderTL.file_desc.setVisibility(View.VISIBLE);
            // Call rows show the call summary and type icon. The message line is replaced by the
            // call length, which is empty for calls that did not connect.
            if (viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CALL))
            {
                viewHolderTL.file_desc.setVisibility(View.INVISIBLE);
                viewHolderTL.callText.setText(computeTimeLineCallMessage(viewHolderTL.timeLineEntity));
                viewHolderTL.callText.setVisibility(View.VISIBLE);
                viewHolderTL.callTypeIcon.setVisibility(View.VISIBLE);
                viewHolderTL.messageText.setText(getCallLengthMessage(viewHolderTL.timeLineEntity));

                // The descriptor is a "~"-separated list of key=value items; the last item
                // starting with "CALL_TYPE" decides the icon. Example:
                // "CALL_TYPE=incoming_missed~duration=0" selects the missed-incoming icon.
                String[] callDescriptorValues = viewHolderTL.timeLineEntity.getDataDesc().split("~");
                String callType = null;
                for (String val : callDescriptorValues)
                {
                    if (val.startsWith("CALL_TYPE"))
                    {
                        callType = val.split("=")[1];
                    }
                }
                // Call types other than the five listed leave the icon view as it is.
                if (callType != null)
                {
                    if (callType.equals("incoming_connected"))
                    {
                        viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_button_hub_incoming_1, null));
                    }
                    else if (callType.equals("incoming_missed"))
                    {
                        viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_button_hub_incoming_missed_1, null));
                    }
                    else if (callType.equals("outgoing_connected"))
                    {
                        viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_button_hub_outgoing_1, null));
                    }
                    else if (callType.equals("outgoing_notconnected"))
                    {
                        // A call that was not connected uses the same outgoing icon as a connected
                        // one, and a declined call uses the missed-incoming icon.
                        viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_button_hub_outgoing_1, null));
                    }
                    else if (callType.equals("incoming_declined"))
                    {
                        viewHolderTL.callTypeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_button_hub_incoming_missed_1, null));
                    }
                }
            }
            else if (viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CHANNEL_INFO))
                viewHolderTL.messageText.setText(getTextAboutChannelInfo(lastEventOwnerName, viewHolderTL.timeLineEntity.getDataDesc()));
            else if (viewHolderTL.timeLineEntity.getEDataType().equals(TimeLineEntity.EDataType.CONVERSATION_INFO))
                viewHolderTL.messageText.setText(getTextAboutChannelInfo(lastEventOwnerName, viewHolderTL.timeLineEntity.getDataDesc()));

            // All avatar listeners and clickable flags are cleared first, so a recycled row keeps
            // none from a previous entry. They are set again below only for one-to-one entries
            // with a phonable number.
            viewHolderTL.expandStateCircle.setVisibility(View.GONE);
            viewHolderTL.contact_cardView.setOnLongClickListener(null);
            viewHolderTL.contact_cardView.setOnClickListener(null);
            viewHolderTL.contact_cardView.setOnTouchListener(null);
            viewHolderTL.contact_cardView.setClickable(false);
            viewHolderTL.contact_cardView.setLongClickable(false);
            if (viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Shared) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Personal) || viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_ExternalTextEnabled))
            {
                // The set*Listener calls below make the card clickable again, so avatar
                // interaction exists only for numbers PhoneHelper considers callable.
                if (PhoneHelper.getInstance().isPhonableNumber(entity.getConversationNumber()))
                {
                    // A long press on the avatar ends onboarding, reports a stats event, records
                    // "timeline" as where the call started, and starts the call flow for the
                    // conversation number. Returning true consumes the press.
                    viewHolderTL.contact_cardView.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        public boolean onLongClick(View v)
                        {
                            LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);

                            boolean isCompanyNumber = PushAppHelper.getInstance().isCompanyID(viewHolderTL.timeLineEntity.getConversationNumber());
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "contactpicpressed " + PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Long Timeline " + (isCompanyNumber ? "Centrex" : "Personnal"));
                            SIPHelper.getInstance().setLastCallInitFrom("timeline");
                            PhoneHelper.getInstance().preCallIntent(viewHolderTL.timeLineEntity.getConversationNumber(), getContext());
                            return true;
                        }
                    });
                    // A short tap on the avatar only reports a stats event; it places no call.
                    viewHolderTL.contact_cardView.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            boolean isCompanyNumber = PushAppHelper.getInstance().isCompanyID(viewHolderTL.timeLineEntity.getConversationNumber());
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "contacpicpressed " + PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Simple Timeline " + (isCompanyNumber ? "Centrex" : "Personnal"));
                        }
                    });
                    // Shows the expand circle while a finger is down and hides it on release or
                    // cancel. Returning false leaves the event unconsumed, so the click and
                    // long-click listeners still receive it.
                    viewHolderTL.contact_cardView.setOnTouchListener(new View.OnTouchListener()
                    {
                        public boolean onTouch(View v, MotionEvent event)
                        {

                            if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
                            {
                                viewHolderTL.expandStateCircle.setVisibility(View.GONE);
                            }
                            else if (event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                viewHolderTL.expandStateCircle.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    });
                }
            }


            // Row click. With no selection mode it opens the conversation; otherwise it toggles
            // this entry in the selection set and updates the mode and action bar.
            convertView.setOnClickListener(null);
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);

                    if (mSelectionMode == ESelectionMode.NONE)
                    {
                        Intent chatIntent;
                        // DIRECT opens ChatDialogActivity, the three UCaaS types open
                        // ChatUCaaSDialogActivity, and every other type, such as PRIVATE or PUBLIC
                        // groups, opens ChatGroupDialogActivity.
                        if (viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT))
                            chatIntent = new Intent(getContext(), ChatDialogActivity.class);
                        else if (viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_ExternalTextEnabled)) {
                            chatIntent = new Intent(getContext(), ChatUCaaSDialogActivity.class);
                        }
                        else if (viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Personal)) {
                            chatIntent = new Intent(getContext(), ChatUCaaSDialogActivity.class);
                        }
                        else if (viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Shared)) {
                            chatIntent = new Intent(getContext(), ChatUCaaSDialogActivity.class);
                        }
                        else
                            chatIntent = new Intent(getContext(), ChatGroupDialogActivity.class);

                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        final String convID = viewHolderTL.timeLineEntity.getConversationID();
                        // The chat activity receives the conversation id under the extra key
                        // "ConversationID".
                        chatIntent.putExtra("ConversationID", convID);

                        // openConversation runs on its own background thread, started just before
                        // the activity launch. The two therefore run concurrently, in no
                        // guaranteed order. Any exception is printed and otherwise ignored.
                        Thread t = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    ConversationHelper.getInstance().openConversation(convID);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                        t.start();
                        getContext().startActivity(chatIntent);
                    }

                    // Manage receiving click when in multiple-selection mode
                    else
                    {
                        // Only classic rows reach this listener, so the RATING check always passes
                        // here.
                        if (viewHolderTL.timeLineEntity.getEEntityType() != TimeLineEntity.EEntityType.RATING) {
                            // Already selected?
                            if (mSetSelectedTimelineEntityID.contains(viewHolderTL.timeLineEntity.getConversationID()))
                            {
                                // Remove from selected set
                                mSetSelectedTimelineEntityID.remove(viewHolderTL.timeLineEntity.getConversationID());

                                // Unselect icone

                                if (!viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT) && !viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Shared) && !viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_Personal) && !viewHolderTL.timeLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.UCaaS_ExternalTextEnabled))
                                {
                                    // put back icone
                                    List<UIChatContact> groupMembers = new ArrayList<>();
                                    // Deselecting restores the picture that the bind code would
                                    // show: a group picture for group types, a contact picture for
                                    // one-to-one types.
                                    groupMembers.add(new UIChatContact(null, viewHolderTL.timeLineEntity.getFirstIconeNumber()));
                                    groupMembers.add(new UIChatContact(null, viewHolderTL.timeLineEntity.getSecondIconeNumber()));
                                    groupMembers.add(new UIChatContact(null, viewHolderTL.timeLineEntity.getThirdIconeNumber()));
                                    RBBUtils.applyGroupPicture(getContext(), groupMembers, viewHolderTL.contactPhoto, viewHolderTL.contact_cardView, viewHolderTL.contactExtension);
                                }
                                else // put back icone
                                {
                                    RBBUtils.applySmallUserPicture(getContext(), viewHolderTL.contactPhoto, viewHolderTL.contact_cardView, viewHolderTL.contactExtension, viewHolderTL.timeLineEntity.getConversationNumber(), viewHolderTL.expandStateCircle);

                                }

                                // Any more channel ID?
                                if (mSetSelectedTimelineEntityID.size() == 0)
                                {
                                    // Removing the last id ends the action mode. Its
                                    // onDestroyActionMode then clears the set and requests a
                                    // timeline resync.
                                    mSelectionMode = ESelectionMode.NONE;
                                    if (mActionMode != null)
                                    {
                                        mActionMode.finish();
                                    }
                                }
                                else if (mSetSelectedTimelineEntityID.size() == 1)
                                {
                                    // Going back to a single selection invalidates the action mode
                                    // so that onPrepareActionMode runs again.
                                    mSelectionMode = ESelectionMode.SINGLE;
                                    if (mActionMode != null)
                                    {
                                        mActionMode.invalidate();
                                    }
                                }
                            }
                            else // New selection?
                            {
                                // Adding is reached only while a mode is already active, so the
                                // set already holds at least one id and a new id makes the
                                // selection MULTIPLE.
                                mSetSelectedTimelineEntityID.add(viewHolderTL.timeLineEntity.getConversationID());

                                viewHolderTL.contactExtension.setVisibility(View.GONE);
                                // Display icone
                                viewHolderTL.contactPhoto.setImageDrawable(getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null));

                                if (mSetSelectedTimelineEntityID.size() > 1)
                                {
                                    mSelectionMode = ESelectionMode.MULTIPLE;

                                    if (mActionMode != null)
                                    {
                                        mActionMode.invalidate();
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // LongClick
            convertView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // A long press always starts or extends a selection and shows the check icon
                    // on this row, whatever the current mode.
                    LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);

                    // SINGLE is set first and raised to MULTIPLE below only when an action mode
                    // already exists and more than one id is selected.
                    mSelectionMode = ESelectionMode.SINGLE;

                    viewHolderTL.contactExtension.setVisibility(View.GONE);
                    // Display icone
                    viewHolderTL.contactPhoto.setImageDrawable(getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null));

                    // Add to selected set
                    mSetSelectedTimelineEntityID.add(viewHolderTL.timeLineEntity.getConversationID());
                    // When an action mode is already running, the item is still added to the
                    // selection, the long press is reported as consumed and no second mode
                    // is started.
                    if (mActionMode != null)
                    {
                        if (mSetSelectedTimelineEntityID.size() > 1)
                            mSelectionMode = ESelectionMode.MULTIPLE;
                        mActionMode.invalidate();
                        return true;
                    }
                    // Stored so that the click handler and the menu actions can invalidate or
                    // finish the mode. Example: a long press on A gives the set {A}, SINGLE mode
                    // and a new mode; a long press on B then gives {A,B}, MULTIPLE and an
                    // invalidate.
                    mActionMode = context.startSupportActionMode(mActionModeCallback);
                    view.setSelected(true);
                    return true;

                }
            });
        }
        // Return the current view
        return convertView;
    }

    /**
     * Builds the message for channel and conversation info events. dataDesc is expected as
     * "<action> <numbers>", with numbers joined by "&". Each number resolves to a contact name or
     * stays as is, joined with ", ". Keywords are tested in the order shown and the first match
     * wins. Returns "" for "newmsg" and for unrecognised actions.
     */
    public String getTextAboutChannelInfo(String ownerName, String dataDesc)
    {
        String ownerBeingEffected = null;
        String whatToPrintForOwner = "";
        String namesToUseForOwner = null;
        String[] splitResult = dataDesc.split("\\s+");
        // Only a descriptor of exactly two whitespace-separated tokens yields affected numbers;
        // otherwise both stay null.
        if (splitResult.length == 2)
        {
            ownerBeingEffected = splitResult[1];
            // Example: "addParticipant 101&102", with 101 known as "Kim" and 102 unknown, gives
            // "Kim, 102". The owner differs and the token contains "&", so the plural invitation
            // string is used with ": Kim, 102" appended.
            String[] numbers = ownerBeingEffected.split("&");
            for (String num : numbers)
            {
                if (namesToUseForOwner == null)
                    namesToUseForOwner = "";
                if (PhoneHelper.getInstance().lookUpDisplayNameByNumber(num) != null)
                {
                    namesToUseForOwner += PhoneHelper.getInstance().lookUpDisplayNameByNumber(num) + ", ";
                }
                else
                {
                    namesToUseForOwner += num + ", ";
                }
            }
            // Removes the trailing ", " that the loop leaves after the last name.
            if (namesToUseForOwner == null)
                namesToUseForOwner = splitResult[1];
            else
                namesToUseForOwner = namesToUseForOwner.substring(0, namesToUseForOwner.length() - 2);
        }

        // Removal of user from channel (or self)
        if (dataDesc.contains("removeParticipant"))
        {
            // The event counts as the owner leaving when the owner name equals the affected token
            // or its resolved names; any other removal names the removed people between the two
            // channelRemoved strings.
            if (ownerBeingEffected != null && ownerName != null && (ownerName.equals(ownerBeingEffected) || namesToUseForOwner.equals(ownerName)))// leaving oneself
                whatToPrintForOwner += getString("channelLeaved");
            else
                whatToPrintForOwner += getString("channelRemoved1") + " " + namesToUseForOwner + " " + getString("channelRemoved2");
        }
        // Addition of participant to Channel
        else if (dataDesc.contains("addParticipant"))
        {
            // The self-join test mirrors the removal case above. Otherwise the invited names
            // follow the singular or plural string, depending on whether the raw token contained
            // "&".
            if (ownerBeingEffected != null && ownerName != null && (ownerName.equals(ownerBeingEffected) || namesToUseForOwner.equals(ownerName)))
                whatToPrintForOwner += getString("channelJoinedFromHimSelf");
            else
            {
                if (namesToUseForOwner != null)
                {
                    if (ownerBeingEffected.contains("&"))
                        whatToPrintForOwner += getString("channelInvitedParticipantsToJoined") + ": " + namesToUseForOwner;
                    else
                        whatToPrintForOwner += getString("channelInvitedParticipantToJoined") + ": " + namesToUseForOwner;
                }
                else if (ownerBeingEffected != null)
                    whatToPrintForOwner += getString("channelInvitedParticipantToJoined") + ": " + ownerBeingEffected;
                else
                    whatToPrintForOwner += getString("channelInvitedParticipantToJoined") + ": " + ownerName;
            }
        }
        // new text message appeared
        else if (dataDesc.contains("newmsg"))
        {
            // nothing to display

        }
        else if (dataDesc.contains("create"))
        {
            whatToPrintForOwner += getString("channelCreated");
        }
        else if (dataDesc.contains("setName "))
        {
            // Splitting with limit 2 keeps everything after the first "setName ", spaces included.
            // For example, "setName Team Room" shows "Team Room".
            whatToPrintForOwner += getString("channelSetName") + " " + dataDesc.split("setName ", 2)[1].trim();
        }
        else if (dataDesc.contains("setType "))
        {
            whatToPrintForOwner += getString("channelSetPrivacy") + " " + dataDesc.split("setType ", 2)[1].trim();
        }
        else if (dataDesc.contains("setOnlyCreatorCanAddParticipant"))
        {
            // Any "true" in the descriptor selects the creator-only string; everything else
            // selects the open string.
            if (dataDesc.contains("true"))
                whatToPrintForOwner += getString("channelSetOnlyCreatorTrue");
            else
                whatToPrintForOwner += getString("channelSetOnlyCreatorFalse");
        }

        return whatToPrintForOwner;
    }

    /**
     * Returns the call length for connected incoming or outgoing calls and an empty string for any
     * other call or data type. The duration is in seconds: 125 gives "2m5s", 45 gives "45s", 0
     * gives "0s". A duration that is not an integer makes Integer.parseInt throw.
     */
    private String getCallLengthMessage(TimeLineEntity hiddenLineEntry)
    {
        String strToDisplay = "";
        if (hiddenLineEntry.getDataDesc() != null)
        {
            TimeLineEntity.EDataType eDataType = hiddenLineEntry.getEDataType();
            switch (eDataType)
            {
                case CALL:
                    String[] callDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                    for (String val : callDescriptorValues)
                    {
                        if (val.startsWith("CALL_TYPE="))
                        {
                            String type = val.split("=")[1];

                            if (type.equals("incoming_connected") || type.equals("outgoing_connected"))
                            {
                                // The whole descriptor is rescanned for "duration=", so each
                                // matching item appends its own text to the result.
                                for (String val2 : callDescriptorValues)
                                {
                                    if (val2.startsWith("duration="))
                                    {
                                        Integer durationObj = Integer.parseInt(val2.split("=")[1]);
                                        Integer minsObj = durationObj / 60;
                                        Integer secsObj = durationObj % 60;
                                        if (minsObj > 0)
                                            strToDisplay += minsObj + "m" + secsObj + "s";
                                        else
                                            strToDisplay += secsObj + "s";
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
        return strToDisplay;
    }

    /**
     * Returns the call direction text followed by any number label from extractCallOPNLabel, for
     * example the incoming string plus ", <label>". Returns an empty string for non-call entries,
     * a null descriptor or an unknown CALL_TYPE.
     */
    private String computeTimeLineCallMessage(TimeLineEntity hiddenLineEntry)
    {
        String strToDisplay = "";
        if (hiddenLineEntry.getDataDesc() != null)
        {
            TimeLineEntity.EDataType eDataType = hiddenLineEntry.getEDataType();
            switch (eDataType)
            {
                case CALL:
                    String[] callDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                    for (String val : callDescriptorValues)
                    {
                        if (val.startsWith("CALL_TYPE="))
                        {
                            String type = val.split("=")[1];
                            if (type.equals("incoming_connected"))
                                strToDisplay = getString("timeline_calls_incoming") + extractCallOPNLabel(hiddenLineEntry);
                            else if (type.equals("outgoing_connected"))
                                strToDisplay = getString("timeline_calls_outgoing") + extractCallOPNLabel(hiddenLineEntry);

                            else if (type.equals("incoming_missed"))
                                strToDisplay = getString("timeline_calls_incoming_missed") + extractCallOPNLabel(hiddenLineEntry);
                            else if (type.equals("incoming_declined"))
                                strToDisplay = getString("timeline_calls_incoming_declined") + extractCallOPNLabel(hiddenLineEntry);
                            else if (type.equals("outgoing_notconnected"))
                                strToDisplay = getString("timeline_calls_outgoing_notconnected") + extractCallOPNLabel(hiddenLineEntry);
                        }
                    }
                    break;
            }
        }
        return strToDisplay;
    }

    /**
     * Returns the main message text for an entry, or "" when the descriptor is null. FILE and TEXT
     * return their first "file0=" or "text=" value immediately. The voicemail and audio types keep
     * the last "text=" value and fall back to the "nov2t" string when it is empty. Types without a
     * case give "".
     */
    private String computeTimeLineMessage(TimeLineEntity hiddenLineEntry)
    {
        TimeLineEntity.EDataType eDataType = hiddenLineEntry.getEDataType();
        String strToDisplay = "";
        if (hiddenLineEntry.getDataDesc() != null)
        {
            switch (eDataType)
            {
                // FAX shares the call parsing, so a fax descriptor with a CALL_TYPE item shows the
                // matching call text.
                case CALL:
                case FAX:
                    String[] callDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                    for (String val : callDescriptorValues)
                    {
                        if (val.startsWith("CALL_TYPE="))
                        {
                            String type = val.split("=")[1];
                            switch (type)
                            {
                                case "incoming_connected":
                                    strToDisplay = getString("timeline_calls_incoming");
                                    break;
                                case "outgoing_connected":
                                    strToDisplay = getString("timeline_calls_outgoing");
                                    break;
                                case "incoming_missed":
                                    strToDisplay = getString("timeline_calls_incoming_missed");
                                    break;
                                case "incoming_declined":
                                    strToDisplay = getString("timeline_calls_incoming_declined");
                                    break;
                                case "outgoing_notconnected":
                                    strToDisplay = getString("timeline_calls_outgoing_notconnected");
                                    break;
                            }
                        }
                    }
                    break;
                case IMAGE:
                    // Image events are described as sent or received by comparing the owner number
                    // with the user's own number.
                    if (hiddenLineEntry.getLastEventOwnerNumber().equals(RESTFulHelper.getInstance().getMyPhoneNumber()))
                        strToDisplay = getString("image_sent");
                    else
                        strToDisplay = getString("image_received");

                    break;
                case FILE:
                    String[] fileDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                    for (String val : fileDescriptorValues)
                    {
                        if (val.startsWith("file0="))
                        {
                            // For files, the message line is the stored name itself, for example
                            // "report.pdf".
                            return val.substring("file0=".length());
                        }

                    }
                    break;
                case TEXT:
                    String[] textDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                    for (String val : textDescriptorValues)
                    {
                        if (val.startsWith("text="))
                        {
                            return val.substring("text=".length());
                        }
                    }
                    break;
                case VOICEMAIL_TEXT:
                    String[] voicemailTextDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                    for (String val : voicemailTextDescriptorValues)
                    {
                        if (val.startsWith("text="))
                        {
                            strToDisplay = val.substring("text=".length());
                        }
                    }
                    if (strToDisplay.isEmpty())
                        strToDisplay = getString("nov2t");
                    break;
                // UNKNOWN entries are treated exactly like voicemail ones.
                case UNKNOWN:
                case VOICEMAIL:
                    String[] voicemailDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                    strToDisplay = "";
                    for (String val : voicemailDescriptorValues)
                    {
                        if (val.startsWith("text="))
                        {
                            // avoids an out-of-bounds access when the text is empty
                            if (val.length() > "text=".length())
                                strToDisplay = val.substring("text=".length());
                            else
                                strToDisplay = "";
                        }
                    }
                    if (strToDisplay.isEmpty())
                        strToDisplay = getString("nov2t");

                    break;
                case AUDIO:
                    String[] audioDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                    for (String val : audioDescriptorValues)
                    {
                        if (val.startsWith("text="))
                        {
                            strToDisplay = val.substring("text=".length());
                        }
                    }
                    if (strToDisplay.isEmpty())
                        strToDisplay = getString("nov2t");

                    break;
                case AUDIO_TEXT:
                    String[] audioTextDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                    for (String val : audioTextDescriptorValues)
                    {
                        if (val.startsWith("text="))
                        {
                            strToDisplay = val.substring("text=".length());
                        }
                    }
                    if (strToDisplay.isEmpty())
                        strToDisplay = getString("nov2t");

                    break;
                case DELETED:

                    // The deleter's name uses the same fallback chain as the owner label in
                    // getView, and so does the "me" test that follows.
                    String deletedOwnerName = hiddenLineEntry.getLastEventOwnerName();
                    if ((deletedOwnerName == null) || deletedOwnerName.isEmpty())
                    {
                        deletedOwnerName = PhoneHelper.lookUpDisplayNameByNumber(hiddenLineEntry.getLastEventOwnerNumber());
                        if ((deletedOwnerName == null) || deletedOwnerName.isEmpty())
                            deletedOwnerName = hiddenLineEntry.getLastEventOwnerNumber();
                    }

                    if (deletedOwnerName.equals(RESTFulHelper.getInstance().getDisplayName()))
                        strToDisplay = getString("deleted_timeline_me");
                    else
                        strToDisplay = deletedOwnerName.split("\\s+")[0] + " " + getString("deleted_timeline");
                    break;
                default:
                    break;
            }
        }
        return strToDisplay;
    }

    /**
     * Builds the number label for voicemail entries. It finds the company contact for the
     * conversation's extension, then asks it for the label of the original caller (received) or
     * callee (sent) number. The result is prefixed with ", ", or is "" when no contact or label is
     * found. A null descriptor is treated as an empty one.
     */
    private String extractOPNLabelDirect(TimeLineEntity hiddenLineEntry)
    {
        String labelOPNStr = "";
        String[] descriptorValues = {};
        if (hiddenLineEntry.getDataDesc() != null)
        {
            descriptorValues = hiddenLineEntry.getDataDesc().split("~");
        }

        String toOrigValue = null;
        String fromOrigValue = null;

        for (String val : descriptorValues)
        {
            // Keys are matched by prefix, and each value is the text after the first "=".
            if (val.startsWith("fromOrig"))
            {
                fromOrigValue = val.split("=")[1];
            }
            else if (val.startsWith("toOrig"))
            {
                toOrigValue = val.split("=")[1];
            }
        }

        // The event counts as received when its last owner is the conversation peer rather than
        // the user.
        boolean isReceived = hiddenLineEntry.getLastEventOwnerNumber().equals(hiddenLineEntry.getConversationNumber());
        String separatedExtension = null;
        if (hiddenLineEntry.getConversationNumber().length() < 6) // Assume that's a Centrex number
            separatedExtension = hiddenLineEntry.getConversationNumber();
        else if (hiddenLineEntry.getConversationNumber().contains(",") && hiddenLineEntry.getConversationNumber().split(",")[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber()))
        {
            separatedExtension = hiddenLineEntry.getConversationNumber().split(",", -1)[1];
        }
        // The company contact id is "x" followed by the extension, derived with the same rules as
        // the extension label in getView.
        ContactEntry currentContactEntry = RESTFulHelper.getInstance().getCompanyContactByID("x" + separatedExtension);

        if (currentContactEntry != null)
        {
            if (isReceived)
            {
                // The original from number in the descriptor is preferred; the conversation number
                // is the fallback.
                String relatedFrom = (fromOrigValue == null ? hiddenLineEntry.getConversationNumber() : fromOrigValue);

                labelOPNStr = currentContactEntry.getPhoneLabel(relatedFrom);
            }
            else
            {
                String relatedTo = (toOrigValue == null ? hiddenLineEntry.getConversationNumber() : toOrigValue);
                labelOPNStr = currentContactEntry.getPhoneLabel(relatedTo);
            }

            if (!labelOPNStr.isEmpty())
                labelOPNStr = ", " + labelOPNStr;
        }

        return labelOPNStr;
    }


    /**
     * Same label lookup as extractOPNLabelDirect, but the direction comes from CALL_TYPE. Incoming
     * connected, missed and declined calls use the original from number; outgoing connected and
     * not-connected calls use the original to number. Unknown types give "". Unlike the voicemail
     * variant, this one calls split on the descriptor without a null check.
     */
    private String extractCallOPNLabel(TimeLineEntity hiddenLineEntry)
    {
        String labelOPNStr = "";
        String[] descriptorValues = hiddenLineEntry.getDataDesc().split("~");
        String toOrigValue = null;
        String fromOrigValue = null;
        String type = "";

        for (String val : descriptorValues)
        {
            if (val.startsWith("fromOrig"))
            {
                fromOrigValue = val.split("=")[1];
            }
            else if (val.startsWith("toOrig"))
            {
                toOrigValue = val.split("=")[1];
            }
            else if (val.startsWith("CALL_TYPE="))
            {
                type = val.split("=")[1];
            }
        }

        String separatedExtension = null;
        if (hiddenLineEntry.getConversationNumber().length() < 6) // Assume that's a Centrex number
            separatedExtension = hiddenLineEntry.getConversationNumber();
        else if (hiddenLineEntry.getConversationNumber().contains(",") && hiddenLineEntry.getConversationNumber().split(",")[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber()))
        {
            separatedExtension = hiddenLineEntry.getConversationNumber().split(",", -1)[1];
        }
        // The contact is looked up before the type check, but only a recognised type uses it.
        ContactEntry currentContactEntry = RESTFulHelper.getInstance().getCompanyContactByID("x" + separatedExtension);

        if (type.equals("incoming_connected"))
        {
            if (currentContactEntry != null)
            {
                String relatedFrom = (fromOrigValue == null ? hiddenLineEntry.getConversationNumber() : fromOrigValue);

                labelOPNStr = currentContactEntry.getPhoneLabel(relatedFrom);
            }
        }
        else if (type.equals("outgoing_connected"))
        {
            if (currentContactEntry != null)
            {
                String relatedTo = (toOrigValue == null ? hiddenLineEntry.getConversationNumber() : toOrigValue);
                labelOPNStr = currentContactEntry.getPhoneLabel(relatedTo);
            }
        }
        else if (type.equals("incoming_missed"))
        {
            if (currentContactEntry != null)
            {
                String relatedFrom = (fromOrigValue == null ? hiddenLineEntry.getConversationNumber() : fromOrigValue);

                labelOPNStr = currentContactEntry.getPhoneLabel(relatedFrom);

            }
        }
        else if (type.equals("incoming_declined"))
        {
            if (currentContactEntry != null)
            {
                String relatedFrom = (fromOrigValue == null ? hiddenLineEntry.getConversationNumber() : fromOrigValue);

                labelOPNStr = currentContactEntry.getPhoneLabel(relatedFrom);
            }
        }
        else if (type.equals("outgoing_notconnected"))
        {
            if (currentContactEntry != null)
            {
                String relatedTo = (toOrigValue == null ? hiddenLineEntry.getConversationNumber() : toOrigValue);
                labelOPNStr = currentContactEntry.getPhoneLabel(relatedTo);
            }
        }

        // A non-empty label gets the ", " prefix, so callers can append the result directly to a
        // direction string.
        if (!labelOPNStr.isEmpty())
            labelOPNStr = ", " + labelOPNStr;

        return labelOPNStr;
    }

    /**
     * Returns the short description line under the message. Calls get a who-called phrase, images
     * and files get their kind plus the extension in capitals, and the other types get fixed
     * strings, with voicemails adding a number label. Types without a case give "".
     */
    private String computeFileDescMessage(TimeLineEntity hiddenLineEntry)
    {
        TimeLineEntity.EDataType eDataType = hiddenLineEntry.getEDataType();
        String strToDisplay = "";
        switch (eDataType)
        {
            case CALL:
                // A call whose last owner is the user's own number shows "you called", whatever
                // the entity type.
                if (hiddenLineEntry.getLastEventOwnerNumber().equals(RESTFulHelper.getInstance().getMyPhoneNumber()))
                {
                    strToDisplay = getString("timeline_desc_you_called") + extractCallOPNLabel(hiddenLineEntry);
                }
                else if (hiddenLineEntry.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT))
                {
                    // Calls from an "anonymous" number use the generic "they called" string.
                    if (hiddenLineEntry.getConversationNumber().equals("anonymous"))
                        strToDisplay = getString("timeline_desc_they_called") + extractCallOPNLabel(hiddenLineEntry);
                    else
                    {
                        // One-to-one calls use the first word of the resolved contact name, then
                        // the conversation name, then the full owner name, and finally the "you
                        // called" string.
                        String displayName = PhoneHelper.lookUpDisplayNameByNumber(hiddenLineEntry.getConversationNumber());
                        if (displayName == null)
                        {
                            if (!hiddenLineEntry.getConversationName().isEmpty())
                                strToDisplay = hiddenLineEntry.getConversationName().split("\\s+")[0] + getString("timeline_desc_called") + extractCallOPNLabel(hiddenLineEntry);
                            else if (hiddenLineEntry.getLastEventOwnerName() != null && !hiddenLineEntry.getLastEventOwnerName().isEmpty())
                                strToDisplay = hiddenLineEntry.getLastEventOwnerName() + getString("timeline_desc_called") + extractCallOPNLabel(hiddenLineEntry);
                            else
                                strToDisplay = getString("timeline_desc_you_called") + extractCallOPNLabel(hiddenLineEntry);
                        }
                        else
                            strToDisplay = displayName.split("\\s+")[0] + getString("timeline_desc_called") + extractCallOPNLabel(hiddenLineEntry);
                    }
                }
                else
                {
                    // Non-direct call entries use the first word of the owner name with no
                    // fallback.
                    strToDisplay = hiddenLineEntry.getLastEventOwnerName().split("\\s+")[0] + getString("timeline_desc_called") + extractCallOPNLabel(hiddenLineEntry);
                }
                break;
            case IMAGE:
                String[] imageDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                for (String val : imageDescriptorValues)
                {
                    if (val.startsWith("file0="))
                    {
                        String fileName = val.substring("file0=".length());
                        // The text after the last "." becomes the type: "file0=photo.jpg" gives
                        // "Image, JPG". A name with no dot has lastIndexOf -1, so the whole name
                        // is capitalised.
                        strToDisplay = "Image, " + fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase();
                        return strToDisplay;
                    }
                }
                // Reached only when no "file0=" item exists; the label is then just the kind.
                strToDisplay = "Image";
                break;
            case FAX:
                strToDisplay = getString("timeline_desc_fax");
                break;
            case FILE:
                String[] fileDescriptorValues = hiddenLineEntry.getDataDesc().split("~");
                for (String val : fileDescriptorValues)
                {
                    if (val.startsWith("file0="))
                    {
                        String fileName = val.substring("file0=".length());
                        // Same extension rule as images: "file0=report.pdf" gives "File, PDF".
                        strToDisplay = "File, " + fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase();
                        return strToDisplay;
                    }
                }
                strToDisplay = "File";
                break;
            case TEXT:
                strToDisplay = getString("timeline_desc_text_message");
                break;
            case DELETED:
                strToDisplay = getString("timeline_desc_text_message");
                break;
            case CHANNEL_INFO:
                strToDisplay = getString("timeline_desc_channel_notif");
                break;
            // Both voicemail kinds, and UNKNOWN, append the voicemail number label from
            // extractOPNLabelDirect.
            case VOICEMAIL_TEXT:
                strToDisplay = getString("timeline_desc_transcripted_voicemail") + extractOPNLabelDirect(hiddenLineEntry);
                break;
            case VOICEMAIL:
                strToDisplay = getString("timeline_desc_voicemail") + extractOPNLabelDirect(hiddenLineEntry);
                break;
            case AUDIO:
                strToDisplay = getString("timeline_desc_they_voicetotext");
                break;
            case AUDIO_TEXT:
                strToDisplay = getString("timeline_desc_they_voicetotext");
                break;
            case UNKNOWN:
                strToDisplay = getString("timeline_desc_voicemail") + extractOPNLabelDirect(hiddenLineEntry);
                break;
        }
        return strToDisplay;
    }

    /**
     * Shows an overlay added straight to the WindowManager rather than through a dialog, so it is
     * removed only when one of its two views is tapped. "gotit" closes it. The phone number view
     * starts a call to the fixed number, then closes it. A stats event is sent each time the
     * overlay is shown.
     */
    private void displayAlertPopup(){

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final LayoutInflater layoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is null because the WindowManager, not a layout, becomes the view's parent.
        final View bottomPopupView=layoutInflater.inflate(R.layout.popup_notavailable,null);

        TextView phoneNumber = bottomPopupView.findViewById(R.id.gotit);
        phoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(bottomPopupView);
            }
        });

        // The same local variable is reused for the second clickable view of the overlay.
        phoneNumber = bottomPopupView.findViewById(R.id.phoneNumber);
        phoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneHelper.getInstance().preCallIntent("+15555550123", LifeCycleHelper.getInstance().getAppContext());
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(bottomPopupView);
            }
        });

        // An application panel sized to its content with a translucent pixel format; the flags
        // field starts at 0 and gains only FLAG_DIM_BEHIND below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                0,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.CENTER;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // With FLAG_DIM_BEHIND, this dims whatever is behind the overlay by half.
        params.dimAmount=0.5f;

        wm.addView(bottomPopupView, params);

        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "popup Triple-tTeam");

    }

    /**
     * Lifecycle of the multi-selection action bar. It disables the tabs when shown, runs Leave or
     * Mark-as-read over mSetSelectedTimelineEntityID, and on exit clears the selection, resets the
     * mode and requests a timeline resync.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // Returning true lets the mode start with the timeline menu items.
            inflater.inflate(R.menu.timeline_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Tabs stay disabled while the selection bar is shown and are re-enabled in
            // onDestroyActionMode.
            LifeCycleHelper.getInstance().getMainActivity().manageTabState(false);
            System.out.println("onPrepareActionModeonPrepareActionMode");
            // Returns false, meaning this call reports no change to the menu.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.menu_leave:
                    // Leave asks for confirmation first. The dialog cannot be cancelled by back or
                    // an outside tap, so one of its two buttons must be chosen.
                    AlertDialog.Builder builderLeave = new AlertDialog.Builder(context);
                    builderLeave.setMessage(getString("timeline_leave_popup_question"))
                            .setCancelable(false)
                            .setPositiveButton(getString("timeline_leave_popup_yes"), new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                    String conversationString = "";
                                    // Collect the ids to send
                                    List<String> commandsToExecute = new ArrayList<>();
                                    // One command is built per selected id. Ids missing from
                                    // mMapTimeLineEntityByID are skipped, and one-to-one and group
                                    // entries get different commands.
                                    for (String channelID : mSetSelectedTimelineEntityID)
                                    {
                                        TimeLineEntity entityToDelete;
                                        if (mMapTimeLineEntityByID.containsKey(channelID))
                                        {
                                            entityToDelete = mMapTimeLineEntityByID.get(channelID);

                                            // Verify entityToDelete entityType
                                            if ((entityToDelete.getEEntityType() == TimeLineEntity.EEntityType.DIRECT) ||(entityToDelete.getEEntityType() == TimeLineEntity.EEntityType.UCaaS_Personal)||(entityToDelete.getEEntityType() == TimeLineEntity.EEntityType.UCaaS_Shared)||(entityToDelete.getEEntityType() == TimeLineEntity.EEntityType.UCaaS_ExternalTextEnabled))
                                            {
                                                try
                                                {
                                                    // Both hide forms end with the literal argument
                                                    // "true". The UCaaS form also carries the current
                                                    // context number before the id.
                                                    String isUCaasContext = "true";
                                                    if(UCaaSHelper.getInstance().isLoggedInUCaaS())
                                                    {
                                                        conversationString = "ucaascontext hide ";
                                                        commandsToExecute.add(conversationString + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + channelID + " " + isUCaasContext);
                                                    }else{
                                                        conversationString = "conversation hide ";
                                                        commandsToExecute.add(conversationString + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelID + " " + isUCaasContext);
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                            else // Group channel
                                            {
                                                try
                                                {
                                                    // Group entries are left with a "channel leave"
                                                    // command rather than hidden.
                                                    commandsToExecute.add("channel leave " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelID);
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    // Contact server
                                    executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_LEAVE", commandsToExecute.toArray(new String[0]));
                                    // End 'Action Mode'
                                    if (mActionMode != null)
                                    {
                                        // Finishing the mode triggers onDestroyActionMode, which
                                        // clears the selection set. The command array was already
                                        // built, so clearing the set does not change what is sent.
                                        mActionMode.finish();
                                    }
                                    mSelectionMode = ESelectionMode.NONE;
                                }

                            })
                            .setNegativeButton(getString("timeline_leave_popup_no"), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Declining only closes the dialog; the selection and the
                                    // action mode stay as they are.
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog leaveDialog = builderLeave.create();
                    leaveDialog.show();
                    break;


                // Mark-as-read sends every selected id in one comma-separated argument, in the
                // set's iteration order. Example: the ids a and b give "a,b" or "b,a". Trimming
                // the last comma assumes a non-empty set. That holds while the mode is active,
                // because the click handler finishes the mode when the last id is removed.
                case R.id.menu_set_as_read:
                    // Collect all conversation IDs
                    String idList = "";

                    for (String timelineEntityID : mSetSelectedTimelineEntityID)
                    {
                        idList += timelineEntityID + ",";
                    }
                    // Remove last coma
                    idList = idList.substring(0, idList.length() - 1);

                    // The UCaaS form adds the current context number before the id list, matching
                    // the hide command.
                    if(UCaaSHelper.getInstance().isLoggedInUCaaS())
                    {
                        executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_ALL_READ",
                                new String[]{"ucaascontext setallread " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + idList});
                    }
                    else {
                        // Send command
                        executeCommandsFragment = ExecuteCommandsFragment.getInstance(context.getSupportFragmentManager(), "COMMAND_KEY_ALL_READ",
                                new String[]{"conversation setallread " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + idList});
                    }
                    // End 'Action Mode'
                    if (mActionMode != null)
                    {
                        // As with Leave, finishing the mode clears the selection through
                        // onDestroyActionMode after the command has been sent.
                        mActionMode.finish();
                    }
                    mSelectionMode = ESelectionMode.NONE;

                    break;

                default:
                    // Menu items not handled here report false so they are not treated as
                    // consumed.
                    return false;
            }
            // End mode
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Re-enables the tabs disabled in onPrepareActionMode.
            LifeCycleHelper.getInstance().getMainActivity().manageTabState(true);

            // Cleared so that the next long press starts a new action mode instead of invalidating
            // a finished one.
            mActionMode = null;
            mSelectionMode = ESelectionMode.NONE;

            //return to normal
            mSetSelectedTimelineEntityID.clear();

            // The resync is posted to the main activity's UI thread after the selection set has
            // been cleared, so whatever it rebuilds sees no selected ids.
            if (LifeCycleHelper.getInstance().getMainActivity() != null)
            {
                LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
                    }
                });
            }
        }
    };
}
