package com.cytanex.android.softphone.chat;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import com.google.android.material.imageview.ShapeableImageView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {
    private int mFileIDToDelete;
    private String mFileToDelete;

    protected ViewHolder mSelectedViewHolder;

    /**
     * Playback callbacks for the audio player of one view holder. The audio widgets are declared
     * separately on six holder classes, not on the base ViewHolder, so every callback branches on
     * the concrete type. A new audio-capable holder needs a branch in every such chain here and in
     * initializeSeekbar and initializePlaybackController.
     */
    public class PlaybackListener extends PlaybackInfoListener {
        /**
         * The no-argument Handler binds to the Looper of the thread that builds this listener.
         * That thread must have a Looper, or construction throws, and the posted Runnable touches
         * views, so it has to be the UI thread.
         */
        private Handler mSeekbarUpdateHandler = new Handler();

        ViewHolder mViewHolder;

        public PlaybackListener(ViewHolder viewHolder){
            this.mViewHolder = viewHolder;
        }

        // Refreshes the seekbar and the elapsed time once a second while audio plays.
        private Runnable mUpdateSeekbar = new Runnable() {
            @Override
            public void run() {

                // The six holder types are disjoint (only ViewHolderMsgPeer has a non-base parent,
                // ViewHolderPeer), so branch order does not matter. Any other type updates nothing
                // but is still rescheduled below.
                if (mViewHolder instanceof  ViewHolderMsgPeer) {

                    int currentPosition = ((ViewHolderMsgPeer) mViewHolder).playerAdapter.getCurrentPosition();
                    ((ViewHolderMsgPeer) mViewHolder).seekbarAudio.setProgress(currentPosition);
                    ((ViewHolderMsgPeer) mViewHolder).currAudioText.setText(computePosition(currentPosition));

                    // A position of 0 means the player is at its start or reset, so the label
                    // shows the total length rather than "00:00". The seekbar itself still goes
                    // back to 0.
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
                // Each run schedules the next one a second later, so the refresh repeats for as
                // long as this Runnable stays queued on mSeekbarUpdateHandler.
                mSeekbarUpdateHandler.postDelayed(this, 1000);
            }
        };

        /**
         * Seekbar max is set in milliseconds, the same unit getCurrentPosition feeds into
         * setProgress. Before playback starts, the label shows the full length.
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
            // State 0 starts the periodic seekbar refresh.
            if (state == 0) {
                // A delay of 0 runs the first refresh on the next turn of the handler's Looper
                // rather than inline.
                mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0);
            }
        }

        @Override
        public void onLogUpdated(String message) {
        }
        /**
         * On completion the player is reset and the play button is shown again. The refresh loop
         * then shows the duration, because the position reads 0.
         */
        @Override
        public void onPlaybackCompleted() {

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
     * Attaches drag-to-seek handling to the holder's audio seekbar. The holder must be one of the
     * six audio-capable types; otherwise seekbarLocal stays null and setOnSeekBarChangeListener
     * throws NullPointerException.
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
            // Holds the last position the user dragged to; it lives per listener and starts at 0.
            // A touch released without dragging seeks to this stored value, or to 0 if the user
            // never dragged.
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
                // Only user drags are recorded, because the refresh Runnable also calls
                // setProgress every second and would otherwise overwrite the chosen position.
                if (fromUser) {
                    userSelectedPosition = progress;
                }
            }
            // The seek happens only on release, so dragging does not issue a seekTo for every
            // progress step.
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
     * Creates one MediaPlayerHolder per view holder, with its listener bound to that same holder.
     * For a holder outside the six audio types, the player is built but not stored anywhere.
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
     * Formats milliseconds as zero-padded "MM:SS", truncating partial seconds. For example, 125000
     * becomes 125 s, which is 2 min 5 s, shown as "02:05". Minutes are not wrapped into hours:
     * 3725000 gives "62:05".
     */
    private String computePosition(int positionInMilli) {
        int seconds = (int) (positionInMilli / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        // String.format uses the default locale, so the digits follow that locale's number
        // formatting.
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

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
     */
    static class ViewHolder {
        TextView dateSeparator;
        TextView messageDetails;
        ChatMessage chatMessage;
    }

    /**
     * Base for peer rows that show the contact's extension, initials, photo and expand-state
     * indicator. ViewHolderFileAttachPeer does not extend it and lacks these fields.
     */
    static class ViewHolderPeer extends ViewHolder {
        TextView contactExtension;
        TextView contactInitials;
        CircleImageView contactPhoto;
        CardView contact_cardView;

        View fakeViewExpandedstate;
        CardView expandStateCircle;
    }

    static class ViewHolderFilePeer extends ViewHolderPeer {
        LinearLayout subListFile;
        TextView peerName;
    }

    static class ViewHolderFileTeam extends ViewHolder {
        LinearLayout subListFile;
        TextView peerName;
        TextView teamMemberName;
    }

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
     */
    static class ViewHolderMsgPeer extends ViewHolderPeer {
        LinearLayout linearLayoutAroundMsgContainer;
        TextView singleMessage;
        TextView peerName;

        RelativeLayout attachmentContainer;
        /**
         * Only one of the two buttons is meant to be visible at a time; onPlaybackCompleted
         * restores play as visible and pause as invisible.
         */
        ImageView playButton, pauseButton;
        TextView currAudioText;
        SeekBar seekbarAudio;
        /**
         * Assigned by initializePlaybackController; the seekbar listener and the refresh Runnable
         * both dereference it.
         */
        PlayerAdapter playerAdapter;
        /**
         * Set true while the user drags the seekbar and false on release, just before seekTo.
         */
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;

        LinearLayout errorlayout;
        TextView errormsg;
    }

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

    static class ViewHolderDeletedMe extends ViewHolder {
        LinearLayout linearLayoutAroundMsgContainer;
        TextView singleMessage;
        ImageView deletedIcone;
    }

    static class ViewHolderDeletedPeer extends ViewHolderPeer  {
        LinearLayout linearLayoutAroundMsgContainer;
        TextView singleMessage;
        TextView peerName;
        ImageView deletedIcone;
    }

    static class ViewHolderCallMe extends ViewHolder {
        TextView infoText;
        TextView lengthText;
        ImageView callTypeIcon;
    }

    static class ViewHolderCallTeam extends ViewHolder {
        TextView teamMemberName;
        TextView infoText;
        TextView lengthText;
        ImageView callTypeIcon;
    }

    static class ViewHolderCallPeer extends ViewHolderPeer {
        TextView infoText;
        TextView lengthText;
        ImageView callTypeIcon;
    }

    static class ViewHolderFile extends ViewHolder {
        TextView chatNotificationText;
    }

    static class ViewHolderNotifMe extends ViewHolder {

        RelativeLayout layoutFile;
        TextView fileNameTextView;
        TextView fileExtTextView;
        ImageView fileImageView;

        TextView chatNotificationText;
    }
}
