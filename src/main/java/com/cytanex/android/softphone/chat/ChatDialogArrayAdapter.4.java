package com.cytanex.android.softphone.chat;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIUCaaSSharedChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSTextEnabled;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBConstants;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Adapter for one chat timeline. It keeps a single highlighted bubble (mSelectedViewHolder) and a
 * single current audio player (mCurrentPlayerAdapter) for the whole list. Each row's listeners
 * read and replace these shared fields.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

    private AppCompatActivity mContext;
    /**
     * This is the player most recently started by a play tap. Peer and team rows pause it before
     * starting their own, so only one voice message plays at a time. It stays set after that
     * player is paused.
     */
    private PlayerAdapter mCurrentPlayerAdapter = null;
    /**
     * These are the play and pause buttons of the row that owns mCurrentPlayerAdapter. They are
     * stored together with it on every play tap.
     */
    private ImageView mCurrentPlayButton = null;
    private ImageView mCurrentPauseButton = null;
    /**
     * Created on the first long press and reused afterwards. While it exists, a new selection only
     * invalidates it so its menu is rebuilt for the new bubble.
     */
    private ActionMode mActionMode;

    /**
     * Base holder shared by every bubble type. manageMessage casts it to a subtype, so the holder
     * passed in must match the branch the message falls into.
     */
    static class ViewHolder {
        ChatMessage chatMessage;
        TextView dateSeparator;
        /**
         * A tap on the message text toggles this view between VISIBLE and GONE. Any other
         * visibility is left as it is.
         */
        TextView messageDetails;
    }

    /**
     * At most one bubble is highlighted. Before another bubble is highlighted, the previous holder
     * gets its normal drawable back, chosen by its concrete type.
     */
    protected ViewHolder mSelectedViewHolder;

    /**
     * Binds one message to its row. A message that is not from the peer needs a ViewHolderMsgMe. A
     * peer message in a UCaaS shared or text-enabled conversation that comes from a team member
     * needs a ViewHolderMsgTeam. Every other peer message needs a ViewHolderMsgPeer. A holder of
     * the wrong type makes the cast throw ClassCastException.
     */
    private void manageMessage(View row, ViewHolder viewHolder, ChatMessage chatMessage, int position) {

        // Listeners are set again on every bind. This replaces any that a recycled holder still
        // carries from an earlier row.
        if (!chatMessage.isFromPeer) {
            ViewHolderMsgMe viewHolderMsgMe = (ViewHolderMsgMe) viewHolder;
            // Long press selects this bubble. The old selection is restored first, the field is
            // reassigned, the action mode is started or refreshed, and only then is the new
            // highlight drawn. Restoring after the reassignment would un-highlight the new bubble
            // instead of the old one.
            viewHolderMsgMe.singleMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // File attachment holders are restored here too: layout background and image
                    // foreground are cleared, the name colour is reset and the bubble drawables
                    // are put back. They are never highlighted by these listeners.
                    if (mSelectedViewHolder != null) {
                        if(mSelectedViewHolder instanceof ViewHolderMsgMe){
                            ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                        }else if(mSelectedViewHolder instanceof ViewHolderMsgPeer){
                            ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                        }
                        else if(mSelectedViewHolder instanceof ViewHolderMsgTeam){
                            ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                        }
                        else if(mSelectedViewHolder instanceof ViewHolderFileAttachMe){
                            ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                            ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                            ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
                            ((ViewHolderFileAttachMe) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                            ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                        }
                        else if(mSelectedViewHolder instanceof ViewHolderFileAttachPeer){
                            ((ViewHolderFileAttachPeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                            ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                            ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(null);
                            ((ViewHolderFileAttachPeer) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                            ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                        }
                        else if(mSelectedViewHolder instanceof ViewHolderFileAttachTeam){
                            ((ViewHolderFileAttachTeam) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                            ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                            ((ViewHolderFileAttachTeam) mSelectedViewHolder).imageFile.setForeground(null);
                            ((ViewHolderFileAttachTeam) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                            ((ViewHolderFileAttachTeam) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                        }
                    }
                    // Long-pressing the bubble that is already selected restores it above and
                    // highlights it again below. The net result is that it stays selected.
                    mSelectedViewHolder = viewHolderMsgMe;
                    // startSupportActionMode runs only the first time. Later long presses call
                    // invalidate so the existing mode updates its menu for the new selection.
                    if (mActionMode == null) {
                        mActionMode = mContext.startSupportActionMode(mActionModeCallback );
                    } else {
                        mActionMode.invalidate();
                    }
                    // Only the three text-bubble holder types get an "_off" highlight drawable. A
                    // selected team bubble is drawn with the peer "_off" drawable.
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
                    // Returning true consumes the long press, so the tap listener does not also
                    // toggle the details line.
                    return true;
                }
            });



            // A short tap shows or hides the details line under the bubble.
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


            // Hidden by default and shown again only when the message has an audio file. Without
            // this, a recycled row would keep the previous row's player. A fax leaves it hidden.
            viewHolderMsgMe.attachmentContainer.setVisibility(View.GONE);
            viewHolderMsgMe.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

            if (chatMessage.message != null) {
                // The text is trimmed before display, so leading and trailing whitespace never
                // widen the bubble. The details label is then picked by kind.
                viewHolderMsgMe.singleMessage.setText(chatMessage.message.trim());

                // The transcribed-voicemail check comes before the audio check, so a transcribed
                // voicemail with an audio file gets the voicemail label.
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
                // A voicemail still waiting for its transcription. The local clock is passed
                // through PushAppHelper before being compared with the message timestamp, so both
                // values are taken on the same time base.
                long timenow = PushAppHelper.getInstance().getServerEpochTimeUTCFromLocaleTimeMsec(System.currentTimeMillis());
                long timeMsgRecieve = chatMessage.getTimestampMSec();

                long timeForV2T = timenow - timeMsgRecieve;

                // 600000 ms is 10 minutes. For a message stamped at T, now = T + 9 min shows
                // "transcription in progress" and now = T + 11 min shows no transcription. A
                // negative difference, where the message is ahead of now, also shows in progress.
                if(timeForV2T > 600000L) //10 minutes
                    viewHolderMsgMe.singleMessage.setText(getString("nov2t"));
                else if(!chatMessage.isFromPeer && chatMessage.senderror!=null)
                    viewHolderMsgMe.singleMessage.setText(getString("nov2t"));
                else
                    viewHolderMsgMe.singleMessage.setText(getString("transcriptioninprogress"));

                viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_voicemail")+", "+computeHourString(chatMessage.getTimestampMSec()));
            } else if(chatMessage.fax!=null) {
                // Fax rows use the literal "Fax" rather than a string resource, both in the bubble
                // and in the details line.
                viewHolderMsgMe.singleMessage.setText("Fax");
                viewHolderMsgMe.messageDetails.setText("Fax"+", "+computeHourString(chatMessage.getTimestampMSec()));
            } else {
                // There is no text, no pending transcribed voicemail and no fax. The bubble shows
                // the no-transcription text.
                viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_they_voicetotext")+", "+computeHourString(chatMessage.getTimestampMSec()));
                viewHolderMsgMe.singleMessage.setText(getString("nov2t"));
            }

            // PlaybackAttachment
            if (chatMessage.audioFilename != null) {
                // The play button is tagged with the audio file name. Code holding only the button
                // can then tell which file it belongs to.
                viewHolderMsgMe.attachmentContainer.setVisibility(View.VISIBLE);
                viewHolderMsgMe.playButton.setTag(chatMessage.audioFilename);

                // Each call to setColorFilter on the same drawable replaces the filter set before
                // it. After the second call, the progress drawable carries the orange SRC_ATOP
                // filter.
                viewHolderMsgMe.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                viewHolderMsgMe.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                viewHolderMsgMe.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);


                // durationSec is in seconds and computePosition takes milliseconds. For example,
                // 75 s becomes 75000 ms. Before playback starts, the row shows the full length.
                viewHolderMsgMe.currAudioText.setText(computePosition(chatMessage.durationSec*1000));


                // Play tap. It requests the file if it is not downloaded yet, sets up this
                // holder's player once, starts it, records it as the current player, and swaps the
                // play button for pause.
                viewHolderMsgMe.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // setIsGetMessageFile(true) is set before the download request is sent.
                        // The request is not awaited; loadMedia below runs straight after it.
                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                            setIsGetMessageFile(true);
                            ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                        }

                        // Setup happens once per holder. initializePlaybackController has to run
                        // first, because loadMedia and play are called on
                        // viewHolderMsgMe.playerAdapter right after it.
                        if (!viewHolderMsgMe.adapterInitialized) {
                            initializePlaybackController(viewHolder, viewHolderMsgMe.playButton.getContext());
                            initializeSeekbar(viewHolder);
                            viewHolderMsgMe.playerAdapter.loadMedia(chatMessage.audioFilename, null, chatMessage.conversationID);
                            viewHolderMsgMe.adapterInitialized = true;
                        }

                        viewHolderMsgMe.playerAdapter.play();
                        // The player, pause button and play button are stored together so that
                        // other rows can pause this playback.
                        mCurrentPlayerAdapter = viewHolderMsgMe.playerAdapter;
                        mCurrentPauseButton = viewHolderMsgMe.pauseButton;
                        mCurrentPlayButton = viewHolderMsgMe.playButton;
                        viewHolderMsgMe.playButton.setVisibility(View.INVISIBLE);
                        viewHolderMsgMe.pauseButton.setVisibility(View.VISIBLE);
                    }
                });



                // The pause button only becomes visible through a play tap, and that tap always
                // sets up playerAdapter first.
                viewHolderMsgMe.pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolderMsgMe.playButton.setVisibility(View.VISIBLE);
                        viewHolderMsgMe.pauseButton.setVisibility(View.INVISIBLE);
                        viewHolderMsgMe.playerAdapter.pause();
                    }
                });


                // Tapping anywhere on the attachment toggles playback. A visible play button means
                // "not playing": it starts playback exactly as the play button does, and otherwise
                // it pauses.
                viewHolderMsgMe.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(viewHolderMsgMe.playButton.getVisibility() == View.VISIBLE){

                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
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
                            // This is the same as a pause-button tap. The play button is shown
                            // again and the player pauses.
                            viewHolderMsgMe.playButton.setVisibility(View.VISIBLE);
                            viewHolderMsgMe.pauseButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgMe.playerAdapter.pause();
                        }
                    }
                });

            } else {
                if(chatMessage.fax!=null) {

                } else {
                    viewHolderMsgMe.attachmentContainer.setVisibility(View.GONE);
                }
            }
            // Sent messages pass no name, card, extra view or extension to the date separator.
            // Only the peer branch supplies these.
            manageDateSeparator(chatMessage, position, viewHolderMsgMe.dateSeparator, null, null, null, null);
        } else { //peer

            // Team bubbles are only used for UCaaS shared or text-enabled conversations
            AUIConversation auiConversation = UCaaSHelper.getInstance().isLoggedInUCaaS()
                    ? ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID) : null;
            // A message is only treated as a team bubble while logged in to UCaaS. Otherwise
            // auiConversation is null, both instanceof tests are false, and the peer holder is
            // used.
            boolean isTeamConversation = auiConversation instanceof UIUCaaSSharedChat || auiConversation instanceof UIUCaaSTextEnabled;

            // Both conditions are needed. A non-team member in a team conversation still gets a
            // plain peer bubble.
            if (isTeamConversation && chatMessage.isFromTeamMember) {
                ViewHolderMsgTeam viewHolderMsgTeam = (ViewHolderMsgTeam) viewHolder;

                // The sender name comes from the ChatMessage already stored on the holder, not
                // from the chatMessage parameter. The holder must carry this row's message before
                // this bind.
                viewHolderMsgTeam.teamMemberName.setText(viewHolderMsgTeam.chatMessage.fromName);
                viewHolderMsgTeam.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);


                // The selection flow is the same as for sent bubbles: restore the previous bubble,
                // reassign, start or refresh the action mode, then highlight.
                viewHolderMsgTeam.singleMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mSelectedViewHolder != null) {
                            if(mSelectedViewHolder instanceof ViewHolderMsgMe){
                                ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                            }else if(mSelectedViewHolder instanceof ViewHolderMsgPeer){
                                ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderMsgTeam){
                                ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderFileAttachMe){
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderFileAttachPeer){
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(null);
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderFileAttachTeam){
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).imageFile.setForeground(null);
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                            }
                        }
                        // The restore branch above puts ucaas_chat_bubble_team back on team
                        // bubbles, while the highlight below uses chat_bubble_peer_off.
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

                if (chatMessage.message != null) {
                    viewHolderMsgTeam.singleMessage.setText(chatMessage.message.trim());
                    // Same label order as for sent messages. The transcribed-voicemail check comes
                    // before the audio check.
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

                    // Same 10-minute window (600000 ms) as for sent messages. Since this branch
                    // only handles peer messages, isFromPeer is true here, and the senderror test
                    // cannot pick the no-transcription text.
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
                    viewHolderMsgTeam.attachmentContainer.setVisibility(View.VISIBLE);
                    viewHolderMsgTeam.playButton.setTag(chatMessage.audioFilename);

                    viewHolderMsgTeam.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                    viewHolderMsgTeam.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                    viewHolderMsgTeam.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);

                    // Shows the full duration in milliseconds before playback. For example, 30 s
                    // becomes 30000.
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
                                // Another row's player is paused before this one starts, so only
                                // one voice message plays at a time. The other row's play and
                                // pause buttons are not swapped back here.
                                mCurrentPlayerAdapter.pause();
                            }

                            // One-time setup per holder. playerAdapter must exist after
                            // initializePlaybackController, because it is used straight away.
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

                    // This toggles playback the same way as the sent-message container.
                    // Play-button visibility stands in for the paused state.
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
                // Team rows, like sent rows, pass no name, card or extension to
                // manageDateSeparator.
                manageDateSeparator(chatMessage, position, viewHolderMsgTeam.dateSeparator, null, null, null, null);


            }
            else {
                // This is the fallback for every peer message that is not a team-member message in
                // a UCaaS team conversation. That includes all peer messages when not logged in to
                // UCaaS.
                ViewHolderMsgPeer viewHolderMsgPeer = (ViewHolderMsgPeer) viewHolder;

                viewHolderMsgPeer.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

                // Same selection flow as the other bubble types. The previous highlight is
                // restored before this holder becomes mSelectedViewHolder.
                viewHolderMsgPeer.singleMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mSelectedViewHolder != null) {
                            if(mSelectedViewHolder instanceof ViewHolderMsgMe){
                                ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                            }else if(mSelectedViewHolder instanceof ViewHolderMsgPeer){
                                ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderMsgTeam){
                                ((ViewHolderMsgTeam) mSelectedViewHolder).bubbleLayout.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderFileAttachMe){
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).imageFile.setForeground(null);
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                ((ViewHolderFileAttachMe) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderFileAttachPeer){
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).imageFile.setForeground(null);
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                ((ViewHolderFileAttachPeer) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                            }
                            else if(mSelectedViewHolder instanceof ViewHolderFileAttachTeam){
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).imageFile.setForeground(null);
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).aroundMessageContainerFile.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                                ((ViewHolderFileAttachTeam) mSelectedViewHolder).linearLayoutAroundMsgText.setBackground(getContext().getDrawable(R.drawable.ucaas_chat_bubble_team));
                            }
                        }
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

                    // Peer messages always pass the senderror test's isFromPeer check as false.
                    // Only the 10-minute window decides between the no-transcription text and "in
                    // progress".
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
                                // Pausing the current player first keeps a single playback running
                                // when a different row is started.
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
                // Only peer rows hand over peerName, contact_cardView and contactExtension, so the
                // date separator logic can also set up the sender's name and contact views.
                manageDateSeparator(chatMessage, position, viewHolderMsgPeer.dateSeparator, viewHolderMsgPeer.peerName, viewHolderMsgPeer.contact_cardView, null, viewHolderMsgPeer.contactExtension);
            }
        }
    }

    /**
     * Holder for a sent text or voice bubble. It owns its own player, which is created lazily on
     * the first play tap.
     */
    static class ViewHolderMsgMe extends ViewHolder {
        LinearLayout linearLayoutAroundMsgContainer;

        TextView singleMessage;
        TextView resendNotDelivered;
        ImageView resendIcone;
        RelativeLayout attachmentContainer;
        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;
        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        /**
         * Set while the user drags the seek bar. Declared here for the seek bar logic.
         */
        boolean userIsSeeking = false;
        /**
         * Guards the one-time playback setup. Once true, later taps reuse the existing
         * playerAdapter and do not call loadMedia again.
         */
        boolean adapterInitialized = false;
        LinearLayout errorlayout;
        TextView errormsg;

    }

    /**
     * Holder for a peer text or voice bubble. It extends ViewHolderPeer instead of ViewHolder
     * directly; manageMessage still treats it as a ViewHolder.
     */
    static class ViewHolderMsgPeer extends ViewHolderPeer {
        LinearLayout linearLayoutAroundMsgContainer;

        TextView peerName;
        TextView singleMessage;
        RelativeLayout attachmentContainer;
        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;
        LinearLayout errorlayout;
        TextView errormsg;
        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    /**
     * Holder for a team member's bubble in a UCaaS shared or text-enabled conversation.
     * bubbleLayout is the view that receives the selection drawables.
     */
    static class ViewHolderMsgTeam extends ViewHolder {
        LinearLayout bubbleLayout;
        TextView teamMemberName;

        TextView singleMessage;
        RelativeLayout attachmentContainer;
        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;

        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;

        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    /**
     * File attachment holders. When another bubble is selected, their backgrounds and colours are
     * reset, but the long-press listeners here never highlight them.
     */
    static class ViewHolderFileAttachMe extends ViewHolder {
        TextView peerName;
        ChatMessageAttachment chatMessageAttachment;
        RelativeLayout audioPlayerLayout;
        TextView singleMessage;

        LinearLayout layoutBubbleFile;

        TextView resendNotDelivered;
        ImageView resendIcone;

        LinearLayout linearLayoutAroundMsgText;
        LinearLayout aroundMessageContainerFile;
        LinearLayout layoutFile;
        ShapeableImageView imageFile;
        ImageView audioFileIcon;
        TextView audioFileName;
        TextView fileName;
        ImageView fileIcone;

        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;
        LinearLayout errorlayout;
        TextView errormsg;
        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    static class ViewHolderFileAttachPeer extends ViewHolder {
        TextView peerName;
        ChatMessageAttachment chatMessageAttachment;
        RelativeLayout audioPlayerLayout;
        TextView singleMessage;

        LinearLayout layoutBubbleFile;

        LinearLayout linearLayoutAroundMsgText;
        LinearLayout aroundMessageContainerFile;
        LinearLayout layoutFile;
        ShapeableImageView imageFile;
        ImageView audioFileIcon;
        TextView audioFileName;
        TextView fileName;
        ImageView fileIcone;

        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;

        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    static class ViewHolderFileAttachTeam extends ViewHolder {
        TextView peerName;
        ChatMessageAttachment chatMessageAttachment;
        RelativeLayout audioPlayerLayout;
        TextView singleMessage;

        LinearLayout layoutBubbleFile;

        LinearLayout linearLayoutAroundMsgText;
        LinearLayout aroundMessageContainerFile;
        LinearLayout layoutFile;
        ShapeableImageView imageFile;
        ImageView audioFileIcon;
        TextView audioFileName;
        TextView fileName;
        ImageView fileIcone;

        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;

        SeekBar seekbarAudio;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

}
