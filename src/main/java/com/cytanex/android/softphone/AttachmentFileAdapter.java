/*
 * Binds chat attachment previews into RecyclerView rows, each showing either an image thumbnail or
 * a document name with its SI-formatted size, and both kinds offer a remove button. Removal is
 * passed back to the parent activity, together with the bound attachment object, when that
 * activity is an AChatGroupDialogActivity. The adapter reads the caller's list directly, so the
 * caller changes that list and then notifies the adapter.
 */
package com.cytanex.android.softphone;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.softphone.chat.AChatGroupDialogActivity;
import com.cytanex.android.softphone.chat.ChatMessageAttachmentPreview;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

public class AttachmentFileAdapter extends RecyclerView.Adapter<AttachmentFileAdapter.ViewHolderAttachment> {
    private String mConversationID;
    private Activity mParentActivity;
    private List<ChatMessageAttachmentPreview> mDataset = new ArrayList<>();

    public AttachmentFileAdapter(Activity parent, String conversationID, List<ChatMessageAttachmentPreview> myDataset) {
        mParentActivity = parent;
        // The field keeps the same list instance the caller passed, replacing the initial empty
        // list.
        mDataset = myDataset;
        mConversationID = conversationID;
    }

    /**
     * One holder carries the views for both the document layout and the image layout, and binding
     * shows one of them and hides the other.
     */
    public static class ViewHolderAttachment extends RecyclerView.ViewHolder {

        public View mView;
        public ImageView mRemoveAttachmentDoc;
        public TextView mFileName;
        public TextView mFileSize;
        public RelativeLayout mLayoutFile;

        public RelativeLayout mLayoutImage;
        public ImageView mImagePreview;
        public ImageView mRemoveAttachmentImage;

        public ViewHolderAttachment(View v) {
            super(v);
            mView = v;
            mLayoutFile = v.findViewById(R.id.layoutDoc);
            mFileName = v.findViewById(R.id.file_name);
            mFileSize = v.findViewById(R.id.file_size);
            mRemoveAttachmentDoc = v.findViewById(R.id.remove_attach);

            mLayoutImage = v.findViewById(R.id.layoutImage);
            mImagePreview = v.findViewById(R.id.image_preview);
            mRemoveAttachmentImage = v.findViewById(R.id.removeImage);

        }
    }

    /**
     * Formats a byte count in decimal units starting at kB. Example: 1,500,000 goes through the
     * loop once, becoming 1500 with 'M', and prints "1.5 MB". The 999,950 threshold sends 999,999
     * to "1.0 MB" rather than "1000.0 kB", while 999,949 stays "999.9 kB". Negative counts follow
     * the same steps, and the decimal separator follows the default locale.
     */
    public static String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }


    @Override
    public ViewHolderAttachment onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_attach_doc, parent, false);
        ViewHolderAttachment vh = new ViewHolderAttachment(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolderAttachment holder, int position) {
        // A position beyond the list is ignored, and the row is left as it was.
        if (null != mDataset && position < mDataset.size()) {
            final ChatMessageAttachmentPreview currentAttachment = mDataset.get(position);

            // Both layouts are hidden first because a recycled holder may still show the other
            // kind of row.
            holder.mLayoutFile.setVisibility(View.GONE);
            holder.mLayoutImage.setVisibility(View.GONE);

            if (currentAttachment.isImage()) {
                holder.mLayoutImage.setVisibility(View.VISIBLE);
                // createFromPath returns null when the file cannot be decoded, which leaves the
                // preview blank.
                Drawable drawable = Drawable.createFromPath(currentAttachment.previewFile.getPath());
                holder.mImagePreview.setImageDrawable(drawable);

                holder.mRemoveAttachmentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures the attachment object rather than the position, so
                        // a click removes the item this row was last bound to.
                        if (mParentActivity instanceof AChatGroupDialogActivity)
                            ((AChatGroupDialogActivity) mParentActivity).removeAttachment(currentAttachment);
                    }
                });
            } else {
                holder.mLayoutFile.setVisibility(View.VISIBLE);
                holder.mFileName.setText(currentAttachment.fileName);
                String sizeHuman = humanReadableByteCountSI(currentAttachment.fileSize);
                holder.mFileSize.setText(sizeHuman);

                holder.mRemoveAttachmentDoc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mParentActivity instanceof AChatGroupDialogActivity)
                            ((AChatGroupDialogActivity) mParentActivity).removeAttachment(currentAttachment);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
