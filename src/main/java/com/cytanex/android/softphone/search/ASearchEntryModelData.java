/*
 * Base for one row in the search results, wrapping a data object of type T together with its
 * EEntryType. The adapter calls filter to decide whether the row is shown, initializeViewHolder to
 * inflate a view that carries a holder under the type's tag key, and assignValues to bind that
 * view. Shared helpers resolve resources by name, start calls with the search origin recorded, and
 * open contact details either by entry or by number.
 */
package com.cytanex.android.softphone.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.ContactInfosActivity;
import com.cytanex.android.softphone.ContactUCaaSInfosActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.UCaaSContactEntry;

/**
 * Base model for an entry shown in the search results
 */
public abstract class ASearchEntryModelData<T>{
    /**---MEMBER VARIABLES-----------------------------------------------------------*/
    protected EEntryType mEntryType;
    /**
     * Wrapped item read by the subclasses' filter and binding code; the shown code sets it only in
     * the constructor.
     */
    protected T mData;
    /**---CONSTRUCTORS----------------------------------------------------------------*/
    public ASearchEntryModelData(EEntryType entryType, T data) {
        mEntryType = entryType;
        this.mData = data;
    }

    /**---GETTER AND SETTER----------------------------------------------------------*/
    public EEntryType getEntryType() {return mEntryType;}


    /**---FEATURES--------------------------------------------------------------------*/

    //SOMETIMES IMPORTANT TO LOAD VALUE FROM THE CHEAPEST SOURCE
    //EVALUATE IF OBJECT CAN PASS FILTER
    //IN ContactEntry CAN BE NUMBER CHECKED -> MAY TAKE SOME TIME

    /**
     * should only load necessary value to create view for every
     * search result, but avoid unnessecary work
     */
    public abstract View initializeViewHolder(Context context, ViewGroup parent);

    /**
     * should assign values after holder was found previously
     */
    public abstract void assignValues(View holder);

    /**
     * Returns true when the row should appear for currFilter; subclasses may keep the query for
     * later binding.
     */
    public abstract boolean filter(String currFilter);

    /**---STANDARD METHODS------------------------------------------------------------*/

    public int getID(String res, String name){
        // Looks a resource up by type and name in the app package, e.g. getID("layout",
        // "search_chat_logs_entry"); Resources.getIdentifier yields 0 when nothing matches.
        return LifeCycleHelper.getInstance().getAppContext().getResources().
                getIdentifier(name,res, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    public void launchCallActivity(Context context, String number){
        // Marks the call as started from search before handing the number to the pre-call flow.
        SIPHelper.getInstance().setLastCallInitFrom("search");
        PhoneHelper.getInstance().preCallIntent(number, context);
    }

    public void showContactInfos(Context context, ContactEntry contactEntry) {

        // Entries without an id open nothing.
        if (contactEntry.getId() != null) {

            if(contactEntry instanceof  UCaaSContactEntry){
                Intent ucaasinfos = new Intent(context, ContactUCaaSInfosActivity.class);
                ucaasinfos.putExtra("contactid", contactEntry.getId());
                // With an Activity context the details screen is started for a result with request
                // code 1; any other context gets a plain start, and the ContactInfosActivity
                // branch below does the same.
                if(context instanceof  Activity) {
                    ((Activity)context).startActivityForResult(ucaasinfos,1);
                } else {
                    context.startActivity(ucaasinfos);
                }

            } else {
                Intent infos = new Intent(context, ContactInfosActivity.class);
                infos.putExtra("contactid", contactEntry.getId());
                if(context instanceof  Activity) {
                    ((Activity)context).startActivityForResult(infos,1);
                } else {
                    context.startActivity(infos);
                }
            }
        }
    }

    public void showContactInfos(Context context, String number) {

        // An empty number does nothing.
        if(!number.equals("")) {

            String a_ContactId = PhoneHelper.getInstance().searchIdByNumber(number);

            // A company directory lookup is only tried when no local id was found and
            // isCentrexLogin is true.
            if (a_ContactId == null && RESTFulHelper.getInstance().isCentrexLogin() == true) {
                ContactEntry a_contact = RESTFulHelper.getInstance().getCompanyContactByID(a_ContactId);
                if (a_contact != null) {
                    a_ContactId = a_contact.getId();
                }
            }

            // With a known id the app's contact details open; otherwise the number goes to the
            // system show-or-create contact screen, e.g. "123" becomes the URI tel:123.
            if (a_ContactId != null) {
                Intent infos = new Intent(context, ContactInfosActivity.class);
                infos.putExtra("contactid", a_ContactId);
                context.startActivity(infos);
            } else {
                context.startActivity(new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,  Uri.parse("tel:"+number)));
            }
        }
    }
}
