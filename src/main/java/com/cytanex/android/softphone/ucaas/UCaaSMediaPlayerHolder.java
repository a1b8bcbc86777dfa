/*
 * Wraps one Android MediaPlayer that plays files resolved through the app's FileProvider, and
 * passes state changes, duration, position and log messages to an optional PlaybackInfoListener.
 * loadMedia creates the player if needed, resets it, sets the data source and prepares it
 * synchronously, then reports the duration and a position of 0. play, pause, reset and seekTo then
 * act on that prepared player. play sets FLAG_KEEP_SCREEN_ON on the last chat dialog activity's
 * window, and pause, reset, release and playback completion clear it. release frees the player and
 * sets it to null, so the next loadMedia builds a new one.
 */
package com.cytanex.android.softphone.ucaas;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.softphone.chat.PlaybackInfoListener;

import java.io.File;

public class UCaaSMediaPlayerHolder implements UCaaSPlayerAdapter {
    public static final int PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 500;

    private final Context mContext;
    /**
     * Null until the first loadMedia and again after release. Methods that check for null do
     * nothing in that case, but getCurrentPosition, getDuration and initializeProgressCallback
     * need a loaded player.
     */
    private MediaPlayer mMediaPlayer;
    private PlaybackInfoListener mPlaybackInfoListener;
    /**
     * The last file given to loadMedia, kept so that reset can load it again.
     */
    private File mFile;

    public UCaaSMediaPlayerHolder(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Creates the player only when none exists, so repeated loads reuse one player and the
     * completion listener is registered once per player.
     */
    private void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // On natural end of playback, reports COMPLETED and then onPlaybackCompleted, and lets
            // the screen turn off again.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    logToUI("MediaPlayer playback completed");
                    if (mPlaybackInfoListener != null) {
                        // 3 = completed
                        mPlaybackInfoListener.onStateChanged(PlaybackInfoListener.State.COMPLETED);
                        mPlaybackInfoListener.onPlaybackCompleted();
                    }
                    if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                        LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
            logToUI( "mMediaPlayer = new MediaPlayer()");
        }
    }

    public void setPlaybackInfoListener(PlaybackInfoListener playbackInfoListener) {
        mPlaybackInfoListener = playbackInfoListener;
    }

    @Override
    public void loadMedia(PhoneNumberContext phoneNumberContext, String fileName) {
        // The file lives in the phone number context's folder.
        loadMedia(new File(phoneNumberContext.getPhoneNumberContextFolder() + File.separator + fileName));
    }

    /**
     * Loads any file of the app's "<package>.fileprovider" authority (the chat's player loads its
     * messages' files through this too). getUriForFile throws if the file lies outside the
     * provider's configured paths.
     */
    protected void loadMedia(File file) {
        // Stored before the URI lookup, so reset still sees this file even if getUriForFile
        // throws.
        mFile = file;
        initializeMediaPlayer();
        Uri uri = FileProvider.getUriForFile(
                LifeCycleHelper.getInstance().getAppContext(),
                LifeCycleHelper.getInstance().getAppContext().getApplicationContext().getPackageName() + ".fileprovider",
                file);

        // Failures in setDataSource and prepare are logged and end the load, so a failed load
        // does not reach initializeProgressCallback.
        try{
            logToUI("load() {1. setDataSource}");
            // setDataSource is only valid on an idle player, so a player left prepared or playing
            // by an earlier load must be reset first.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(LifeCycleHelper.getInstance().getAppContext(), uri);
        }catch (Exception e){
            logToUI(e.toString());
            return;
        }

        try {
            logToUI("load() {2. prepare}");
            // Synchronous prepare: blocks the calling thread until the media is ready or fails.
            mMediaPlayer.prepare();
        } catch (Exception e) {
            logToUI(e.toString());
            // Returns the player to idle after a failed prepare, so the next load can set a new
            // data source.
            mMediaPlayer.reset();
            return;
        }

        // Reached only after a successful prepare, so the duration reported is the prepared
        // file's.
        initializeProgressCallback();
        logToUI("initializeProgressCallback()");
    }

    @Override
    public void release() {
        // After this, isPlaying returns false and play, pause and seekTo do nothing until
        // loadMedia runs again.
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
        // Starts and reports PLAYING only when not already playing, but the keep-screen-on flag
        // below is set in every case, even with no player.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            if (mPlaybackInfoListener != null) {
                // 0 = playing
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
            // reset() returns the player to idle. Reloading the same file prepares it again at
            // position 0 before state 2 is reported.
            mMediaPlayer.reset();
            // If this reload fails, the failure is only logged and RESET is still reported below.
            loadMedia(mFile);
            if (mPlaybackInfoListener != null) {
                // 2 = reset
                mPlaybackInfoListener.onStateChanged(PlaybackInfoListener.State.RESET);
            }
        }
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
            LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void pause() {
        // PAUSED is reported only when playback was running, so a repeated pause sends no second
        // event.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (mPlaybackInfoListener != null) {
                // 1 = paused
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
        // The position is in milliseconds and is passed to MediaPlayer without a range check.
        if (mMediaPlayer != null) {
            logToUI(String.format("seekTo() %d ms", position));
            mMediaPlayer.seekTo(position);
        }
    }

    @Override
    public void initializeProgressCallback() {
        // Needs a prepared player; the duration is in milliseconds.
        final int duration = mMediaPlayer.getDuration();
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onDurationChanged(duration);
            // A freshly prepared file starts at its beginning, so the position reported is 0.
            mPlaybackInfoListener.onPositionChanged(0);
        }
    }

    /**
     * Messages are dropped when no listener is set, including those logged before
     * setPlaybackInfoListener is called.
     */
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
