/*
 * Formats an attended-transfer statistic from three flags, each false until its setter runs; the
 * fields are package-private, so code in the same package can also set them directly.
 */
package com.cytanex.android.services.stats;

public class TransferCallEvent {

    boolean mSuccess;
    boolean mFromCentrex;
    boolean mToCentrex;

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public void setFromCentrex(boolean fromCentrex) {
        mFromCentrex = fromCentrex;
    }

    public void setToCentrex(boolean toCentrex) {
        mToCentrex = toCentrex;
    }

    public String getStatsCommand() {
        StringBuilder sb = new StringBuilder();
        // Each flag maps to a fixed word, so with nothing set the result is "calltransferattended
        // other other failed".
        sb.append("calltransferattended")
                .append(" ")
                .append(mFromCentrex ? "centrex" : "other")
                .append(" ")
                .append(mToCentrex ? "centrex" : "other")
                .append(" ")
                .append(mSuccess ? "success" : "failed");
        return sb.toString();
    }
}
