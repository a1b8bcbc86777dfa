/*
 * Turns one conversation's messages into list rows and reacts to what the user does on them.
 * getView binds the common parts itself and hands text bubbles to manageMessage, call entries to
 * manageCallMessage, and the separator and avatar grouping to manageDateSeparator, which reads
 * per-row state that getView sizes first. Long presses feed the action-mode callback, which copies
 * text, shares text or a copied attachment through a FileProvider URI, or starts a delete command
 * through ExecuteCommandsFragment. Play taps build a MediaPlayerHolder and a PlaybackListener per
 * holder on first use, and the listener moves the seekbar through a one-second Handler loop.
 */
package com.cytanex.android.softphone.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatHelper;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIUCaaSSharedChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSTextEnabled;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBConstants;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.ExecuteCommandsFragment;
import com.google.android.material.imageview.ShapeableImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.DateFormatSymbols;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.io.FileUtils;

/**
 * List adapter for the messages of a chat dialog. It also drives the contextual action mode for
 * one selected message row.
 *
 * Adapter for one conversation's timeline. Each message picks one of several row layouts: call
 * log, channel notification, deleted, file or text, each for me, peer or team member. Every layout
 * caches its holder under its own tag key, so a recycled row is reused only when it already
 * carries the holder for the same kind of row; otherwise a new row is inflated.
 *
 * Adapter for one chat timeline. It keeps a single highlighted bubble (mSelectedViewHolder) and a
 * single current audio player (mCurrentPlayerAdapter) for the whole list. Each row's listeners
 * read and replace these shared fields.
 *
 * Adapter that renders the rows of a chat conversation.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * These two values are what manageDateSeparator stores per row in mRowStates. Both are nonzero
     * on purpose: Java fills a new int array with zeros, so a freshly allocated array reads as not
     * yet checked for every row, and each row's separator decision is computed once and then
     * reused.
     */
    private static final int REGULAR_STATE = 2;
    private static final int SECTIONED_STATE = 1;
    /**
     * Name of the folder under the app's files directory that holds one subfolder per conversation
     * ID. The share actions build their paths from this constant, while the rest of the file code
     * in this class writes the same folder name as a literal, so renaming the folder means
     * changing all of those places together.
     */
    public static final String channelDirectory = "conversation";

    /**
     * Kept as an AppCompatActivity rather than a plain Context because the adapter needs activity
     * features: startSupportActionMode for the selection mode, getSupportFragmentManager for the
     * delete command, and startActivity for the share and open intents.
     */
    private AppCompatActivity mContext;

    /**
     * Copy of the messages kept next to ArrayAdapter's own list. getCount and getItem answer from
     * this copy, so every change must go through add, addAll, computeList or clear, which update
     * both lists; inserting into or removing from the superclass alone would let the row count and
     * the rows drawn disagree.
     */
    private List<ChatMessage> chatMessageList = new ArrayList<>();

    protected Map<String, Drawable> mMapDrawableByID = new HashMap<>();

    /**
     * The player started by the most recent play tap in an audio attachment. Before another
     * attachment starts, this one is paused if it is still playing, so these handlers never leave
     * two clips running together.
     *
     * This is the player most recently started by a play tap. Peer and team rows pause it before
     * starting their own, so only one voice message plays at a time. It stays set after that
     * player is paused.
     */
    private PlayerAdapter mCurrentPlayerAdapter = null;
    /**
     * Play button of the attachment whose player is stored in mCurrentPlayerAdapter. It is
     * recorded together with the player on every play.
     *
     * These are the play and pause buttons of the row that owns mCurrentPlayerAdapter. They are
     * stored together with it on every play tap.
     */
    private ImageView mCurrentPlayButton = null;
    private ImageView mCurrentPauseButton = null;

    /**
     * Set from the selected holder at the moment the user confirms a delete, just before the
     * delete command starts, and read back through getIDFileToDelete and getFileToDelete. They
     * keep the last confirmed values until the next confirmation replaces them.
     */
    private int mFileIDToDelete;
    private String mFileToDelete;
    /**
     * Sized from getCount() in getView, again whenever the count changed.
     */
    // per row: 1 = date separator shown, 2 = date separator hidden, other = not yet checked
    private int[] mRowStates;
    /**
     * Raised to true whenever an audio file, or any attachment of mine, is requested from
     * ConversationHelper; the peer and team image and generic-file requests leave it alone.
     * Nothing in this class sets it back to false, so only a caller using
     * setIsGetMessageFile(false) resets it.
     */
    private boolean mIsGetMessageFile = false;

    /**
     * The layout passed to the superclass is never inflated by it, since getView is overridden and
     * chooses its own layouts. Turning notify-on-change off means ArrayAdapter does not call
     * notifyDataSetChanged after add, insert or clear, so whoever feeds this adapter must call it
     * after a batch of changes for the list to redraw.
     */
    public ChatDialogArrayAdapter(AppCompatActivity context ) {
        super(context, ChatDialogArrayAdapter.getID("layout", "chat_message_peer"));
        setNotifyOnChange(false);
        mContext = context;
    }

    /**
     * Builds dir/name and refuses it unless its canonical path lies strictly inside dir. The
     * separator appended to the directory path matters: for dir conversation/1, the name ../12/x
     * resolves to conversation/12/x, which starts with conversation/1 but not with conversation/1
     * plus a separator, so it is rejected. Names such as ../other or ones resolving to dir itself
     * also throw IOException. Canonical paths resolve dot segments and links, and computing them
     * can throw IOException as well.
     */
    private static File resolveInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
            throw new IOException("Invalid file name: " + name);
        return file;
    }

    private android.app.AlertDialog alert;
    /**
     * Action mode for the current selection. The first long press starts it. Later long presses
     * only invalidate it so it can refresh for the new selection.
     *
     * Created on the first long press and reused afterwards. While it exists, a new selection only
     * invalidates it so its menu is rebuilt for the new bubble.
     */
    private ActionMode mActionMode;
    /**
     * Holder currently highlighted by a long press. Each long-press handler first restores the
     * normal background of this holder, according to its type, and only then replaces it. Without
     * that step the old highlight would stay on screen.
     *
     * At most one bubble is highlighted. Before another bubble is highlighted, the previous holder
     * gets its normal drawable back, chosen by its concrete type.
     */
    protected ViewHolder mSelectedViewHolder;

    /**
     * Gives the selected holder, if any, its normal look back: its type's bubble drawable, and
     * for attachments the cleared highlight and the normal name colour.
     */
    private void restoreSelectedLook() {
        // Does nothing when no bubble is selected. For attachments it clears the image overlay,
        // resets the name colour and repaints both the file container and the text container;
        // attachments sent by me get the peer bubble drawable here too, and team attachments get
        // the team bubble.
        if (mSelectedViewHolder != null) {
            if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
            } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
            } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
            } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
                ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                ((ViewHolderFileAttachMe) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
            } else if (mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                ((ViewHolderFileAttachPeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(null);
                ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                ((ViewHolderFileAttachPeer) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
            } else if (mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                ((ViewHolderFileAttachTeam) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                ((ViewHolderFileAttachTeam) mSelectedViewHolder).imageFile.setForeground(null);
                ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                ((ViewHolderFileAttachTeam) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                ((ViewHolderFileAttachTeam) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
            }
        }
    }

    /**
     * Callback for the single contextual action mode. Android calls onCreateActionMode once when
     * the mode starts and onPrepareActionMode right after it and after every invalidate, so the
     * visibility of the two menu items is finally decided in onPrepareActionMode, which first
     * makes both items visible again and then applies its own rules.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = mode.getMenuInflater();
            // The menu's items are addressed by position, 0 and 1, in both create and prepare,
            // while onActionItemClicked dispatches by item id; reordering the items in the
            // chat_context_menu resource therefore changes which action each visibility rule below
            // hides.
            inflater.inflate(R.menu.chat_context_menu, menu);
            // First pass of the rules onPrepareActionMode applies again: my voicemail loses item
            // 1, peer and team text always lose item 1, my attachment loses item 0, and peer or
            // team attachments lose both items, leaving an empty menu for them.
            if (mSelectedViewHolder != null) {

                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    if (((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.VOICEMAIL)
                        menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                    menu.getItem(0).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                }
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Only in a group dialog activity: a dummy view over the send-file panel is shown
            // while the mode is active, and tapping it finishes the mode. onDestroyActionMode
            // hides it again, so the panel returns to normal once the selection ends.
            if(mContext instanceof AChatGroupDialogActivity) {
                ((AChatGroupDialogActivity)mContext).getDummyViewSendFilePanel().setVisibility(View.VISIBLE);
                ((AChatGroupDialogActivity)mContext).getDummyViewSendFilePanel().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionMode.finish();
                    }
                });
            }
            // Both items are restored before the rules below run, because invalidate reuses the
            // same menu object that the previous selection may already have trimmed; without this,
            // a hidden item would stay hidden for a later selection that should show it.
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
            if (mSelectedViewHolder != null) {
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    String convID = ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage.conversationID;
                    AUIConversation activeConversation = ChatModelHelper.getInstance().getAUIConversation(convID);
                    // A conversation counts as direct when it is flagged so, its number has more
                    // than 5 characters, and the number does not begin with the company number
                    // (none without a Centrex company). For such a conversation item 1 is hidden
                    // whatever the message type or position.
                    boolean chatDirect = activeConversation != null && activeConversation.isChatDirect()
                            && activeConversation.getChatNumber().length() > 5
                            && (RESTFulHelper.getInstance().getCentrexCompanyNumber() == null || !activeConversation.getChatNumber().startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()));

                    if (chatDirect)
                        menu.getItem(1).setVisible(false);
                    else {
                        // In a non-direct conversation, my voicemail and file messages never keep
                        // item 1, whatever their position in the conversation.
                        if (((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.VOICEMAIL || ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.FILE)
                            menu.getItem(1).setVisible(false);

                        // Item 1 survives only for the conversation's last uploaded message. When
                        // the conversation or its last uploaded message is missing, last stays 0,
                        // so only a message whose id is 0 keeps the item. Example: last upload id
                        // 57 and selected id 55 hides item 1; selected id 57 keeps it, unless the
                        // type check above already hid it.
                        ChatMessage msg = ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage;
                        AUIConversation conv = ChatModelHelper.getInstance().getAUIConversation(msg.conversationID);
                        int last = 0;
                        if ((conv != null) && (conv.getLastUploadedMessage() != null))
                            last = ChatModelHelper.getInstance().getAUIConversation(msg.conversationID).getLastUploadedMessage().getChatMessage().id;

                        if (msg.id != last) {
                            menu.getItem(1).setVisible(false);
                        }
                    }
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                    // My attachment follows the same direct-chat and last-upload rule for item 1
                    // as my text bubble, without the voicemail and file type check, and item 0 is
                    // hidden for it in every case.
                    ChatMessage msg = ((ViewHolderFileAttachMe) mSelectedViewHolder).chatMessage;
                    String convID = ((ViewHolderFileAttachMe) mSelectedViewHolder).chatMessage.conversationID;
                    AUIConversation activeConversation = ChatModelHelper.getInstance().getAUIConversation(convID);
                    boolean chatDirect = activeConversation != null && activeConversation.isChatDirect()
                            && activeConversation.getChatNumber().length() > 5
                            && (RESTFulHelper.getInstance().getCentrexCompanyNumber() == null || !activeConversation.getChatNumber().startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()));

                    if (chatDirect)
                        menu.getItem(1).setVisible(false);
                    else {
                        int last = 0;
                        AUIConversation conv = ChatModelHelper.getInstance().getAUIConversation(msg.conversationID);
                        if ((conv != null) && (conv.getLastUploadedMessage() != null))
                            last = ChatModelHelper.getInstance().getAUIConversation(msg.conversationID).getLastUploadedMessage().getChatMessage().id;

                        if (msg.id != last) {
                            menu.getItem(1).setVisible(false);
                        }
                    }
                    menu.getItem(0).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                }
            }

            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Dispatches on the item id rather than its position, so this part is independent of
            // menu order. The copy branch covers only the three text bubble types; for any other
            // selection it just closes the mode.
            int itemId = item.getItemId();
            if (itemId == R.id.copy_message) {

                // Copying first puts the bubble's normal background back and then places the text
                // on the clipboard as plain text under the label Copied Text; finishing the mode
                // afterwards runs onDestroyActionMode, which restores the look again through
                // restoreSelectedLook.
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", ((ViewHolderMsgMe) mSelectedViewHolder).singleMessage.getText());
                    clipboard.setPrimaryClip(clip);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", ((ViewHolderMsgPeer) mSelectedViewHolder).singleMessage.getText());
                    clipboard.setPrimaryClip(clip);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                    ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", ((ViewHolderMsgTeam) mSelectedViewHolder).singleMessage.getText());
                    clipboard.setPrimaryClip(clip);
                }
                mActionMode.finish(); // Action picked, so close the CAB

            } else if (itemId == R.id.delete_message) {
                // Deletion is offered only for my own rows: my text bubble, my file row or one of
                // my attachments. Any other selection leaves the mode open with nothing done.
                if ((mSelectedViewHolder instanceof ViewHolderMsgMe) || (mSelectedViewHolder instanceof ViewHolderFileMe) ||
                        (mSelectedViewHolder instanceof ViewHolderFileAttachMe)) {
                    // Messages older than five minutes, 5 * 60 * 1000 = 300000 ms, only get an
                    // explanatory dialog with a cancel button, and the mode closes at once.
                    // Example: a message sent 6 minutes ago gives 360000 > 300000 and cannot be
                    // deleted; one sent 4 minutes ago gives 240000 and gets the confirm dialog.
                    // The check compares the device clock with the message timestamp.
                    if ((System.currentTimeMillis() - mSelectedViewHolder.chatMessage.getTimestampMSec()) > (5 * 60 * 1000)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString("delete_message_5mn_text"))
                                .setCancelable(false)
                                .setNegativeButton(getString("delete_message_5mn_cancel"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        mActionMode.finish(); // Action picked, so close the CAB
                    } else {
                        // Within the window the mode stays open until the user answers: confirming
                        // starts the delete command and closes the mode, cancelling only closes
                        // it. The dialog is not cancelable, so back presses and outside taps do
                        // not dismiss it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString("delete_message_text"))
                                .setCancelable(false)
                                .setPositiveButton(getString("delete_message_confirm"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The command is skipped if the selection has been
                                        // cleared, which onDestroyActionMode does, before the user
                                        // confirmed.
                                        if (mSelectedViewHolder != null) {
                                            // The base file name and id are stored before the
                                            // command starts so they can still be read through
                                            // getFileToDelete and getIDFileToDelete after this
                                            // dialog and the selection are gone.
                                            mFileToDelete = mSelectedViewHolder.chatMessage.baseFilesname;
                                            mFileIDToDelete = mSelectedViewHolder.chatMessage.id;
                                            // The UCaaS form starts with the ucaascontext keyword
                                            // and adds the local context number between the vmid
                                            // preference and the conversation ID; the other form
                                            // lists device id, vmid preference, conversation ID
                                            // and base file name. A missing vmid preference is
                                            // concatenated as the text null.
                                            List<String> args = new ArrayList<>();
                                            // The whole command goes as a single space-separated string
                                            args.add(UCaaSHelper.getInstance().isLoggedInUCaaS()
                                                    ? "ucaascontext deletemessagefile " + PhoneHelper.getInstance().getDeviceId() + " "
                                                    + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                                    + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " "
                                                    + mSelectedViewHolder.chatMessage.conversationID + " "
                                                    + mSelectedViewHolder.chatMessage.baseFilesname
                                                    : "deletemessagefile " + PhoneHelper.getInstance().getDeviceId() + " "
                                                    + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                                    + mSelectedViewHolder.chatMessage.conversationID + " "
                                                    + mSelectedViewHolder.chatMessage.baseFilesname);
                                            // Runs the command through ExecuteCommandsFragment
                                            // under the key COMMAND_KEY_DELETE_MESSAGE on the
                                            // activity's fragment manager; nothing in this class
                                            // reads its result, and the row stays in the list
                                            // until the adapter's content is changed from outside.
                                            ExecuteCommandsFragment.getInstance(mContext.getSupportFragmentManager(), "COMMAND_KEY_DELETE_MESSAGE", args.toArray(new String[0]));
                                            mActionMode.finish(); // Action picked, so close the CAB
                                        }
                                    }
                                })
                                .setNegativeButton(getString("delete_message_cancel"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        mActionMode.finish(); // Action picked, so close the CAB
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

            } else if (itemId == R.id.share_content) {
                // Text bubbles are shared as plain text through a chooser with no title.
                // Attachments are first copied into the conversation folder under their own name
                // and then offered through the app's FileProvider with a chooser titled by the
                // new_group_conversation_sendto string.
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage.message);
                    intent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(intent, null);
                    mContext.startActivity(shareIntent);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, ((ViewHolderMsgPeer) mSelectedViewHolder).chatMessage.message);
                    intent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(intent, null);
                    mContext.startActivity(shareIntent);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, ((ViewHolderMsgTeam) mSelectedViewHolder).chatMessage.message);
                    intent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(intent, null);
                    mContext.startActivity(shareIntent);
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                    try {
                        ChatMessage message = ((ViewHolderFileAttachMe) mSelectedViewHolder).chatMessage;
                        File convDir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), channelDirectory + File.separator + message.conversationID);
                        ChatMessageAttachment attachment = ((ViewHolderFileAttachMe) mSelectedViewHolder).chatMessageAttachment;
                        // The selected attachment of my message, kept (and downloaded on the long
                        // press) as "<baseFilesname>_files/<its name>", is copied to its name in the
                        // same conversation directory, so the shared file carries that name and
                        // extension. An existing file of that name is overwritten. A rejected name
                        // or a failed copy ends in the catch below, and nothing is shared.
                        File friomfile = resolveInDirectory(convDir, message.baseFilesname + "_files" + File.separator + attachment.attachedFilename);
                        File tofile = resolveInDirectory(convDir, attachment.attachedFilename);

                        FileUtils.copyFile(friomfile, tofile);

                        // The authority is the package name followed by .fileprovider, which has
                        // to match the provider the app declares for FileProvider to build a
                        // content URI; the receiving app then reads the copy through that URI
                        // instead of a file path.
                        Uri tempFileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", tofile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, tempFileUri);

                        String s = "." + attachment.attachedFilename.substring(attachment.attachedFilename.lastIndexOf('.') + 1).toLowerCase();
                        String type = "*/*";
                        if (s.contains(".doc") || s.contains(".docx")) {
                            type = "application/msword";
                        } else if (s.contains(".pdf")) {
                            type = "application/pdf";
                        } else if (s.contains(".ppt") || s.contains(".pptx")) {
                            type = "application/vnd.ms-powerpoint";
                        } else if (s.contains(".xls") || s.contains(".xlsx")) {
                            type = "application/vnd.ms-excel";
                        } else if (s.contains(".zip") || s.contains(".rar")) {
                            type = "application/zip";
                        } else if (s.contains(".rtf")) {
                            type = "application/rtf";
                        } else if (s.contains(".wav") || s.contains(".mp3")) {
                            type = "audio/x-wav";
                        } else if (s.contains(".gif")) {
                            type = "image/gif";
                        } else if (s.contains(".jpg") || s.contains(".jpeg") || s.contains(".png")) {
                            type = "image/jpeg";
                        } else if (s.contains(".txt")) {
                            type = "text/plain";
                        } else if (s.contains(".3gp") || s.contains(".mpg") || s.contains(".mpeg") || s.contains(".mpe") || s.contains(".mp4") || s.contains(".avi")) {
                            type = "video/*";
                        }
                        intent.setType(type);


                        mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getText(R.string.new_group_conversation_sendto)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                    try {
                        // Peer attachments are stored in the conversation folder as the base name
                        // plus .file and the attachment index, not in a _files subfolder. Example:
                        // base m42 and index 0 give m42.file0, which is copied to its attached
                        // name, such as notes.txt, before sharing. A missing or rejected file ends
                        // in the catch below and nothing is shared.
                        ChatMessage message = ((ViewHolderFileAttachPeer) mSelectedViewHolder).chatMessage;
                        ChatMessageAttachment attachment = ((ViewHolderFileAttachPeer) mSelectedViewHolder).chatMessageAttachment;
                        File convDir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), channelDirectory + File.separator + message.conversationID);
                        File fromfile = resolveInDirectory(convDir, message.baseFilesname + ".file" + attachment.indexFile);
                        File tofile = resolveInDirectory(convDir, attachment.attachedFilename);

                        FileUtils.copyFile(fromfile, tofile);

                        Uri tempFileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", tofile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, tempFileUri);

                        String s = "." + attachment.attachedFilename.substring(attachment.attachedFilename.lastIndexOf('.') + 1).toLowerCase();
                        String type = "*/*";
                        if (s.contains(".doc") || s.contains(".docx")) {
                            type = "application/msword";
                        } else if (s.contains(".pdf")) {
                            type = "application/pdf";
                        } else if (s.contains(".ppt") || s.contains(".pptx")) {
                            type = "application/vnd.ms-powerpoint";
                        } else if (s.contains(".xls") || s.contains(".xlsx")) {
                            type = "application/vnd.ms-excel";
                        } else if (s.contains(".zip") || s.contains(".rar")) {
                            type = "application/zip";
                        } else if (s.contains(".rtf")) {
                            type = "application/rtf";
                        } else if (s.contains(".wav") || s.contains(".mp3")) {
                            type = "audio/x-wav";
                        } else if (s.contains(".gif")) {
                            type = "image/gif";
                        } else if (s.contains(".jpg") || s.contains(".jpeg") || s.contains(".png")) {
                            type = "image/jpeg";
                        } else if (s.contains(".txt")) {
                            type = "text/plain";
                        } else if (s.contains(".3gp") || s.contains(".mpg") || s.contains(".mpeg") || s.contains(".mpe") || s.contains(".mp4") || s.contains(".avi")) {
                            type = "video/*";
                        }
                        intent.setType(type);


                        mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getText(R.string.new_group_conversation_sendto)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                    try {
                        // Team attachments use the same .file plus index storage as peer ones, so
                        // this branch differs from the peer branch only in the holder type it
                        // reads the message and attachment from.
                        ChatMessage message = ((ViewHolderFileAttachTeam) mSelectedViewHolder).chatMessage;
                        ChatMessageAttachment attachment = ((ViewHolderFileAttachTeam) mSelectedViewHolder).chatMessageAttachment;
                        File convDir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), channelDirectory + File.separator + message.conversationID);
                        File friomfile = resolveInDirectory(convDir, message.baseFilesname + ".file" + attachment.indexFile);
                        File tofile = resolveInDirectory(convDir, attachment.attachedFilename);

                        FileUtils.copyFile(friomfile, tofile);

                        Uri tempFileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", tofile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, tempFileUri);

                        String s = "." + attachment.attachedFilename.substring(attachment.attachedFilename.lastIndexOf('.') + 1).toLowerCase();
                        String type = "*/*";
                        if (s.contains(".doc") || s.contains(".docx")) {
                            type = "application/msword";
                        } else if (s.contains(".pdf")) {
                            type = "application/pdf";
                        } else if (s.contains(".ppt") || s.contains(".pptx")) {
                            type = "application/vnd.ms-powerpoint";
                        } else if (s.contains(".xls") || s.contains(".xlsx")) {
                            type = "application/vnd.ms-excel";
                        } else if (s.contains(".zip") || s.contains(".rar")) {
                            type = "application/zip";
                        } else if (s.contains(".rtf")) {
                            type = "application/rtf";
                        } else if (s.contains(".wav") || s.contains(".mp3")) {
                            type = "audio/x-wav";
                        } else if (s.contains(".gif")) {
                            type = "image/gif";
                        } else if (s.contains(".jpg") || s.contains(".jpeg") || s.contains(".png")) {
                            type = "image/jpeg";
                        } else if (s.contains(".txt")) {
                            type = "text/plain";
                        } else if (s.contains(".3gp") || s.contains(".mpg") || s.contains(".mpeg") || s.contains(".mpe") || s.contains(".mp4") || s.contains(".avi")) {
                            type = "video/*";
                        }
                        intent.setType(type);


                        mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getText(R.string.new_group_conversation_sendto)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The mode closes after any share attempt, including one that failed and was only
                // printed above; closing runs onDestroyActionMode, which gives the bubble its
                // normal look back.
                mActionMode.finish(); // Action picked, so close the CAB
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The look must be restored before the selection is cleared, otherwise
            // restoreSelectedLook would have nothing to restore. Clearing mActionMode is what
            // makes the next long press start a fresh mode instead of invalidating a finished one.
            restoreSelectedLook();
            if(mContext instanceof AChatGroupDialogActivity)
                ((AChatGroupDialogActivity)mContext).getDummyViewSendFilePanel().setVisibility(View.GONE);
            mActionMode = null;
            mSelectedViewHolder = null;
        }
    };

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
     * Puts the row of the last started player back to its paused look and pauses that player. It
     * reads the three fields that every play tap sets together, so it needs at least one clip to
     * have been started; before that all three fields are null.
     */
    public void pauseCurrentAdapter() {
        ImageView currentPlayButton = mCurrentPlayButton;
        currentPlayButton.setVisibility(View.VISIBLE);
        ImageView currentPauseButton = mCurrentPauseButton;
        currentPauseButton.setVisibility(View.INVISIBLE);
        PlayerAdapter currentPlayerAdapter = mCurrentPlayerAdapter;
        currentPlayerAdapter.pause();
    }

    /**
     * Keeps chatMessageList and ArrayAdapter's list in step by adding the same items, in the same
     * order, to each.
     */
    public void addAll(ChatMessage... items) {
        chatMessageList.addAll(Arrays.asList(items));
        super.addAll(items);
    }

    /**
     * Merges the given list into the adapter. Returns false when the list was
     * empty before or when a message had to be appended at the end.
     */
    public boolean computeList(ArrayList<ChatMessage> list) {
		// Walks the new list by index and compares it with the current one through
		// ChatMessage.equals. Equal entries are skipped; a differing entry is inserted at that
		// index into both lists, shifting the rest down. Entries are never removed or replaced.
		// Example: current A,B,C and new A,X,B,C: index 1 inserts X before B, B and C then match
		// again, the result is A,X,B,C and true is returned.
		boolean nothingAppended = false;
		if(chatMessageList.size() == 0) {
			chatMessageList.addAll(list);
			super.addAll(list);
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
							insert(newChatMessage, i);
			        		chatMessageList.add(i, newChatMessage);
			        	} else {
			        		add(newChatMessage);
                            nothingAppended = false;
			        	}
					}
					
				} else {
					// Past the end of the current list the entry is appended, which clears
					// nothingAppended. Example: current A,B,C and new A,B,C,D: at index 3 the
					// current size is 3, so D goes through add into both lists and the method
					// returns false.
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
    /**
     * Overrides the superclass add so both lists grow together; computeList relies on this when it
     * appends a new entry at the end.
     */
    public void add(ChatMessage object) {
    	chatMessageList.add(object);
        super.add(object);
    }
    
    /**
     * Dropping mRowStates makes the next getView allocate a fresh array of zeros, so every row's
     * date separator and avatar grouping is decided again for the new content instead of reusing
     * decisions made for old rows.
     */
    public void clear() {
    	chatMessageList.clear();
        mRowStates = null;
        super.clear();
    }
    
    /**
     * Counts chatMessageList, not the superclass list. getView sizes mRowStates from this value
     * and manageDateSeparator indexes rows against it, so the two must agree.
     */
    public int getCount() {
        return this.chatMessageList.size();
    }

    /**
     * Reads from chatMessageList; an index outside 0 to getCount() - 1 throws
     * IndexOutOfBoundsException, which manageDateSeparator catches for its own lookups.
     */
    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    /**
     * Gives a label for a timestamp in milliseconds: the now string under a minute, a relative
     * span from DateUtils under an hour, and otherwise weekday, day of month, month name, 12-hour
     * time and the AM or PM marker. Example: a message 90 seconds old takes the relative branch;
     * an older one reads like weekday, day month, bullet, 2:07 PM. Calendar.HOUR is the 12-hour
     * field, and minutes are padded to two digits.
     */
    private String computeDateString(long i) {
    	Date now = new Date();
		String date;
		if (now.getTime() - i < 60 * 1000) {
			date = getString("now");
        } else if (now.getTime() - i < 60 * 60 * 1000) {
			date = DateUtils.getRelativeTimeSpanString(i, now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
        } else {
			Calendar dateTime = Calendar.getInstance();
			dateTime.setTimeInMillis(i);
			DateFormatSymbols symbols = new DateFormatSymbols();
			String dayOfWeek = symbols.getWeekdays()[dateTime.get(Calendar.DAY_OF_WEEK)];
			String dayOfMonth = String.valueOf(dateTime.get(Calendar.DAY_OF_MONTH));
			String month = symbols.getMonths()[dateTime.get(Calendar.MONTH)];
			String hour = String.valueOf(dateTime.get(Calendar.HOUR));
			String minute = String.format("%02d", dateTime.get(Calendar.MINUTE));
			String am_pm = symbols.getAmPmStrings()[dateTime.get(Calendar.AM_PM)];
			date = dayOfWeek + ", " + dayOfMonth + " " + month + " \u2022 "  + hour + ":" + minute + " " + am_pm;
		}
        return date;
	}

    /**
     * Returns only the time of day, formatted by DateUtils.formatDateTime with FORMAT_SHOW_TIME
     * and abbreviations, which follows the device's 12 or 24 hour setting. The details lines
     * throughout this adapter append this string after their label.
     */
    private String computeHourString(long i) {
		Calendar dateTime = Calendar.getInstance();
		dateTime.setTimeInMillis(i);
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());

		DateFormatSymbols symbols = new DateFormatSymbols();
		return DateUtils.formatDateTime(getContext(), i, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
	}

    /**
     * Formats a byte count with SI units of 1000. Values from -999 to 999 are printed as plain
     * bytes, for example 512 B; larger magnitudes are scaled by the loop below and printed with
     * one decimal.
     */
    public static String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        // Each loop step divides by 1000 and moves from k toward E. The threshold 999950 rather
        // than 1000000 moves values that would round to 1000.0 up a unit: 999949 stays and prints
        // 999.9 kB, while 999950 becomes 999 and prints 1.0 MB. Example: 1234567 divides once to
        // 1234, the iterator moves to M, and the result is 1.2 MB.
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999950 || bytes >= 999950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    /**
     * Builds or reuses one row in stages: pick the layout and holder from the message kind, bind
     * the sender data common to peers, then finish notification, deleted, file and call rows and
     * return early, or fall through to the text path. The early returns matter because each later
     * stage casts the holder to the type that the message kind implies.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //determing the view
        LayoutInflater inflater;
        // Allocated here, and again when rows were added since, so each row has its state.
        if (mRowStates == null || mRowStates.length != getCount()) {
            mRowStates = new int[getCount()];
        }
        View rowView = convertView;
        ViewHolder viewHolder;
        ChatMessage item = this.getItem(position);

        // isTeamMsg lets team layouts be used only when the user is logged into UCaaS and the
        // conversation is a shared or text-enabled UCaaS chat; the message also needs
        // isFromTeamMember to get a team layout. In every other case team members are drawn with
        // the peer layouts.
        final ChatMessage chatMessageObj = item;
        boolean isTeamMsg = false;
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            AUIConversation conv = ChatModelHelper.getInstance().getAUIConversation(chatMessageObj.conversationID);
            if (conv instanceof UIUCaaSSharedChat || (conv instanceof UIUCaaSTextEnabled)) {
                isTeamMsg = true;
            }
        }
        // The kinds are tested in a fixed order: call log, channel notification, deleted, file,
        // then text. A message matching several, such as a deleted call log entry, gets the first
        // one, and the binding code further down assumes the holder type from this same order.
        if (item.callLogType != null) {
            if (item.isFromPeer) {
                if (isTeamMsg && item.isFromTeamMember) {
                    // Views are looked up once, when the row is inflated, and kept in the holder,
                    // so rebinding a recycled row needs no findViewById calls; only the row tag
                    // lookup decides whether that shortcut applies.
                    if (convertView == null || convertView.getTag(R.id.CHAT_CALL_LOG_ENTRY_TEAM) == null) {
                        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(this.getID("layout", "chat_calllog_team"), parent, false);
                        viewHolder = new ViewHolderCallTeam();
                        ViewHolderCallTeam viewHolderCallTeam = (ViewHolderCallTeam) viewHolder;
                        viewHolderCallTeam.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));
                        viewHolderCallTeam.lengthText = rowView.findViewById(this.getID("id", "lengthText"));
                        viewHolderCallTeam.callTypeIcon = rowView.findViewById(this.getID("id", "callTypeIcon"));
                        viewHolderCallTeam.teamMemberName = rowView.findViewById(this.getID("id", "teamMemberName"));
                        viewHolderCallTeam.infoText = rowView.findViewById(this.getID("id", "infoText"));
                        viewHolderCallTeam.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                        rowView.setTag(R.id.CHAT_CALL_LOG_ENTRY_TEAM, viewHolder);

                    } else {
                        viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_CALL_LOG_ENTRY_TEAM);
                    }
                } else {
                    if (convertView == null || convertView.getTag(R.id.CHAT_CALL_LOG_ENTRY_PEER) == null) {
                        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(this.getID("layout", "chat_calllog_peer"), parent, false);
                        viewHolder = new ViewHolderCallPeer();
                        ViewHolderCallPeer viewHolderCallPeer = (ViewHolderCallPeer) viewHolder;
                        viewHolderCallPeer.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));
                        viewHolderCallPeer.lengthText = rowView.findViewById(this.getID("id", "lengthText"));
                        viewHolderCallPeer.callTypeIcon = rowView.findViewById(this.getID("id", "callTypeIcon"));
                        viewHolderCallPeer.contactPhoto = rowView.findViewById(this.getID("id", "contact_photo"));
                        viewHolderCallPeer.contactInitials = rowView.findViewById(this.getID("id", "contactInitials"));
                        viewHolderCallPeer.contactExtension = rowView.findViewById(this.getID("id", "contactExtension"));
                        viewHolderCallPeer.contact_cardView = rowView.findViewById(this.getID("id", "contact_cardView"));
                        viewHolderCallPeer.expandStateCircle = rowView.findViewById(this.getID("id", "expandStateCircle"));
                        viewHolderCallPeer.fakeViewExpandedstate = rowView.findViewById(this.getID("id", "fakeViewExpandedstate"));
                        viewHolderCallPeer.infoText = rowView.findViewById(this.getID("id", "infoText"));
                        viewHolderCallPeer.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                        rowView.setTag(R.id.CHAT_CALL_LOG_ENTRY_PEER, viewHolder);

                    } else {
                        viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_CALL_LOG_ENTRY_PEER);
                    }
                }

            } else {
                if (convertView == null || convertView.getTag(R.id.CHAT_CALL_LOG_ENTRY_ME) == null) {
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(this.getID("layout", "chat_calllog_me"), parent, false);
                    viewHolder = new ViewHolderCallMe();
                    ViewHolderCallMe viewHolderCallMe = (ViewHolderCallMe) viewHolder;
                    viewHolderCallMe.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));
                    viewHolderCallMe.lengthText = rowView.findViewById(this.getID("id", "lengthText"));
                    viewHolderCallMe.infoText = rowView.findViewById(this.getID("id", "infoText"));
                    viewHolderCallMe.callTypeIcon = rowView.findViewById(this.getID("id", "callTypeIcon"));
                    viewHolderCallMe.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                    rowView.setTag(R.id.CHAT_CALL_LOG_ENTRY_ME, viewHolder);

                } else {
                    viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_CALL_LOG_ENTRY_ME);
                }
            }
        } else if (item.channelInfo != null) {
            // Channel notifications use a single layout whether the event came from me or from a
            // peer; the text comes from getTextAboutChannelInfo later in getView.
            if (convertView == null || convertView.getTag(R.id.CHAT_NOTIF_ENTRY_ME) == null) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(this.getID("layout", "chat_notification_me"), parent, false);
                ViewHolderNotifMe holder = new ViewHolderNotifMe();
                viewHolder = holder;
                ViewHolderNotifMe viewHolderNotifMe = (ViewHolderNotifMe) viewHolder;
                viewHolderNotifMe.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));
                viewHolderNotifMe.chatNotificationText = rowView.findViewById(this.getID("id", "chatNotificationText"));

                holder.layoutFile = rowView.findViewById(this.getID("id", "layoutFile"));
                holder.fileImageView = rowView.findViewById(this.getID("id", "fileImageView"));
                holder.fileNameTextView = rowView.findViewById(this.getID("id", "fileNameTextView"));
                holder.fileExtTextView = rowView.findViewById(this.getID("id", "fileExtTextView"));

                rowView.setTag(R.id.CHAT_NOTIF_ENTRY_ME, viewHolder);

            } else {
                viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_NOTIF_ENTRY_ME);
            }

        } else if (item.isDeleted) {
            // Deleted messages get their own layouts. For peers the bubble text is built later
            // from the sender's name; for my own rows only the separator and the deletion time are
            // filled.
            if (item.isFromPeer) {
                if (convertView == null || convertView.getTag(R.id.CHAT_DELETE_PEER) == null) {
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(this.getID("layout", "chat_deleted_peer"), parent, false);
                    viewHolder = new ViewHolderDeletedPeer();
                    ViewHolderDeletedPeer viewHolderDeletedPeer = (ViewHolderDeletedPeer) viewHolder;
                    viewHolderDeletedPeer.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));

                    viewHolderDeletedPeer.contactPhoto = rowView.findViewById(this.getID("id", "contact_photo"));
                    viewHolderDeletedPeer.contactInitials = rowView.findViewById(this.getID("id", "contactInitials"));
                    viewHolderDeletedPeer.contactExtension = rowView.findViewById(this.getID("id", "contactExtension"));
                    viewHolderDeletedPeer.contact_cardView = rowView.findViewById(this.getID("id", "contact_cardView"));
                    viewHolderDeletedPeer.expandStateCircle = rowView.findViewById(this.getID("id", "expandStateCircle"));
                    viewHolderDeletedPeer.fakeViewExpandedstate = rowView.findViewById(this.getID("id", "fakeViewExpandedstate"));
                    viewHolderDeletedPeer.peerName = rowView.findViewById(this.getID("id", "peerName"));


                    viewHolderDeletedPeer.deletedIcone = rowView.findViewById(this.getID("id", "deletedIcone"));
                    viewHolderDeletedPeer.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                    viewHolderDeletedPeer.singleMessage = rowView.findViewById(this.getID("id", "singleMessage"));
                    rowView.setTag(R.id.CHAT_DELETE_PEER, viewHolder);

                } else {
                    viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_DELETE_PEER);
                }
            } else {
                if (convertView == null || convertView.getTag(R.id.CHAT_DELETE_ME) == null) {
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(this.getID("layout", "chat_deleted_me"), parent, false);
                    viewHolder = new ViewHolderDeletedMe();
                    ViewHolderDeletedMe viewHolderDeletedMe = (ViewHolderDeletedMe) viewHolder;
                    viewHolderDeletedMe.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));
                    viewHolderDeletedMe.deletedIcone = rowView.findViewById(this.getID("id", "deletedIcone"));
                    viewHolderDeletedMe.singleMessage = rowView.findViewById(this.getID("id", "singleMessage"));
                    viewHolderDeletedMe.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                    rowView.setTag(R.id.CHAT_DELETE_ME, viewHolder);

                } else {
                    viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_DELETE_ME);
                }
            }

        } else if (item._type == ChatMessageType.FILE) {
            // File messages hold a list of attachments. The row holder only keeps the container
            // subListFile, which is filled with one subrow per attachment further down in getView.
            if (item.isFromPeer) {
                if ((isTeamMsg && item.isFromTeamMember)) {
                    if (convertView == null || convertView.getTag(R.id.CHAT_FILE_ENTRY_TEAM) == null) {
                        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(this.getID("layout", "chat_file_team"), parent, false);
                        viewHolder = new ViewHolderFileTeam();
                        ViewHolderFileTeam viewHolderFileTeam = (ViewHolderFileTeam) viewHolder;
                        viewHolderFileTeam.teamMemberName = rowView.findViewById(this.getID("id", "teamMemberName"));
                        viewHolderFileTeam.peerName = rowView.findViewById(this.getID("id", "peerName"));
                        viewHolderFileTeam.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));
                        viewHolderFileTeam.subListFile = rowView.findViewById(this.getID("id", "subListFile"));
                        viewHolderFileTeam.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                        rowView.setTag(R.id.CHAT_FILE_ENTRY_TEAM, viewHolder);

                    } else {
                        viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_FILE_ENTRY_TEAM);
                    }
                } else {
                    if (convertView == null || convertView.getTag(R.id.CHAT_FILE_ENTRY_PEER) == null) {
                        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(this.getID("layout", "chat_file_peer"), parent, false);
                        viewHolder = new ViewHolderFilePeer();
                        ViewHolderFilePeer viewHolderFilePeer = (ViewHolderFilePeer) viewHolder;
                        viewHolderFilePeer.contactPhoto = rowView.findViewById(this.getID("id", "contact_photo"));
                        viewHolderFilePeer.contactInitials = rowView.findViewById(this.getID("id", "contactInitials"));
                        viewHolderFilePeer.contactExtension = rowView.findViewById(this.getID("id", "contactExtension"));
                        viewHolderFilePeer.contact_cardView = rowView.findViewById(this.getID("id", "contact_cardView"));
                        viewHolderFilePeer.expandStateCircle = rowView.findViewById(this.getID("id", "expandStateCircle"));
                        viewHolderFilePeer.fakeViewExpandedstate = rowView.findViewById(this.getID("id", "fakeViewExpandedstate"));
                        viewHolderFilePeer.peerName = rowView.findViewById(this.getID("id", "peerName"));
                        viewHolderFilePeer.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));
                        viewHolderFilePeer.subListFile = rowView.findViewById(this.getID("id", "subListFile"));
                        viewHolderFilePeer.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                        rowView.setTag(R.id.CHAT_FILE_ENTRY_PEER, viewHolder);

                    } else {
                        viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_FILE_ENTRY_PEER);
                    }
                }


            } else {

                if (convertView == null || convertView.getTag(R.id.CHAT_FILE_ENTRY_ME) == null) {
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(this.getID("layout", "chat_file_me"), parent, false);
                    viewHolder = new ViewHolderFileMe();
                    ViewHolderFileMe viewHolderFileMe = (ViewHolderFileMe) viewHolder;
                    viewHolderFileMe.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));

                    viewHolderFileMe.subListFile = rowView.findViewById(this.getID("id", "subListFile"));
                    viewHolderFileMe.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                    viewHolderFileMe.errorlayout = rowView.findViewById(this.getID("id", "errorlayout"));
                    viewHolderFileMe.errormsg = rowView.findViewById(this.getID("id", "errormsg"));
                    viewHolderFileMe.resendIcone = rowView.findViewById(this.getID("id", "resendIcone"));
                    viewHolderFileMe.resendNotDelivered = rowView.findViewById(this.getID("id", "resendNotDelivered"));

                    rowView.setTag(R.id.CHAT_FILE_ENTRY_ME, viewHolder);

                } else {
                    viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_FILE_ENTRY_ME);
                }
            }
        } else {

            // Text messages, including voicemail, fax and voice-to-text entries, use the message
            // layouts; these and the file attachments are the only rows that carry an audio
            // player.
            if (item.isFromPeer) {
                if (isTeamMsg && item.isFromTeamMember) {
                    if (convertView == null || convertView.getTag(R.id.CHAT_MESSAGE_ENTRY_TEAM) == null) {
                        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(this.getID("layout", "chat_message_team"), parent, false);
                        viewHolder = new ViewHolderMsgTeam();
                        ViewHolderMsgTeam holder = (ViewHolderMsgTeam) viewHolder;
                        holder.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));

                        holder.bubbleLayout = rowView.findViewById(this.getID("id", "bubbleLayout"));
                        holder.teamMemberName = rowView.findViewById(this.getID("id", "teamMemberName"));
                        holder.singleMessage = rowView.findViewById(this.getID("id", "singleMessage"));
                        holder.attachmentContainer = rowView.findViewById(this.getID("id", "attachmentContainer"));
                        holder.playButton = rowView.findViewById(this.getID("id", "playButton"));
                        holder.pauseButton = rowView.findViewById(this.getID("id", "pauseButton"));
                        holder.seekbarAudio = rowView.findViewById(this.getID("id", "seekbarAudio"));
                        holder.currAudioText = rowView.findViewById(this.getID("id", "currAudioText"));
                        holder.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));

                        rowView.setTag(R.id.CHAT_MESSAGE_ENTRY_TEAM, viewHolder);

                    } else {
                        viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_MESSAGE_ENTRY_TEAM);
                    }
                } else {
                    if (convertView == null || convertView.getTag(R.id.CHAT_MESSAGE_ENTRY_PEER) == null) {
                        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(this.getID("layout", "chat_message_peer"), parent, false);
                        viewHolder = new ViewHolderMsgPeer();
                        ViewHolderMsgPeer viewHolderMsgPeer = (ViewHolderMsgPeer) viewHolder;
                        viewHolderMsgPeer.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));
                        viewHolderMsgPeer.contactPhoto = rowView.findViewById(this.getID("id", "contact_photo"));
                        viewHolderMsgPeer.contactInitials = rowView.findViewById(this.getID("id", "contactInitials"));
                        viewHolderMsgPeer.contactExtension = rowView.findViewById(this.getID("id", "contactExtension"));
                        viewHolderMsgPeer.contact_cardView = rowView.findViewById(this.getID("id", "contact_cardView"));
                        viewHolderMsgPeer.peerName = rowView.findViewById(this.getID("id", "peerName"));
                        viewHolderMsgPeer.singleMessage = rowView.findViewById(this.getID("id", "singleMessage"));
                        viewHolderMsgPeer.errorlayout = rowView.findViewById(this.getID("id", "errorlayout"));
                        viewHolderMsgPeer.errormsg = rowView.findViewById(this.getID("id", "errormsg"));
                        viewHolderMsgPeer.attachmentContainer = rowView.findViewById(this.getID("id", "attachmentContainer"));
                        viewHolderMsgPeer.linearLayoutAroundMsgContainer = rowView.findViewById(this.getID("id", "aroundMessageContainer"));
                        viewHolderMsgPeer.playButton = rowView.findViewById(this.getID("id", "playButton"));
                        viewHolderMsgPeer.pauseButton = rowView.findViewById(this.getID("id", "pauseButton"));
                        viewHolderMsgPeer.seekbarAudio = rowView.findViewById(this.getID("id", "seekbarAudio"));
                        viewHolderMsgPeer.currAudioText = rowView.findViewById(this.getID("id", "currAudioText"));
                        viewHolderMsgPeer.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                        viewHolderMsgPeer.expandStateCircle = rowView.findViewById(this.getID("id", "expandStateCircle"));
                        viewHolderMsgPeer.fakeViewExpandedstate = rowView.findViewById(this.getID("id", "fakeViewExpandedstate"));
                        rowView.setTag(R.id.CHAT_MESSAGE_ENTRY_PEER, viewHolder);

                    } else {
                        viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_MESSAGE_ENTRY_PEER);
                    }
                }


            } else {

                if (convertView == null || convertView.getTag(R.id.CHAT_MESSAGE_ENTRY_ME) == null) {
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(this.getID("layout", "chat_message_me"), parent, false);
                    viewHolder = new ViewHolderMsgMe();
                    ViewHolderMsgMe viewHolderMsgMe = (ViewHolderMsgMe) viewHolder;
                    viewHolderMsgMe.dateSeparator = rowView.findViewById(this.getID("id", "dateSeparator"));
                    viewHolderMsgMe.singleMessage = rowView.findViewById(this.getID("id", "singleMessage"));
                    viewHolderMsgMe.playButton = rowView.findViewById(this.getID("id", "playButton"));
                    viewHolderMsgMe.pauseButton = rowView.findViewById(this.getID("id", "pauseButton"));
                    viewHolderMsgMe.seekbarAudio = rowView.findViewById(this.getID("id", "seekbarAudio"));
                    viewHolderMsgMe.currAudioText = rowView.findViewById(this.getID("id", "currAudioText"));
                    viewHolderMsgMe.messageDetails = rowView.findViewById(this.getID("id", "messageDetails"));
                    viewHolderMsgMe.errorlayout = rowView.findViewById(this.getID("id", "errorlayout"));
                    viewHolderMsgMe.errormsg = rowView.findViewById(this.getID("id", "errormsg"));
                    viewHolderMsgMe.attachmentContainer = rowView.findViewById(this.getID("id", "attachmentContainer"));
                    viewHolderMsgMe.linearLayoutAroundMsgContainer = rowView.findViewById(this.getID("id", "aroundMessageContainer"));
                    viewHolderMsgMe.resendIcone = rowView.findViewById(this.getID("id", "resendIcone"));
                    viewHolderMsgMe.resendNotDelivered = rowView.findViewById(this.getID("id", "resendNotDelivered"));

                    rowView.setTag(R.id.CHAT_MESSAGE_ENTRY_ME, viewHolder);

                } else {
                    viewHolder = (ViewHolder) rowView.getTag(R.id.CHAT_MESSAGE_ENTRY_ME);
                }
            }
        }

        // The holder is pointed at the current message before anything else, because the
        // action-mode callback, the delete dialog and several listeners read chatMessage from the
        // holder rather than from the position.
        viewHolder.chatMessage = item;
        String fromNumber = item.fromNumber;
        // A message without a sender number is returned with only the holder rebound; none of its
        // views are filled for this message.
        if (fromNumber == null) {
            return rowView;
        }
        // Numbers under six characters are treated as company extensions and prefixed with the
        // company number and a comma. Example: 201 with company number 5550 becomes 5550,201, the
        // form that getCleanNumber and the company checks below receive.
        if (fromNumber.length() < 6) {
            String cpnyID = RESTFulHelper.getInstance().getCentrexCompanyNumber();
            fromNumber = cpnyID + "," + fromNumber;
        }

        // reducedNbr is the short extension shown next to a peer avatar. Example: 201 stays 201;
        // 5550,201 gives 201 when 5550 is the user's company number; a number from another
        // company, or a long number without a comma, leaves it null.
        String reducedNbr = null;
        if (item.fromNumber.length() < 6) {
            reducedNbr = item.fromNumber;
        } else {
            if (item.fromNumber.contains(",")) {
                String bosCpny = item.fromNumber.split(",")[0];
                String cpnyID = RESTFulHelper.getInstance().getCentrexCompanyNumber();
                boolean isBosPeer = bosCpny.equals(cpnyID);
                if (isBosPeer) {
                    reducedNbr = item.fromNumber.split(",", -1)[1];
                }
            }
        }

        // Every bound row gets the details toggle on tap. File rows with a generic attachment
        // later set their own click listener on the same row view, which replaces this one for
        // that row.
        addRowClickListener(rowView, viewHolder);

        //manage notifications
        if (item.channelInfo != null) {
            ((ViewHolderNotifMe) viewHolder).chatNotificationText.setText(getTextAboutChannelInfo(item));
            ((ViewHolderNotifMe) viewHolder).chatNotificationText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            // Notification rows pass no avatar views and stop here with only the sentence and the
            // separator bound.
            manageDateSeparator(item, position, ((ViewHolderNotifMe) viewHolder).dateSeparator, null, null, null, null);
            return rowView;
        } else {
            if (viewHolder instanceof ViewHolderNotifMe) {
                ViewHolderNotifMe viewHolderNotifMe = (ViewHolderNotifMe) viewHolder;
                viewHolderNotifMe.chatNotificationText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
                manageDateSeparator(item, position, ((ViewHolderNotifMe) viewHolder).dateSeparator, null, null, null, null);
                return rowView;
            }
            // My deleted rows stop here, showing the separator and the time taken from
            // deletedTimeStamp, not the original send time.
            if (viewHolder instanceof ViewHolderDeletedMe) {
                manageDateSeparator(item, position, ((ViewHolderDeletedMe) viewHolder).dateSeparator, null, null, null, null);
                ((ViewHolderDeletedMe) viewHolder).messageDetails.setText(this.getString("delete_message_time") + computeHourString(item.deletedTimeStamp));
                return rowView;
            }
        }

        //check if shared team message
        boolean isSharedTeamMsg = false;
        // Computed by the same rule as isTeamMsg above, so it agrees with the layout choice: a
        // peer row that is not a team row always holds a subclass of ViewHolderPeer here, which
        // the casts below rely on.
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            AUIConversation conv = ChatModelHelper.getInstance().getAUIConversation(chatMessageObj.conversationID);
            if (conv instanceof UIUCaaSSharedChat || (conv instanceof UIUCaaSTextEnabled)) {
                isSharedTeamMsg = true;
            }
        }


        if (item.isFromPeer) {
            if (isSharedTeamMsg && item.isFromTeamMember) {
                //The team name/initial is set below ... among item properties
            } else {
                // Avatar and extension are made visible on every bind because manageDateSeparator
                // may have hidden them on this recycled row when it last showed a repeated sender.
                String fromNumberClean = ChatHelper.getInstance().getCleanNumber(fromNumber);
                ((ViewHolderPeer) viewHolder).contactExtension.setVisibility(View.VISIBLE);
                ((ViewHolderPeer) viewHolder).contact_cardView.setVisibility(View.VISIBLE);

                // The sender's picture, initials and pressed-state circle are filled by RBBUtils
                // from the cleaned number.
                RBBUtils.applySmallUserPicture(getContext(), ((ViewHolderPeer) viewHolder).contactPhoto, ((ViewHolderPeer) viewHolder).contact_cardView, ((ViewHolderPeer) viewHolder).contactInitials, fromNumberClean, ((ViewHolderPeer) viewHolder).expandStateCircle);
                // The extension label appears only for company numbers. Without an original
                // sender, or when the original equals the cleaned number, the short extension is
                // shown; otherwise the company contact stored under x plus the extension, for
                // example x201, supplies the label for the original number. When no such contact
                // exists the label keeps the text it already had.
                if (PushAppHelper.getInstance().isCompanyID(fromNumberClean)) {
                    if (chatMessageObj.fromOrig == null || chatMessageObj.fromOrig.equals(fromNumberClean)) {
                        ((ViewHolderPeer) viewHolder).contactExtension.setText(reducedNbr);
                    } else {
                        //check if we can display the complient number on peer.
                        String extension = "x" + reducedNbr;
                        ContactEntry peer = RESTFulHelper.getInstance().getCompanyContactByID(extension);
                        if (peer != null) {
                            ((ViewHolderPeer) viewHolder).contactExtension.setText(peer.getPhoneLabel(chatMessageObj.fromOrig));
                        }
                    }
                    ((ViewHolderPeer) viewHolder).contactExtension.setVisibility(View.VISIBLE);
                } else {
                    ((ViewHolderPeer) viewHolder).contactExtension.setVisibility(View.INVISIBLE);
                }

                ((ViewHolderPeer) viewHolder).contact_cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press on the avatar logs a device statistic tagged Long
                        // Conversation and then starts a call to the sender, preferring fromOrig
                        // over fromNumber both for the company check and for the call target.
                        // Returning true stops the short click from also firing.
                        if (chatMessageObj.fromOrig != null) {
                            boolean isCompanyID = PushAppHelper.getInstance().isCompanyID(chatMessageObj.fromOrig);
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "contacpicpressed " + PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Long Conversation " + (isCompanyID ? "Centrex" : "Personnal"));
                        } else {
                            boolean isCompanyID = PushAppHelper.getInstance().isCompanyID(chatMessageObj.fromNumber);
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "contacpicpressed " + PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Long Conversation " + (isCompanyID ? "Centrex" : "Personnal"));
                        }
                        SIPHelper.getInstance().setLastCallInitFrom("conversation");
                        if (chatMessageObj.fromOrig != null) {
                            PhoneHelper.getInstance().preCallIntent(chatMessageObj.fromOrig, getContext());
                        } else {
                            PhoneHelper.getInstance().preCallIntent(chatMessageObj.fromNumber, getContext());
                        }
                        return true;
                    }
                });
                ((ViewHolderPeer) viewHolder).contact_cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A short press only logs the statistic, tagged Simple Conversation; it
                        // starts no call and opens nothing.
                        if (chatMessageObj.fromOrig != null) {
                            boolean isCompanyID = PushAppHelper.getInstance().isCompanyID(chatMessageObj.fromOrig);
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "contacpicpressed " + PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Simple Conversation " + (isCompanyID ? "Centrex" : "Personnal"));
                        } else {
                            boolean isCompanyID = PushAppHelper.getInstance().isCompanyID(chatMessageObj.fromNumber);
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "contacpicpressed " + PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Simple Conversation " + (isCompanyID ? "Centrex" : "Personnal"));
                        }

                    }
                });

                ((ViewHolderPeer) viewHolder).contact_cardView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // DOWN shows the pressed circle and overlay and UP hides them. Returning
                        // false leaves the event to the click and long-click listeners above, so
                        // this listener only changes the look.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            ((ViewHolderPeer) viewHolder).expandStateCircle.setVisibility(View.GONE);
                            ((ViewHolderPeer) viewHolder).fakeViewExpandedstate.setVisibility(View.GONE);

                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            ((ViewHolderPeer) viewHolder).expandStateCircle.setVisibility(View.VISIBLE);
                            ((ViewHolderPeer) viewHolder).fakeViewExpandedstate.setVisibility(View.VISIBLE);

                        }
                        return false;
                    }
                });


                // Peer names appear only in channel conversations; one-to-one rows rely on the
                // avatar. Clearing adapterInitialized makes the next play tap on this recycled
                // holder create a player for the message it now shows.
                String callerName;
                callerName = item.fromName;
                if (viewHolder instanceof ViewHolderMsgPeer) {
                    ((ViewHolderMsgPeer) viewHolder).adapterInitialized = false;
                    ((ViewHolderMsgPeer) viewHolder).peerName.setVisibility(View.GONE);

                    ((ViewHolderMsgPeer) viewHolder).peerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

                    if (item.isChannel) {
                        ((ViewHolderMsgPeer) viewHolder).peerName.setText(callerName);
                        ((ViewHolderMsgPeer) viewHolder).peerName.setVisibility(View.VISIBLE);
                    }


                } else if (viewHolder instanceof ViewHolderDeletedPeer) {
                    ((ViewHolderDeletedPeer) viewHolder).singleMessage.setText(callerName + " " + getString("deleted_timeline"));
                    ((ViewHolderDeletedPeer) viewHolder).peerName.setVisibility(View.GONE);
                    ((ViewHolderDeletedPeer) viewHolder).peerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

                    // Deleted peer rows always read as the sender's name followed by the
                    // deleted_timeline text, and in channels the name also appears above the
                    // bubble.
                    if (item.isChannel) {
                        ((ViewHolderDeletedPeer) viewHolder).peerName.setText(callerName);
                        ((ViewHolderDeletedPeer) viewHolder).peerName.setVisibility(View.VISIBLE);
                    }
                } else if (viewHolder instanceof ViewHolderFilePeer) {
                    ((ViewHolderFilePeer) viewHolder).peerName.setVisibility(View.GONE);
                    ((ViewHolderFilePeer) viewHolder).peerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

                    if (item.isChannel) {
                        ((ViewHolderFilePeer) viewHolder).peerName.setText(callerName);
                        ((ViewHolderFilePeer) viewHolder).peerName.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // File rows are completed inside this block and return; the code after it only handles
        // deleted peer, call log and text rows.
        if (item._type == ChatMessageType.FILE) {
            if (viewHolder instanceof ViewHolderFilePeer) {
                ViewHolderFilePeer finalHolder = ((ViewHolderFilePeer) viewHolder);
                // Attachment subrows are rebuilt from scratch on every bind, so a recycled row
                // never keeps the subrows of the message it showed before.
                finalHolder.subListFile.removeAllViews();

                // Each attachment gets its own subrow and holder, and it is that holder, not the
                // row's, that becomes mSelectedViewHolder on a long press; this is why the action
                // mode tells attachment holders apart from row holders.
                for (ChatMessageAttachment chatMessageAttachment : item.chatMessageAttachments) {
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View rowViewForComponent = inflater.inflate(this.getID("layout", "chat_file_peer_multi"), finalHolder.subListFile, false);
                    ViewHolderFileAttachPeer viewHolderFileAttachPeer = new ViewHolderFileAttachPeer();
                    viewHolderFileAttachPeer.peerName = rowViewForComponent.findViewById(this.getID("id", "peerName"));
                    viewHolderFileAttachPeer.playButton = rowViewForComponent.findViewById(this.getID("id", "playButton"));
                    viewHolderFileAttachPeer.pauseButton = rowViewForComponent.findViewById(this.getID("id", "pauseButton"));
                    viewHolderFileAttachPeer.seekbarAudio = rowViewForComponent.findViewById(this.getID("id", "seekbarAudio"));
                    viewHolderFileAttachPeer.currAudioText = rowViewForComponent.findViewById(this.getID("id", "currAudioText"));
                    viewHolderFileAttachPeer.imageFile = rowViewForComponent.findViewById(this.getID("id", "imageFile"));
                    viewHolderFileAttachPeer.audioPlayerLayout = rowViewForComponent.findViewById(this.getID("id", "audioPlayerLayout"));
                    viewHolderFileAttachPeer.linearLayoutAroundMsgText = rowViewForComponent.findViewById(this.getID("id", "aroundMessageContainer"));
                    viewHolderFileAttachPeer.aroundMessageContainerFile = rowViewForComponent.findViewById(this.getID("id", "aroundMessageContainerFile"));

                    viewHolderFileAttachPeer.audioFileName = rowViewForComponent.findViewById(this.getID("id", "audioFileName"));
                    viewHolderFileAttachPeer.audioFileIcon = rowViewForComponent.findViewById(this.getID("id", "audioFileIcon"));
                    viewHolderFileAttachPeer.layoutFile = rowViewForComponent.findViewById(this.getID("id", "layoutFile"));
                    viewHolderFileAttachPeer.fileName = rowViewForComponent.findViewById(this.getID("id", "fileName"));
                    viewHolderFileAttachPeer.fileIcone = rowViewForComponent.findViewById(this.getID("id", "fileIcon"));
                    viewHolderFileAttachPeer.layoutBubbleFile = rowViewForComponent.findViewById(this.getID("id", "layoutBubbleFile"));
                    viewHolderFileAttachPeer.singleMessage = rowViewForComponent.findViewById(this.getID("id", "singleMessage"));
                    viewHolderFileAttachPeer.chatMessageAttachment = chatMessageAttachment;

                    // All content areas start hidden, and one of them is shown below: the text
                    // bubble, the image, the audio player or the generic file box, depending on
                    // the attachment.
                    viewHolderFileAttachPeer.audioPlayerLayout.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.imageFile.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.layoutFile.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.linearLayoutAroundMsgText.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.aroundMessageContainerFile.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.chatMessage = item;
                    // An attachment with a message is the text part of the file message. It is
                    // shown as a bubble and can be selected like text, but it has no short-click
                    // action of its own.
                    if (chatMessageAttachment.message != null) {
                        viewHolderFileAttachPeer.linearLayoutAroundMsgText.setVisibility(View.VISIBLE);
                        viewHolderFileAttachPeer.singleMessage.setText(chatMessageAttachment.message);
                        viewHolderFileAttachPeer.linearLayoutAroundMsgText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                restoreSelectedLook();

                                // The pressed attachment becomes the selection after the previous
                                // one is restored; starting or invalidating the mode then makes
                                // onPrepareActionMode hide both menu items for a peer attachment.
                                mSelectedViewHolder = viewHolderFileAttachPeer;
                                if (mActionMode == null) {
                                    // start Action Mode
                                    mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                } else {
                                    mActionMode.invalidate();
                                }

                                if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                                    ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                }
                                return true;
                            }
                        });

                    } else {

                        // The kind is decided from the text after the last dot, upper-cased.
                        // Example: IMG_7.jpg gives JPG, an image; memo.Ogg gives OGG, audio;
                        // report.pdf is neither and goes to the generic file box. A name without a
                        // dot is compared whole.
                        String end = chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.') + 1).toUpperCase();
                        boolean itsAImage = (end.equals("PNG") || end.equals("JPEG") || end.equals("JPG") || end.equals("BMP"));
                        boolean itsAnAudio = (end.equals("WAV") || end.equals("MP3") || end.equals("OGG"));

                        if (itsAImage) {
                            // if file already exist in folder preview , just load it

                            String nameFilePreview = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile + "_preview";
                            // Images show a local preview named after the base name, .file, the
                            // index and _preview. Drawable.createFromPath returns null when the
                            // file is missing or cannot be decoded; a missing file then gets the
                            // gallery placeholder, while an existing but undecodable one leaves
                            // the image empty.
                            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                            File filewithpath = new File(folder.getPath() + File.separator + nameFilePreview);

                            viewHolderFileAttachPeer.imageFile.setImageDrawable(Drawable.createFromPath(filewithpath.getPath()));

                            if (!filewithpath.exists()) {

                                viewHolderFileAttachPeer.imageFile.setImageResource(R.drawable.ic_button_gallery_off_1);
                            }
                            viewHolderFileAttachPeer.imageFile.setVisibility(View.VISIBLE);
                            viewHolderFileAttachPeer.linearLayoutAroundMsgText.setVisibility(View.GONE);
                            viewHolderFileAttachPeer.imageFile.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap opens the full file when it is already downloaded,
                                    // passing its extension with the dot; otherwise it only asks
                                    // for the download and nothing opens on this tap.
                                    String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                    if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {

                                        try {
                                            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                                            File filewithpath = new File(folder.getPath() + File.separator + nameFile);
                                            RBBUtils.openFile(getContext(), filewithpath, chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");


                                    }


                                }
                            });
                            viewHolderFileAttachPeer.imageFile.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {

                                    // A long press first asks for the full file if it is missing,
                                    // the same base.file plus index file the share action copies,
                                    // then selects this image and lays the overlay drawable over
                                    // it.
                                    String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                    if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");
                                    }


                                    restoreSelectedLook();
                                    mSelectedViewHolder = viewHolderFileAttachPeer;
                                    if (mActionMode == null) {
                                        // start Action Mode
                                        mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                    } else {
                                        mActionMode.invalidate();
                                    }

                                    if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(getContext().getDrawable(R.drawable.image_overlay));
                                    }

                                    return true;
                                }
                            });

                        } else {
                            // Audio attachments show an inline player. The play button's tag holds
                            // the file name, and the seekbar's progress and thumb are tinted
                            // orange before any playback.
                            if (itsAnAudio) {
                                viewHolderFileAttachPeer.audioPlayerLayout.setVisibility(View.VISIBLE);
                                viewHolderFileAttachPeer.aroundMessageContainerFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachPeer.audioFileName.setText(chatMessageAttachment.attachedFilename);
                                viewHolderFileAttachPeer.playButton.setTag(chatMessageAttachment.attachedFilename);

                                // init seekbar
                                viewHolderFileAttachPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                                viewHolderFileAttachPeer.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                                viewHolderFileAttachPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);

                                viewHolderFileAttachPeer.playButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        // Uses the three-argument download check and the
                                        // four-argument request keyed by the attached file name,
                                        // unlike the image and generic branches of peer rows. The
                                        // download is only requested; the player is still loaded
                                        // and started in the same tap.
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {


                                            setIsGetMessageFile(true);

                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, nameFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);

                                        }

                                        if (mCurrentPlayerAdapter != null) {
                                            if (mCurrentPlayerAdapter.isPlaying()) {
                                                mCurrentPlayerAdapter.pause();
                                            }
                                        }


                                        // The player is built on the first play after a bind only:
                                        // first the MediaPlayerHolder with its PlaybackListener,
                                        // then the seekbar listener, then the media from base
                                        // name, attached name and conversation. loadMedia is
                                        // called on the playerAdapter field that
                                        // initializePlaybackController sets, so it has to come
                                        // after it.
                                        if (!viewHolderFileAttachPeer.adapterInitialized) {
                                            initializePlaybackController(viewHolderFileAttachPeer, viewHolderFileAttachPeer.playButton.getContext());
                                            initializeSeekbar(viewHolderFileAttachPeer);
                                            viewHolderFileAttachPeer.playerAdapter.loadMedia(chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename, chatMessageAttachment.mParentMessage.conversationID);
                                            viewHolderFileAttachPeer.adapterInitialized = true;
                                        }
                                        // After play, this row's player and both buttons become
                                        // the current ones that pauseCurrentAdapter and the next
                                        // play tap on any row act on.
                                        viewHolderFileAttachPeer.playerAdapter.play();
                                        mCurrentPlayerAdapter = viewHolderFileAttachPeer.playerAdapter;
                                        mCurrentPauseButton = viewHolderFileAttachPeer.pauseButton;
                                        mCurrentPlayButton = viewHolderFileAttachPeer.playButton;
                                        viewHolderFileAttachPeer.playButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachPeer.pauseButton.setVisibility(View.VISIBLE);

                                    }
                                });

                                // Pause acts only on this row's player; the current-player fields
                                // keep pointing at it, so a later play elsewhere still checks and
                                // pauses it.
                                viewHolderFileAttachPeer.pauseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewHolderFileAttachPeer.playButton.setVisibility(View.VISIBLE);
                                        viewHolderFileAttachPeer.pauseButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachPeer.playerAdapter.pause();
                                    }
                                });
                                // Tapping the player area toggles: while the play button is
                                // visible it behaves like the play button, otherwise like the
                                // pause button. The visibility of the play button is the only
                                // playback state this decision reads.
                                viewHolderFileAttachPeer.aroundMessageContainerFile.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (viewHolderFileAttachPeer.playButton.getVisibility() == View.VISIBLE) {
                                            String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {


                                                setIsGetMessageFile(true);

                                                ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, nameFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);

                                            }

                                            if (mCurrentPlayerAdapter != null) {
                                                if (mCurrentPlayerAdapter.isPlaying()) {
                                                    mCurrentPlayerAdapter.pause();
                                                }
                                            }


                                            if (!viewHolderFileAttachPeer.adapterInitialized) {
                                                initializePlaybackController(viewHolderFileAttachPeer, viewHolderFileAttachPeer.playButton.getContext());
                                                initializeSeekbar(viewHolderFileAttachPeer);
                                                viewHolderFileAttachPeer.playerAdapter.loadMedia(chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename, chatMessageAttachment.mParentMessage.conversationID);
                                                viewHolderFileAttachPeer.adapterInitialized = true;
                                            }
                                            viewHolderFileAttachPeer.playerAdapter.play();
                                            mCurrentPlayerAdapter = viewHolderFileAttachPeer.playerAdapter;
                                            mCurrentPauseButton = viewHolderFileAttachPeer.pauseButton;
                                            mCurrentPlayButton = viewHolderFileAttachPeer.playButton;
                                            viewHolderFileAttachPeer.playButton.setVisibility(View.INVISIBLE);
                                            viewHolderFileAttachPeer.pauseButton.setVisibility(View.VISIBLE);
                                        } else {
                                            viewHolderFileAttachPeer.playButton.setVisibility(View.VISIBLE);
                                            viewHolderFileAttachPeer.pauseButton.setVisibility(View.INVISIBLE);
                                            viewHolderFileAttachPeer.playerAdapter.pause();
                                        }

                                    }
                                });
                            } else {
                                // Other files show a name box, and the whole row view gets the
                                // open and select listeners, so a tap anywhere on the row opens
                                // this file, not only a tap on the box.
                                viewHolderFileAttachPeer.layoutFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachPeer.fileName.setText(chatMessageAttachment.attachedFilename);

                                rowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        // Opening and downloading follow the same rule as the
                                        // image tap: open when the base.file plus index file is
                                        // present, otherwise only request it.
                                        if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                            try {
                                                File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                                                File filewithpath = new File(folder.getPath() + File.separator + nameFile);
                                                RBBUtils.openFile(getContext(), filewithpath, chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");

                                        }
                                    }
                                });


                                rowView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {

                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        // The long press fetches the file if missing, selects this
                                        // attachment, and paints the file box and its container
                                        // with the off bubble, the name in white and the active
                                        // attach icon as background.
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");
                                        }

                                        restoreSelectedLook();

                                        mSelectedViewHolder = viewHolderFileAttachPeer;
                                        if (mActionMode == null) {
                                            // start Action Mode
                                            mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                        } else {
                                            mActionMode.invalidate();
                                        }

                                        if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                                            ((ViewHolderFileAttachPeer) mSelectedViewHolder).layoutBubbleFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                            ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.white));
                                            ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileIcone.setBackground(mContext.getResources().getDrawable(R.drawable.ic_button_attach_on_1));
                                            ((ViewHolderFileAttachPeer) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                        }

                                        return true;
                                    }
                                });
                            }

                        }

                    }

                    // The subrow is added after its listeners are wired; inflating against
                    // subListFile with attachToRoot false gave it the container's layout
                    // parameters without attaching it early.
                    finalHolder.subListFile.addView(rowViewForComponent);
                }
                // Peer and team file rows show only the message time in their details line; my
                // file rows add the size of the first attachment.
                finalHolder.messageDetails.setText(computeHourString(item.getTimestampMSec()));
                manageDateSeparator(item, position, finalHolder.dateSeparator, null, null, null, null);
            } else if (viewHolder instanceof ViewHolderFileTeam) {
                ViewHolderFileTeam finalHolder = ((ViewHolderFileTeam) viewHolder);
                // Team file rows label the group with the sender's name taken from the message
                // itself, not from a contact lookup.
                finalHolder.teamMemberName.setText(item.fromName);
                finalHolder.subListFile.removeAllViews();

                for (ChatMessageAttachment chatMessageAttachment : item.chatMessageAttachments) {
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The team loop repeats the peer loop with the team layouts and holders: same
                    // content choice, same base.file plus index naming for download and open, and
                    // selection colours drawn from the team off bubble.
                    View rowViewForComponent = inflater.inflate(this.getID("layout", "chat_file_team_multi"), finalHolder.subListFile, false);
                    ViewHolderFileAttachTeam viewHolderFileAttachTeam = new ViewHolderFileAttachTeam();
                    viewHolderFileAttachTeam.peerName = rowViewForComponent.findViewById(this.getID("id", "peerName"));
                    viewHolderFileAttachTeam.playButton = rowViewForComponent.findViewById(this.getID("id", "playButton"));
                    viewHolderFileAttachTeam.pauseButton = rowViewForComponent.findViewById(this.getID("id", "pauseButton"));
                    viewHolderFileAttachTeam.seekbarAudio = rowViewForComponent.findViewById(this.getID("id", "seekbarAudio"));
                    viewHolderFileAttachTeam.currAudioText = rowViewForComponent.findViewById(this.getID("id", "currAudioText"));
                    viewHolderFileAttachTeam.imageFile = rowViewForComponent.findViewById(this.getID("id", "imageFile"));
                    viewHolderFileAttachTeam.audioPlayerLayout = rowViewForComponent.findViewById(this.getID("id", "audioPlayerLayout"));
                    viewHolderFileAttachTeam.linearLayoutAroundMsgText = rowViewForComponent.findViewById(this.getID("id", "aroundMessageContainer"));
                    viewHolderFileAttachTeam.aroundMessageContainerFile = rowViewForComponent.findViewById(this.getID("id", "aroundMessageContainerFile"));

                    viewHolderFileAttachTeam.audioFileName = rowViewForComponent.findViewById(this.getID("id", "audioFileName"));
                    viewHolderFileAttachTeam.audioFileIcon = rowViewForComponent.findViewById(this.getID("id", "audioFileIcon"));
                    viewHolderFileAttachTeam.layoutFile = rowViewForComponent.findViewById(this.getID("id", "layoutFile"));
                    viewHolderFileAttachTeam.fileName = rowViewForComponent.findViewById(this.getID("id", "fileName"));
                    viewHolderFileAttachTeam.fileIcone = rowViewForComponent.findViewById(this.getID("id", "fileIcon"));
                    viewHolderFileAttachTeam.layoutBubbleFile = rowViewForComponent.findViewById(this.getID("id", "layoutBubbleFile"));
                    viewHolderFileAttachTeam.singleMessage = rowViewForComponent.findViewById(this.getID("id", "singleMessage"));
                    viewHolderFileAttachTeam.chatMessageAttachment = chatMessageAttachment;
                    viewHolderFileAttachTeam.chatMessage = item;

                    viewHolderFileAttachTeam.audioPlayerLayout.setVisibility(View.GONE);
                    viewHolderFileAttachTeam.imageFile.setVisibility(View.GONE);
                    viewHolderFileAttachTeam.layoutFile.setVisibility(View.GONE);
                    viewHolderFileAttachTeam.linearLayoutAroundMsgText.setVisibility(View.GONE);
                    viewHolderFileAttachTeam.aroundMessageContainerFile.setVisibility(View.GONE);
                    if (chatMessageAttachment.message != null) {
                        viewHolderFileAttachTeam.linearLayoutAroundMsgText.setVisibility(View.VISIBLE);
                        viewHolderFileAttachTeam.singleMessage.setText(chatMessageAttachment.message);
                        viewHolderFileAttachTeam.linearLayoutAroundMsgText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                restoreSelectedLook();

                                // For the text part of a team attachment the selection uses the
                                // peer off bubble, while restoreSelectedLook later gives it the
                                // team bubble back.
                                mSelectedViewHolder = viewHolderFileAttachTeam;
                                if (mActionMode == null) {
                                    // start Action Mode
                                    mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                } else {
                                    mActionMode.invalidate();
                                }

                                if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                                    ((ViewHolderFileAttachTeam) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                }
                                return true;
                            }
                        });

                    } else {

                        String end = chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.') + 1).toUpperCase();
                        boolean itsAImage = (end.equals("PNG") || end.equals("JPEG") || end.equals("JPG") || end.equals("BMP"));
                        boolean itsAnAudio = (end.equals("WAV") || end.equals("MP3") || end.equals("OGG"));

                        // Team images use the same preview name, placeholder and open or download
                        // rule as peer images.
                        if (itsAImage) {
                            // if file already exist in folder preview , just load it

                            String nameFilePreview = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile + "_preview";
                            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                            File filewithpath = new File(folder.getPath() + File.separator + nameFilePreview);

                            viewHolderFileAttachTeam.imageFile.setImageDrawable(Drawable.createFromPath(filewithpath.getPath()));

                            if (!filewithpath.exists()) {

                                viewHolderFileAttachTeam.imageFile.setImageResource(R.drawable.ic_button_gallery_off_1);

                            }
                            viewHolderFileAttachTeam.imageFile.setVisibility(View.VISIBLE);
                            viewHolderFileAttachTeam.linearLayoutAroundMsgText.setVisibility(View.GONE);

                            viewHolderFileAttachTeam.imageFile.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                    if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {

                                        try {
                                            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                                            File filewithpath = new File(folder.getPath() + File.separator + nameFile);


                                            RBBUtils.openFile(getContext(), filewithpath, chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");
                                    }
                                }
                            });

                            viewHolderFileAttachTeam.imageFile.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {

                                    String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                    if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");
                                    }

                                    restoreSelectedLook();

                                    mSelectedViewHolder = viewHolderFileAttachTeam;
                                    if (mActionMode == null) {
                                        // start Action Mode
                                        mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                    } else {
                                        mActionMode.invalidate();
                                    }

                                    if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).imageFile.setForeground(getContext().getDrawable(R.drawable.image_overlay));
                                    }

                                    return true;
                                }
                            });
                        } else {
                            if (itsAnAudio) {
                                viewHolderFileAttachTeam.audioPlayerLayout.setVisibility(View.VISIBLE);
                                viewHolderFileAttachTeam.aroundMessageContainerFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachTeam.audioFileName.setText(chatMessageAttachment.attachedFilename);
                                viewHolderFileAttachTeam.playButton.setTag(chatMessageAttachment.attachedFilename);

                                // init seekbar
                                viewHolderFileAttachTeam.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                                viewHolderFileAttachTeam.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                                viewHolderFileAttachTeam.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);

                                viewHolderFileAttachTeam.playButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        // Same download and playback sequence as peer audio; the
                                        // shared current-player fields are updated, so a peer or
                                        // text clip started afterwards pauses this one first.
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {


                                            setIsGetMessageFile(true);

                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, nameFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);

                                        }

                                        if (mCurrentPlayerAdapter != null) {
                                            if (mCurrentPlayerAdapter.isPlaying()) {
                                                mCurrentPlayerAdapter.pause();
                                            }
                                        }


                                        if (!viewHolderFileAttachTeam.adapterInitialized) {
                                            initializePlaybackController(viewHolderFileAttachTeam, viewHolderFileAttachTeam.playButton.getContext());
                                            initializeSeekbar(viewHolderFileAttachTeam);
                                            viewHolderFileAttachTeam.playerAdapter.loadMedia(chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename, chatMessageAttachment.mParentMessage.conversationID);
                                            viewHolderFileAttachTeam.adapterInitialized = true;
                                        }
                                        viewHolderFileAttachTeam.playerAdapter.play();
                                        mCurrentPlayerAdapter = viewHolderFileAttachTeam.playerAdapter;
                                        mCurrentPauseButton = viewHolderFileAttachTeam.pauseButton;
                                        mCurrentPlayButton = viewHolderFileAttachTeam.playButton;
                                        viewHolderFileAttachTeam.playButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachTeam.pauseButton.setVisibility(View.VISIBLE);
                                    }
                                });

                                viewHolderFileAttachTeam.pauseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewHolderFileAttachTeam.playButton.setVisibility(View.VISIBLE);
                                        viewHolderFileAttachTeam.pauseButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachTeam.playerAdapter.pause();
                                    }
                                });
                                viewHolderFileAttachTeam.aroundMessageContainerFile.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (viewHolderFileAttachTeam.playButton.getVisibility() == View.VISIBLE) {
                                            String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {


                                                setIsGetMessageFile(true);

                                                ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, nameFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);

                                            }

                                            if (mCurrentPlayerAdapter != null) {
                                                if (mCurrentPlayerAdapter.isPlaying()) {
                                                    mCurrentPlayerAdapter.pause();
                                                }
                                            }


                                            if (!viewHolderFileAttachTeam.adapterInitialized) {
                                                initializePlaybackController(viewHolderFileAttachTeam, viewHolderFileAttachTeam.playButton.getContext());
                                                initializeSeekbar(viewHolderFileAttachTeam);
                                                viewHolderFileAttachTeam.playerAdapter.loadMedia(chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename, chatMessageAttachment.mParentMessage.conversationID);
                                                viewHolderFileAttachTeam.adapterInitialized = true;
                                            }
                                            viewHolderFileAttachTeam.playerAdapter.play();
                                            mCurrentPlayerAdapter = viewHolderFileAttachTeam.playerAdapter;
                                            mCurrentPauseButton = viewHolderFileAttachTeam.pauseButton;
                                            mCurrentPlayButton = viewHolderFileAttachTeam.playButton;
                                            viewHolderFileAttachTeam.playButton.setVisibility(View.INVISIBLE);
                                            viewHolderFileAttachTeam.pauseButton.setVisibility(View.VISIBLE);
                                        } else {
                                            viewHolderFileAttachTeam.playButton.setVisibility(View.VISIBLE);
                                            viewHolderFileAttachTeam.pauseButton.setVisibility(View.INVISIBLE);
                                            viewHolderFileAttachTeam.playerAdapter.pause();
                                        }

                                    }
                                });
                            } else {
                                viewHolderFileAttachTeam.layoutFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachTeam.fileName.setText(chatMessageAttachment.attachedFilename);

                                rowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                            try {
                                                File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                                                File filewithpath = new File(folder.getPath() + File.separator + nameFile);
                                                RBBUtils.openFile(getContext(), filewithpath, chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");

                                        }
                                    }
                                });


                                // Team selection paints the file box and its container with the
                                // team off bubble; restoreSelectedLook returns them to the normal
                                // team bubble.
                                rowView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {

                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");
                                        }

                                        restoreSelectedLook();

                                        mSelectedViewHolder = viewHolderFileAttachTeam;
                                        if (mActionMode == null) {
                                            // start Action Mode
                                            mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                        } else {
                                            mActionMode.invalidate();
                                        }

                                        if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                                            ((ViewHolderFileAttachTeam) mSelectedViewHolder).layoutBubbleFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team_off));
                                            ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.white));
                                            ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileIcone.setBackground(mContext.getResources().getDrawable(R.drawable.ic_button_attach_on_1));
                                            ((ViewHolderFileAttachTeam) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team_off));
                                        }

                                        return true;
                                    }
                                });
                            }

                        }

                    }

                    finalHolder.subListFile.addView(rowViewForComponent);
                }
                finalHolder.messageDetails.setText(computeHourString(item.getTimestampMSec()));
                manageDateSeparator(item, position, finalHolder.dateSeparator, null, null, null, null);
            } else if (viewHolder instanceof ViewHolderFileMe) {
                // My file rows keep attachments in a subfolder named after the message, base name
                // plus _files, each under its attached name, and the checks in this loop use the
                // three-argument form with that name.
                ViewHolderFileMe finalHolder = ((ViewHolderFileMe) viewHolder);
                finalHolder.subListFile.removeAllViews();

                for (ChatMessageAttachment chatMessageAttachment : item.chatMessageAttachments) {
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View rowViewForComponent = inflater.inflate(this.getID("layout", "chat_file_me_multi"), finalHolder.subListFile, false);
                    ViewHolderFileAttachMe viewHolderFileAttachMe = new ViewHolderFileAttachMe();
                    viewHolderFileAttachMe.peerName = rowViewForComponent.findViewById(this.getID("id", "peerName"));
                    viewHolderFileAttachMe.playButton = rowViewForComponent.findViewById(this.getID("id", "playButton"));
                    viewHolderFileAttachMe.pauseButton = rowViewForComponent.findViewById(this.getID("id", "pauseButton"));
                    viewHolderFileAttachMe.seekbarAudio = rowViewForComponent.findViewById(this.getID("id", "seekbarAudio"));
                    viewHolderFileAttachMe.currAudioText = rowViewForComponent.findViewById(this.getID("id", "currAudioText"));
                    viewHolderFileAttachMe.errorlayout = rowViewForComponent.findViewById(this.getID("id", "errorlayout"));
                    viewHolderFileAttachMe.errormsg = rowViewForComponent.findViewById(this.getID("id", "errormsg"));
                    viewHolderFileAttachMe.imageFile = rowViewForComponent.findViewById(this.getID("id", "imageFile"));
                    viewHolderFileAttachMe.audioPlayerLayout = rowViewForComponent.findViewById(this.getID("id", "audioPlayerLayout"));
                    viewHolderFileAttachMe.linearLayoutAroundMsgText = rowViewForComponent.findViewById(this.getID("id", "aroundMessageContainer"));
                    viewHolderFileAttachMe.aroundMessageContainerFile = rowViewForComponent.findViewById(this.getID("id", "aroundMessageContainerFile"));
                    viewHolderFileAttachMe.resendIcone = rowViewForComponent.findViewById(this.getID("id", "resendIcone"));
                    viewHolderFileAttachMe.resendNotDelivered = rowViewForComponent.findViewById(this.getID("id", "resendNotDelivered"));

                    viewHolderFileAttachMe.audioFileName = rowViewForComponent.findViewById(this.getID("id", "audioFileName"));
                    viewHolderFileAttachMe.audioFileIcon = rowViewForComponent.findViewById(this.getID("id", "audioFileIcon"));
                    viewHolderFileAttachMe.layoutFile = rowViewForComponent.findViewById(this.getID("id", "layoutFile"));
                    viewHolderFileAttachMe.fileName = rowViewForComponent.findViewById(this.getID("id", "fileName"));
                    viewHolderFileAttachMe.fileIcone = rowViewForComponent.findViewById(this.getID("id", "fileIcon"));
                    viewHolderFileAttachMe.layoutBubbleFile = rowViewForComponent.findViewById(this.getID("id", "layoutBubbleFile"));
                    viewHolderFileAttachMe.singleMessage = rowViewForComponent.findViewById(this.getID("id", "singleMessage"));
                    viewHolderFileAttachMe.chatMessageAttachment = chatMessageAttachment;

                    viewHolderFileAttachMe.audioPlayerLayout.setVisibility(View.GONE);
                    viewHolderFileAttachMe.imageFile.setVisibility(View.GONE);
                    viewHolderFileAttachMe.layoutFile.setVisibility(View.GONE);
                    viewHolderFileAttachMe.linearLayoutAroundMsgText.setVisibility(View.GONE);
                    viewHolderFileAttachMe.aroundMessageContainerFile.setVisibility(View.GONE);
                    viewHolderFileAttachMe.chatMessage = item;
                    if (chatMessageAttachment.message != null) {
                        viewHolderFileAttachMe.linearLayoutAroundMsgText.setVisibility(View.VISIBLE);
                        viewHolderFileAttachMe.singleMessage.setText(chatMessageAttachment.message);
                        viewHolderFileAttachMe.linearLayoutAroundMsgText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                restoreSelectedLook();

                                mSelectedViewHolder = viewHolderFileAttachMe;
                                if (mActionMode == null) {
                                    // start Action Mode
                                    mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                } else {
                                    mActionMode.invalidate();
                                }

                                if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                    ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                }
                                return true;
                            }
                        });

                    } else {

                        String end = chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.') + 1).toUpperCase();
                        boolean itsAImage = (end.equals("PNG") || end.equals("JPEG") || end.equals("JPG") || end.equals("BMP"));
                        boolean itsAnAudio = (end.equals("WAV") || end.equals("MP3") || end.equals("OGG"));

                        if (itsAImage) {
                            // if file already exist in folder preview , just load it

                            String nameFilePreview = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile + "_preview";

                            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                            // folderFiles points at that subfolder; the image preview itself still
                            // comes from the conversation folder under the .file plus index
                            // _preview name, like peer previews.
                            File folderFiles = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID + File.separator + chatMessageAttachment.baseFilesname + "_files");

                            File filewithpath = new File(folder.getPath() + File.separator + nameFilePreview);

                            viewHolderFileAttachMe.imageFile.setImageDrawable(Drawable.createFromPath(filewithpath.getPath()));
                            if (!filewithpath.exists()) {
                                viewHolderFileAttachMe.imageFile.setImageResource(R.drawable.ic_button_gallery_off_1);
                            }
                            viewHolderFileAttachMe.imageFile.setVisibility(View.VISIBLE);
                            viewHolderFileAttachMe.linearLayoutAroundMsgText.setVisibility(View.GONE);

                            viewHolderFileAttachMe.imageFile.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    String baseFilesname = chatMessageAttachment.baseFilesname;
                                    int index = chatMessageAttachment.indexFile;
                                    // A tap on my image opens the file in the _files subfolder
                                    // when it is present. When it is missing, the download is
                                    // requested and the same path is opened right away; a failure
                                    // there is only printed.
                                    if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {
                                        try {
                                            RBBUtils.openFile(getContext(), new File(folderFiles.getPath() + File.separator + chatMessageAttachment.attachedFilename), chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        setIsGetMessageFile(true);
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);
                                        try {
                                            RBBUtils.openFile(getContext(), new File(folderFiles.getPath() + File.separator + chatMessageAttachment.attachedFilename), chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }


                                }
                            });

                            viewHolderFileAttachMe.imageFile.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {

                                    String baseFilesname = chatMessageAttachment.baseFilesname;
                                    int index = chatMessageAttachment.indexFile;
                                    // Unlike the peer branch, a missing file here also raises the
                                    // download flag; the image is then selected and gets the
                                    // overlay, which restoreSelectedLook removes.
                                    if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {
                                        setIsGetMessageFile(true);
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);
                                    }
                                    restoreSelectedLook();


                                    mSelectedViewHolder = viewHolderFileAttachMe;
                                    if (mActionMode == null) {
                                        // start Action Mode
                                        mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                    } else {
                                        mActionMode.invalidate();
                                    }

                                    if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(getContext().getDrawable(R.drawable.image_overlay));
                                    }

                                    return true;
                                }
                            });

                        } else {
                            if (itsAnAudio) {
                                viewHolderFileAttachMe.audioPlayerLayout.setVisibility(View.VISIBLE);
                                viewHolderFileAttachMe.aroundMessageContainerFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachMe.audioFileName.setText(chatMessageAttachment.attachedFilename);
                                viewHolderFileAttachMe.playButton.setTag(chatMessageAttachment.attachedFilename);

                                // init seekbar
                                viewHolderFileAttachMe.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                                viewHolderFileAttachMe.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                                viewHolderFileAttachMe.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);

                                viewHolderFileAttachMe.playButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        // My audio attachments use the same checks and player
                                        // sequence as peer audio, loading from the base name and
                                        // attached name, and their player takes the same single
                                        // current-player slot.
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {


                                            setIsGetMessageFile(true);

                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, nameFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);

                                        }

                                        if (mCurrentPlayerAdapter != null) {
                                            if (mCurrentPlayerAdapter.isPlaying()) {
                                                mCurrentPlayerAdapter.pause();
                                            }
                                        }


                                        if (!viewHolderFileAttachMe.adapterInitialized) {
                                            initializePlaybackController(viewHolderFileAttachMe, viewHolderFileAttachMe.playButton.getContext());
                                            initializeSeekbar(viewHolderFileAttachMe);
                                            viewHolderFileAttachMe.playerAdapter.loadMedia(chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename, chatMessageAttachment.mParentMessage.conversationID);
                                            viewHolderFileAttachMe.adapterInitialized = true;
                                        }
                                        viewHolderFileAttachMe.playerAdapter.play();
                                        mCurrentPlayerAdapter = viewHolderFileAttachMe.playerAdapter;
                                        mCurrentPauseButton = viewHolderFileAttachMe.pauseButton;
                                        mCurrentPlayButton = viewHolderFileAttachMe.playButton;
                                        viewHolderFileAttachMe.playButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachMe.pauseButton.setVisibility(View.VISIBLE);
                                    }
                                });

                                viewHolderFileAttachMe.pauseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewHolderFileAttachMe.playButton.setVisibility(View.VISIBLE);
                                        viewHolderFileAttachMe.pauseButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachMe.playerAdapter.pause();
                                    }
                                });
                                viewHolderFileAttachMe.aroundMessageContainerFile.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (viewHolderFileAttachMe.playButton.getVisibility() == View.VISIBLE) {
                                            String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {


                                                setIsGetMessageFile(true);

                                                ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, nameFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);

                                            }

                                            if (mCurrentPlayerAdapter != null) {
                                                if (mCurrentPlayerAdapter.isPlaying()) {
                                                    mCurrentPlayerAdapter.pause();
                                                }
                                            }


                                            if (!viewHolderFileAttachMe.adapterInitialized) {
                                                initializePlaybackController(viewHolderFileAttachMe, viewHolderFileAttachMe.playButton.getContext());
                                                initializeSeekbar(viewHolderFileAttachMe);
                                                viewHolderFileAttachMe.playerAdapter.loadMedia(chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename, chatMessageAttachment.mParentMessage.conversationID);
                                                viewHolderFileAttachMe.adapterInitialized = true;
                                            }
                                            viewHolderFileAttachMe.playerAdapter.play();
                                            mCurrentPlayerAdapter = viewHolderFileAttachMe.playerAdapter;
                                            mCurrentPauseButton = viewHolderFileAttachMe.pauseButton;
                                            mCurrentPlayButton = viewHolderFileAttachMe.playButton;
                                            viewHolderFileAttachMe.playButton.setVisibility(View.INVISIBLE);
                                            viewHolderFileAttachMe.pauseButton.setVisibility(View.VISIBLE);
                                        } else {
                                            viewHolderFileAttachMe.playButton.setVisibility(View.VISIBLE);
                                            viewHolderFileAttachMe.pauseButton.setVisibility(View.INVISIBLE);
                                            viewHolderFileAttachMe.playerAdapter.pause();
                                        }

                                    }
                                });
                            } else {
                                viewHolderFileAttachMe.layoutFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachMe.fileName.setText(chatMessageAttachment.attachedFilename);

                                rowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String baseFilesname = chatMessageAttachment.baseFilesname;
                                        int index = chatMessageAttachment.indexFile;
                                        // My generic file opens from the conversation folder, then
                                        // the base name plus _files, then its attached name. When
                                        // it is missing the download is requested and the open is
                                        // tried at once anyway.
                                        if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {
                                            try {
                                                File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);

                                                RBBUtils.openFile(getContext(), new File(folder.getPath() + File.separator + File.separator + chatMessageAttachment.baseFilesname + "_files" + File.separator + chatMessageAttachment.attachedFilename), chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            setIsGetMessageFile(true);
                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);
                                            try {
                                                File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);

                                                RBBUtils.openFile(getContext(), new File(folder.getPath() + File.separator + File.separator + chatMessageAttachment.baseFilesname + "_files" + File.separator + chatMessageAttachment.attachedFilename), chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });


                                rowView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {

                                        String baseFilesname = chatMessageAttachment.baseFilesname;
                                        int index = chatMessageAttachment.indexFile;
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {
                                            setIsGetMessageFile(true);
                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);
                                        }
                                        restoreSelectedLook();

                                        mSelectedViewHolder = viewHolderFileAttachMe;
                                        if (mActionMode == null) {
                                            // start Action Mode
                                            mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                        } else {
                                            mActionMode.invalidate();
                                        }

                                        if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.white));
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).fileIcone.setBackground(mContext.getResources().getDrawable(R.drawable.ic_button_attach_on_1));
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                        }

                                        return true;
                                    }
                                });
                            }

                        }

                    }

                    finalHolder.subListFile.addView(rowViewForComponent);
                    // Set on every pass of the loop, so the row ends up showing the size of the
                    // first entry in attachedFileSizeList and the message time. Example: a first
                    // size of 2500000 bytes gives 2.5 MB, a comma and the time. The separator call
                    // also runs per pass but reads the cached row state after the first.
                    finalHolder.messageDetails.setText(humanReadableByteCountSI(item.attachedFileSizeList.get(0)) + ", " + computeHourString(item.getTimestampMSec()));
                    manageDateSeparator(item, position, finalHolder.dateSeparator, null, null, null, null);


                    // This holder is always ViewHolderFileMe, which only messages not from a peer
                    // get, so the else side runs: the flag is cleared and the row is redrawn.
                    if (item.isFromPeer) {
                        //Peer message
                    } else {
                        finalHolder.adapterInitialized = false;
                        View finalRowView = rowView;
                        finalRowView.invalidate();
                    }
                }
            }
            // Every file row returns here, whichever holder type it had.
            return rowView;
        }


        // Deleted peer rows show avatar and extension again, then let manageDateSeparator hide
        // them when the previous row has the same sender. Their details line shows the deletion
        // time, not the send time.
        if (viewHolder instanceof ViewHolderDeletedPeer) {
            ((ViewHolderDeletedPeer) viewHolder).contactExtension.setVisibility(View.VISIBLE);
            ((ViewHolderDeletedPeer) viewHolder).contact_cardView.setVisibility(View.VISIBLE);
            manageDateSeparator(item, position, ((ViewHolderDeletedPeer) viewHolder).dateSeparator, ((ViewHolderDeletedPeer) viewHolder).peerName, ((ViewHolderDeletedPeer) viewHolder).contact_cardView, null, ((ViewHolderDeletedPeer) viewHolder).contactExtension);
            ((ViewHolderDeletedPeer) viewHolder).messageDetails.setText(this.getString("delete_message_time") + computeHourString(item.deletedTimeStamp));
            return rowView;
        }


        // Call log rows are finished by manageCallMessage, which casts the holder by sender and
        // team status using the same rules as the layout choice above.
        if (item.callLogType != null) {
            manageCallMessage(viewHolder, item, position);
            return rowView;
        }

        //real text messages

        manageMessage(rowView, viewHolder, item, position);
        // Only my rows carry a delivery state. Clearing adapterInitialized forces a new player on
        // the next play tap, because this recycled holder may have played another message's audio.
        if (item.isFromPeer) {
            //Peer message
        } else {
            ((ViewHolderMsgMe) viewHolder).adapterInitialized = false;
            View finalRowView = rowView;
            finalRowView.invalidate();

            // A send error equal to one of three fixed server host names is shown as waiting for
            // connection: the details line reads waiting_connection and the error block stays
            // hidden. Any other error is turned into text by RBBUtils.computeErrorMessage and
            // shown in the error block. The resend views are hidden in every case, and a message
            // with no error hides its details line.
            if (item.senderror != null) {
                if (item.senderror.trim().equals("pushappdev.sbc.example") || item.senderror.trim().equals("pushapp.sbc.example") || item.senderror.trim().equals("pushapp-stage.sbc.example")) {
                    ((ViewHolderMsgMe) viewHolder).messageDetails.setVisibility(View.VISIBLE);
                    ((ViewHolderMsgMe) viewHolder).messageDetails.setText(this.getString("waiting_connection"));
                    ((ViewHolderMsgMe) viewHolder).resendNotDelivered.setVisibility(View.GONE);
                    ((ViewHolderMsgMe) viewHolder).resendIcone.setVisibility(View.GONE);
                    ((ViewHolderMsgMe) viewHolder).resendIcone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConversationHelper.getInstance().resendFailedMessages(chatMessageObj);
                        }
                    });


                    ((ViewHolderMsgMe) viewHolder).errorlayout.setVisibility(View.GONE);
                } else {
                    manageMessage(rowView, viewHolder, item, position);
                    ((ViewHolderMsgMe) viewHolder).errorlayout.setVisibility(View.VISIBLE);
                    ((ViewHolderMsgMe) viewHolder).resendNotDelivered.setVisibility(View.GONE);
                    ((ViewHolderMsgMe) viewHolder).resendIcone.setVisibility(View.GONE);
                    String senderror = item.senderror;
                    ((ViewHolderMsgMe) viewHolder).errormsg.setText(RBBUtils.computeErrorMessage(senderror));
                }

            } else {
                ((ViewHolderMsgMe) viewHolder).messageDetails.setVisibility(View.GONE);
                ((ViewHolderMsgMe) viewHolder).errorlayout.setVisibility(View.GONE);
                ((ViewHolderMsgMe) viewHolder).resendNotDelivered.setVisibility(View.GONE);
                ((ViewHolderMsgMe) viewHolder).resendIcone.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    /**
     * Toggles the details line between VISIBLE and GONE on each tap; a line in any other state,
     * such as INVISIBLE, is left alone, and a holder without a details view ignores the tap.
     */
    private void addRowClickListener(View row, ViewHolder viewHolder) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.messageDetails != null) {
                    if (viewHolder.messageDetails.getVisibility() == View.VISIBLE) {
                        viewHolder.messageDetails.setVisibility(View.GONE);
                    } else if (viewHolder.messageDetails.getVisibility() == View.GONE) {
                        viewHolder.messageDetails.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Binds a text-type bubble in one of three forms, mine, a team member's or a peer's, chosen by
     * isFromPeer and the same team rule getView uses. Each form wires selection, the details
     * toggle on the text, the text and its details label, and an optional audio player, then calls
     * manageDateSeparator.
     */
    private void manageMessage(View row, ViewHolder viewHolder, ChatMessage chatMessage, int position) {

        if (!chatMessage.isFromPeer) {
            ViewHolderMsgMe viewHolderMsgMe = (ViewHolderMsgMe) viewHolder;
            // A long press on my text restores the previous selection, makes this holder the
            // selection, starts or refreshes the mode and paints the darker off bubble. Because
            // the selection is always this holder at that point, only the first instanceof branch
            // inside applies.
            viewHolderMsgMe.singleMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    restoreSelectedLook();
                    mSelectedViewHolder = viewHolderMsgMe;
                    if (mActionMode == null) {
                        mActionMode = mContext.startSupportActionMode(mActionModeCallback );
                    } else {
                        mActionMode.invalidate();
                    }
                    if (mSelectedViewHolder != null) {
                        if(mSelectedViewHolder instanceof ViewHolderMsgMe){
                            ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me_off));
                        }else if(mSelectedViewHolder instanceof ViewHolderMsgPeer){
                            ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                        }
                        else if(mSelectedViewHolder instanceof ViewHolderMsgTeam){
                            ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                        }
                    }
                    return true;
                }
            });



            // The text view needs its own details toggle: once it has click listeners it consumes
            // taps, so they no longer reach the row listener set by addRowClickListener.
            viewHolderMsgMe.singleMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.messageDetails != null) {
                        if(viewHolder.messageDetails.getVisibility() == View.VISIBLE) {
                            viewHolder.messageDetails.setVisibility(View.GONE);
                        } else if(viewHolder.messageDetails.getVisibility() == View.GONE) {
                            viewHolder.messageDetails.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });


            // The audio container is hidden first and shown again only for a message with an audio
            // file, so a recycled row does not keep another message's player.
            viewHolderMsgMe.attachmentContainer.setVisibility(View.GONE);
            viewHolderMsgMe.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

            // The text is trimmed. Details labels: a transcribed voicemail gets
            // timeline_desc_transcripted_voicemail, text with an audio file gets
            // timeline_desc_they_voicetotext, and plain text gets timeline_desc_text_message, each
            // followed by the time.
            if (chatMessage.message != null) {
                viewHolderMsgMe.singleMessage.setText(chatMessage.message.trim());

                if(chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                    viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_transcripted_voicemail")+", "+computeHourString(chatMessage.getTimestampMSec()));
                }
                else if (chatMessage.audioFilename != null) {
                        viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_they_voicetotext")+", "+computeHourString(chatMessage.getTimestampMSec()));
                    }
                else {
                    viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_text_message")+", "+computeHourString(chatMessage.getTimestampMSec()));
                }
            }
            else if(chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                // Without text, a voice-to-text voicemail shows a status. Elapsed time is measured
                // against server time derived from the device clock: over 600000 ms shows nov2t,
                // my message with a send error also shows nov2t, anything else shows
                // transcriptioninprogress. Example: received 4 minutes ago gives 240000, in
                // progress; 11 minutes ago gives 660000, nov2t.
                long timenow = PushAppHelper.getInstance().getServerEpochTimeUTCFromLocaleTimeMsec(System.currentTimeMillis());
                long timeMsgRecieve = chatMessage.getTimestampMSec();

                long timeForV2T = timenow - timeMsgRecieve;

                if(timeForV2T > 600000L) //10 minutes
                    viewHolderMsgMe.singleMessage.setText(getString("nov2t"));
                else if(!chatMessage.isFromPeer && chatMessage.senderror!=null)
                    viewHolderMsgMe.singleMessage.setText(getString("nov2t"));
                else
                    viewHolderMsgMe.singleMessage.setText(getString("transcriptioninprogress"));

                viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_voicemail")+", "+computeHourString(chatMessage.getTimestampMSec()));
            } else if(chatMessage.fax!=null) {
                // Fax messages show the literal word Fax in both the bubble and the details line
                // rather than a string resource.
                viewHolderMsgMe.singleMessage.setText("Fax");
                viewHolderMsgMe.messageDetails.setText("Fax"+", "+computeHourString(chatMessage.getTimestampMSec()));
            } else {
                // Any other message without text is shown as a voice-to-text entry with no
                // transcription.
                viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_they_voicetotext")+", "+computeHourString(chatMessage.getTimestampMSec()));
                viewHolderMsgMe.singleMessage.setText(getString("nov2t"));
            }

            // PlaybackAttachment
            if (chatMessage.audioFilename != null) {
                viewHolderMsgMe.attachmentContainer.setVisibility(View.VISIBLE);
                viewHolderMsgMe.playButton.setTag(chatMessage.audioFilename);

                viewHolderMsgMe.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                viewHolderMsgMe.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                viewHolderMsgMe.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);


                // The time text starts at the full duration from durationSec. Example: 95 seconds
                // gives 95000 ms and 01:35. The PlaybackListener replaces it with the running
                // position once playback starts.
                viewHolderMsgMe.currAudioText.setText(computePosition(chatMessage.durationSec*1000));


                viewHolderMsgMe.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The two-argument check and request use the voice file name alone; the
                        // player is set up in the same tap whether or not the file was already
                        // present.
                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                            setIsGetMessageFile(true);
                            ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                        }

                        //detecting if a playback is already on
                        if(mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                            mCurrentPlayerAdapter.pause();
                        }

                        // loadMedia gets the audio file name as its first argument and null as the
                        // attached name, the text-message form of the call; attachments pass both
                        // names.
                        if (!viewHolderMsgMe.adapterInitialized) {
                            initializePlaybackController(viewHolder, viewHolderMsgMe.playButton.getContext());
                            initializeSeekbar(viewHolder);
                            viewHolderMsgMe.playerAdapter.loadMedia(chatMessage.audioFilename, null, chatMessage.conversationID);
                            viewHolderMsgMe.adapterInitialized = true;
                        }

                        viewHolderMsgMe.playerAdapter.play();
                        mCurrentPlayerAdapter = viewHolderMsgMe.playerAdapter;
                        mCurrentPauseButton = viewHolderMsgMe.pauseButton;
                        mCurrentPlayButton = viewHolderMsgMe.playButton;
                        viewHolderMsgMe.playButton.setVisibility(View.INVISIBLE);
                        viewHolderMsgMe.pauseButton.setVisibility(View.VISIBLE);
                    }
                });



                // Pause acts on this bubble's player only and swaps the buttons back; the
                // current-player fields are left as they are.
                viewHolderMsgMe.pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolderMsgMe.playButton.setVisibility(View.VISIBLE);
                        viewHolderMsgMe.pauseButton.setVisibility(View.INVISIBLE);
                        viewHolderMsgMe.playerAdapter.pause();
                    }
                });


                // Tapping the attachment area toggles like the attachment players: play while the
                // play button shows, otherwise pause.
                viewHolderMsgMe.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(viewHolderMsgMe.playButton.getVisibility() == View.VISIBLE){

                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                            }

                            //detecting if a playback is already on
                            if(mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                mCurrentPlayerAdapter.pause();
                            }

                            if (!viewHolderMsgMe.adapterInitialized) {
                                initializePlaybackController(viewHolder, viewHolderMsgMe.playButton.getContext());
                                initializeSeekbar(viewHolder);
                                viewHolderMsgMe.playerAdapter.loadMedia(chatMessage.audioFilename, null, chatMessage.conversationID);
                                viewHolderMsgMe.adapterInitialized = true;
                            }

                            viewHolderMsgMe.playerAdapter.play();
                            mCurrentPlayerAdapter = viewHolderMsgMe.playerAdapter;
                            mCurrentPauseButton = viewHolderMsgMe.pauseButton;
                            mCurrentPlayButton = viewHolderMsgMe.playButton;
                            viewHolderMsgMe.playButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgMe.pauseButton.setVisibility(View.VISIBLE);
                        }
                        else{
                            viewHolderMsgMe.playButton.setVisibility(View.VISIBLE);
                            viewHolderMsgMe.pauseButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgMe.playerAdapter.pause();
                        }
                    }
                });

            } else {
                // A fax without audio leaves the container as set at the start of this branch,
                // which is hidden.
                if(chatMessage.fax!=null) {

                } else {
                    viewHolderMsgMe.attachmentContainer.setVisibility(View.GONE);
                }
            }
            // My rows pass no avatar views to manageDateSeparator, so only the separator itself is
            // managed for them.
            manageDateSeparator(chatMessage, position, viewHolderMsgMe.dateSeparator, null, null, null, null);
        } else { //peer

            // Team bubbles are only used for UCaaS shared or text-enabled conversations
            AUIConversation auiConversation = UCaaSHelper.getInstance().isLoggedInUCaaS()
                    ? ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID) : null;
            boolean isTeamConversation = auiConversation instanceof UIUCaaSSharedChat || auiConversation instanceof UIUCaaSTextEnabled;

            // A team bubble needs both a team conversation and a sender flagged as a team member;
            // otherwise the peer form below is used, matching the layout getView inflated for the
            // message.
            if (isTeamConversation && chatMessage.isFromTeamMember) {
                ViewHolderMsgTeam viewHolderMsgTeam = (ViewHolderMsgTeam) viewHolder;

                // The member name comes from the message bound to the holder, which getView has
                // just set to this same message.
                viewHolderMsgTeam.teamMemberName.setText(viewHolderMsgTeam.chatMessage.fromName);
                // The recycled holder may now show a different message, so the next play tap
                // rebuilds the player for this one.
                viewHolderMsgTeam.adapterInitialized = false;
                viewHolderMsgTeam.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);


                // The team bubble is highlighted with the peer off drawable, and
                // restoreSelectedLook puts the team bubble back when the selection moves or ends.
                viewHolderMsgTeam.singleMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        restoreSelectedLook();
                        mSelectedViewHolder = viewHolderMsgTeam;
                        if (mActionMode == null) {
                            mActionMode = mContext.startSupportActionMode(mActionModeCallback );
                        } else {
                            mActionMode.invalidate();
                        }
                        if (mSelectedViewHolder != null) {
                            if(mSelectedViewHolder instanceof ViewHolderMsgMe){
                                ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me_off));
                            }else if(mSelectedViewHolder instanceof ViewHolderMsgPeer){
                                ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderMsgTeam){
                                ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                            }
                        }
                        return true;
                    }
                });





                viewHolderMsgTeam.singleMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.messageDetails != null) {
                            if(viewHolder.messageDetails.getVisibility() == View.VISIBLE) {
                                viewHolder.messageDetails.setVisibility(View.GONE);
                            } else if(viewHolder.messageDetails.getVisibility() == View.GONE) {
                                viewHolder.messageDetails.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // Text, status and details labels follow the same rules as for my messages, with
                // team-specific views.
                if (chatMessage.message != null) {
                    viewHolderMsgTeam.singleMessage.setText(chatMessage.message.trim());
                    if (chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                        viewHolderMsgTeam.messageDetails.setText(getString("timeline_desc_transcripted_voicemail")+", "+computeHourString(chatMessage.getTimestampMSec()));
                    } else if (chatMessage.audioFilename != null) {
                        viewHolderMsgTeam.messageDetails.setText(getString("timeline_desc_they_voicetotext") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                    } else {
                        viewHolderMsgTeam.messageDetails.setText(getString("timeline_desc_text_message") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                    }
                }
                else if(chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                    long timenow = PushAppHelper.getInstance().getServerEpochTimeUTCFromLocaleTimeMsec(System.currentTimeMillis());
                    long timeMsgRecieve = chatMessage.getTimestampMSec();

                    long timeForV2T = timenow - timeMsgRecieve;

                    if(timeForV2T > 600000L) //10 minutes
                        viewHolderMsgTeam.singleMessage.setText(getString("nov2t"));
                    else if(!chatMessage.isFromPeer && chatMessage.senderror!=null)
                        viewHolderMsgTeam.singleMessage.setText(getString("nov2t"));
                    else
                        viewHolderMsgTeam.singleMessage.setText(getString("transcriptioninprogress"));

                    viewHolderMsgTeam.messageDetails.setText(getString("timeline_desc_voicemail")+", "+computeHourString(chatMessage.getTimestampMSec()));
                } else if(chatMessage.fax!=null) {
                    viewHolderMsgTeam.singleMessage.setText("Fax");
                    viewHolderMsgTeam.messageDetails.setText("Fax"+", "+computeHourString(chatMessage.getTimestampMSec()));
                } else {
                    viewHolderMsgTeam.messageDetails.setText(getString("timeline_desc_they_voicetotext")+", "+computeHourString(chatMessage.getTimestampMSec()));
                    viewHolderMsgTeam.singleMessage.setText(getString("nov2t"));
                }



                // PlaybackAttachment
                if (chatMessage.audioFilename != null) {
                    // The team player uses the same download, pause-previous, lazy setup and
                    // current-player steps as my voice messages.
                    viewHolderMsgTeam.attachmentContainer.setVisibility(View.VISIBLE);
                    viewHolderMsgTeam.playButton.setTag(chatMessage.audioFilename);

                    viewHolderMsgTeam.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                    viewHolderMsgTeam.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                    viewHolderMsgTeam.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);

                    viewHolderMsgTeam.currAudioText.setText(computePosition(chatMessage.durationSec * 1000));

                    viewHolderMsgTeam.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                            }

                            //detecting if a playback is already on
                            if(mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                mCurrentPlayerAdapter.pause();
                            }

                            if (!viewHolderMsgTeam.adapterInitialized) {
                                initializePlaybackController(viewHolder, viewHolderMsgTeam.playButton.getContext());
                                initializeSeekbar(viewHolder);
                                viewHolderMsgTeam.playerAdapter.loadMedia(chatMessage.audioFilename, null, chatMessage.conversationID);
                                viewHolderMsgTeam.adapterInitialized = true;
                            }

                            viewHolderMsgTeam.playerAdapter.play();
                            mCurrentPlayerAdapter = viewHolderMsgTeam.playerAdapter;
                            mCurrentPauseButton = viewHolderMsgTeam.pauseButton;
                            mCurrentPlayButton = viewHolderMsgTeam.playButton;
                            viewHolderMsgTeam.playButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgTeam.pauseButton.setVisibility(View.VISIBLE);
                        }
                    });

                    viewHolderMsgTeam.pauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewHolderMsgTeam.playButton.setVisibility(View.VISIBLE);
                            viewHolderMsgTeam.pauseButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgTeam.playerAdapter.pause();
                        }
                    });

                    viewHolderMsgTeam.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(viewHolderMsgTeam.playButton.getVisibility() == View.VISIBLE){

                                if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                    setIsGetMessageFile(true);
                                    ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                                }

                                //detecting if a playback is already on
                                if(mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                    mCurrentPlayerAdapter.pause();
                                }

                                if (!viewHolderMsgTeam.adapterInitialized) {
                                    initializePlaybackController(viewHolder, viewHolderMsgTeam.playButton.getContext());
                                    initializeSeekbar(viewHolder);
                                    viewHolderMsgTeam.playerAdapter.loadMedia(chatMessage.audioFilename, null, chatMessage.conversationID);
                                    viewHolderMsgTeam.adapterInitialized = true;
                                }

                                viewHolderMsgTeam.playerAdapter.play();
                                mCurrentPlayerAdapter = viewHolderMsgTeam.playerAdapter;
                                mCurrentPauseButton = viewHolderMsgTeam.pauseButton;
                                mCurrentPlayButton = viewHolderMsgTeam.playButton;
                                viewHolderMsgTeam.playButton.setVisibility(View.INVISIBLE);
                                viewHolderMsgTeam.pauseButton.setVisibility(View.VISIBLE);
                            }
                            else{
                                viewHolderMsgTeam.playButton.setVisibility(View.VISIBLE);
                                viewHolderMsgTeam.pauseButton.setVisibility(View.INVISIBLE);
                                viewHolderMsgTeam.playerAdapter.pause();
                            }
                        }
                    });

                } else {
                    if(chatMessage.fax!=null) {

                    } else {
                        viewHolderMsgTeam.attachmentContainer.setVisibility(View.GONE);
                    }

                }
                // Team rows pass no avatar views, since team bubbles show the member's name
                // instead of an avatar.
                manageDateSeparator(chatMessage, position, viewHolderMsgTeam.dateSeparator, null, null, null, null);


            }
            else {
                // The peer form also shows the avatar prepared in getView; manageDateSeparator may
                // hide it again for a repeated sender.
                ViewHolderMsgPeer viewHolderMsgPeer = (ViewHolderMsgPeer) viewHolder;

                viewHolderMsgPeer.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

                viewHolderMsgPeer.singleMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        restoreSelectedLook();
                        mSelectedViewHolder = viewHolderMsgPeer;
                        if (mActionMode == null) {
                            mActionMode = mContext.startSupportActionMode(mActionModeCallback );
                        } else {
                            mActionMode.invalidate();
                        }
                        if (mSelectedViewHolder != null) {
                            if(mSelectedViewHolder instanceof ViewHolderMsgMe){
                                ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me_off));
                            }else if(mSelectedViewHolder instanceof ViewHolderMsgPeer){
                                ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderMsgTeam){
                                ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                            }
                        }
                        return true;
                    }
                });

                viewHolderMsgPeer.singleMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.messageDetails != null) {
                            if(viewHolder.messageDetails.getVisibility() == View.VISIBLE) {
                                viewHolder.messageDetails.setVisibility(View.GONE);
                            } else if(viewHolder.messageDetails.getVisibility() == View.GONE) {
                                viewHolder.messageDetails.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });


                if (chatMessage.message != null) {
                    viewHolderMsgPeer.singleMessage.setText(chatMessage.message.trim());
                    if(chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                        viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_transcripted_voicemail")+", "+computeHourString(chatMessage.getTimestampMSec()));
                    }
                    else if (chatMessage.audioFilename != null) {
                        viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_they_voicetotext")+", "+computeHourString(chatMessage.getTimestampMSec()));
                    }
                    else {
                        viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_text_message")+", "+computeHourString(chatMessage.getTimestampMSec()));
                    }
                }
                else if(chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                    long timenow = PushAppHelper.getInstance().getServerEpochTimeUTCFromLocaleTimeMsec(System.currentTimeMillis());
                    long timeMsgRecieve = chatMessage.getTimestampMSec();

                    long timeForV2T = timenow - timeMsgRecieve;

                    if(timeForV2T > 600000L) //10 minutes
                        viewHolderMsgPeer.singleMessage.setText(getString("nov2t"));
                    else if(!chatMessage.isFromPeer && chatMessage.senderror!=null)
                        viewHolderMsgPeer.singleMessage.setText(getString("nov2t"));
                    else
                        viewHolderMsgPeer.singleMessage.setText(getString("transcriptioninprogress"));

                    viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_voicemail")+", "+computeHourString(chatMessage.getTimestampMSec()));
                } else if(chatMessage.fax!=null) {
                    viewHolderMsgPeer.singleMessage.setText("Fax");
                    viewHolderMsgPeer.messageDetails.setText("Fax"+", "+computeHourString(chatMessage.getTimestampMSec()));
                } else {
                    viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_they_voicetotext")+", "+computeHourString(chatMessage.getTimestampMSec()));
                    viewHolderMsgPeer.singleMessage.setText(getString("nov2t"));
                }

                // PlaybackAttachment
                if (chatMessage.audioFilename != null) {
                    viewHolderMsgPeer.attachmentContainer.setVisibility(View.VISIBLE);
                    viewHolderMsgPeer.playButton.setTag(chatMessage.audioFilename);

                    viewHolderMsgPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                    viewHolderMsgPeer.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                    viewHolderMsgPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);

                    // Same initial duration text and player wiring as the other two forms; the
                    // peer player competes for the same current-player slot.
                    viewHolderMsgPeer.currAudioText.setText(computePosition(chatMessage.durationSec * 1000));


                    viewHolderMsgPeer.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                            }

                            //detecting if a playback is already on
                            if(mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                mCurrentPlayerAdapter.pause();
                            }

                            if (!viewHolderMsgPeer.adapterInitialized) {
                                initializePlaybackController(viewHolder, viewHolderMsgPeer.playButton.getContext());
                                initializeSeekbar(viewHolder);
                                viewHolderMsgPeer.playerAdapter.loadMedia(chatMessage.audioFilename, null, chatMessage.conversationID);
                                viewHolderMsgPeer.adapterInitialized = true;
                            }

                            viewHolderMsgPeer.playerAdapter.play();
                            mCurrentPlayerAdapter = viewHolderMsgPeer.playerAdapter;
                            mCurrentPauseButton = viewHolderMsgPeer.pauseButton;
                            mCurrentPlayButton = viewHolderMsgPeer.playButton;
                            viewHolderMsgPeer.playButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgPeer.pauseButton.setVisibility(View.VISIBLE);
                        }
                    });

                    viewHolderMsgPeer.pauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewHolderMsgPeer.playButton.setVisibility(View.VISIBLE);
                            viewHolderMsgPeer.pauseButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgPeer.playerAdapter.pause();
                        }
                    });

                    viewHolderMsgPeer.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(viewHolderMsgPeer.playButton.getVisibility() == View.VISIBLE){

                                if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                    setIsGetMessageFile(true);
                                    ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                                }

                                //detecting if a playback is already on
                                if(mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                    mCurrentPlayerAdapter.pause();
                                }

                                if (!viewHolderMsgPeer.adapterInitialized) {
                                    initializePlaybackController(viewHolder, viewHolderMsgPeer.playButton.getContext());
                                    initializeSeekbar(viewHolder);
                                    viewHolderMsgPeer.playerAdapter.loadMedia(chatMessage.audioFilename, null, chatMessage.conversationID);
                                    viewHolderMsgPeer.adapterInitialized = true;
                                }

                                viewHolderMsgPeer.playerAdapter.play();
                                mCurrentPlayerAdapter = viewHolderMsgPeer.playerAdapter;
                                mCurrentPauseButton = viewHolderMsgPeer.pauseButton;
                                mCurrentPlayButton = viewHolderMsgPeer.playButton;
                                viewHolderMsgPeer.playButton.setVisibility(View.INVISIBLE);
                                viewHolderMsgPeer.pauseButton.setVisibility(View.VISIBLE);
                            }
                            else{
                                viewHolderMsgPeer.playButton.setVisibility(View.VISIBLE);
                                viewHolderMsgPeer.pauseButton.setVisibility(View.INVISIBLE);
                                viewHolderMsgPeer.playerAdapter.pause();
                            }
                        }
                    });

                } else {
                    if(chatMessage.fax!=null) {

                    } else {
                        viewHolderMsgPeer.attachmentContainer.setVisibility(View.GONE);
                    }
                }
                // Peer rows pass the name, avatar card and extension, so a run of messages from
                // one sender shows them only on the first row of the run.
                manageDateSeparator(chatMessage, position, viewHolderMsgPeer.dateSeparator, viewHolderMsgPeer.peerName, viewHolderMsgPeer.contact_cardView, null, viewHolderMsgPeer.contactExtension);
            }
        }
    }

    // for managing call messages
    private void manageCallMessage(ViewHolder viewHolder, ChatMessage chatMessage,
                                   int position) {

        // isTeam is evaluated only for peer entries, with the same UCaaS rule getView uses, so the
        // cast below meets the holder getView inflated for this message.
        boolean isTeam = false;

        // messages sent by me
        if (chatMessage.isFromPeer == false) {

            ViewHolderCallMe callMeViewHolder = (ViewHolderCallMe) viewHolder;

            // unknown types and calls without duration show the raw call log type
            callMeViewHolder.lengthText.setText(chatMessage.callLogType);
             // Example for the connected cases: 125 seconds gives minutes 2 and seconds 5, shown
             // as 2m5s; 45 seconds has no minutes and shows 45s. The switch compares exact
             // strings, while the icon chain below ignores case.
             switch (chatMessage.callLogType) {
                 case "incoming_missed":
                     callMeViewHolder.lengthText.setText(getString("incomplete_call"));
                     break;
                 case "incoming_connected":
                     if (chatMessage.durationSec > 0) {
                         Integer totalSeconds = chatMessage.durationSec;
                         Integer minutes = totalSeconds / 60;
                         Integer seconds = totalSeconds % 60;
                         if (minutes > 0)
                             callMeViewHolder.lengthText.setText(minutes + "m" + seconds + "s");
                         else
                             callMeViewHolder.lengthText.setText(seconds + "s");
                     }
                     break;
                 case "incoming_declined":
                     callMeViewHolder.lengthText.setText(getString("timeline_calls_incoming_declined"));
                     break;
                 case "outgoing_connected":
                     if (chatMessage.durationSec > 0) {
                         Integer totalSeconds = chatMessage.durationSec;
                         Integer minutes = totalSeconds / 60;
                         Integer seconds = totalSeconds % 60;
                         if (minutes > 0)
                             callMeViewHolder.lengthText.setText(minutes + "m" + seconds + "s");
                         else
                             callMeViewHolder.lengthText.setText(seconds + "s");
                     }
                     break;
                 case "outgoing_notconnected":
                     callMeViewHolder.lengthText.setText(getString("timeline_calls_outgoing_notconnected"));
                     break;
             }


            // Connected calls get their direction icons, a not-connected outgoing call gets the
            // outgoing missed icon, and missed and declined incoming calls share the incoming
            // missed icon. An unknown type keeps whatever icon the recycled row had.
            if (chatMessage.callLogType.equalsIgnoreCase("incoming_connected")) {
                int id = getID("drawable", "ic_button_conversation_incoming_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_connected")) {
                int id = getID("drawable", "ic_button_conversation_outgoing_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_missed")) {
                int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                int id = getID("drawable", "ic_button_conversation_outgoing_missed_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_declined")) {
                int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                callMeViewHolder.callTypeIcon.setImageResource(id);
            }

            // My call entries always read timeline_desc_you_called followed by the time, whatever
            // the call type.
            callMeViewHolder.messageDetails.setText(getString("timeline_desc_you_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));

            manageDateSeparator(chatMessage, position,
                    callMeViewHolder.dateSeparator, null, null, null, null);

            if (callMeViewHolder.callTypeIcon != null)
                callMeViewHolder.callTypeIcon.refreshDrawableState();
        } else { // msg from others


            if (UCaaSHelper.getInstance().isLoggedInUCaaS() == true) {
                AUIConversation uiConversation =
                        ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID);

                if (uiConversation instanceof UIUCaaSSharedChat || uiConversation instanceof UIUCaaSTextEnabled) {
                    isTeam = true;
                }
            }

            String chatPeerNumber = chatMessage.fromNumber;
            String chatPeerName = chatMessage.fromName;

            // The peer form is used unless this is a team conversation and the sender is a team
            // member; the card view is shown first so that manageDateSeparator decides on a clean
            // state.
            if (isTeam == false || chatMessage.isFromTeamMember == false) {
                ViewHolderCallPeer callPeerViewHolder =
                        (ViewHolderCallPeer) viewHolder;

                callPeerViewHolder.contact_cardView.setVisibility(View.VISIBLE);

                // unknown types and calls without duration show the raw call log type
                callPeerViewHolder.lengthText.setText(chatMessage.callLogType);
                // Peer entries use the same length text as mine. Example: 3725 seconds gives
                // 62m5s, since minutes are not split into hours.
                switch (chatMessage.callLogType) {
                    case "incoming_missed":
                        callPeerViewHolder.lengthText.setText(getString("incomplete_call"));
                        break;
                    case "incoming_connected":
                        if (chatMessage.durationSec > 0) {
                            Integer totalSeconds = chatMessage.durationSec;
                            Integer minutes = totalSeconds / 60;
                            Integer seconds = totalSeconds % 60;
                            if (minutes > 0)
                                callPeerViewHolder.lengthText.setText(minutes + "m" + seconds + "s");
                            else
                                callPeerViewHolder.lengthText.setText(seconds + "s");
                        }
                        break;
                    case "incoming_declined":
                        callPeerViewHolder.lengthText.setText(getString("timeline_calls_incoming_declined"));
                        break;
                    case "outgoing_connected":
                        if (chatMessage.durationSec > 0) {
                            Integer totalSeconds = chatMessage.durationSec;
                            Integer minutes = totalSeconds / 60;
                            Integer seconds = totalSeconds % 60;
                            if (minutes > 0)
                                callPeerViewHolder.lengthText.setText(minutes + "m" + seconds + "s");
                            else
                                callPeerViewHolder.lengthText.setText(seconds + "s");
                        }
                        break;
                    case "outgoing_notconnected":
                        callPeerViewHolder.lengthText.setText(getString("timeline_calls_outgoing_notconnected"));
                        break;
                }

                if (chatMessage.callLogType.equalsIgnoreCase("incoming_connected")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_connected")) {
                    int id = getID("drawable", "ic_button_conversation_outgoing_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_missed")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                    int id = getID("drawable", "ic_button_conversation_outgoing_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_declined")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                }

                // Peer call rows pass the card, icon and extension, so repeated calls from one
                // sender hide the avatar, and the icon's drawable state is refreshed whether or
                // not a separator shows.
                manageDateSeparator(chatMessage, position,
                        callPeerViewHolder.dateSeparator, null, callPeerViewHolder.contact_cardView,
                        callPeerViewHolder.callTypeIcon, callPeerViewHolder.contactExtension);

                // Anonymous callers get the generic they-called text. Otherwise the first word of
                // the sender's name is used, else the first word of the name computed from the
                // conversation ID; a two-word name keeps only its first word. With neither a name
                // nor a conversation ID the details keep their previous text.
                if (chatPeerNumber.equals("anonymous")) {
                    callPeerViewHolder.messageDetails.setText(getString("timeline_desc_they_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else {
                    if (chatPeerName != null && !chatPeerName.isEmpty())
                        callPeerViewHolder.messageDetails.setText(chatPeerName.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                    else if (chatMessage.conversationID != null) {
                        // The conversation ID is passed as the number with isShared true, so
                        // computeStringUserName looks up a display name rather than using a given
                        // one.
                        String dn = computeStringUserName(chatMessage.conversationID, null, null, null, true);
                        callPeerViewHolder.messageDetails.setText(dn.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));


                    }
                }



            } else { // msg from a team member of a shared chat


                ViewHolderCallTeam callPeerViewHolder =
                        (ViewHolderCallTeam) viewHolder;

                // Team call entries show the member name from the message and have no avatar.
                callPeerViewHolder.teamMemberName.setText(chatPeerName);

                // unknown types and calls without duration show the raw call log type
                callPeerViewHolder.lengthText.setText(chatMessage.callLogType);
                switch (chatMessage.callLogType) {
                    case "incoming_missed":
                        callPeerViewHolder.lengthText.setText(getString("incomplete_call"));
                        break;
                    case "incoming_connected":
                        if (chatMessage.durationSec > 0) {
                            Integer totalSeconds = chatMessage.durationSec;
                            Integer minutes = totalSeconds / 60;
                            Integer seconds = totalSeconds % 60;
                            if (minutes > 0)
                                callPeerViewHolder.lengthText.setText(minutes + "m" + seconds + "s");
                            else
                                callPeerViewHolder.lengthText.setText(seconds + "s");
                        }
                        break;
                    case "incoming_declined":
                        callPeerViewHolder.lengthText.setText(getString("timeline_calls_incoming_declined"));
                        break;
                    case "outgoing_connected":
                        if (chatMessage.durationSec > 0) {
                            Integer totalSeconds = chatMessage.durationSec;
                            Integer minutes = totalSeconds / 60;
                            Integer seconds = totalSeconds % 60;
                            if (minutes > 0)
                                callPeerViewHolder.lengthText.setText(minutes + "m" + seconds + "s");
                            else
                                callPeerViewHolder.lengthText.setText(seconds + "s");
                        }
                        break;
                    case "outgoing_notconnected":
                        callPeerViewHolder.lengthText.setText(getString("timeline_calls_outgoing_notconnected"));
                        break;
                }


                if (chatMessage.callLogType.equalsIgnoreCase("incoming_connected")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_connected")) {
                    int id = getID("drawable", "ic_button_conversation_outgoing_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_missed")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                    int id = getID("drawable", "ic_button_conversation_outgoing_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                } else if (chatMessage.callLogType.equalsIgnoreCase("incoming_declined")) {
                    int id = getID("drawable", "ic_button_conversation_incoming_missed_1");
                    callPeerViewHolder.callTypeIcon.setImageResource(id);
                }

                // No avatar views are passed for team call rows, so only the separator is managed.
                manageDateSeparator(chatMessage, position,
                        callPeerViewHolder.dateSeparator, null, null,
                        null, null);

                if (chatPeerNumber.equals("anonymous")) {
                    callPeerViewHolder.messageDetails.setText(getString("timeline_desc_they_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else if (chatPeerName != null && !chatPeerName.isEmpty()) {
                    callPeerViewHolder.messageDetails.setText(chatPeerName.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else if (chatMessage.conversationID != null) {
                    String dn = computeStringUserName(chatMessage.conversationID, null, null, null, true);
                    callPeerViewHolder.messageDetails.setText(dn.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                }

            }
        }
    }


    /**
     * Opens a fax file from the conversation folder named by uid in an external viewer. The
     * content URI comes from the app's FileProvider, and FLAG_ACTIVITY_NEW_TASK lets the intent
     * start even when context is not an activity. Any failure, such as no handler or a path
     * outside the provider's configured paths, is only printed.
     */
    public void openIntentFAX(Context context, String fileName, String uid) {
        try {

            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + uid);
            File data = new File(folder + File.separator + fileName);

            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", data);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_VIEW);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The test looks for .pdf anywhere in the lower-cased URI, so scan.PDF is opened as
            // PDF and every other fax, whatever its extension, as TIFF.
            if (uri.toString().toLowerCase().contains(".pdf") == true) {
                shareIntent.setDataAndType(uri, "application/pdf");
            } else {
                shareIntent.setDataAndType(uri, "image/tiff");
            }

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Read and write grants go to each package that can handle the view intent, so
            // whichever viewer the user picks can use the content URI.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            context.startActivity(shareIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BitmapFactory returns null when the bytes are not a decodable image; a null array throws
     * NullPointerException at decodedByte.length.
     */
    public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    // to get string for a given key and package
    public String getString(String key) {
        // Looks up a string resource by name in the app package at run time. A missing name gives
        // resource id 0, and the literal Not found is returned instead of an exception, so a
        // misspelled key shows up as that text on screen.
        String packageName = LifeCycleHelper.getInstance().getAppContext().getPackageName();
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(key, "string", packageName);

        if (resId == 0) {
            return "Not found";
        } else {
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
        }
    }

    // to get id for a given resource type and name
    public static int getID(String type, String name) {
        // Resolves a resource of the given type and name in the app package, returning 0 when none
        // exists; callers here pass the id straight to inflate, findViewById or setImageResource.
        String packageName = LifeCycleHelper.getInstance().getAppContext().getPackageName();
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, type, packageName);
        return resId;
    }

    /**
     * Chooses the name shown for a peer number. anonymous returns unknown_caller at once.
     * Otherwise a display number and a lookup key are derived first, then a name is taken from
     * nFrom or from the local contacts, and finally the numbers -1 and -2, compared as text, force
     * the unknown string.
     */
    private String computeStringUserName(String peerNumber, String nFrom/*name*/, String peerNumberCleaned, String pp, boolean isShared) {
        String displayName;

        String displayNumber;
        String numberKey;

        String number = peerNumber;

        if (number.equals("anonymous")) {
            return getString("unknown_caller");
        } else {
            // if is a centrex team member then parse comma informations [companyNumber,useremail]
            if (number.contains(",")
                    && RESTFulHelper.getInstance().isCentrexLogin()
                    && number.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
                // Example: with a Centrex login and company number 5550, the number 5550,201
                // splits into 5550 and 201 and the display number becomes 201; a number without a
                // second field keeps its first. Other numbers are formatted by PhoneNumberUtils.
                String[] numFields = number.split(",");
                if (numFields.length > 1) {
                    displayNumber = numFields[1]; // for a team member the display number is the email
                } else {
                    displayNumber = numFields[0];
                }
            } else {
                displayNumber = PhoneNumberUtils.formatNumber(number);
            }
            // numberKey, not displayNumber, is what the contact lookup below uses.
            numberKey = PhoneHelper.getInstance().getCleanNumber(number);
            // fall back to the raw number when cleaning yields nothing
            if (numberKey.equals("") == true) {
                numberKey = number;
            }
        }

        // nFrom is used only when it is not null and isShared is false; otherwise the local
        // contact name for the key is looked up, falling back to the formatted number and then to
        // the raw number.
        if (nFrom == null || isShared == true) {
            if (peerNumber.equalsIgnoreCase("-1") == false && peerNumber.equalsIgnoreCase("-2") == false) {

                displayName = PhoneHelper.getInstance().lookUpDisplayNameByNumber(numberKey);
                if (displayName == null) {   // do we have a local contact display name for key, if not display number
                    displayName = PhoneHelper.getInstance().formatPhoneNumber(number);
                    if (displayName.equals("") == true) {
                        if (number.equals("anonymous")) {
                            displayName = getString("anonymous_chat");
                        } else {
                            displayName = number;
                        }
                    } else {
                        if (number.equals("anonymous")) {
                            displayName = getString("anonymous_chat");
                        }
                    }
                }
            } else {
                displayName = getString("unknown");
            }
        } else {
            displayName = nFrom;
        }

        // This check on the displayed number runs last and overrides any name chosen above.
        if (displayNumber.equalsIgnoreCase("-1") || displayNumber.equalsIgnoreCase("-2")) {
            displayName = getString("unknown");
        }

        return displayName;
    }

    /**
     * Decides for one row whether its date separator shows and, when it does not, whether the
     * sender's avatar, name and extension can be hidden because the previous row came from the
     * same sender. Only non-null views are touched, so rows pass null for views they lack.
     * mRowStates must have an entry for position, which getView ensures before binding.
     */
    private void manageDateSeparator(ChatMessage chatMessage,
                                     int position, TextView dateSeparator,
                                     TextView channelViewInfo, CardView cardView,
                                     ImageView callTypeIcon,
                                     TextView contactExtension) {

        try {

            // In channels the name line is shown first; the same-sender rule below may hide it
            // again.
            if (channelViewInfo != null) {
                // for channels
                if (chatMessage.isChannel == true) {
                    channelViewInfo.setVisibility(View.VISIBLE);
                }
            }

            boolean showDateSeparator = false;
            // The decision is cached per row so that scrolling back and forth does not recompute
            // it; it changes only when getView or clear replaces mRowStates.
            switch (mRowStates[position]) {
                case SECTIONED_STATE: // separator shown
                    showDateSeparator = true;
                    break;
                case REGULAR_STATE: // separator hidden
                    showDateSeparator = false;
                    break;
                default: // not yet checked
                    if (position == 0) {
                        showDateSeparator = true;
                    } else {
                        // Worked cases for the rule below: previous row at 09:55 and this one at
                        // 10:07 the same day differ by 720000 ms, so a separator shows; 09:55 and
                        // 10:02 differ by 420000 ms, so none shows; 23:58 and 00:01 fall on
                        // different days and get one.
                        Long prevTimestamp = getItem(position - 1).getTimestampMSec();

                        Calendar prevTSDate = Calendar.getInstance();
                        prevTSDate.setTimeInMillis(prevTimestamp);

                        int prevDay = prevTSDate.get(Calendar.DAY_OF_YEAR);
                        int prevYear = prevTSDate.get(Calendar.YEAR);

                        Long timestampMilliseconds = getItem(position).getTimestampMSec();

                        Calendar curDate = Calendar.getInstance();
                        curDate.setTimeInMillis(timestampMilliseconds);

                        int curDay = curDate.get(Calendar.DAY_OF_YEAR);
                        int curYear = curDate.get(Calendar.YEAR);

                        // show a separator after a gap of more than 10 minutes or on another day
                        if ((timestampMilliseconds - prevTimestamp) > (10 * 60 * 1000) ||
                                (curDay != prevDay || curYear != prevYear)) {
                            showDateSeparator = true;
                        }
                    }
                    mRowStates[position] = showDateSeparator ? SECTIONED_STATE : REGULAR_STATE;
                    break;
            }

            if (showDateSeparator) {

                Long timestamp = getItem(position).getTimestampMSec();

                Calendar curDate = Calendar.getInstance();
                curDate.setTimeInMillis(timestamp);

                // Rows from the last six days, 518400000 ms before now, show weekday and time;
                // older rows add the day of month and month name before the time. The cutoff uses
                // the device clock at bind time.
                long sixDays = (long)6*24*60*60*1000; // days * hours * min * sec * mills
                long sixDaysAgo = System.currentTimeMillis() - sixDays;

                String dayOfTheWeek = (new DateFormatSymbols()).getWeekdays()[curDate.get(Calendar.DAY_OF_WEEK)];

                if (timestamp > sixDaysAgo)
                    dateSeparator.setText(dayOfTheWeek + " • " + DateUtils.formatDateTime(getContext(),
                        chatMessage.getTimestampMSec(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                else
                    dateSeparator.setText(dayOfTheWeek + ", " + curDate.get(Calendar.DAY_OF_MONTH) + " " + (new DateFormatSymbols()).getMonths()[curDate.get(Calendar.MONTH)] +
                        " • " + DateUtils.formatDateTime(getContext(),
                        chatMessage.getTimestampMSec(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));

                dateSeparator.setVisibility(View.VISIBLE);
            } else {
                // Without a separator, a repeated sender lets the avatar be hidden. Senders are
                // compared by fromOrig, else fromNumber, with short numbers given the company
                // prefix, so 201 and 5550,201 count as the same sender.
                ChatMessage currentChat = getItem(position);

                if (position != 0) {
                    ChatMessage prevChat = getItem(position - 1);

                    String curFrom = currentChat.fromOrig != null ? currentChat.fromOrig : currentChat.fromNumber;
                    String prevFrom = prevChat.fromOrig != null ? prevChat.fromOrig : prevChat.fromNumber;

                    if (prevFrom.length() < 6)
                        prevFrom = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + prevFrom;
                    if (curFrom.length() < 6)
                        curFrom = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + curFrom;


                    if (curFrom.equals(prevFrom)) {
                        boolean otherFrom = false;
                        // The avatar is hidden only when at least one earlier row is mine or
                        // carries no channelInfo; the loop stops at the first such row.
                        for (int i=0; i<position; i++) {
                            if (getItem(i).isFromPeer == false || getItem(i).channelInfo == null) {
                                otherFrom = true;
                                break;
                            }
                        }

                        if (otherFrom == true) {

                            // same sender as the previous chat -> hide avatar and name
                            if (channelViewInfo != null) {
                                channelViewInfo.setVisibility(View.GONE);
                            }
                            if (cardView != null) {
                                cardView.setVisibility(View.GONE);
                            }
                            if (contactExtension != null) {
                                contactExtension.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                if (callTypeIcon != null)
                    callTypeIcon.refreshDrawableState();
                dateSeparator.setVisibility(View.GONE);
            }

        } catch (final Exception e) {
            // Any exception above, such as a null sender or a position outside mRowStates, hides
            // the separator, avatar card and extension so the row can still be drawn.
            e.printStackTrace();
            dateSeparator.setVisibility(View.GONE);

            if (cardView != null) {
                cardView.setVisibility(View.GONE);
            }
            if (contactExtension != null) {
                contactExtension.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the notification sentence, starting with the actor: fromName, or the user's own
     * display name when it is absent. channelInfo is split on whitespace; with exactly two fields
     * the second is a list of numbers joined by an ampersand, each replaced by its contact name
     * when one exists and joined with a comma and space. Example: addParticipant 201&202 where
     * only 201 is a contact gives that contact's name, a comma and 202.
     */
    public String getTextAboutChannelInfo(ChatMessage chatMessage) {

        String from = chatMessage.fromName;
        if (from == null)
            from = RESTFulHelper.getInstance().getDisplayName();

        String subscriber = null;
        String members = null;
        // Splitting on runs of whitespace means an event whose argument has two words, such as a
        // new name, has more than two fields and skips the member list.
        String[] fields = chatMessage.channelInfo.split("\\s+");
        if (fields.length == 2) { // add participant or remove participant
            subscriber = fields[1];

            String[] users = subscriber.split("&");
            for (String user : users) {
                if (members == null)
                    members = "";
                String dn = PhoneHelper.getInstance().lookUpDisplayNameByNumber(user);
                if (dn != null)
                    members += PhoneHelper.getInstance().lookUpDisplayNameByNumber(user) + ", ";
                else
                    members += user + ", ";
            }
            if (members == null)
                members = fields[1];
            else
                members = members.substring(0, members.length()-2);
        }

        // The sentence always starts with the actor and a space; newmsg and any unrecognised event
        // return just that.
        String comment = from + " ";

        // The keyword tests use contains and run in this order, so the first match wins. Removal
        // by the subscriber reads as leaving, otherwise the members are listed between the two
        // channelRemoved strings. Additions read as joining when the actor is the subscriber,
        // otherwise as an invitation, using the plural string when the subscriber field holds an
        // ampersand.
        if (chatMessage.channelInfo.contains("removeParticipant")) {
            if (subscriber != null && from != null && ((from.equals(subscriber) || members.equals(from)))) {
                comment += getString("channelLeaved");
            } else {
                comment += getString("channelRemoved1") + " " + members + " " + getString("channelRemoved2");
            }
        } else if (chatMessage.channelInfo.contains("addParticipant")) {
            if (subscriber != null && from != null && ((from.equals(subscriber) || members.equals(from)))) {
                comment += getString("channelJoinedFromHimSelf");
            } else if (members != null) {
                if (subscriber.contains("&"))
                    comment += getString("channelInvitedParticipantsToJoined") + ": " + members;
                else
                    comment += getString("channelInvitedParticipantToJoined") + ": " + members;
            } else if (subscriber != null) {

                comment += getString("channelInvitedParticipantToJoined") + ": " + subscriber;
            } else {
                comment += getString("channelInvitedParticipantToJoined") + ": " + from;
            }
        } else if (chatMessage.channelInfo.contains("newmsg")) {
            // nothing to add for new messages
        } else if (chatMessage.channelInfo.contains("create")) {
            comment += getString("channelCreated");
        } else if (chatMessage.channelInfo.contains("setName ")) {
            // setName and setType take everything after the first occurrence of the keyword and
            // its space, trimmed. Example: setName Sales Team gives Sales Team.
            // setOnlyCreatorCanAddParticipant picks its string by whether the text contains true
            // anywhere.
            comment += getString("channelSetName") + " " + chatMessage.channelInfo.split("setName ", 2)[1].trim();
        } else if (chatMessage.channelInfo.contains("setType ")) {
            comment += getString("channelSetPrivacy") + " " + chatMessage.channelInfo.split("setType ", 2)[1].trim();
        } else if (chatMessage.channelInfo.contains("setOnlyCreatorCanAddParticipant")) {
            if (chatMessage.channelInfo.contains("true"))
                comment += getString("channelSetOnlyCreatorTrue");
            else
                comment += getString("channelSetOnlyCreatorFalse");
        }
        return comment;
    }

    /**
     * Produces default_picture_1 through default_picture_7, since the upper bound of nextInt is
     * exclusive.
     */
    private String getRandomUserPhoto() {
        return "default_picture_" + ThreadLocalRandom.current().nextInt(1, 8);
    }

    /**
     * Receives player callbacks for one holder and mirrors them on its seekbar, time text and
     * buttons. initializePlaybackController creates one per player, and it keeps the holder it was
     * built with even if that holder is later rebound to another message.
     */
    public class PlaybackListener extends PlaybackInfoListener {
        /**
         * The no-argument Handler binds to the looper of the creating thread; listeners are
         * created inside click handlers, so the refresh loop runs on the main thread, where views
         * may be changed.
         */
        private Handler mSeekbarUpdateHandler = new Handler();

        /**
         * The holder whose views this listener updates; it is fixed at construction.
         */
        ViewHolder mViewHolder;
        private boolean mIsPlaying = false;

        public PlaybackListener(ViewHolder viewHolder){
            this.mViewHolder = viewHolder;
        }

        // Refreshes the seekbar and the elapsed time once a second while audio plays.
        private Runnable mUpdateSeekbar = new Runnable() {
            @Override
            public void run() {

                // Shows the running position on seekbar and text. At position 0, before the player
                // has advanced or after a reset, the text shows the full duration instead.
                // Example: 62500 ms shows 01:02.
                if (mViewHolder instanceof  ViewHolderMsgPeer) {

                    int currentPosition = ((ViewHolderMsgPeer) mViewHolder).playerAdapter.getCurrentPosition();
                    ((ViewHolderMsgPeer) mViewHolder).seekbarAudio.setProgress(currentPosition);
                    ((ViewHolderMsgPeer) mViewHolder).currAudioText.setText(computePosition(currentPosition));

                    if (currentPosition == 0) {
                        int duration = ((ViewHolderMsgPeer) mViewHolder).playerAdapter.getDuration();
                        ((ViewHolderMsgPeer) mViewHolder).currAudioText.setText(computePosition(duration));
                    }
                } else if (mViewHolder instanceof  ViewHolderMsgTeam) {

                    int currentPosition = ((ViewHolderMsgTeam) mViewHolder).playerAdapter.getCurrentPosition();
                    ((ViewHolderMsgTeam) mViewHolder).seekbarAudio.setProgress(currentPosition);
                    ((ViewHolderMsgTeam) mViewHolder).currAudioText.setText(computePosition(currentPosition));

                    if (currentPosition == 0) {
                        int duration = ((ViewHolderMsgTeam) mViewHolder).playerAdapter.getDuration();
                        ((ViewHolderMsgTeam) mViewHolder).currAudioText.setText(computePosition(duration));
                    }
                } else if (mViewHolder instanceof  ViewHolderMsgMe) {

                    int currentPosition = ((ViewHolderMsgMe) mViewHolder).playerAdapter.getCurrentPosition();
                    ((ViewHolderMsgMe) mViewHolder).seekbarAudio.setProgress(currentPosition);
                    ((ViewHolderMsgMe) mViewHolder).currAudioText.setText(computePosition(currentPosition));

                    if (currentPosition == 0) {
                        int duration = ((ViewHolderMsgMe) mViewHolder).playerAdapter.getDuration();
                        ((ViewHolderMsgMe) mViewHolder).currAudioText.setText(computePosition(duration));
                    }
                } else if (mViewHolder instanceof  ViewHolderFileAttachMe) {

                    int currentPosition = ((ViewHolderFileAttachMe) mViewHolder).playerAdapter.getCurrentPosition();
                    ((ViewHolderFileAttachMe) mViewHolder).seekbarAudio.setProgress(currentPosition);
                    ((ViewHolderFileAttachMe) mViewHolder).currAudioText.setText(computePosition(currentPosition));

                    if (currentPosition == 0) {
                        int duration = ((ViewHolderFileAttachMe) mViewHolder).playerAdapter.getDuration();
                        ((ViewHolderFileAttachMe) mViewHolder).currAudioText.setText(computePosition(duration));
                    }
                } else if (mViewHolder instanceof  ViewHolderFileAttachPeer) {

                    int currentPosition = ((ViewHolderFileAttachPeer) mViewHolder).playerAdapter.getCurrentPosition();
                    ((ViewHolderFileAttachPeer) mViewHolder).seekbarAudio.setProgress(currentPosition);
                    ((ViewHolderFileAttachPeer) mViewHolder).currAudioText.setText(computePosition(currentPosition));

                    if (currentPosition == 0) {
                        int duration = ((ViewHolderFileAttachPeer) mViewHolder).playerAdapter.getDuration();
                        ((ViewHolderFileAttachPeer) mViewHolder).currAudioText.setText(computePosition(duration));
                    }
                } else if  (mViewHolder instanceof  ViewHolderFileAttachTeam) {

                    int currentPosition = ((ViewHolderFileAttachTeam) mViewHolder).playerAdapter.getCurrentPosition();
                    ((ViewHolderFileAttachTeam) mViewHolder).seekbarAudio.setProgress(currentPosition);
                    ((ViewHolderFileAttachTeam) mViewHolder).currAudioText.setText(computePosition(currentPosition));

                    if (currentPosition == 0) {
                        int duration = ((ViewHolderFileAttachTeam) mViewHolder).playerAdapter.getDuration();
                        ((ViewHolderFileAttachTeam) mViewHolder).currAudioText.setText(computePosition(duration));
                    }
                }
                // Each run schedules the next one a second later until playback pauses or
                // completes. The first run after that still refreshes once and then stops the loop.
                if (mIsPlaying) {
                    mSeekbarUpdateHandler.postDelayed(this, 1000);
                }
            }
        };

        /**
         * Called with the clip length in milliseconds, which becomes the seekbar maximum so
         * progress values and seekTo positions share one unit; the time text shows the full length
         * before playback.
         */
        @Override
        public void onDurationChanged(int duration) {

            if (mViewHolder instanceof  ViewHolderMsgPeer) {
                ((ViewHolderMsgPeer) mViewHolder).seekbarAudio.setMax(duration);
                ((ViewHolderMsgPeer) mViewHolder).currAudioText.setText(computePosition(duration));
            } else if(mViewHolder instanceof  ViewHolderMsgTeam) {
                ((ViewHolderMsgTeam) mViewHolder).seekbarAudio.setMax(duration);
                ((ViewHolderMsgTeam) mViewHolder).currAudioText.setText(computePosition(duration));
            } else if (mViewHolder instanceof  ViewHolderMsgMe) {
                ((ViewHolderMsgMe) mViewHolder).seekbarAudio.setMax(duration);
                ((ViewHolderMsgMe) mViewHolder).currAudioText.setText(computePosition(duration));
            }
            else if (mViewHolder instanceof  ViewHolderFileAttachMe) {
                ((ViewHolderFileAttachMe) mViewHolder).seekbarAudio.setMax(duration);
                ((ViewHolderFileAttachMe) mViewHolder).currAudioText.setText(computePosition(duration));
            }
            else if (mViewHolder instanceof  ViewHolderFileAttachPeer) {
                ((ViewHolderFileAttachPeer) mViewHolder).seekbarAudio.setMax(duration);
                ((ViewHolderFileAttachPeer) mViewHolder).currAudioText.setText(computePosition(duration));
            }
            else if (mViewHolder instanceof  ViewHolderFileAttachTeam) {
                ((ViewHolderFileAttachTeam) mViewHolder).seekbarAudio.setMax(duration);
                ((ViewHolderFileAttachTeam) mViewHolder).currAudioText.setText(computePosition(duration));
            }
        }

        @Override
        public void onPositionChanged(int position) {
        }

        @Override
        public void onStateChanged(int state) {
            // State 0 starts the periodic seekbar refresh; any other state ends it.
            mIsPlaying = state == State.PLAYING;
            if (mIsPlaying) {
                // A pending refresh is dropped first so that only one loop runs.
                mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
                mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0);
            }
        }

        @Override
        public void onLogUpdated(String message) {
        }
        @Override
        public void onPlaybackCompleted() {
            // On completion the loop flag is cleared, the player reset and the row switched back
            // to show the play button, so the next tap treats it as not playing.
            mIsPlaying = false;

            if (mViewHolder instanceof  ViewHolderMsgPeer)  {

                ((ViewHolderMsgPeer)mViewHolder).playerAdapter.reset();
                ((ViewHolderMsgPeer)mViewHolder).playButton.setVisibility(View.VISIBLE);
                ((ViewHolderMsgPeer)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);

            } else if (mViewHolder instanceof  ViewHolderMsgTeam) {

                ((ViewHolderMsgTeam)mViewHolder).playerAdapter.reset();
                ((ViewHolderMsgTeam)mViewHolder).playButton.setVisibility(View.VISIBLE);
                ((ViewHolderMsgTeam)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
            }
            else if (mViewHolder instanceof  ViewHolderMsgMe) {

                ((ViewHolderMsgMe)mViewHolder).playerAdapter.reset();
                ((ViewHolderMsgMe)mViewHolder).playButton.setVisibility(View.VISIBLE);
                ((ViewHolderMsgMe)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
            }
            else if (mViewHolder instanceof  ViewHolderFileAttachMe) {

                ((ViewHolderFileAttachMe)mViewHolder).playerAdapter.reset();
                ((ViewHolderFileAttachMe)mViewHolder).playButton.setVisibility(View.VISIBLE);
                ((ViewHolderFileAttachMe)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
            }
            else if (mViewHolder instanceof  ViewHolderFileAttachPeer) {

                ((ViewHolderFileAttachPeer)mViewHolder).playerAdapter.reset();
                ((ViewHolderFileAttachPeer)mViewHolder).playButton.setVisibility(View.VISIBLE);
                ((ViewHolderFileAttachPeer)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
            }
            else if (mViewHolder instanceof  ViewHolderFileAttachTeam) {

                ((ViewHolderFileAttachTeam)mViewHolder).playerAdapter.reset();
                ((ViewHolderFileAttachTeam)mViewHolder).playButton.setVisibility(View.VISIBLE);
                ((ViewHolderFileAttachTeam)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Attaches the seek listener to the holder's seekbar. Positions the user drags to are
     * remembered and applied with seekTo only when the finger lifts, so dragging does not seek on
     * every step. Only the six audio holder types are handled.
     */
    private void initializeSeekbar(ViewHolder viewHolder) {

        SeekBar seekbarLocal = null;

        if  (viewHolder instanceof ViewHolderMsgPeer) {
            seekbarLocal = ((ViewHolderMsgPeer)viewHolder).seekbarAudio;
       } else if (viewHolder instanceof  ViewHolderMsgMe) {
            seekbarLocal = ((ViewHolderMsgMe)viewHolder).seekbarAudio;
        } else if (viewHolder instanceof   ViewHolderMsgTeam) {
            seekbarLocal = ((ViewHolderMsgTeam)viewHolder).seekbarAudio;
        } else if (viewHolder instanceof ViewHolderFileAttachMe) {
            seekbarLocal = ((ViewHolderFileAttachMe)viewHolder).seekbarAudio;
        }  else if (viewHolder instanceof ViewHolderFileAttachPeer) {
            seekbarLocal = ((ViewHolderFileAttachPeer)viewHolder).seekbarAudio;
        } else if (viewHolder instanceof ViewHolderFileAttachTeam) {
            seekbarLocal = ((ViewHolderFileAttachTeam)viewHolder).seekbarAudio;
        }

        seekbarLocal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Lives in the listener object, so it holds the last user-chosen position between the
            // drag and the release.
            int userSelectedPosition = 0;
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (viewHolder instanceof  ViewHolderMsgPeer)
                    ((ViewHolderMsgPeer)viewHolder).userIsSeeking = true;
                else if (viewHolder instanceof  ViewHolderMsgMe)
                    ((ViewHolderMsgMe)viewHolder).userIsSeeking = true;
                else if (viewHolder instanceof  ViewHolderMsgTeam)
                    ((ViewHolderMsgTeam)viewHolder).userIsSeeking = true;
                else if (viewHolder instanceof  ViewHolderFileAttachMe)
                    ((ViewHolderFileAttachMe)viewHolder).userIsSeeking = true;
                else if (viewHolder instanceof  ViewHolderFileAttachPeer)
                    ((ViewHolderFileAttachPeer)viewHolder).userIsSeeking = true;
                else if (viewHolder instanceof  ViewHolderFileAttachTeam)
                    ((ViewHolderFileAttachTeam)viewHolder).userIsSeeking = true;
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                System.out.println("seekbar onProgressChanged");
                if (fromUser) {
                    userSelectedPosition = progress;
                }
            }
            // Releasing the thumb clears userIsSeeking and seeks the holder's player to the
            // remembered position.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {

                if (viewHolder instanceof ViewHolderMsgPeer) {
                    ((ViewHolderMsgPeer)viewHolder).userIsSeeking = false;
                    ((ViewHolderMsgPeer) viewHolder).playerAdapter.seekTo(userSelectedPosition);
                } else if (viewHolder instanceof ViewHolderMsgMe) {
                    ((ViewHolderMsgMe)viewHolder).userIsSeeking = false;
                    ((ViewHolderMsgMe) viewHolder).playerAdapter.seekTo(userSelectedPosition);
                } else if (viewHolder instanceof ViewHolderMsgTeam) {
                    ((ViewHolderMsgTeam)viewHolder).userIsSeeking = false;
                    ((ViewHolderMsgTeam) viewHolder).playerAdapter.seekTo(userSelectedPosition);
                } else if (viewHolder instanceof ViewHolderFileAttachMe) {
                    ((ViewHolderFileAttachMe)viewHolder).userIsSeeking = false;
                    ((ViewHolderFileAttachMe) viewHolder).playerAdapter.seekTo(userSelectedPosition);
                } else if (viewHolder instanceof ViewHolderFileAttachPeer) {
                    ((ViewHolderFileAttachPeer)viewHolder).userIsSeeking = false;
                    ((ViewHolderFileAttachPeer) viewHolder).playerAdapter.seekTo(userSelectedPosition);
                } else if (viewHolder instanceof ViewHolderFileAttachTeam) {
                    ((ViewHolderFileAttachTeam)viewHolder).userIsSeeking = false;
                    ((ViewHolderFileAttachTeam) viewHolder).playerAdapter.seekTo(userSelectedPosition);
                }
            }
        });
    }

    /**
     * Creates a fresh MediaPlayerHolder on every call, wires a new PlaybackListener for the same
     * holder and stores it in the holder's playerAdapter. Callers run it only while
     * adapterInitialized is false, and binding clears that flag for reused holders, so a rebound
     * holder gets a new player on its next play.
     */
    private void initializePlaybackController(ViewHolder viewHolder, Context context) {
        MediaPlayerHolder mMediaPlayerHolder = new MediaPlayerHolder(context);
        mMediaPlayerHolder.setPlaybackInfoListener(new PlaybackListener(viewHolder));

        if (viewHolder instanceof ViewHolderMsgPeer) {
            ((ViewHolderMsgPeer) viewHolder).playerAdapter = mMediaPlayerHolder;
        } else if (viewHolder instanceof ViewHolderMsgTeam) {
            ((ViewHolderMsgTeam) viewHolder).playerAdapter = mMediaPlayerHolder;
        } else if (viewHolder instanceof ViewHolderMsgMe) {
            ((ViewHolderMsgMe) viewHolder).playerAdapter = mMediaPlayerHolder;
        } else if (viewHolder instanceof ViewHolderFileAttachMe) {
            ((ViewHolderFileAttachMe) viewHolder).playerAdapter = mMediaPlayerHolder;
        } else if (viewHolder instanceof ViewHolderFileAttachPeer) {
            ((ViewHolderFileAttachPeer) viewHolder).playerAdapter = mMediaPlayerHolder;
        } else if (viewHolder instanceof ViewHolderFileAttachTeam) {
            ((ViewHolderFileAttachTeam) viewHolder).playerAdapter = mMediaPlayerHolder;
        }
    }

    /**
     * Formats milliseconds as mm:ss, dropping partial seconds. Example: 125999 ms gives 125 s,
     * that is 2 minutes and 5 seconds, so 02:05. Minutes are not wrapped into hours, so 3725000 ms
     * shows 62:05.
     */
    private String computePosition(int positionInMilli) {
        int seconds = (int) (positionInMilli / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    /**
     * Returns the holder of the current long-press selection, or null when no action mode is
     * active.
     */
    public ViewHolder getSelectedViewHolder() {
        return mSelectedViewHolder;
    }

    public int getIDFileToDelete() {
        return mFileIDToDelete;
    }

    public String getFileToDelete() {
        return mFileToDelete;
    }

    /**
     * Fields common to every row type. chatMessage is the message the row currently shows.
     *
     * Base holder shared by all row kinds. The action-mode callback tells rows apart only by
     * subclass, so a new row kind needs its own branch in each callback method.
     *
     * Fields shared by every row kind. chatMessage is rebound on every getView. messageDetails is
     * the line that addRowClickListener shows and hides.
     *
     * Base holder shared by every bubble type. manageMessage casts it to a subtype, so the holder
     * passed in must match the branch the message falls into.
     *
     * Views shared by every row. The call subclasses add the call icon, info and length views.
     */
    static class ViewHolder {
        TextView dateSeparator;
        TextView messageDetails;
        ChatMessage chatMessage;
    }

    /**
     * Avatar views shared by peer rows that show the sender's picture. getView casts every
     * non-team peer holder to this type, so a new peer holder with an avatar has to extend it to
     * pass that cast.
     */
    static class ViewHolderPeer extends ViewHolder {
        TextView contactExtension;
        TextView contactInitials;
        CircleImageView contactPhoto;
        CardView contact_cardView;

        /**
         * The pressed overlay that the avatar's touch listener shows on DOWN and hides on UP.
         */
        View fakeViewExpandedstate;
        CardView expandStateCircle;
    }

    /**
     * Row holder for a peer file message; subListFile receives one inflated subrow per attachment
     * on each bind.
     */
    static class ViewHolderFilePeer extends ViewHolderPeer {
        LinearLayout subListFile;
        TextView peerName;
    }

    /**
     * Like ViewHolderFilePeer but without avatar views, since team rows name the member instead;
     * it extends ViewHolder directly.
     */
    static class ViewHolderFileTeam extends ViewHolder {
        LinearLayout subListFile;
        TextView peerName;
        TextView teamMemberName;
    }

    /**
     * Row holder for my file messages. Its error and resend views are looked up at inflation, and
     * adapterInitialized is cleared each time the file branch binds it.
     */
    static class ViewHolderFileMe extends ViewHolder {
        LinearLayout subListFile;
        TextView resendNotDelivered;
        LinearLayout errorlayout;
        TextView errormsg;
        ImageView resendIcone;
        boolean adapterInitialized = false;
    }

    /**
     * A peer text message row that may also carry an audio attachment player (playButton through
     * adapterInitialized).
     *
     * Holder for a text message from a peer who is not shown as a team member.
     *
     * Holder for a peer text or voice bubble. It extends ViewHolderPeer instead of ViewHolder
     * directly; manageMessage still treats it as a ViewHolder.
     */
    static class ViewHolderMsgPeer extends ViewHolderPeer {
        LinearLayout linearLayoutAroundMsgContainer;
        TextView singleMessage;
        TextView peerName;

        RelativeLayout attachmentContainer;
        ImageView playButton, pauseButton;
        TextView currAudioText;
        SeekBar seekbarAudio;
        /**
         * Set by initializePlaybackController on the first play after a bind; adapterInitialized
         * tells whether it belongs to the current binding.
         */
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;

        LinearLayout errorlayout;
        TextView errormsg;
    }

    /**
     * Holder for a text message from a team member. Audio playback fields follow the same pattern
     * as the other audio-capable holders.
     *
     * Holder for a team member's bubble in a UCaaS shared or text-enabled conversation.
     * bubbleLayout is the view that receives the selection drawables.
     */
    static class ViewHolderMsgTeam extends ViewHolder {
        LinearLayout bubbleLayout;
        TextView singleMessage;
        TextView teamMemberName;

        RelativeLayout attachmentContainer;
        ImageView playButton, pauseButton;
        TextView currAudioText;
        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    /**
     * Holder for my text, voicemail and fax bubbles. linearLayoutAroundMsgContainer receives the
     * selection drawables, and the error and resend views carry the delivery state set at the end
     * of getView.
     */
    static class ViewHolderMsgMe extends ViewHolder {
        LinearLayout linearLayoutAroundMsgContainer;
        TextView singleMessage;
        TextView resendNotDelivered;
        LinearLayout errorlayout;
        TextView errormsg;
        ImageView resendIcone;

        RelativeLayout attachmentContainer;
        ImageView playButton, pauseButton;
        TextView currAudioText;
        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    /**
     * A peer row for a file attachment, with an inline audio player for audio files. It extends
     * ViewHolder directly, not ViewHolderPeer.
     *
     * Holder for one attachment inside a file row from a peer. It has the same lifecycle as
     * ViewHolderFileAttachMe.
     */
    static class ViewHolderFileAttachPeer extends ViewHolder {

        LinearLayout aroundMessageContainerFile;
        LinearLayout linearLayoutAroundMsgText;
        RelativeLayout audioPlayerLayout;

        TextView fileName;
        ShapeableImageView imageFile;
        ImageView fileIcone, audioFileIcon;
        TextView peerName;
        TextView singleMessage;
        TextView audioFileName;

        LinearLayout layoutFile;
        LinearLayout layoutBubbleFile;

        /**
         * The attachment this subrow shows; the share action reads its attached name and index to
         * find the stored file.
         */
        ChatMessageAttachment chatMessageAttachment;
        ImageView playButton, pauseButton;
        TextView currAudioText;
        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;

    }

    /**
     * The sender's own file attachment row. It adds the resend and error widgets to the fields of
     * the peer variant.
     *
     * Holder for one attachment inside a file row sent by the local user. A fresh instance is
     * built for every attachment on every bind and is never stored as a row tag. The anonymous
     * listeners are its only long-lived owners.
     *
     * File attachment holders. When another bubble is selected, their backgrounds and colours are
     * reset, but the long-press listeners here never highlight them.
     */
    static class ViewHolderFileAttachMe extends ViewHolder {

        LinearLayout aroundMessageContainerFile;
        LinearLayout linearLayoutAroundMsgText;
        RelativeLayout audioPlayerLayout;

        TextView fileName;
        ShapeableImageView imageFile;
        ImageView fileIcone, audioFileIcon;
        TextView peerName;
        TextView singleMessage;
        TextView audioFileName;
        TextView resendNotDelivered;
        LinearLayout errorlayout;
        TextView errormsg;
        ImageView resendIcone;

        LinearLayout layoutFile;
        LinearLayout layoutBubbleFile;
        /**
         * The attachment this subrow shows; the share action reads its attached name to find the
         * copy in the _files subfolder.
         */
        ChatMessageAttachment chatMessageAttachment;
        ImageView playButton, pauseButton;
        TextView currAudioText;
        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }



    /**
     * A team member's file attachment row. It has the same audio fields as the other attachment
     * holders.
     *
     * Holder for one attachment inside a file row from a team member. It has the same lifecycle as
     * ViewHolderFileAttachMe.
     */
    static class ViewHolderFileAttachTeam extends ViewHolder {

        LinearLayout aroundMessageContainerFile;
        LinearLayout linearLayoutAroundMsgText;
        RelativeLayout audioPlayerLayout;

        TextView fileName;
        ShapeableImageView imageFile;
        ImageView fileIcone, audioFileIcon;
        TextView peerName;
        TextView singleMessage;
        TextView audioFileName;

        LinearLayout layoutFile;
        LinearLayout layoutBubbleFile;
        ChatMessageAttachment chatMessageAttachment;

        ImageView playButton, pauseButton;
        TextView currAudioText;
        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    /**
     * Holder for my deleted messages; getView only fills the separator and the deletion time in
     * messageDetails.
     */
    static class ViewHolderDeletedMe extends ViewHolder {
        LinearLayout linearLayoutAroundMsgContainer;
        TextView singleMessage;
        ImageView deletedIcone;
    }

    /**
     * Holder for a peer's deleted message; it extends ViewHolderPeer so the common avatar code in
     * getView applies to it.
     */
    static class ViewHolderDeletedPeer extends ViewHolderPeer  {
        LinearLayout linearLayoutAroundMsgContainer;
        TextView singleMessage;
        TextView peerName;
        ImageView deletedIcone;
    }

    /**
     * Holder for call log entries not from a peer; manageCallMessage fills lengthText,
     * callTypeIcon and the details line.
     */
    static class ViewHolderCallMe extends ViewHolder {
        TextView infoText;
        TextView lengthText;
        ImageView callTypeIcon;
    }

    /**
     * Team call entry holder without avatar; teamMemberName holds the member's name from the
     * message.
     */
    static class ViewHolderCallTeam extends ViewHolder {
        TextView teamMemberName;
        TextView infoText;
        TextView lengthText;
        ImageView callTypeIcon;
    }

    /**
     * Peer call entry holder with avatar views, so the same-sender rule can hide the avatar on
     * repeated calls.
     */
    static class ViewHolderCallPeer extends ViewHolderPeer {
        TextView infoText;
        TextView lengthText;
        ImageView callTypeIcon;
    }

    static class ViewHolderFile extends ViewHolder {
        TextView chatNotificationText;
    }

    /**
     * Holder for channel notification rows; chatNotificationText receives the sentence from
     * getTextAboutChannelInfo.
     */
    static class ViewHolderNotifMe extends ViewHolder {

        RelativeLayout layoutFile;
        TextView fileNameTextView;
        TextView fileExtTextView;
        ImageView fileImageView;

        TextView chatNotificationText;
    }

}
