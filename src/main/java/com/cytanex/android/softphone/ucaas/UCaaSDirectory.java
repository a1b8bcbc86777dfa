package com.cytanex.android.softphone.ucaas;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The company directory of the UCaaS account: the users loaded from the UCaaS REST service. It is
 * kept in UcaaSContext, which is written with ObjectOutputStream, so it is Serializable.
 */
public class UCaaSDirectory implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<UCaaSContact> mUsers;

    public UCaaSDirectory() {
    }

    public ArrayList<UCaaSContact> getUsers() {
        return mUsers;
    }

    public void setUsers(ArrayList<UCaaSContact> users) {
        this.mUsers = users;
    }
}
