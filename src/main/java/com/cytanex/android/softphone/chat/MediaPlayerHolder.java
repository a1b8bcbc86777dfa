package com.cytanex.android.softphone.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.cytanex.android.helpers.LifeCycleHelper;

import java.io.File;

/**
 * Wraps a single MediaPlayer for a chat voice message or audio attachment, created lazily by
 * loadMedia and dropped by release. Every state change is reported to the optional listener and
 * sets or clears keep-screen-on on the last chat dialog activity.
 */
public final class MediaPlayerHolder implements PlayerAdapter {

    private final Context mContext;
    private MediaPlayer mMediaPlayer;
    private PlaybackInfoListener mPlaybackInfoListener;
    private String mFileName;
    private String mAttachedFilename;
    private String mConversationId;

    public MediaPlayerHolder(Context context) {
        mContext = context.getApplicationContext();
    }

    private void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    logToUI("MediaPlayer playback completed");
                    if (mPlaybackInfoListener != null) {
                        mPlaybackInfoListener.onStateChanged(PlaybackInfoListener.State.COMPLETED);
                        mPlaybackInfoListener.onPlaybackCompleted();
                    }
                    if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                        LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
            logToUI("mMediaPlayer = new MediaPlayer()");
        }
    }

    public void setPlaybackInfoListener(PlaybackInfoListener playbackInfoListener) {
        mPlaybackInfoListener = playbackInfoListener;
    }

    @Override
    public void loadMedia(String fileName, String attachedFilename, String conversationId) {
        mFileName = fileName;
        mAttachedFilename = attachedFilename;
        mConversationId = conversationId;
        initializeMediaPlayer();
        // Voice messages lie in the conversation folder itself, attachments kept under their
        // original name in "<base>_files" (the paths ConversationHelper.isFileAlreadyDL checks).
        File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), ChatDialogArrayAdapter.channelDirectory + File.separator + conversationId);
        File file = (attachedFilename == null) ? new File(folder, fileName) : new File(folder, fileName + "_files" + File.separator + attachedFilename);
        try {
            logToUI("load() {1. setDataSource}");
            Uri uri = FileProvider.getUriForFile(LifeCycleHelper.getInstance().getAppContext(),
                    LifeCycleHelper.getInstance().getAppContext().getPackageName() + ".fileprovider", file);
            mMediaPlayer.setDataSource(LifeCycleHelper.getInstance().getAppContext(), uri);
        } catch (Exception e) {
            logToUI(e.toString());
        }

        try {
            logToUI("load() {2. prepare}");
            mMediaPlayer.prepare();
        } catch (Exception e) {
            logToUI(e.toString());
        }

        initializeProgressCallback();
    }

    @Override
    public void release() {
        if (mMediaPlayer != null) {
            logToUI("release() and mMediaPlayer = null");
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
            LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void play() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onStateChanged(PlaybackInfoListener.State.PLAYING);
            }
        }
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
            LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void reset() {
        if (mMediaPlayer != null) {
            logToUI("playbackReset()");
            mMediaPlayer.reset();
            loadMedia(mFileName, mAttachedFilename, mConversationId);
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onStateChanged(PlaybackInfoListener.State.RESET);
            }
        }
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
            LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onStateChanged(PlaybackInfoListener.State.PAUSED);
            }
            logToUI("playbackPause()");
        }
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
            LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void seekTo(int position) {
        if (mMediaPlayer != null) {
            logToUI(String.format("seekTo() %d ms", position));
            mMediaPlayer.seekTo(position);
        }
    }

    @Override
    public void initializeProgressCallback() {
        final int duration = mMediaPlayer.getDuration();
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onDurationChanged(duration);
            mPlaybackInfoListener.onPositionChanged(0);
        }
    }

    private void logToUI(String message) {
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onLogUpdated(message);
        }
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }
}
