/*
 * Lists search result rows of mixed entry types and filters them by a text query. The constructor
 * keeps a sorted copy of all entries as the source for filtering, while the adapter's own list
 * holds only what is currently shown. getView reuses a recycled view only when it carries a holder
 * for the item's entry type, then lets the item bind it. The Filter asks each entry whether it
 * matches and replaces the shown rows with the matches; an empty query shows nothing.
 */
package com.cytanex.android.softphone.search;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cytanex.android.helpers.LifeCycleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * ArrayAdapter for search entries
 */
public class ContactEntryAdapter extends ArrayAdapter<ASearchEntryModelData<?>> {
    private static String TAG = "SearchEntryAdapter";

    /**---MEMBER VARIABLES-----------------------------------------------------------*/

    private final Context context;
    /**
     * Full set of entries that every filter pass reads; kept apart from the adapter's list, which
     * publishResults clears and refills.
     */
    private final ArrayList<ASearchEntryModelData<?>> mSearchEntryValues;
    protected EEntryType mEEntryType = null;
    /**
     * Last query handed to the filter, written on the filtering thread.
     */
    protected String mCurrentFilter = "";
    private final Activity mActivity;

    /**---CONSTRUCTORS----------------------------------------------------------------*/
    public ContactEntryAdapter(Activity context, int resource, ArrayList<ASearchEntryModelData<?>> contactEntries) {
        super(context, resource, contactEntries);
        this.context = context;
        this.mActivity = context;

        // The copy matters because ArrayAdapter works on the list it is given, so clear() in
        // publishResults would otherwise also empty the source entries.
        mSearchEntryValues = new ArrayList<ASearchEntryModelData<?>>(contactEntries);

        //sort data by name by default
        Collections.sort(mSearchEntryValues, new Comparator<ASearchEntryModelData<?>>() {
            @Override
            public int compare(ASearchEntryModelData<?> lhs, ASearchEntryModelData<?> rhs) {
                // Only two contact entries are compared, by display name with case-sensitive
                // String.compareTo; any other pair counts as equal.
                if (lhs instanceof ContactEntryModelData && rhs instanceof ContactEntryModelData){
                    return (((ContactEntryModelData) lhs).mData.getDisplayName().compareTo(((ContactEntryModelData) rhs).mData.getDisplayName()));
                }
                return 0;
            }
        });
    }

    /**---OVERRIDE METHODS------------------------------------------------------------*/
    public String getString(String name) {

        int id = LifeCycleHelper.getInstance().getAppContext().getResources().
                getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());

        // 0 from getIdentifier means the name is unknown; it is logged and "Not found" returned.
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        } else {
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
        }
    }

    /**
     * Returns the $(RESOURCE_TYPE).$(name) identifier, e.g. R.drawable.abc_ic_ab_back_top_bar_holo_dark
     *
     * @param res
     * @param name
     * @return
     */
    public static int getID(String res, String name) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().
                getIdentifier(name, res, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ASearchEntryModelData<?> item = getItem(position);
        // A recycled view is reused only if it holds a holder under this item's tag key, e.g. a
        // CHAT row offered for a CONTACT item has none, so a new view is inflated.
        if (convertView == null || convertView.getTag(item.getEntryType().getTagKey()) == null) {
            //inflate new holder item and assign id to holder
            convertView = item.initializeViewHolder(this.context, parent);
        }

        //assign values
        item.assignValues(convertView);
        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                mCurrentFilter = constraint.toString();

                ArrayList<ASearchEntryModelData<?>> filteredList = new ArrayList<>();
                FilterResults filterResults = new FilterResults();

                Map<EEntryType, Integer> filteredEntrySizesLog = new HashMap();


                // An empty constraint skips matching and gives zero results; otherwise entries are
                // tested in the sorted order and kept in that order.
                if (constraint.length() > 0) {
                    for (ASearchEntryModelData<?> mSearchEntry : mSearchEntryValues) {
                        if (mSearchEntry.filter(constraint.toString())) {
                            //log counter
                            if (!filteredEntrySizesLog.containsKey(mSearchEntry.getEntryType())) {
                                filteredEntrySizesLog.put(mSearchEntry.getEntryType(), 0);
                            }
                            filteredEntrySizesLog.put(mSearchEntry.getEntryType(), filteredEntrySizesLog.get(mSearchEntry.getEntryType()) + 1);

                            //filter data to show in query
                            filteredList.add(mSearchEntry);
                        }
                    }
                }

                filterResults.count = filteredList.size();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // An empty or null query empties the list. Otherwise the old rows are cleared and
                // the matches added; observers are told of a change when there are matches and of
                // an invalidation when there are none.
                if (charSequence == null || charSequence.length() == 0) {
                    // Empty query, so hide the list
                    clear();
                    notifyDataSetChanged();
                } else {
                    clear();
                    if (filterResults.count > 0) {
                        addAll((ArrayList<ASearchEntryModelData<?>>) filterResults.values);
                    }
                    if (filterResults.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            }
        };
    }

    /**---STANDARD METHODS------------------------------------------------------------*/
    //don't use anymore
    private boolean isRealData(EEntryType type) {
        return !(isExpandType(type) || isReduceType(type));
    }

    private boolean isExpandType(EEntryType type) {
        return type == EEntryType.EXPAND_CALLS || type == EEntryType.EXPAND_CHAT || type == EEntryType.EXPAND_CONTACTS;
    }

    private boolean isReduceType(EEntryType type) {
        return type == EEntryType.REDUCE_CALLS || type == EEntryType.REDUCE_CHAT || type == EEntryType.REDUCE_CONTACTS;
    }
}
