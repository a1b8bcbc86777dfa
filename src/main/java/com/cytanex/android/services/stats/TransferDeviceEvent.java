/*
 * Maps the outcome flags of a device transfer to one of four fixed stats commands.
 */
package com.cytanex.android.services.stats;

public class TransferDeviceEvent {

    private boolean mSuccess;
    private boolean mCancelled;
    private boolean mError;

    public void setCancelled(boolean cancelled) {
        mCancelled = cancelled;
    }

    public void setError(boolean error) {
        mError = error;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public String getStatsCommand() {
        // Flags are checked in the order success, cancelled, error, so success wins when several
        // are set, and with none set the result is the "failed" command.
        if (mSuccess) {
            return "devicetransfer call_transferred success";
        } else if (mCancelled) {
            return "devicetransfer call cancelled";
        } else if (mError) {
            return "devicetransfer call error";
        } else {
            return "devicetransfer call_transferred failed";
        }
    }
}
