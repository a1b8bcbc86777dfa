package com.cytanex.android.softphone.chat;

import android.content.Context;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.softphone.ucaas.UCaaSMediaPlayerHolder;

import java.io.File;

/**
 * The player of a chat voice message or audio attachment: the UCaaS greetings' player, loading the
 * message's file of a conversation.
 */
public final class MediaPlayerHolder extends UCaaSMediaPlayerHolder implements PlayerAdapter {

    public MediaPlayerHolder(Context context) {
        super(context);
    }

    @Override
    public void loadMedia(String fileName, String attachedFilename, String conversationId) {
        // Voice messages lie in the conversation folder itself, attachments kept under their
        // original name in "<base>_files" (the paths ConversationHelper.isFileAlreadyDL checks).
        File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), ChatDialogArrayAdapter.channelDirectory + File.separator + conversationId);
        loadMedia((attachedFilename == null) ? new File(folder, fileName) : new File(folder, fileName + "_files" + File.separator + attachedFilename));
    }
}
