package com.cytanex.android.softphone.chat;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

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
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;

/**
 * Adapter for one conversation's timeline. Each message picks one of several row layouts: call
 * log, channel notification, deleted, file or text, each for me, peer or team member. Every layout
 * caches its holder under its own tag key, so a recycled row is reused only when it already
 * carries the holder for the same kind of row; otherwise a new row is inflated.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage>  {

    /**
     * The player started by the most recent play tap in an audio attachment. Before another
     * attachment starts, this one is paused if it is still playing, so these handlers never leave
     * two clips running together.
     */
    private PlayerAdapter mCurrentPlayerAdapter = null;
    /**
     * Play button of the attachment whose player is stored in mCurrentPlayerAdapter. It is
     * recorded together with the player on every play.
     */
    private ImageView mCurrentPlayButton = null;
    /**
     * Pause button of the same attachment as mCurrentPlayButton. It is recorded at the same
     * moment.
     */
    private ImageView mCurrentPauseButton = null;
    /**
     * Holder currently highlighted by a long press. Each long-press handler first restores the
     * normal background of this holder, according to its type, and only then replaces it. Without
     * that step the old highlight would stay on screen.
     */
    protected ViewHolder mSelectedViewHolder;
    /**
     * Activity used to start the support action mode and to read colors and drawables for the
     * selection highlight.
     */
    private AppCompatActivity mContext;
    /**
     * Action mode for the current selection. The first long press starts it. Later long presses
     * only invalidate it so it can refresh for the new selection.
     */
    private ActionMode mActionMode;

    /**
     * Holder for a channel notification row. It holds the notification text plus a file block.
     * Only the text and the date separator are bound here.
     */
    static class ViewHolderNotifMe extends ViewHolder {
        TextView chatNotificationText;
        TextView fileExtTextView;
        ImageView fileImageView;
        TextView fileNameTextView;
        RelativeLayout layoutFile;
    }

    /**
     * Holder for a call log entry from a peer outside the team. It inherits the sender picture,
     * initials, extension and card views from ViewHolderPeer.
     */
    static class ViewHolderCallPeer extends ViewHolderPeer {
        ImageView callTypeIcon;
        TextView infoText;
        TextView lengthText;
    }

    /**
     * Holder for a call log entry from a team member in a shared or text-enabled conversation. It
     * shows the member name instead of a contact picture.
     */
    static class ViewHolderCallTeam extends ViewHolder {
        ImageView callTypeIcon;
        TextView infoText;
        TextView lengthText;
        TextView teamMemberName;
    }

    /**
     * Holder for a call log entry placed by the local user.
     */
    static class ViewHolderCallMe extends ViewHolder {
        ImageView callTypeIcon;
        TextView infoText;
        TextView lengthText;
    }

    /**
     * Holder for a text message from a team member. Audio playback fields follow the same pattern
     * as the other audio-capable holders.
     */
    static class ViewHolderMsgTeam extends ViewHolder {
        RelativeLayout attachmentContainer;
        LinearLayout bubbleLayout;
        TextView currAudioText;
        ImageView pauseButton;
        ImageView playButton;
        PlayerAdapter playerAdapter;
        SeekBar seekbarAudio;
        TextView singleMessage;
        TextView teamMemberName;
        /**
         * Set while the user drags the seek bar.
         */
        boolean userIsSeeking = false;
        /**
         * False until the first play tap has created the player, wired the seek bar and loaded the
         * media. Clearing it makes the next play tap set everything up again.
         */
        boolean adapterInitialized = false;
    }

    /**
     * Holder for a text message from a peer who is not shown as a team member.
     */
    static class ViewHolderMsgPeer extends ViewHolderPeer {
        RelativeLayout attachmentContainer;
        TextView currAudioText;
        LinearLayout errorlayout;
        TextView errormsg;
        LinearLayout linearLayoutAroundMsgContainer;
        ImageView pauseButton;
        TextView peerName;
        ImageView playButton;
        PlayerAdapter playerAdapter;
        SeekBar seekbarAudio;
        TextView singleMessage;
        boolean userIsSeeking = false;
        /**
         * getView clears this on every bind, because a recycled holder may now show a different
         * message.
         */
        boolean adapterInitialized = false;
    }

    /**
     * Holder for a deleted message from a peer. It shows "<name> <deleted text>" and the deletion
     * time.
     */
    static class ViewHolderDeletedPeer extends ViewHolderPeer {
        ImageView deletedIcone;
        LinearLayout linearLayoutAroundMsgContainer;
        TextView peerName;
        TextView singleMessage;
    }

    /**
     * Holder for a deleted message sent by the local user. Only the date separator and the
     * deletion time are bound.
     */
    static class ViewHolderDeletedMe extends ViewHolder {
        ImageView deletedIcone;
        LinearLayout linearLayoutAroundMsgContainer;
        TextView singleMessage;
    }

    /**
     * Holder for one attachment inside a file row sent by the local user. A fresh instance is
     * built for every attachment on every bind and is never stored as a row tag. The anonymous
     * listeners are its only long-lived owners.
     */
    static class ViewHolderFileAttachMe extends ViewHolder {
        LinearLayout aroundMessageContainerFile;
        ImageView audioFileIcon;
        TextView audioFileName;
        RelativeLayout audioPlayerLayout;
        /**
         * The attachment this sub-view shows. It is captured so the selection and download
         * handlers can reach it later.
         */
        ChatMessageAttachment chatMessageAttachment;
        TextView currAudioText;
        LinearLayout errorlayout;
        TextView errormsg;
        ImageView fileIcone;
        TextView fileName;
        ShapeableImageView imageFile;
        LinearLayout layoutBubbleFile;
        LinearLayout layoutFile;
        LinearLayout linearLayoutAroundMsgText;
        ImageView pauseButton;
        TextView peerName;
        ImageView playButton;
        PlayerAdapter playerAdapter;
        ImageView resendIcone;
        TextView resendNotDelivered;
        SeekBar seekbarAudio;
        TextView singleMessage;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    /**
     * Holder for one attachment inside a file row from a team member. It has the same lifecycle as
     * ViewHolderFileAttachMe.
     */
    static class ViewHolderFileAttachTeam extends ViewHolder {
        LinearLayout aroundMessageContainerFile;
        ImageView audioFileIcon;
        TextView audioFileName;
        RelativeLayout audioPlayerLayout;
        ChatMessageAttachment chatMessageAttachment;
        TextView currAudioText;
        ImageView fileIcone;
        TextView fileName;
        ShapeableImageView imageFile;
        LinearLayout layoutBubbleFile;
        LinearLayout layoutFile;
        LinearLayout linearLayoutAroundMsgText;
        ImageView pauseButton;
        TextView peerName;
        ImageView playButton;
        PlayerAdapter playerAdapter;
        SeekBar seekbarAudio;
        TextView singleMessage;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    /**
     * Holder for one attachment inside a file row from a peer. It has the same lifecycle as
     * ViewHolderFileAttachMe.
     */
    static class ViewHolderFileAttachPeer extends ViewHolder {
        LinearLayout aroundMessageContainerFile;
        ImageView audioFileIcon;
        TextView audioFileName;
        RelativeLayout audioPlayerLayout;
        ChatMessageAttachment chatMessageAttachment;
        TextView currAudioText;
        ImageView fileIcone;
        TextView fileName;
        ShapeableImageView imageFile;
        LinearLayout layoutBubbleFile;
        LinearLayout layoutFile;
        LinearLayout linearLayoutAroundMsgText;
        ImageView pauseButton;
        TextView peerName;
        ImageView playButton;
        PlayerAdapter playerAdapter;
        SeekBar seekbarAudio;
        TextView singleMessage;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    /**
     * Fields shared by every row kind. chatMessage is rebound on every getView. messageDetails is
     * the line that addRowClickListener shows and hides.
     */
    static class ViewHolder {
        ChatMessage chatMessage;
        TextView dateSeparator;
        TextView messageDetails;
    }

    /**
     * Sized once, from getCount(), on the first call to getView.
     */
    private int[] mRowStates;

    /**
     * Builds or reuses the row for a position. The order of the checks decides the layout: call
     * log, then channel notification, then deleted, then file, then plain text. For example, a
     * deleted message that is also a call log still gets a call log layout. The second half binds
     * data in a similar order and returns early for notifications, deleted rows, file rows and
     * call logs.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //determing the view
        LayoutInflater inflater;
        // Allocated lazily here, on the first call.
        if (mRowStates == null) {
            mRowStates = new int[getCount()];
        }
        View rowView = convertView;
        ViewHolder viewHolder;
        ChatMessage item = this.getItem(position);

        final ChatMessage chatMessageObj = item;
        // A row uses a team layout only when the user is logged into UCaaS, the conversation is a
        // shared chat or text-enabled conversation, and the sender is marked as a team member. Any
        // other peer message uses the peer layout.
        boolean isTeamMsg = false;
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            // The conversation is looked up again on every bind. A change of conversation type
            // therefore shows up the next time the row is drawn.
            AUIConversation conv = ChatModelHelper.getInstance().getAUIConversation(chatMessageObj.conversationID);
            if (conv instanceof UIUCaaSSharedChat || (conv instanceof UIUCaaSTextEnabled)) {
                isTeamMsg = true;
            }
        }
        if (item.callLogType != null) {
            if (item.isFromPeer) {
                if (isTeamMsg && item.isFromTeamMember) {
                    // A recycled view is reused only if it carries a holder under this exact key.
                    // A null tag means it was built for another row kind, so a new row is inflated
                    // and tagged.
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
                    // Peer call log layout. It binds the contact card views and the circle shown
                    // while the card is being pressed.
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
                // Call log placed by the local user. There is no sender block.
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
            // Every notification row uses the same "me" layout, whoever the sender is.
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
            if (item.isFromPeer) {
                // Deleted message from a peer. It keeps the sender card and name views so that
                // they can be handled by manageDateSeparator later on.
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
            if (item.isFromPeer) {
                if ((isTeamMsg && item.isFromTeamMember)) {
                    // Team file row. It binds the member name as well as the attachment container.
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

                // File row sent by the local user. It binds the error and resend views as well as
                // the attachment container.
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

            // Plain text rows. They are the fallback when no earlier check matched.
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

                // Text sent by the local user. It binds the error, resend and audio views used by
                // the send-status block at the end of getView.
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

        // Bound before any early return, so the holder always refers to the message now on screen.
        viewHolder.chatMessage = item;
        String fromNumber = item.fromNumber;
        // A message with no sender number returns here with only chatMessage bound. No text,
        // listeners or date separator are set for it.
        if (fromNumber == null) {
            return rowView;
        }
        // A number shorter than 6 characters is treated as an internal extension and gets the
        // company number and a comma in front. For example, company "5551234" and sender "204"
        // give "5551234,204". This prefixed form is only used for the picture and company-ID
        // lookups below.
        if (fromNumber.length() < 6) {
            String cpnyID = RESTFulHelper.getInstance().getCentrexCompanyNumber();
            fromNumber = cpnyID + "," + fromNumber;
        }

        // Short label for the extension field. It is built from the raw item.fromNumber, not from
        // the prefixed value above.
        String reducedNbr = null;
        // A short number is already an extension, so it is shown as it is. For example, "204"
        // gives "204".
        if (item.fromNumber.length() < 6) {
            reducedNbr = item.fromNumber;
        } else {
            // A long number of the form "<company>,<ext>" is cut down to "<ext>" only when
            // <company> matches the user's own company. For example, "5551234,204" gives "204"
            // when the own company is "5551234", and stays null when it is a different company.
            if (item.fromNumber.contains(",")) {
                String bosCpny = item.fromNumber.split(",")[0];
                String cpnyID = RESTFulHelper.getInstance().getCentrexCompanyNumber();
                boolean isBosPeer = bosCpny.equals(cpnyID);
                if (isBosPeer) {
                    reducedNbr = item.fromNumber.split(",")[1];
                }
            }
        }

        // Attached before the early returns, so every row kind can toggle its detail line on tap.
        // Generic file attachments later replace this listener with their own row click handler.
        addRowClickListener(rowView, viewHolder);

        //manage notifications
        if (item.channelInfo != null) {
            ((ViewHolderNotifMe) viewHolder).chatNotificationText.setText(getTextAboutChannelInfo(item));
            ((ViewHolderNotifMe) viewHolder).chatNotificationText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            // Notification rows end here. Only the text and the date separator are bound.
            manageDateSeparator(item, position, ((ViewHolderNotifMe) viewHolder).dateSeparator, null, null, null, null);
            return rowView;
        } else {
            if (viewHolder instanceof ViewHolderNotifMe) {
                ViewHolderNotifMe viewHolderNotifMe = (ViewHolderNotifMe) viewHolder;
                viewHolderNotifMe.chatNotificationText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
                manageDateSeparator(item, position, ((ViewHolderNotifMe) viewHolder).dateSeparator, null, null, null, null);
                return rowView;
            }
            // Deleted rows of the local user end here: the date separator plus "<deleted
            // label><hour>" built from deletedTimeStamp, not from the send time.
            if (viewHolder instanceof ViewHolderDeletedMe) {
                manageDateSeparator(item, position, ((ViewHolderDeletedMe) viewHolder).dateSeparator, null, null, null, null);
                ((ViewHolderDeletedMe) viewHolder).messageDetails.setText(this.getString("delete_message_time") + computeHourString(item.deletedTimeStamp));
                return rowView;
            }
        }

        //check if shared team message
        boolean isSharedTeamMsg = false;
        // The same test as isTeamMsg. It decides whether the peer header block below is skipped
        // for team members.
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            AUIConversation conv = ChatModelHelper.getInstance().getAUIConversation(chatMessageObj.conversationID);
            if (conv instanceof UIUCaaSSharedChat || (conv instanceof UIUCaaSTextEnabled)) {
                isSharedTeamMsg = true;
            }
        }


        if (item.isFromPeer) {
            // Team members get their name from the team branch further down, so the contact card
            // is not bound here.
            if (isSharedTeamMsg && item.isFromTeamMember) {
                //The team name/initial is set below ... among item properties
            } else {
                // The cleaned form of the prefixed number is used for the picture, the company-ID
                // check and the comparison with fromOrig.
                String fromNumberClean = ChatHelper.getInstance().getCleanNumber(fromNumber);
                ((ViewHolderPeer) viewHolder).contactExtension.setVisibility(View.VISIBLE);
                ((ViewHolderPeer) viewHolder).contact_cardView.setVisibility(View.VISIBLE);

                // The card and extension are made visible first, because a recycled row may have
                // hidden them.
                RBBUtils.applySmallUserPicture(getContext(), ((ViewHolderPeer) viewHolder).contactPhoto, ((ViewHolderPeer) viewHolder).contact_cardView, ((ViewHolderPeer) viewHolder).contactInitials, fromNumberClean, ((ViewHolderPeer) viewHolder).expandStateCircle);
                // Only company numbers show an extension. Others keep the field INVISIBLE so the
                // layout keeps its width.
                if (PushAppHelper.getInstance().isCompanyID(fromNumberClean)) {
                    // With no fromOrig, or a fromOrig equal to the clean number, the reduced
                    // extension is shown as it is. That value can be null when the company does
                    // not match.
                    if (chatMessageObj.fromOrig == null || chatMessageObj.fromOrig.equals(fromNumberClean)) {
                        ((ViewHolderPeer) viewHolder).contactExtension.setText(reducedNbr);
                    } else {
                        //check if we can display the complient number on peer.
                        String extension = "x" + reducedNbr;
                        // Otherwise the company contact is looked up by "x" plus the extension,
                        // for example "x204", and the label of the phone that matches fromOrig is
                        // shown. If no contact is found, the text is left unchanged.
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
                    // A long press on the sender card logs the press, then starts a call. It
                    // prefers fromOrig when present and falls back to fromNumber. The log is
                    // tagged "Centrex" or "Personnal" according to the company-ID check on the
                    // same number.
                    @Override
                    public boolean onLongClick(View v) {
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
                        // Returning true consumes the long press, so the plain click listener does
                        // not also fire for it.
                        return true;
                    }
                });
                ((ViewHolderPeer) viewHolder).contact_cardView.setOnClickListener(new View.OnClickListener() {
                    // A plain tap on the card only logs the press. It starts no call.
                    @Override
                    public void onClick(View v) {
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
                    // Shows the press-state circle and overlay on ACTION_DOWN and hides them on
                    // ACTION_UP.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            ((ViewHolderPeer) viewHolder).expandStateCircle.setVisibility(View.GONE);
                            ((ViewHolderPeer) viewHolder).fakeViewExpandedstate.setVisibility(View.GONE);

                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            ((ViewHolderPeer) viewHolder).expandStateCircle.setVisibility(View.VISIBLE);
                            ((ViewHolderPeer) viewHolder).fakeViewExpandedstate.setVisibility(View.VISIBLE);

                        }
                        // Returning false leaves the event unconsumed, so the click and long-click
                        // listeners on the card still receive it.
                        return false;
                    }
                });


                // The sender name is shown above the bubble only for channel messages. For other
                // messages the field is set to GONE on every bind, so a recycled row does not keep
                // a stale name.
                String callerName;
                callerName = item.fromName;
                // The recycled holder may now show a different message. Clearing the flag makes
                // the next play tap rebuild the player for this message.
                if (viewHolder instanceof ViewHolderMsgPeer) {
                    ((ViewHolderMsgPeer) viewHolder).adapterInitialized = false;
                    ((ViewHolderMsgPeer) viewHolder).peerName.setVisibility(View.GONE);

                    ((ViewHolderMsgPeer) viewHolder).peerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

                    // Channel messages show who wrote them, since several people post in one
                    // thread.
                    if (item.isChannel) {
                        ((ViewHolderMsgPeer) viewHolder).peerName.setText(callerName);
                        ((ViewHolderMsgPeer) viewHolder).peerName.setVisibility(View.VISIBLE);
                    }


                } else if (viewHolder instanceof ViewHolderDeletedPeer) {
                    ((ViewHolderDeletedPeer) viewHolder).singleMessage.setText(callerName + " " + getString("deleted_timeline"));
                    ((ViewHolderDeletedPeer) viewHolder).peerName.setVisibility(View.GONE);
                    ((ViewHolderDeletedPeer) viewHolder).peerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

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
        // File rows rebuild every attachment sub-view on every bind and always return at the end
        // of this block.
        if (item._type == ChatMessageType.FILE) {
            if (viewHolder instanceof ViewHolderFilePeer) {
                ViewHolderFilePeer finalHolder = ((ViewHolderFilePeer) viewHolder);
                // Clears the sub-views left by the message the row showed before. Without this,
                // attachments from earlier binds would pile up in a recycled row.
                finalHolder.subListFile.removeAllViews();

                // One sub-view per attachment, in list order. An empty list leaves the container
                // empty, while the date and time are still bound below.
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

                    // All parts start hidden. Exactly one is then shown: the text bubble, the
                    // image, the audio player or the generic file block.
                    viewHolderFileAttachPeer.audioPlayerLayout.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.imageFile.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.layoutFile.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.linearLayoutAroundMsgText.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.aroundMessageContainerFile.setVisibility(View.GONE);
                    viewHolderFileAttachPeer.chatMessage = item;
                    // An attachment with a message is shown as a text bubble. It has no file
                    // handling; a long press only selects it.
                    if (chatMessageAttachment.message != null) {
                        viewHolderFileAttachPeer.linearLayoutAroundMsgText.setVisibility(View.VISIBLE);
                        viewHolderFileAttachPeer.singleMessage.setText(chatMessageAttachment.message);
                        viewHolderFileAttachPeer.linearLayoutAroundMsgText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                // Restores the normal look of the previous selection. Each holder
                                // type has its own bubble drawable and its own set of views to
                                // reset. Team attachments use the team bubble; the other
                                // attachment holders use the peer bubble.
                                if (mSelectedViewHolder != null) {
                                    if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                                        ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                                    } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                                        ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                    } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                                        ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                    } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                    } else if (mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                    } else if (mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                    }
                                }

                                // The new selection is stored before the action mode is started or
                                // refreshed, so the action mode callback sees this holder.
                                mSelectedViewHolder = viewHolderFileAttachPeer;
                                if (mActionMode == null) {
                                    // start Action Mode
                                    mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                } else {
                                    mActionMode.invalidate();
                                }

                                // Highlights the selected text bubble with the "off" variant of
                                // the peer bubble.
                                if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                                    ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                }
                                return true;
                            }
                        });

                    } else {

                        // The extension is the text after the last '.', in upper case. For
                        // example, "Scan.final.jpeg" gives "JPEG". A name without a dot gives the
                        // whole name in upper case, so it falls through to the generic file
                        // branch.
                        String end = chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.') + 1).toUpperCase();
                        // Only these image extensions get an inline preview. Only the audio
                        // extensions on the next line get the player. Anything else is shown as a
                        // generic file.
                        boolean itsAImage = (end.equals("PNG") || end.equals("JPEG") || end.equals("JPG") || end.equals("BMP"));
                        boolean itsAnAudio = (end.equals("WAV") || end.equals("MP3") || end.equals("OGG"));

                        if (itsAImage) {
                            // if file already exist in folder preview , just load it

                            String nameFilePreview = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile + "_preview";
                            // Preview path: <files
                            // dir>/conversation/<conversationID>/<baseFilesname>.file<indexFile>_preview.
                            // For example, base "m42" and index 1 give "m42.file1_preview".
                            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                            File filewithpath = new File(folder.getPath() + File.separator + nameFilePreview);

                            // Drawable.createFromPath gives null when the file cannot be read or
                            // decoded. In that case the image view is left without a drawable,
                            // unless the existence check below replaces it.
                            viewHolderFileAttachPeer.imageFile.setImageDrawable(Drawable.createFromPath(filewithpath.getPath()));

                            // When no preview file exists, a gallery placeholder is shown instead.
                            if (!filewithpath.exists()) {

                                viewHolderFileAttachPeer.imageFile.setImageResource(R.drawable.ic_button_gallery_off_1);
                            }
                            viewHolderFileAttachPeer.imageFile.setVisibility(View.VISIBLE);
                            viewHolderFileAttachPeer.linearLayoutAroundMsgText.setVisibility(View.GONE);
                            // A tap opens the full file once it is downloaded. Otherwise it only
                            // asks for the download, and the user has to tap again after it
                            // arrives.
                            viewHolderFileAttachPeer.imageFile.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                    // The two-argument check and download used here address the
                                    // file as "<baseFilesname>.file<indexFile>" in the
                                    // conversation folder.
                                    if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {

                                        try {
                                            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                                            File filewithpath = new File(folder.getPath() + File.separator + nameFile);
                                            // The extension is passed with its dot, for example
                                            // ".jpg". A failure to open the file is printed and
                                            // not rethrown.
                                            RBBUtils.openFile(getContext(), filewithpath, chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");


                                    }


                                }
                            });
                            // A long press starts the download if needed, so the file can be ready
                            // for the action mode commands, and then selects the image.
                            viewHolderFileAttachPeer.imageFile.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {

                                    String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                    if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");
                                    }


                                    // Restores the previous selection, as in the text long-press
                                    // handler above.
                                    if (mSelectedViewHolder != null) {
                                        if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                                            ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                                        } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                                            ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                        } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                                            ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                        } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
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
                                    mSelectedViewHolder = viewHolderFileAttachPeer;
                                    if (mActionMode == null) {
                                        // start Action Mode
                                        mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                    } else {
                                        mActionMode.invalidate();
                                    }

                                    // An image shows it is selected through a foreground overlay
                                    // rather than a background.
                                    if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(getContext().getDrawable(R.drawable.image_overlay));
                                    }

                                    return true;
                                }
                            });

                        } else {
                            if (itsAnAudio) {
                                viewHolderFileAttachPeer.audioPlayerLayout.setVisibility(View.VISIBLE);
                                viewHolderFileAttachPeer.aroundMessageContainerFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachPeer.audioFileName.setText(chatMessageAttachment.attachedFilename);
                                // The play button's tag carries the original file name.
                                viewHolderFileAttachPeer.playButton.setTag(chatMessageAttachment.attachedFilename);

                                // init seekbar
                                viewHolderFileAttachPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                                // The thumb and the progress are tinted orange with SRC_ATOP.
                                viewHolderFileAttachPeer.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                                viewHolderFileAttachPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);

                                // Play tap: ask for the download if the file is missing, pause any
                                // other player, set up this player on first use, then play and
                                // record it as the current one.
                                viewHolderFileAttachPeer.playButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        // Audio uses the three-argument check and the
                                        // four-argument download that also pass the original file
                                        // name. This differs from the image and generic file
                                        // handlers.
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {


                                            // Set before the download request is made.
                                            setIsGetMessageFile(true);

                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, nameFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);

                                        }

                                        // Only one clip plays at a time. The previously started
                                        // player is paused if it is still running.
                                        if (mCurrentPlayerAdapter != null) {
                                            if (mCurrentPlayerAdapter.isPlaying()) {
                                                mCurrentPlayerAdapter.pause();
                                            }
                                        }


                                        // The player, the seek bar wiring and the media load
                                        // happen only on the first play after a bind. Later taps
                                        // only resume.
                                        if (!viewHolderFileAttachPeer.adapterInitialized) {
                                            initializePlaybackController(viewHolderFileAttachPeer, viewHolderFileAttachPeer.playButton.getContext());
                                            initializeSeekbar(viewHolderFileAttachPeer);
                                            viewHolderFileAttachPeer.playerAdapter.loadMedia(chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename, chatMessageAttachment.mParentMessage.conversationID);
                                            viewHolderFileAttachPeer.adapterInitialized = true;
                                        }
                                        viewHolderFileAttachPeer.playerAdapter.play();
                                        // Recorded so that the next play tap in any row can pause
                                        // this clip.
                                        mCurrentPlayerAdapter = viewHolderFileAttachPeer.playerAdapter;
                                        mCurrentPauseButton = viewHolderFileAttachPeer.pauseButton;
                                        mCurrentPlayButton = viewHolderFileAttachPeer.playButton;
                                        // INVISIBLE rather than GONE keeps the button's space, so
                                        // swapping play and pause does not shift the layout.
                                        viewHolderFileAttachPeer.playButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachPeer.pauseButton.setVisibility(View.VISIBLE);

                                    }
                                });

                                // Pause only swaps the buttons and pauses this attachment's
                                // player. The current-player fields are left as they are.
                                viewHolderFileAttachPeer.pauseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewHolderFileAttachPeer.playButton.setVisibility(View.VISIBLE);
                                        viewHolderFileAttachPeer.pauseButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachPeer.playerAdapter.pause();
                                    }
                                });
                                // Tapping the bubble toggles playback, using the play button's
                                // visibility as the state: visible means paused, so start; hidden
                                // means playing, so pause.
                                viewHolderFileAttachPeer.linearLayoutAroundMsgText.setOnClickListener(new View.OnClickListener() {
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
                                // Generic file: only its name and icon are shown.
                                viewHolderFileAttachPeer.layoutFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachPeer.fileName.setText(chatMessageAttachment.attachedFilename);

                                // This listener goes on the whole row, not on the attachment view.
                                // It replaces the toggle listener set by addRowClickListener. With
                                // several generic attachments, the last one bound handles taps on
                                // the row.
                                rowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the file once downloaded. Otherwise it only asks
                                        // for the download, with the same naming as the image tap.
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


                                // Also set on the whole row. The last generic attachment bound
                                // owns the long press.
                                rowView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {

                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");
                                        }

                                        if (mSelectedViewHolder != null) {
                                            if (mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(null);
                                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                            }

                                        }

                                        mSelectedViewHolder = finalHolder;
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

                    // Added last, after every view and listener of the sub-view is set.
                    finalHolder.subListFile.addView(rowViewForComponent);
                }
                // Peer and team file rows show only the hour in the detail line. The local user's
                // file rows also show a size.
                finalHolder.messageDetails.setText(computeHourString(item.getTimestampMSec()));
                manageDateSeparator(item, position, finalHolder.dateSeparator, null, null, null, null);
            } else if (viewHolder instanceof ViewHolderFileTeam) {
                ViewHolderFileTeam finalHolder = ((ViewHolderFileTeam) viewHolder);
                // Team file rows name the member above the attachments.
                finalHolder.teamMemberName.setText(item.fromName);
                // Clears the sub-views from the previous bind, as in the peer case.
                finalHolder.subListFile.removeAllViews();

                for (ChatMessageAttachment chatMessageAttachment : item.chatMessageAttachments) {
                    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

                    viewHolderFileAttachTeam.audioPlayerLayout.setVisibility(View.GONE);
                    viewHolderFileAttachTeam.imageFile.setVisibility(View.GONE);
                    viewHolderFileAttachTeam.layoutFile.setVisibility(View.GONE);
                    viewHolderFileAttachTeam.linearLayoutAroundMsgText.setVisibility(View.GONE);
                    viewHolderFileAttachTeam.aroundMessageContainerFile.setVisibility(View.GONE);
                    // Same four-way choice as for peer attachments. Team items use the team bubble
                    // drawables.
                    if (chatMessageAttachment.message != null) {
                        viewHolderFileAttachTeam.linearLayoutAroundMsgText.setVisibility(View.VISIBLE);
                        viewHolderFileAttachTeam.singleMessage.setText(chatMessageAttachment.message);
                        viewHolderFileAttachTeam.linearLayoutAroundMsgText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                // Restores the previous selection according to its holder type
                                // before switching to this one.
                                if (mSelectedViewHolder != null) {
                                    if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                                        ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                                    } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                                        ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                    } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                                        ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                    } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                    } else if (mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                    } else if (mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                    }
                                }

                                mSelectedViewHolder = viewHolderFileAttachTeam;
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

                        // Same extension rule as above: the text after the last '.', in upper
                        // case.
                        String end = chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.') + 1).toUpperCase();
                        boolean itsAImage = (end.equals("PNG") || end.equals("JPEG") || end.equals("JPG") || end.equals("BMP"));
                        boolean itsAnAudio = (end.equals("WAV") || end.equals("MP3") || end.equals("OGG"));

                        if (itsAImage) {
                            // if file already exist in folder preview , just load it

                            String nameFilePreview = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile + "_preview";
                            // Same preview path rule as for peer images: <files
                            // dir>/conversation/<conversationID>/<base>.file<index>_preview.
                            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                            File filewithpath = new File(folder.getPath() + File.separator + nameFilePreview);

                            viewHolderFileAttachTeam.imageFile.setImageDrawable(Drawable.createFromPath(filewithpath.getPath()));

                            // The placeholder replaces a missing preview.
                            if (!filewithpath.exists()) {

                                viewHolderFileAttachTeam.imageFile.setImageResource(R.drawable.ic_button_gallery_off_1);

                            }
                            viewHolderFileAttachTeam.imageFile.setVisibility(View.VISIBLE);
                            viewHolderFileAttachTeam.linearLayoutAroundMsgText.setVisibility(View.GONE);

                            // Opens the downloaded file, or only requests it. This is the same
                            // two-argument naming as for peer images.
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

                            // Requests the download if missing, then moves the selection to this
                            // team image.
                            viewHolderFileAttachTeam.imageFile.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {

                                    String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                    if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");
                                    }

                                    // Restores the previous selection according to its type.
                                    if (mSelectedViewHolder != null) {
                                        if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                                            ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                                        } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                                            ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                        } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                                            ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                        } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                            ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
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

                                    mSelectedViewHolder = viewHolderFileAttachTeam;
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
                            if (itsAnAudio) {
                                viewHolderFileAttachTeam.audioPlayerLayout.setVisibility(View.VISIBLE);
                                viewHolderFileAttachTeam.aroundMessageContainerFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachTeam.audioFileName.setText(chatMessageAttachment.attachedFilename);
                                viewHolderFileAttachTeam.playButton.setTag(chatMessageAttachment.attachedFilename);

                                // init seekbar
                                viewHolderFileAttachTeam.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                                viewHolderFileAttachTeam.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                                viewHolderFileAttachTeam.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);

                                // Same play sequence as for peer audio: download if needed, pause
                                // the current clip, set up on first use, play, record as current.
                                viewHolderFileAttachTeam.playButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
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


                                        // The setup runs only once per bind of this sub-view.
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

                                // Pause swaps the buttons and pauses only this player.
                                viewHolderFileAttachTeam.pauseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewHolderFileAttachTeam.playButton.setVisibility(View.VISIBLE);
                                        viewHolderFileAttachTeam.pauseButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachTeam.playerAdapter.pause();
                                    }
                                });
                                // Bubble tap toggles play and pause, based on the play button's
                                // visibility.
                                viewHolderFileAttachTeam.linearLayoutAroundMsgText.setOnClickListener(new View.OnClickListener() {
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
                                // Generic team file: its row-level click and long-press listeners
                                // replace the earlier ones, as in the peer case.
                                viewHolderFileAttachTeam.layoutFile.setVisibility(View.VISIBLE);
                                viewHolderFileAttachTeam.fileName.setText(chatMessageAttachment.attachedFilename);

                                // Opens the file if downloaded, otherwise requests it.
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


                                // Requests the download if missing, then selects. The last generic
                                // attachment bound owns the row's long press.
                                rowView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {

                                        String nameFile = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile;
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, nameFile)) {
                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "");
                                        }

                                        if (mSelectedViewHolder != null) {
                                            if (mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).imageFile.setForeground(null);
                                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                            }

                                        }

                                        mSelectedViewHolder = finalHolder;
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
                // Detail line with the hour only.
                finalHolder.messageDetails.setText(computeHourString(item.getTimestampMSec()));
                manageDateSeparator(item, position, finalHolder.dateSeparator, null, null, null, null);
            } else if (viewHolder instanceof ViewHolderFileMe) {
                ViewHolderFileMe finalHolder = ((ViewHolderFileMe) viewHolder);
                // Clears the sub-views from the previous bind before rebuilding them.
                finalHolder.subListFile.removeAllViews();

                // Attachments sent by the local user also bind the error and resend views of each
                // sub-view.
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
                    // A text part is selectable by long press only.
                    if (chatMessageAttachment.message != null) {
                        viewHolderFileAttachMe.linearLayoutAroundMsgText.setVisibility(View.VISIBLE);
                        viewHolderFileAttachMe.singleMessage.setText(chatMessageAttachment.message);
                        viewHolderFileAttachMe.linearLayoutAroundMsgText.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                // Restores the previous selection according to its type before
                                // replacing it.
                                if (mSelectedViewHolder != null) {
                                    if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                                        ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                                    } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                                        ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                    } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                                        ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                    } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                        ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                    } else if (mSelectedViewHolder instanceof ViewHolderFileAttachPeer) {
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                        ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                    } else if (mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                        ((ViewHolderFileAttachTeam) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                    }
                                }

                                mSelectedViewHolder = viewHolderFileAttachMe;
                                if (mActionMode == null) {
                                    // start Action Mode
                                    mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                } else {
                                    mActionMode.invalidate();
                                }

                                // The selected text part of the local user is drawn with the "off"
                                // peer bubble.
                                if (mSelectedViewHolder != null && mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                    ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                }
                                return true;
                            }
                        });

                    } else {

                        // Same extension rule: the text after the last '.', in upper case.
                        String end = chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.') + 1).toUpperCase();
                        boolean itsAImage = (end.equals("PNG") || end.equals("JPEG") || end.equals("JPG") || end.equals("BMP"));
                        boolean itsAnAudio = (end.equals("WAV") || end.equals("MP3") || end.equals("OGG"));

                        if (itsAImage) {
                            // if file already exist in folder preview , just load it

                            String nameFilePreview = chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile + "_preview";

                            // Preview folder, the same as for the peer and team cases.
                            File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);
                            // Downloaded files of this message are kept under their original names
                            // in "<baseFilesname>_files" inside the conversation folder. For
                            // example, base "m42" and the file "photo.jpg" give
                            // conversation/<id>/m42_files/photo.jpg.
                            File folderFiles = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID + File.separator + chatMessageAttachment.baseFilesname + "_files");

                            File filewithpath = new File(folder.getPath() + File.separator + nameFilePreview);

                            viewHolderFileAttachMe.imageFile.setImageDrawable(Drawable.createFromPath(filewithpath.getPath()));
                            // The placeholder is shown when no preview exists.
                            if (!filewithpath.exists()) {
                                viewHolderFileAttachMe.imageFile.setImageResource(R.drawable.ic_button_gallery_off_1);
                            }
                            viewHolderFileAttachMe.imageFile.setVisibility(View.VISIBLE);
                            viewHolderFileAttachMe.linearLayoutAroundMsgText.setVisibility(View.GONE);

                            // Unlike the peer and team handlers, this one opens the file from the
                            // "_files" folder under its original name.
                            viewHolderFileAttachMe.imageFile.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    String baseFilesname = chatMessageAttachment.baseFilesname;
                                    int index = chatMessageAttachment.indexFile;
                                    // The three-argument check is used here, matching the
                                    // four-argument download below that passes the original name.
                                    if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {
                                        try {
                                            RBBUtils.openFile(getContext(), new File(folderFiles.getPath() + File.separator + chatMessageAttachment.attachedFilename), chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // The flag is set before asking for the file.
                                        setIsGetMessageFile(true);
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);
                                        try {
                                            // An open is attempted right after the request. If the
                                            // file has not arrived yet, any exception is printed
                                            // and the tap has no further effect.
                                            RBBUtils.openFile(getContext(), new File(folderFiles.getPath() + File.separator + chatMessageAttachment.attachedFilename), chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }


                                }
                            });

                            // Requests the download if missing, then selects the image with an
                            // overlay.
                            viewHolderFileAttachMe.imageFile.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {

                                    String baseFilesname = chatMessageAttachment.baseFilesname;
                                    int index = chatMessageAttachment.indexFile;
                                    if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {
                                        setIsGetMessageFile(true);
                                        ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);
                                    }
                                    // Restores the previous selection according to its type.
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

                                // Same play sequence as the other audio handlers.
                                viewHolderFileAttachMe.playButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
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


                                        // The setup runs only once per bind of this sub-view.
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

                                // Pause swaps the buttons and pauses only this player.
                                viewHolderFileAttachMe.pauseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        viewHolderFileAttachMe.playButton.setVisibility(View.VISIBLE);
                                        viewHolderFileAttachMe.pauseButton.setVisibility(View.INVISIBLE);
                                        viewHolderFileAttachMe.playerAdapter.pause();
                                    }
                                });
                                // Bubble tap toggles playback, based on the play button's
                                // visibility.
                                viewHolderFileAttachMe.linearLayoutAroundMsgText.setOnClickListener(new View.OnClickListener() {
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

                                // Row-level tap for a generic file sent by the local user. It
                                // replaces the detail toggle from addRowClickListener.
                                rowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String baseFilesname = chatMessageAttachment.baseFilesname;
                                        int index = chatMessageAttachment.indexFile;
                                        if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {
                                            try {
                                                File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessageAttachment.mParentMessage.conversationID);

                                                // The doubled separator is collapsed when File
                                                // normalizes the path, so this opens
                                                // <folder>/<base>_files/<original name>, the same
                                                // place as the image tap.
                                                RBBUtils.openFile(getContext(), new File(folder.getPath() + File.separator + File.separator + chatMessageAttachment.baseFilesname + "_files" + File.separator + chatMessageAttachment.attachedFilename), chatMessageAttachment.attachedFilename.substring(chatMessageAttachment.attachedFilename.lastIndexOf('.')));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Requests the file with its original name, then tries
                                            // to open it at once. Any exception is printed.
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


                                // Requests the download if missing, then selects this attachment.
                                // The last generic attachment bound owns the row's long press.
                                rowView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {

                                        String baseFilesname = chatMessageAttachment.baseFilesname;
                                        int index = chatMessageAttachment.indexFile;
                                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname, chatMessageAttachment.attachedFilename)) {
                                            setIsGetMessageFile(true);
                                            ConversationHelper.getInstance().getMessageFile(chatMessageAttachment.mParentMessage.conversationID, chatMessageAttachment.baseFilesname + ".file" + chatMessageAttachment.indexFile, chatMessageAttachment.attachedFileSize + "", chatMessageAttachment.attachedFilename);
                                        }
                                        if (mSelectedViewHolder != null) {
                                            if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                                                ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                                ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                                ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
                                                ((ViewHolderFileAttachMe) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                                ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                            }

                                        }

                                        mSelectedViewHolder = viewHolderFileAttachMe;
                                        if (mActionMode == null) {
                                            // start Action Mode
                                            mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                                        } else {
                                            mActionMode.invalidate();
                                        }

                                        // Selected generic files get the "off" bubble, white text
                                        // and the active attach icon.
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
                    // Detail line of the form "<size of the first attachment>, <hour>". It is
                    // rewritten with the same value on each pass of the loop.
                    finalHolder.messageDetails.setText(humanReadableByteCountSI(item.attachedFileSizeList.get(0)) + ", " + computeHourString(item.getTimestampMSec()));
                    // The date separator is recomputed on each pass with the same arguments.
                    manageDateSeparator(item, position, finalHolder.dateSeparator, null, null, null, null);


                    if (item.isFromPeer) {
                        //Peer message
                    } else {
                        // Runs once per attachment for rows of the local user. invalidate() only
                        // asks the row to redraw.
                        finalHolder.adapterInitialized = false;
                        View finalRowView = rowView;
                        finalRowView.invalidate();
                    }
                }
            }
            // File rows end here, so the text-message binding below never runs for them.
            return rowView;
        }


        // Deleted peer rows pass the name, card and extension views to manageDateSeparator, unlike
        // the other row kinds, which pass null. They also show the deletion time instead of the
        // send time.
        if (viewHolder instanceof ViewHolderDeletedPeer) {
            ((ViewHolderDeletedPeer) viewHolder).contactExtension.setVisibility(View.VISIBLE);
            ((ViewHolderDeletedPeer) viewHolder).contact_cardView.setVisibility(View.VISIBLE);
            manageDateSeparator(item, position, ((ViewHolderDeletedPeer) viewHolder).dateSeparator, ((ViewHolderDeletedPeer) viewHolder).peerName, ((ViewHolderDeletedPeer) viewHolder).contact_cardView, null, ((ViewHolderDeletedPeer) viewHolder).contactExtension);
            ((ViewHolderDeletedPeer) viewHolder).messageDetails.setText(this.getString("delete_message_time") + computeHourString(item.deletedTimeStamp));
            return rowView;
        }


        // Call logs are handed off after the peer header above has been bound.
        if (item.callLogType != null) {
            manageCallMessage(viewHolder, item, position);
            return rowView;
        }

        //real text messages

        manageMessage(rowView, viewHolder, item, position);
        // Only rows of the local user show send status. Peer rows need nothing more after
        // manageMessage.
        if (item.isFromPeer) {
            //Peer message
        } else {
            ((ViewHolderMsgMe) viewHolder).adapterInitialized = false;
            View finalRowView = rowView;
            finalRowView.invalidate();

            // A null senderror means the message was delivered, so every status view is hidden.
            if (item.senderror != null) {
                // When the send error, trimmed, is exactly one of these three listed host values,
                // the row shows the waiting-for-connection text instead of an error. The resend
                // controls stay hidden.
                if (item.senderror.trim().equals("pushappdev.sbc.example") || item.senderror.trim().equals("pushapp.sbc.example") || item.senderror.trim().equals("pushapp-stage.sbc.example")) {
                    ((ViewHolderMsgMe) viewHolder).messageDetails.setVisibility(View.VISIBLE);
                    ((ViewHolderMsgMe) viewHolder).messageDetails.setText(this.getString("waiting_connection"));
                    ((ViewHolderMsgMe) viewHolder).resendNotDelivered.setVisibility(View.GONE);
                    ((ViewHolderMsgMe) viewHolder).resendIcone.setVisibility(View.GONE);
                    ((ViewHolderMsgMe) viewHolder).resendIcone.setOnClickListener(new View.OnClickListener() {
                        // Resends the message captured for this bind. The listener is attached
                        // even though the icon is hidden at this point.
                        @Override
                        public void onClick(View v) {
                            ConversationHelper.getInstance().resendFailedMessages(chatMessageObj);
                        }
                    });


                    ((ViewHolderMsgMe) viewHolder).errorlayout.setVisibility(View.GONE);
                } else {
                    // Any other error shows the error layout, with text computed from the raw
                    // error string.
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
     * Shows or hides the detail line when the row is tapped. VISIBLE becomes GONE and GONE becomes
     * VISIBLE. INVISIBLE is left unchanged, and holders without a detail line are ignored. The
     * holder passed in is captured, so a recycled row that gets a new holder must call this again,
     * which getView does on every bind.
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


}
