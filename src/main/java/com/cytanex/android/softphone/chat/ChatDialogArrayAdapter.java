package com.cytanex.android.softphone.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.network.ExecuteCommandsFragment;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * List adapter for the messages of a chat dialog. It also drives the contextual action mode for
 * one selected message row.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

    private static final int REGULAR_STATE = 2;
    private static final int SECTIONED_STATE = 1;
    /**
     * Conversation files live under filesDir/conversation/<conversationID>/, and the share code
     * builds that path from this name.
     */
    public static final String channelDirectory = "conversation";

    private AppCompatActivity mContext;

    private List<ChatMessage> chatMessageList = new ArrayList<>();

    protected Map<String, Drawable> mMapDrawableByID = new HashMap<>();

    private PlayerAdapter mCurrentPlayerAdapter = null;
    private ImageView mCurrentPlayButton = null;
    private ImageView mCurrentPauseButton = null;

    private int mFileIDToDelete;
    private String mFileToDelete;
    private int[] mRowStates;
    private boolean mIsGetMessageFile = false;

    /**
     * Returns dir/name only when the canonical form of that path lies strictly inside dir's
     * canonical form. A name whose "..", or a symlink on the way, leads elsewhere raises
     * IOException instead of returning a file. An empty name resolves to dir itself and is
     * rejected as well.
     */
    private static File resolveInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The separator is appended so that a sibling sharing the prefix still fails. Take dir
        // ".../conversation/42" and the name "../42b/x": it resolves to ".../conversation/42b/x",
        // which starts with ".../42" but not with ".../42/". Without the separator that name would
        // pass.
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
            throw new IOException("Invalid file name: " + name);
        return file;
    }

    static class ViewHolderMsgMe extends ViewHolder {
        TextView singleMessage;
        LinearLayout linearLayoutAroundMsgContainer;
        LinearLayout errorlayout;
        TextView errormsg;
        TextView resendNotDelivered;
        ImageView resendIcone;
        ImageView playButton;
        ImageView pauseButton;
        SeekBar seekbarAudio;
        TextView currAudioText;
        RelativeLayout attachmentContainer;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;


    }

    static class ViewHolderFileAttachMe extends ViewHolder {
        LinearLayout errorlayout;
        TextView errormsg;
        LinearLayout layoutBubbleFile;
        LinearLayout aroundMessageContainerFile;
        LinearLayout linearLayoutAroundMsgText;
        TextView singleMessage;

        LinearLayout layoutFile;
        TextView fileName;
        TextView resendNotDelivered;
        ImageView resendIcone;
        ImageView fileIcone;
        ChatMessageAttachment chatMessageAttachment;
        ShapeableImageView imageFile;

        TextView currAudioText;
        SeekBar seekbarAudio;
        ImageView playButton;
        ImageView pauseButton;
        RelativeLayout audioPlayerLayout;
        PlayerAdapter playerAdapter;
        TextView peerName;
        TextView audioFileName;
        ImageView audioFileIcon;

        boolean userIsSeeking = false;
        boolean adapterInitialized = false;

    }

    static class ViewHolderFileAttachPeer extends ViewHolder {
        LinearLayout layoutBubbleFile;
        LinearLayout aroundMessageContainerFile;
        LinearLayout linearLayoutAroundMsgText;
        TextView singleMessage;

        LinearLayout layoutFile;
        TextView fileName;
        ImageView fileIcone;
        ChatMessageAttachment chatMessageAttachment;
        ShapeableImageView imageFile;

        TextView currAudioText;
        SeekBar seekbarAudio;
        ImageView playButton;
        ImageView pauseButton;
        RelativeLayout audioPlayerLayout;
        PlayerAdapter playerAdapter;
        TextView peerName;
        TextView audioFileName;
        ImageView audioFileIcon;

        boolean userIsSeeking = false;
        boolean adapterInitialized = false;

    }

    static class ViewHolderFileAttachTeam extends ViewHolder {
        LinearLayout layoutBubbleFile;
        LinearLayout aroundMessageContainerFile;
        LinearLayout linearLayoutAroundMsgText;
        TextView singleMessage;

        LinearLayout layoutFile;
        TextView fileName;
        ImageView fileIcone;
        ChatMessageAttachment chatMessageAttachment;
        ShapeableImageView imageFile;

        TextView currAudioText;
        SeekBar seekbarAudio;
        ImageView playButton;
        ImageView pauseButton;
        RelativeLayout audioPlayerLayout;
        PlayerAdapter playerAdapter;
        TextView peerName;
        TextView audioFileName;
        ImageView audioFileIcon;

        boolean userIsSeeking = false;
        boolean adapterInitialized = false;

    }

    static class ViewHolderFileMe extends ViewHolder {
        LinearLayout subListFile;
        LinearLayout errorlayout;
        TextView errormsg;
        TextView resendNotDelivered;
        ImageView resendIcone;
        boolean adapterInitialized = false;
    }

    static class ViewHolderMsgTeam extends ViewHolder {
        TextView singleMessage;
        TextView teamMemberName;
        LinearLayout bubbleLayout;
        ImageView playButton;
        ImageView pauseButton;
        SeekBar seekbarAudio;
        TextView currAudioText;
        RelativeLayout attachmentContainer;
        PlayerAdapter playerAdapter;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    static class ViewHolderMsgPeer extends ViewHolderPeer {
        TextView singleMessage;
        TextView currAudioText;
        LinearLayout linearLayoutAroundMsgContainer;
        RelativeLayout attachmentContainer;
        ImageView playButton;
        ImageView pauseButton;
        SeekBar seekbarAudio;
        LinearLayout errorlayout;
        TextView errormsg;
        PlayerAdapter playerAdapter;

        boolean userIsSeeking = false;
        boolean adapterInitialized = false;

    }

    /**
     * Base holder shared by all row kinds. The action-mode callback tells rows apart only by
     * subclass, so a new row kind needs its own branch in each callback method.
     */
    static class ViewHolder {
        ChatMessage chatMessage;
        TextView dateSeparator;
        TextView messageDetails;
    }

    private android.app.AlertDialog alert;
    private ActionMode mActionMode;
    protected ViewHolder mSelectedViewHolder;
    /**
     * Contextual action bar for one selected row. onCreateActionMode and onPrepareActionMode
     * decide which menu items show, onActionItemClicked copies, deletes or shares, and
     * onDestroyActionMode restores the row's look.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Items are addressed by position in chat_context_menu, not by id. Reordering that
            // menu changes which actions the getItem(0) and getItem(1) calls here and below hide.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.chat_context_menu, menu);
            if (mSelectedViewHolder != null) {

                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    // For own messages only voicemails hide item 1 here, and onPrepareActionMode
                    // recomputes the choice anyway.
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
            // In the group dialog activity a dummy panel is shown while the action mode is active.
            // A tap on it ends the mode, and onDestroyActionMode hides the panel again.
            if(mContext instanceof AChatGroupDialogActivity) {
                ((AChatGroupDialogActivity)mContext).getDummyViewSendFilePanel().setVisibility(View.VISIBLE);
                ((AChatGroupDialogActivity)mContext).getDummyViewSendFilePanel().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionMode.finish();
                    }
                });
            }
            // Both items are made visible again first because this runs after onCreateActionMode
            // and may run again. The hiding below is recomputed from the current selection each
            // time, so it overrides what onCreateActionMode chose.
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
            if (mSelectedViewHolder != null) {
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    String convID = ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage.conversationID;
                    AUIConversation activeConversation = ChatModelHelper.getInstance().getAUIConversation(convID);
                    // A conversation counts as direct when it is flagged so, its number has more
                    // than 5 characters, and the number does not begin with the company number.
                    // For such a conversation item 1 is hidden whatever the message type or
                    // position.
                    boolean chatDirect = activeConversation.isChatDirect()
                            && activeConversation.getChatNumber().length() > 5
                            && !activeConversation.getChatNumber().startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber());

                    if (chatDirect)
                        menu.getItem(1).setVisible(false);
                    else {
                        if (((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.VOICEMAIL || ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.FILE)
                            menu.getItem(1).setVisible(false);

                        ChatMessage msg = ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage;
                        AUIConversation conv = ChatModelHelper.getInstance().getAUIConversation(msg.conversationID);
                        int last = 0;
                        if ((conv != null) && (conv.getLastUploadedMessage() != null))
                            last = ChatModelHelper.getInstance().getAUIConversation(msg.conversationID).getLastUploadedMessage().getChatMessage().id;

                        // Item 1 stays visible only for the conversation's last uploaded message.
                        // When there is no conversation or no last uploaded message, last stays 0,
                        // so every message whose id is not 0 hides item 1.
                        if (msg.id != last) {
                            menu.getItem(1).setVisible(false);
                        }
                    }
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgTeam) {
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachTeam) {
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileAttachMe) {
                    ChatMessage msg = ((ViewHolderFileAttachMe) mSelectedViewHolder).chatMessage;
                    String convID = ((ViewHolderFileAttachMe) mSelectedViewHolder).chatMessage.conversationID;
                    AUIConversation activeConversation = ChatModelHelper.getInstance().getAUIConversation(convID);
                    boolean chatDirect = activeConversation.isChatDirect()
                            && activeConversation.getChatNumber().length() > 5
                            && !activeConversation.getChatNumber().startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber());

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

            int itemId = item.getItemId();
            if (itemId == R.id.copy_message) {

                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copy takes the text shown in the bubble, while sharing below sends
                    // chatMessage.message.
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
                // finish() runs onDestroyActionMode, which clears mSelectedViewHolder, so the
                // holder must not be read after this call.
                mActionMode.finish(); // Action picked, so close the CAB

            } else if (itemId == R.id.delete_message) {
                // Only own rows (text, file list, attachment) can be deleted. For any other row
                // this branch does nothing and the action mode stays open.
                if ((mSelectedViewHolder instanceof ViewHolderMsgMe) || (mSelectedViewHolder instanceof ViewHolderFileMe) ||
                        (mSelectedViewHolder instanceof ViewHolderFileAttachMe)) {
                    // 5 * 60 * 1000 = 300000 ms, five minutes. Own messages older than that get a
                    // dialog with only a cancel button, so they cannot be deleted from here. A
                    // timestamp in the future gives a negative age and counts as recent.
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
                        // Closed right away because this dialog only informs. In the confirmation
                        // below, cancelling also closes the mode, and confirming closes it after
                        // the command is handed to ExecuteCommandsFragment.
                        mActionMode.finish(); // Action picked, so close the CAB
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString("delete_message_text"))
                                .setCancelable(false)
                                .setPositiveButton(getString("delete_message_confirm"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // This runs only when the button is tapped, which can be
                                        // after the action mode has closed, for example through
                                        // the dummy panel. onDestroyActionMode has then set the
                                        // holder to null and nothing is sent.
                                        if (mSelectedViewHolder != null) {
                                            // Name and id are copied into fields so they remain
                                            // after onDestroyActionMode clears
                                            // mSelectedViewHolder.
                                            mFileToDelete = mSelectedViewHolder.chatMessage.baseFilesname;
                                            mFileIDToDelete = mSelectedViewHolder.chatMessage.id;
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
                                            // The args array holds a single element, the whole
                                            // command line.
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
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage.message);
                    intent.setType("text/plain");
                    // A null chooser title leaves the system default title.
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
                        // The attachment is stored as "<baseFilesname>.file0" and is copied to its
                        // first listed original name in the same conversation directory, so the
                        // shared file carries that name and extension. An existing file of that
                        // name is overwritten. Only the first attachment is shared. An empty
                        // attachedFilenameList, a rejected name or a failed copy ends in the catch
                        // below, and nothing is shared.
                        File friomfile = resolveInDirectory(convDir, message.baseFilesname + ".file0");
                        File tofile = resolveInDirectory(convDir, message.attachedFilenameList.get(0));

                        FileUtils.copyFile(friomfile, tofile);

                        // The authority must equal the provider authority declared as the package
                        // name plus ".fileprovider", and tofile must sit under a path that
                        // provider exposes. Otherwise getUriForFile throws and the catch below
                        // only prints it.
                        Uri tempFileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", tofile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, tempFileUri);

                        String s = "." + message.attachedFilenameList.get(0).substring(message.attachedFilenameList.get(0).lastIndexOf('.') + 1).toLowerCase();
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
                        ChatMessage message = ((ViewHolderFileAttachPeer) mSelectedViewHolder).chatMessage;
                        File convDir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), channelDirectory + File.separator + message.conversationID);
                        File fromfile = resolveInDirectory(convDir, message.baseFilesname + ".file0");
                        File tofile = resolveInDirectory(convDir, message.attachedFilenameList.get(0));

                        FileUtils.copyFile(fromfile, tofile);

                        Uri tempFileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", tofile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, tempFileUri);

                        String s = "." + message.attachedFilenameList.get(0).substring(message.attachedFilenameList.get(0).lastIndexOf('.') + 1).toLowerCase();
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
                        ChatMessage message = ((ViewHolderFileAttachTeam) mSelectedViewHolder).chatMessage;
                        File convDir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), channelDirectory + File.separator + message.conversationID);
                        File friomfile = resolveInDirectory(convDir, message.baseFilesname + ".file0");
                        File tofile = resolveInDirectory(convDir, message.attachedFilenameList.get(0));

                        FileUtils.copyFile(friomfile, tofile);

                        Uri tempFileUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", tofile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, tempFileUri);

                        String s = "." + message.attachedFilenameList.get(0).substring(message.attachedFilenameList.get(0).lastIndexOf('.') + 1).toLowerCase();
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
                // Runs after every share branch, also when sharing failed or the row kind has no
                // share branch.
                mActionMode.finish(); // Action picked, so close the CAB
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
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
            if(mContext instanceof AChatGroupDialogActivity)
                ((AChatGroupDialogActivity)mContext).getDummyViewSendFilePanel().setVisibility(View.GONE);
            // Both are cleared so the next selection starts fresh, and dialog buttons still on
            // screen find no holder.
            mActionMode = null;
            mSelectedViewHolder = null;
        }
    };

}
