/*
 * Builds the stats command for a received call from the inherited connection, centrex and duration
 * values plus two optional details: where the user acted from and which text reply declined the
 * call. The setters fill those details and must run before getStatsCommand to appear in its
 * output.
 */
package com.cytanex.android.services.stats;

import com.cytanex.android.helpers.PreferenceHelper;

public class IncallStatsEvent extends ACallEvent {
    /**
     * Defaults to NONE, so an event without setActionFrom reports "None".
     */
    private EActionFrom mActionFrom = EActionFrom.NONE;

    public enum EActionFrom {
        NOTIF("Notification"),
        CALLVIEW("CallView"),
        NONE("None"),
        BLUETOOTH("Bluetooth");

        private String mName;

        EActionFrom(String str) {
            mName = str;
        }

        public String toString() {
            if (null != mName) {
                return mName;
            }
            return super.toString();
        }
    }

    ;
    /**
     * Stays null unless setTextDeclined is called, and null leaves the last token out of the
     * command.
     */
    private ETextDeclined mTextDeclined;

    public enum ETextDeclined {
        CANTTALK("CantTalk"),
        CALLYOULATER("CallYouLater"),
        CALLYOUBACK("CallYouRightBack"),
        CALLME("CallMeLater"),
        CUSTOM("Custom");

        private String mName;

        ETextDeclined(String str) {
            mName = str;
        }

        public String toString() {
            if (null != mName) {
                return mName;
            }
            return super.toString();
        }
    }

    public IncallStatsEvent(boolean connected, boolean centrex) {
        super(connected, centrex, 0);
    }

    public IncallStatsEvent(boolean connected, boolean centrex, int callDuration) {
        super(connected, centrex, callDuration);
    }

    @Override
    public String getStatsCommand() {
        String type = mCentrex ? "Centrex" : "Personal";
        String result = mConnected ? "Completed" : "Failed";
        // Duration is forced to 0 for failed calls. Example: a connected centrex call of 42
        // seconds with vmid 101, action NOTIF and reply CANTTALK gives "receivedcall 101 Completed
        // Centrex 42 Notification CantTalk".
        return "receivedcall " +
                PreferenceHelper.getInstance().getStringPreference("vmid", "") +
                " " +
                result +
                " " +
                type +
                " " +
                (mConnected ? mCallDuration : 0) +
                " " +
                mActionFrom.toString() +
                (mTextDeclined != null ? (" " + mTextDeclined.toString()) : "");
    }

    public void setActionFrom(EActionFrom actionFrom) {
        mActionFrom = actionFrom;
    }

    public void setTextDeclined(ETextDeclined textDeclined) {
        mTextDeclined = textDeclined;
    }
}
