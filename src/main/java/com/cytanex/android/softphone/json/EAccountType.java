/*
 * The account kinds. @SerializedName makes Gson read and write each one as its lowercase string,
 * and toString returns that same string.
 */
package com.cytanex.android.softphone.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum EAccountType implements Serializable {

    @SerializedName("ucaas")
    UCAAS("ucaas"),

    @SerializedName("centrex")
    CENTREX("centrex"),

    @SerializedName("residential")
    RESIDENTIAL("residential");

    EAccountType(String name) {
        mName = name;
    }

    String mName;

    @Override
    public String toString() {
        return mName;
    }

}
