/*
 * License roles for a user; Gson maps each lowercase JSON name to its constant through
 * @SerializedName, and toString returns that same name.
 */
package com.cytanex.android.softphone.ucaas;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Enum for the user license role
 */
public enum EUCaasRole implements Serializable {
    @SerializedName("account_owner")ACCOUNT_OWNER("account_owner"),
    @SerializedName("admin")ADMIN("admin"),
    @SerializedName("member")MEMBER("member");

    String roleName;

    EUCaasRole(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public String toString() {
        return roleName;
    }
}
