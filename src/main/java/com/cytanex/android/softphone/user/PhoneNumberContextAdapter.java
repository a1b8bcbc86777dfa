/*
 * Feeds a RecyclerView with phone number contexts, one navigation-menu row each. onBindViewHolder
 * styles every row from its context and from UCaaSHelper's shared state: it highlights the current
 * context, hides the settings icon for members on non-personal contexts, and shows the DND moon.
 * Tapping a row makes its number the current context. Tapping the settings icon opens
 * PhoneNumberSettingsActivity for that number.
 */
package com.cytanex.android.softphone.user;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.softphone.PhoneNumberSettingsActivity;
import com.cytanex.android.softphone.ucaas.EUCaasRole;
import com.cytanex.android.softphone.ucaas.PhoneNumberContext;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBUtils;

import java.util.ArrayList;

public class PhoneNumberContextAdapter extends RecyclerView.Adapter<PhoneNumberContextAdapter.ViewHolder>
{
    private final Context context;
    /**
     * Holds the caller's list by reference, not a copy, so outside changes to it show on the next
     * bind.
     */
    private ArrayList<PhoneNumberContext> values;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches each row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.context_navmenu_entry , parent , false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    public PhoneNumberContextAdapter(Context context , ArrayList<PhoneNumberContext> phoneNumberContexts) {
        this.context = context;
        values = phoneNumberContexts;
    }

    /**
     * Swaps only the reference and notifies nothing, so the caller has to tell the RecyclerView
     * that the data changed before rows redraw.
     */
    public void updateValues(ArrayList<PhoneNumberContext> phoneNumberContexts)
    {
        values = phoneNumberContexts;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        PhoneNumberContext phoneNumberContext = values.get(position);
        // UCaaSHelper maps the context's icon name to a small drawable id.
        holder.mIconContext.setImageDrawable(context.getDrawable(UCaaSHelper.getInstance().getSmallIconID(phoneNumberContext.getIconName())));
        holder.mPhoneNumberContext = phoneNumberContext;
        if (phoneNumberContext != null)
        {
            holder.mContextLabel.setText(phoneNumberContext.getName());
            holder.mContextPhoneNumber.setText(RBBUtils.formatPhoneNumber(phoneNumberContext.getNumber()));
        }
        // The icon is hidden when the drawer role is MEMBER and the context is not the user's
        // personal one, and shown in every other case. INVISIBLE keeps its space, so row layouts
        // stay aligned.
        if (UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getuCaasRole() == EUCaasRole.MEMBER && ! UCaaSHelper.getInstance().getUcaaSContext().isPersonnalContext(phoneNumberContext))
        {
            holder.mSettingsIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.mSettingsIcon.setVisibility(View.VISIBLE);
        }
        // The badge appears only for a positive count of new events.
        if (phoneNumberContext.getBadgeNbr() > 0 )
        {
            holder.mBadgeNewEvents.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.mBadgeNewEvents.setVisibility(View.INVISIBLE);
        }
        // The DND end time is a string: null or "-1" means no DND and gives the white moon, and
        // any other value gives the blue moon.
        if (phoneNumberContext.getDndEndTimeEpochMSecs() != null && ! phoneNumberContext.getDndEndTimeEpochMSecs().equals("-1"))
        {
            holder.mDNDIcon.setImageDrawable(context.getDrawable(R.drawable.moon_dnd_blue));
        }
        else
        {
            holder.mDNDIcon.setImageDrawable(context.getDrawable(R.drawable.moon_dnd_white));
        }
        // Listeners are set again on every bind because holders are recycled, and each one
        // captures the context bound this time.
        holder.mSettingsIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Intent intent = new Intent(context, PhoneNumberSettingsActivity.class);
                // The settings screen receives the context's number under the
                // PHONECONTEXTID_INTENT extra.
                intent.putExtra("PHONECONTEXTID_INTENT", phoneNumberContext.getNumber());
                // NEW_TASK lets the activity start even when the adapter's context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        // Both branches set all three colors, since a recycled holder would otherwise keep the
        // highlight of its previous row.
        if (UCaaSHelper.getInstance().getCurrentPhoneNumberContext().equals(phoneNumberContext))
        {
            holder.mContextLabel.setTextColor(context.getResources().getColor(R.color.cytanex_main_light_blue));
            holder.mContextPhoneNumber.setTextColor(context.getResources().getColor(R.color.cytanex_main_light_blue));
            holder.mMainLayout.setBackgroundColor(context.getResources().getColor(R.color.cytanex_selected_context));
        }
        else
        {
            holder.mContextLabel.setTextColor(context.getResources().getColor(R.color.white));
            holder.mContextPhoneNumber.setTextColor(context.getResources().getColor(R.color.white));
            holder.mMainLayout.setBackgroundColor(context.getResources().getColor(R.color.cytanex_main_darkblue));
        }
        holder.mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only the number is passed on; the adapter does not rebind here, so the highlight
                // moves once the list is refreshed.
                UCaaSHelper.getInstance().setCurrentPhoneNumberContext(phoneNumberContext.getNumber());
            }
        });
    }

    public String getString(String paramName)
    {
        int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(paramName , "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        // An id of 0 means no string resource has that name, and the placeholder text is returned
        // instead.
        if (id == 0)
            return "Not found";
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
    }

    public static int getID(String type,String name)
    {
        // Returns 0 when no resource of that type and name exists.
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name,type,LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    @Override
    public int getItemCount()
    {
        return values.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView mContextLabel;
        public TextView mContextPhoneNumber;
        public ImageView mIconContext;
        public View mBadgeNewEvents;
        public View mView;
        public PhoneNumberContext mPhoneNumberContext;
        public ImageView mSettingsIcon;
        public ImageView mDNDIcon;
        public RadioButton mIsCurrentContext;
        public LinearLayout mMainLayout;


        /**
         * Looks up each child view once per inflated row, so binds reuse the references instead of
         * searching again.
         */
        public ViewHolder(View v)
        {
            super(v);
            mView = v;
            mBadgeNewEvents = v.findViewById(R.id.badgeNewEvents);
            mIconContext = (ImageView) v.findViewById(R.id.iconContext);
            mContextLabel = (TextView) v.findViewById(R.id.contextLabel);
            mDNDIcon = (ImageView) v.findViewById(R.id.DND_icon);
            mSettingsIcon = (ImageView) v.findViewById(R.id.settings_icon);
            mContextPhoneNumber = (TextView) v.findViewById(R.id.contextPhoneNumber);
            mMainLayout = (LinearLayout) v.findViewById(R.id.mainLayout);
        }
    }
}
