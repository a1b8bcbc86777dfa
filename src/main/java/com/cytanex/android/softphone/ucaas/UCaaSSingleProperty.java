/*
 * A serializable holder of one private Name field, with no accessors.
 */
package com.cytanex.android.softphone.ucaas;

import java.io.Serializable;

public class UCaaSSingleProperty implements Serializable {
    private String Name;
}
