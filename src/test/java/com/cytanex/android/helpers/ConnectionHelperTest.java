package com.cytanex.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The connection state comes from Android, and the timeline hears of every change with non-null
 * data (null data means "timeline data changed").
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConnectionHelperTest {

    @Test
    public void lossOfNetworkIsReportedToObservers() {
        final List<Object> updates = new ArrayList<>();
        Observer timeline = new Observer() {
            @Override
            public void update(Observable o, Object data) {
                updates.add(data);
            }
        };
        ConnectionHelper.getInstance().addObserver(timeline);
        try {
            assertTrue(ConnectionHelper.getInstance().isConnected());

            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            ConnectionHelper.getInstance().setCurrentConnection(ConnectionHelper.EConnectionType.NO_CONNECTION);

            assertFalse(ConnectionHelper.getInstance().isConnected());
            assertEquals(1, updates.size());
            assertNotNull(updates.get(0));
        } finally {
            ConnectionHelper.getInstance().deleteObserver(timeline);
        }
    }
}
