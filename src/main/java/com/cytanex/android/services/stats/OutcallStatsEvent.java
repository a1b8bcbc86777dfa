/*
 * Builds the stats command for an outgoing call from the vmid preference, the result, the call
 * type, the duration and the origin string the caller supplies.
 */
package com.cytanex.android.services.stats;

import com.cytanex.android.helpers.PreferenceHelper;

public class OutcallStatsEvent extends ACallEvent {
    public String mInitializedFrom;

    public OutcallStatsEvent(boolean connected, boolean centrex, String initializedFrom) {
        // Duration starts at 0 here and changes only if a caller writes the public mCallDuration
        // field.
        super(connected, centrex, 0);
        mInitializedFrom = initializedFrom;
    }

    @Override
    public String getStatsCommand() {
        String type = mCentrex ? "Centrex" : "Personal";
        String result = mConnected ? "Completed" : "Failed";
        return "initiatedcall " +
                PreferenceHelper.getInstance().getStringPreference("vmid", "") +
                " " +
                result +
                " " +
                type +
                " " +
                (mCallDuration) +
                " " +
                mInitializedFrom;
    }
}
