/*
 * Lists conversations in a RecyclerView so the user can pick one to share with, ordered with the
 * most recent last event first, and narrows the list through a Filterable text search. The full
 * list is held in mDataset and the visible rows in mFilteredDataset. The Filter computes a new
 * list from mDataset, and publishResults swaps it into mFilteredDataset and refreshes the view, so
 * getItemCount and binding both read the filtered copy. Direct conversations show a contact
 * display name looked up by number, falling back to the conversation name or a formatted number.
 * Tapping a row hands the conversation ID to the parent ShareWithConvActivity.
 */
package com.cytanex.android.softphone;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.ShareWithConvActivity;
import com.cytanex.android.util.RBBUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShareWithConvAdapter  extends RecyclerView.Adapter<ShareWithConvAdapter.ViewHolder>
        implements Filterable {

    /**
     * Holds the full, unfiltered list. It is the same List object passed to the constructor, not a
     * copy.
     */
    private List<TimeLineEntity> mDataset;
    /**
     * Maps each conversation ID to its entry. When IDs repeat, the last entry in list order wins.
     */
    HashMap<String, TimeLineEntity> mMapTLbyID;
    /**
     * Holds the rows currently shown. It starts as a copy of the full list and is replaced on each
     * filter pass.
     */
    private ArrayList<TimeLineEntity> mFilteredDataset = new ArrayList<>();

    /**
     * Holds the constraint last applied by publishResults, and stays empty until the first filter
     * pass runs.
     */
    private String mCurrentFilter;
    private AppCompatActivity mParentActivity;
    protected Filter mFilter;

    /**
     * Constructor for ShareWithConvAdapter, takes the parent activity and the list of conversations
     */
    public ShareWithConvAdapter(AppCompatActivity parentActivity, List<TimeLineEntity> dataset) {
        mParentActivity = parentActivity;
        mDataset = dataset;

        // Sorts the caller's list in place by last event timestamp, largest first. For example,
        // timestamps 100, 300, 200 become 300, 200, 100.
        Collections.sort(mDataset,new Comparator<TimeLineEntity>() {
            @Override
            public int compare(TimeLineEntity lhs, TimeLineEntity rhs) {
                return new Long(rhs.getLastEventTimeStamp()).compareTo(lhs.getLastEventTimeStamp());
            }
        });

        // Before any filtering, every conversation is visible in the sorted order.
        mFilteredDataset.addAll(mDataset);
        mCurrentFilter = "";
        mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs performFiltering on a worker thread and publishResults on the main
                // thread, so this method only builds a new list and never touches
                // mFilteredDataset.
                String filterString = constraint.toString();
                List<TimeLineEntity> filteredList = new ArrayList<>();

                // An empty query restores the whole list.
                if (filterString.isEmpty()) {
                    filteredList.addAll(mDataset);
                } else {

                    // Matching ignores accents and case, and it tests each whitespace-separated
                    // word of the conversation name against the whole query. For the name "José
                    // Martin", the queries "jo" and "mar" match the words JOSE and MARTIN, but
                    // "tin" does not match.
                    for (TimeLineEntity item : mDataset)
                        if (oneWordStartWith(StringUtils.stripAccents(item.getConversationName()).toUpperCase(),
                                StringUtils.stripAccents(filterString).toUpperCase()))
                            filteredList.add(item);

                    // Build HashMap of Contacts
                    if (mMapTLbyID == null)
                        mMapTLbyID = new HashMap<>();
                    // This branch also updates the ID map from the full list, adding and
                    // overwriting entries without removing ones no longer in the list.
                    for (TimeLineEntity item : mDataset)
                        mMapTLbyID.put(item.getConversationID(), item);
                }

                // Results are re-sorted newest first, so they keep timestamp order even if
                // mDataset was reordered after construction.
                Collections.sort(filteredList,new Comparator<TimeLineEntity>() {
                    public int compare(TimeLineEntity lhs, TimeLineEntity rhs) {
                        return new Long(rhs.getLastEventTimeStamp()).compareTo(lhs.getLastEventTimeStamp());
                    }
                });

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Stores the applied query, then replaces the visible rows and redraws every row
                // through notifyDataSetChanged.
                mCurrentFilter = constraint.toString();
                mFilteredDataset.clear();
                mFilteredDataset.addAll((Collection<TimeLineEntity>) results.values);
                notifyDataSetChanged();
            }
        };

        // The ID map is built once up front, and callers can rebuild it from a new list through
        // updateContactsMap.
        updateContactsMap(mDataset);
    }

    /**
     * Replaces the ID map with a new one built from the given list, leaving mDataset and the
     * displayed rows unchanged.
     */
    public void updateContactsMap(List<TimeLineEntity> contactList) {

        // Build HashMap of Contacts
        mMapTLbyID = new HashMap<>();
        for (TimeLineEntity item : contactList)
            mMapTLbyID.put(item.getConversationID(), item);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Returns true when any word of in, split on runs of whitespace, begins with what. A query
     * that itself contains whitespace can never match a single word.
     */
    private boolean oneWordStartWith(String in, String what) {

        String[] words = in.split("\\s+");

        for (String word : words)
            if (word.startsWith(what))
                return true;

        return false;
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    @Override
    public ShareWithConvAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.share_conv_entry, parent, false);

        // Each row view is inflated from share_conv_entry, and its child views are cached in a
        // ViewHolder.
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // For a position outside the filtered list, the recycled view is left as it was.
        if (mFilteredDataset !=null && position < mFilteredDataset.size()) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            TimeLineEntity currTL = mFilteredDataset.get(position);

            // Only DIRECT conversations look up a contact name by number, while other types show
            // the stored conversation name.
            if(currTL.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT)) {
                // Get Contact By PhoneNumber
                String displayName = PhoneHelper.lookUpDisplayNameByNumber(currTL.getConversationNumber());
                // Without a contact match, a non-empty conversation name is used; otherwise
                // RBBUtils formats the number.
                if(displayName == null) {
                    if (currTL == null || currTL.getConversationName().isEmpty()) {
                        displayName = RBBUtils.formatPhoneNumber(currTL.getConversationNumber());
                    } else {
                        displayName = currTL.getConversationName();
                    }
                }

                holder.mConvNameTextView.setText(displayName, TextView.BufferType.SPANNABLE);
            }
            else {
                holder.mConvNameTextView.setText(currTL.getConversationName(), TextView.BufferType.SPANNABLE);
            }

            SpannableStringBuilder timew = new SpannableStringBuilder();
            // Clears the handlers on the root view and card so a recycled row carries none there,
            // because the active handler goes on mRL below.
            holder.mView.setOnClickListener(null);
            holder.mContactCardView.setOnClickListener(null);

            // Avatar
            String phoneNum = currTL.getConversationNumber();

            // Short numbers are extensions, prefix them with the company number
            if (phoneNum != null && phoneNum.length() < 6)
                phoneNum = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneNum;

            // set Image
            RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mContactPhotoCircleImageView, holder.mContactCardView,
                    holder.mContactInitialsTextView, phoneNum, null);

            // The initials size is set after the avatar call, so it takes precedence over any size
            // applied inside that call.
            holder.mContactInitialsTextView.setTextSize(16);
            // The handler captures this row's currTL, so rebinding a recycled holder installs a
            // new listener for the new conversation.
            holder.mRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only a ShareWithConvActivity parent reacts: it shows the loading state
                        // first and then starts the share with the conversation ID, while any
                        // exception is only printed.
                        if (mParentActivity instanceof ShareWithConvActivity) {
                            ((ShareWithConvActivity) mParentActivity).setLoading();
                            ((ShareWithConvActivity) mParentActivity).shareWithConv(currTL.getConversationID());
                        }

                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up a string resource by name in the parent activity's package, and returns the literal
     * "Not found" when getIdentifier reports 0.
     */
    public String getString(String string_name) {
        int id = mParentActivity.getResources().getIdentifier(string_name, "string", mParentActivity.getPackageName());
        if (id == 0)
            return "Not found";
        else
            return mParentActivity.getResources().getString(id);
    }

    /**
     * Uses the same name-based lookup as getString but returns the raw ID, which is 0 when the
     * resource is missing.
     */
    public int getID(String type, String name) {
        return mParentActivity.getResources().getIdentifier(name, type, mParentActivity.getPackageName());
    }

    @Override
    public int getItemCount() {
        // Counts only the filtered rows, matching what onBindViewHolder reads.
        return mFilteredDataset.size();
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public RelativeLayout mRL;
        public CardView mContactCardView;
        public CircleImageView mContactPhotoCircleImageView;
        public TextView mContactInitialsTextView;
        public TextView mConvNameTextView;

        /**
         * Resolves the row's child views once, so binding does not search the view hierarchy on
         * every bind.
         */
        public ViewHolder(View v) {
            super(v);
            mView = v;
            mRL = v.findViewById(R.id.RLConv);

            mContactCardView = mView.findViewById(R.id.cardView);
            mContactPhotoCircleImageView = mView.findViewById(R.id.contact_photo);
            mContactInitialsTextView = mView.findViewById(R.id.contact_extension);
            mConvNameTextView = mView.findViewById(R.id.share_conv_name);

        }

    }
}
