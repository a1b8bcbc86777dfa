/*
 * Holds one serializable record of a key, a label and a number. The number setter prefixes a "1",
 * and a record counts as validated once its key is set.
 */
package com.cytanex.android.softphone.user;

import java.io.Serializable;

public class OPNUser implements Serializable
{
    private String mOPNPrimaryKey;
    private String mOPNLabel;
    private String mOPNNumber;

    public OPNUser()
    {
    }

    public OPNUser(String OPNPrimaryKey, String OPNLabel, String OPNNumber)
    {
        mOPNPrimaryKey = OPNPrimaryKey;
        mOPNLabel = OPNLabel;
        mOPNNumber = OPNNumber;
    }

    public String getOPNPrimaryKey()
    {
        return mOPNPrimaryKey;
    }

    public void setOPNPrimaryKey(String OPNPrimaryKey)
    {
        mOPNPrimaryKey = OPNPrimaryKey;
    }

    public String getOPNLabel()
    {
        return mOPNLabel;
    }

    public void setOPNLabel(String OPNLabel)
    {
        mOPNLabel = OPNLabel;
    }

    public String getOPNNumber()
    {
        return mOPNNumber;
    }

    public void setOPNNumber(String OPNNumber)
    {
        // A non-empty number not starting with "1" gets one prepended, so "5145550000" becomes
        // "15145550000". An empty string is stored as is, and a null argument throws from isEmpty.
        // The three-argument constructor stores its number without this step.
        if (!OPNNumber.isEmpty() && !OPNNumber.startsWith("1"))
        {
            mOPNNumber = "1" + OPNNumber;
        }
        else
        {
            mOPNNumber = OPNNumber;
        }
    }

    public boolean isValidated()
    {
        // Validation rests on the key alone: label and number may be null on a validated record.
        return mOPNPrimaryKey != null;
    }
}
