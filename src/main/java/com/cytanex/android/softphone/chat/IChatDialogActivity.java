/*
 * Two callbacks that pass streamed text to the implementing activity, the second for the final
 * text.
 */
package com.cytanex.android.softphone.chat;

public interface IChatDialogActivity {
    public void v2tStreamingReceiveText(String theTextArg);
    public void v2tStreamingReceiveTextFinal(String theTextArg);
}
