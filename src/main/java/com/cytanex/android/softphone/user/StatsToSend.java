/*
 * Carries a payload string and the device id it belongs to, both fixed at construction.
 */
package com.cytanex.android.softphone.user;

import java.io.Serializable;

public class StatsToSend implements Serializable
{
	private String mStringToSend;
    private String mDeviceID;

	public StatsToSend(String stringToSend, String deviceID)
	{
	    mStringToSend = stringToSend;
        mDeviceID = deviceID;
	}

    public String getStringToSend()
    {
        return mStringToSend;
    }

    public String getDeviceID()
    {
        return mDeviceID;
    }
}
