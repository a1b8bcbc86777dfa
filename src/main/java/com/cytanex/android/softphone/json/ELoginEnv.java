/*
 * The login environments. toString returns the lowercase name, which Gson ignores without
 * @SerializedName.
 */
package com.cytanex.android.softphone.json;

import java.io.Serializable;

public enum ELoginEnv implements Serializable {

    PROD("prod"),
    STAGE("stage"),
    DEV("dev"),
    NETEM("netem");

    ELoginEnv(String name) {
        mName = name;
    }

    String mName;

    @Override
    public String toString() {
        return mName;
    }

}
