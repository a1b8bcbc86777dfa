package com.cytanex.android.softphone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.StartNewChatActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.ExecuteCommandsFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the favorite and recent contacts on the new-conversation screen: picture and name.
 * A tap opens the direct conversation with the contact's first number, as a search result does.
 */
public class FavNewChatContactsAdapter extends RecyclerView.Adapter<FavNewChatContactsAdapter.ViewHolder> {

    private StartNewChatActivity mParentActivity;
    private List<ContactEntry> mDataset;

    public FavNewChatContactsAdapter(StartNewChatActivity parentActivity, ArrayList<ContactEntry> dataset) {
        mParentActivity = parentActivity;
        mDataset = dataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public CardView mContactCardView;
        public CircleImageView mContactPhotoCircleImageView;
        public TextView mContactInitialsTextView;
        public TextView mContactNameTextView;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mContactCardView = v.findViewById(R.id.cardView);
            mContactPhotoCircleImageView = v.findViewById(R.id.contact_photo);
            mContactInitialsTextView = v.findViewById(R.id.contact_extension);
            mContactNameTextView = v.findViewById(R.id.fav_contact_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.newchat_fav_entry, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ContactEntry contact = mDataset.get(position);
        holder.mContactNameTextView.setText(contact.getDisplayName());
        holder.mView.setOnClickListener(null);

        if (contact.getPhoneNumber(0) == null || contact.getPhoneNumber(0).getPhoneNumber() == null) {
            holder.mContactPhotoCircleImageView.setImageDrawable(null);
            holder.mContactInitialsTextView.setText("");
            return;
        }
        String phoneNumber = contact.getPhoneNumber(0).getPhoneNumber();
        // Short numbers are extensions: the picture is looked up with the company number.
        if (phoneNumber.length() < 6) {
            phoneNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneNumber;
        }
        RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mContactPhotoCircleImageView, holder.mContactCardView,
                holder.mContactInitialsTextView, phoneNumber, null);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentActivity.isLoading()) {
                    return;
                }
                try {
                    String number = PhoneHelper.getInstance().getCleanNumber(contact.getPhoneNumber(0).getPhoneNumber());
                    List<String> commands = new ArrayList<>();
                    if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                        commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + number);
                    } else {
                        commands.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + number);
                    }
                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[0]));
                    mParentActivity.setLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
