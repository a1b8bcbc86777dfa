package com.cytanex.android.softphone;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.contacts.FavoriteEntry;
import com.cytanex.android.util.RBBConstants;
import com.cytanex.android.util.RBBUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Favorites tab (position 1 of the main screen): the favorites the push server keeps for the user
 * (ConversationHelper, filled by COMMAND_KEY_FAVORITES). A tap on a favorite calls its number.
 */
public class FavoriteContactsActivity extends Fragment implements Observer {
    public static final String TAG = "FavoriteContacts";

    protected ListView mFavoritesListView;
    protected TextView mEmptyText;
    protected FavoritesAdapter mFavoritesAdapter;
    /**
     * The adapter holds this exact list; it is refilled in place.
     */
    protected List<FavoriteEntry> mFavorites = new ArrayList<FavoriteEntry>();

    public FavoriteContactsActivity() {}

    /**
     * Reloads the favorites from ConversationHelper. Does nothing before onCreateView has run.
     */
    public void refreshActivity() {
        if (mFavoritesAdapter == null) {
            return;
        }
        mFavorites.clear();
        mFavorites.addAll(ConversationHelper.getInstance().getFavoriteContacts());
        mEmptyText.setVisibility(mFavorites.isEmpty() ? View.VISIBLE : View.GONE);
        mFavoritesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConversationHelper.getInstance().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(getID("layout", "favorites"), container, false);
        mFavoritesListView = (ListView) view.findViewById(getID("id", "favoritesList"));
        mEmptyText = (TextView) view.findViewById(getID("id", "textView_nofavorites"));
        mEmptyText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        mFavoritesAdapter = new FavoritesAdapter(getActivity(), mFavorites);
        mFavoritesListView.setAdapter(mFavoritesAdapter);
        mFavoritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
                SIPHelper.getInstance().setLastCallInitFrom("favorites");
                PhoneHelper.getInstance().preCallIntent(mFavorites.get(position).getPhoneNumber(), getActivity());
            }
        });

        refreshActivity();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActivity();
        ConversationHelper.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConversationHelper.getInstance().deleteObserver(this);
    }

    /**
     * ConversationHelper notifies with null data after a timeline or favorites sync.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data == null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    refreshActivity();
                }
            });
        }
    }

    public int getID(String type, String name) {
        final Resources res = getResources();
        return res.getIdentifier(name, type, getActivity().getPackageName());
    }

    /**
     * One row per favorite: picture or initials, name (the favorite's label, else the contact's
     * name, else the formatted number) and the number.
     */
    private class FavoritesAdapter extends ArrayAdapter<FavoriteEntry> {

        FavoritesAdapter(Context context, List<FavoriteEntry> favorites) {
            super(context, 0, favorites);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(getID("layout", "favorite_entry"), parent, false);
            }
            FavoriteEntry favorite = getItem(position);
            String number = favorite.getPhoneNumber();

            String name = favorite.getLabel();
            if (name == null || name.isEmpty() || name.equals(number)) {
                name = PhoneHelper.lookUpDisplayNameByNumber(number);
            }
            if (name == null) {
                name = RBBUtils.formatPhoneNumber(number);
            }

            TextView nameView = (TextView) convertView.findViewById(getID("id", "favoriteName"));
            nameView.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
            nameView.setText(name);
            ((TextView) convertView.findViewById(getID("id", "favoriteNumber"))).setText(RBBUtils.formatPhoneNumber(number));

            try {
                RBBUtils.applySmallUserPicture(getContext(),
                        (CircleImageView) convertView.findViewById(getID("id", "contactPhoto")),
                        (CardView) convertView.findViewById(getID("id", "contact_cardView")),
                        (TextView) convertView.findViewById(getID("id", "contactExtension")),
                        number, null);
            } catch (Exception e) {
                Log.e(TAG, "picture of " + number, e);
            }
            return convertView;
        }
    }
}
