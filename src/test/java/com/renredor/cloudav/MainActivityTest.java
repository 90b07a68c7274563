/*
 * Drives MainActivity through Robolectric with the network state set by hand. It checks the dialog
 * that pressing Scan gives with no network and over Wi-Fi alone, and that the monitor row toggles
 * both the check box and the saved "monitoring" preference, which a fresh activity reads back. It
 * also checks that Exit and Back both set cancelled and finish the activity.
 */
package com.renredor.cloudav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The main screen with and without a network, the monitor switch, and Exit. */
@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
    /**
     * Builds a new activity through its full startup each time; tests call it again to see the
     * state a restart would show.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity( MainActivity.class ).setup().get();
    }

    @Test
    public void scanWithoutNetworkShowsNetworkNotAliveAndStartsNothing() {
        final Context context = RuntimeEnvironment.getApplication();
        // With mobile disconnected and Wi-Fi untouched, the test expects the press to show
        // NETWORK_NOT_ALIVE and leave scanThread null, so no scan thread exists.
        LookupSetup.networkOff();
        final MainActivity activity = start();
        activity.findViewById( R.id.BTN_SCAN ).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( context.getString( R.string.NETWORK_NOT_ALIVE ), shadowOf( dialog ).getMessage().toString() );
        assertNull( activity.scanThread );
    }

    @Test
    public void scanOverWifiOnADeviceWithoutAMobileRadioRuns() throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        final ShadowConnectivityManager connectivity = shadowOf( (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) );
        connectivity.setNetworkInfo( ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED ) );
        // A null mobile entry models a device with no mobile radio; the scan is still expected to
        // run over Wi-Fi and end with NO_SUSPICIOUS_ITEM.
        connectivity.setNetworkInfo( ConnectivityManager.TYPE_MOBILE, null );
        LookupSetup.scan( start() );
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( context.getString( R.string.NO_SUSPICIOUS_ITEM ), shadowOf( dialog ).getMessage().toString() );
    }

    @Test
    public void monitorRowFlipsTheSavedSettingAndTheBox() {
        final MainActivity activity = start();
        // A fresh activity with nothing saved starts with monitoring checked.
        assertTrue( activity.monitorCheckBox.isChecked() );
        activity.findViewById( R.id.LAYOUT_MONITOR ).performClick();
        assertFalse( activity.monitorCheckBox.isChecked() );
        // Passing true as the default means a false result can only come from a value the click
        // saved.
        assertFalse( PreferenceManager.getDefaultSharedPreferences( activity ).getBoolean( "monitoring", true ) );
        // A second activity reads the saved value back, so the row's state survives a restart.
        assertFalse( start().monitorCheckBox.isChecked() );
        // Clicking the first activity again flips the preference back to true, which a new
        // activity then shows.
        activity.findViewById( R.id.LAYOUT_MONITOR ).performClick();
        assertTrue( start().monitorCheckBox.isChecked() );
    }

    @Test
    public void exitAndBackCancelAndClose() {
        final MainActivity exited = start();
        exited.findViewById( R.id.BTN_EXIT ).performClick();
        // Each exit route must set cancelled as well as finish; Back uses a fresh activity,
        // because the first one is already finishing.
        assertTrue( exited.cancelled );
        assertTrue( exited.isFinishing() );
        final MainActivity backed = start();
        backed.onBackPressed();
        assertTrue( backed.cancelled );
        assertTrue( backed.isFinishing() );
    }
}
