/*
 * Translates between five phone-label resource names and their localized text, looked up by name
 * at runtime through the application context that LifeCycleHelper keeps. It also decides, from
 * UCaaSHelper and RESTFulHelper state, whether a cell number is asked for.
 */
package com.cytanex.android.softphone.user;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;

import java.io.Serializable;

public class OPNUtils implements Serializable
{
    /**
     * Compares str with each label's localized text in turn and returns the first matching
     * resource name. Text matching none comes back unchanged. If a label resource is absent, its
     * text reads "Not found", so that literal input maps to that label's name.
     */
    public static String convertStringToID(String str)
    {
        if (str.equals(getString("homeLabelId")))
            return "homeLabelId";
        if (str.equals(getString("workLabelId")))
            return "workLabelId";
        if (str.equals(getString("cellLabelId")))
            return "cellLabelId";
        if (str.equals(getString("otherLabelId")))
            return "otherLabelId";
        if (str.equals(getString("mainLabelId")))
            return "mainLabelId";
        return str;
    }

    /**
     * Does the reverse of convertStringToID: null, empty and unrecognized ids come back unchanged.
     */
    public static String convertIDToString(String id)
    {
        if (id != null && !id.isEmpty())
        {
            if (id.equals("homeLabelId"))
                return getString("homeLabelId");
            if (id.equals("workLabelId"))
                return getString("workLabelId");
            if (id.equals("cellLabelId"))
                return getString("cellLabelId");
            if (id.equals("otherLabelId"))
                return getString("otherLabelId");
            if (id.equals("mainLabelId"))
                return getString("mainLabelId");
        }
        return id;
    }

    /** Who is asked for a cell number: a user with no UCaaS login and no own number yet. */
    public static boolean isCellNumberAsked()
    {
        return !UCaaSHelper.getInstance().isLoggedInUCaaS() && RESTFulHelper.getInstance().getMyOPNS().isEmpty();
    }

    public static String getString(String phoneLabel)
    {
        int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(phoneLabel , "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        // getIdentifier returns 0 when no string resource has that name, so a fallback text is
        // returned instead of letting getString throw.
        if (id == 0)
            return "Not found";
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
    }
}
