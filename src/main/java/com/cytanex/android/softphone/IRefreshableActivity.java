package com.cytanex.android.softphone;

/**
 * A screen that can be asked to reload its data.
 */
public interface IRefreshableActivity {
    void refreshMe(String task);
}
