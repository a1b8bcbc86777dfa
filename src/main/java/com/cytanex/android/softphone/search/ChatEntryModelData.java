/*
 * Turns an AUIConversation into a search result row. initializeViewHolder inflates
 * search_chat_logs_entry and stores a ViewHolder on it under the CHAT tag key; assignValues reads
 * that holder back, so it must run on a view prepared this way. Binding fills the conversation
 * name and picture and sets a click handler that opens the direct or group chat screen. filter
 * matches the query against the conversation name, the chat number and, for channels, member
 * names.
 */
package com.cytanex.android.softphone.search;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.android.softphone.chat.ChatGroupDialogActivity;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIChannel;
import com.cytanex.android.softphone.chat.model.UIChatContact;
import com.cytanex.android.util.RBBUtils;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Model to read and store Data from {@link com.cytanex.android.softphone.chat.model.AUIConversation}
 */
public class ChatEntryModelData extends ASearchEntryModelData<AUIConversation> {


    /**---CONSTRUCTORS----------------------------------------------------------------*/

    public ChatEntryModelData(AUIConversation data) {
        super(EEntryType.CHAT, data);
    }

    /**---OVERRIDE METHODS------------------------------------------------------------*/
    /**
     * Assign Variables from Holder to the Values and set listener
     *
     * @param convertView
     */
    @Override
    public void assignValues(final View convertView) {

        // recycle ViewHolder
        final ViewHolder holder = (ViewHolder) convertView.getTag(getEntryType().getTagKey());

        // The holder was read from the CHAT tag key set by initializeViewHolder.
        holder.conversationName.setText(mData.getConversationName());

        //Try to resolve Name from Numbers
        if (mData.isChatDirect()) {
            PhoneHelper.lookUpDisplayNameByNumber(mData.getChatNumber());
        }

        PhoneHelper.getInstance();
        PhoneHelper.lookUpIDByNumber(mData.getChatNumber());


        // Direct chats get the contact picture for the chat number; group chats reset the shared
        // views instead, since a recycled row may still show a previous direct chat's extension
        // and picture, and show the group icon with a main_bg_color border.
        if (mData.isChatDirect()) {
            RBBUtils.applySmallUserPicture(convertView.getContext(), holder.contactPhoto, holder.contact_cardView, holder.contactExtension, mData.getChatNumber(), null);
        } else {
            holder.contactExtension.setVisibility(View.GONE);
            holder.contact_cardView.setCardBackgroundColor(null);
            holder.contactPhoto.setBorderColor(convertView.getContext().getColor(R.color.main_bg_color));
            holder.contactPhoto.setVisibility(View.VISIBLE);
            holder.contactPhoto.setImageDrawable(convertView.getContext().getResources().getDrawable(R.drawable.ico_chat_grp, null));
        }


        //Set onClickListener
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent chatDialogIntent;

                // Direct chats open ChatDialogActivity, all others ChatGroupDialogActivity; both
                // receive the conversation id as ConversationID.
                if (mData.isChatDirect()) {
                    chatDialogIntent = new Intent(convertView.getContext(), ChatDialogActivity.class);
                } else {
                    chatDialogIntent = new Intent(convertView.getContext(), ChatGroupDialogActivity.class);
                }

                chatDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chatDialogIntent.putExtra("ConversationID", mData.getConversationID());
                convertView.getContext().startActivity(chatDialogIntent);

                // openConversation runs on its own thread after the chat screen has been started,
                // keeping it off the UI thread; any exception is only printed and does not affect
                // the started screen.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ConversationHelper.getInstance().openConversation(mData.getConversationID());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });


    }

    /**
     * Return if the Filter is correct ot not
     *
     * @param filter
     * @return
     */
    @Override
    public boolean filter(String filter) {

        // Name matching ignores case, e.g. filter "ann" matches "Anna"; the number check below is
        // a plain case-sensitive substring test.
        if (mData.getConversationName().toUpperCase().contains(filter.toUpperCase())) {
            return true;
        }

        if (mData.getChatNumber().contains(filter)) {
            return true;
        }

        // Search channel members
        if (mData instanceof UIChannel) {
            // Channels also match when any member's name contains the query, case ignored; other
            // conversation types stop at the number check.
            UIChannel uiConv = (UIChannel) mData;

            for (UIChatContact contact : uiConv.getUiChatContactList()) {
                if (contact.getContactName().toUpperCase().contains(filter.toUpperCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Initialize ViewHolder
     *
     * @param context
     * @param parent
     */
    @Override
    public View initializeViewHolder(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Layout and view ids are looked up by name at run time through getID.
        View convertView = inflater.inflate(getID("layout", "search_chat_logs_entry"), parent, false);

        ViewHolder holder = new ViewHolder();

        holder.separator = convertView.findViewById(getID("id", "separator"));
        holder.separatorDate = convertView.findViewById(getID("id", "separatorDate"));
        holder.contactPhoto = convertView.findViewById(getID("id", "contactPhoto"));
        holder.contactExtension = convertView.findViewById(getID("id", "contactExtension"));
        holder.conversationName = convertView.findViewById(getID("id", "conversationName"));
        holder.ownerName = convertView.findViewById(getID("id", "ownerName"));
        holder.messageText = convertView.findViewById(getID("id", "messageText"));
        holder.callTypeIcon = convertView.findViewById(getID("id", "callTypeIcon"));
        holder.contact_cardView = convertView.findViewById(getID("id", "contact_cardView"));
        holder.file_desc = convertView.findViewById(getID("id", "file_desc"));


        // Storing the holder under the CHAT tag key lets the adapter tell this view apart from
        // rows of other entry types when recycling.
        convertView.setTag(getEntryType().getTagKey(), holder);
        return convertView;
    }


    /**
     * Caches the row's views so binding avoids repeated findViewById calls.
     */
    static class ViewHolder {
        View separator;
        TextView separatorDate;

        CircleImageView contactPhoto;
        TextView contactExtension;

        TextView conversationName;
        TextView ownerName;
        TextView messageText;
        TextView file_desc;

        ImageView callTypeIcon;
        CardView contact_cardView;

    }

    /**---STANDARD METHODS------------------------------------------------------------*/
    /**
     * Returns a string resource. If the string resource doesn't exist,
     * "Not found" is returned
     *
     * @param name
     * @return String or "Not found"
     */
    public String getString(String name) {
        int id = LifeCycleHelper.getInstance().getAppContext().getResources().
                getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());

        // getIdentifier returns 0 for an unknown name, which maps to the fixed text "Not found"
        // instead of the exception getString would throw for id 0.
        if (id == 0) {

            return "Not found";

        } else {

            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);

        }
    }
}
