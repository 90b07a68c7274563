/*
 * Checks the install monitor end to end. An install is delivered as PACKAGE_ADDED; the test
 * expects a toast every time and, only with monitoring on, a lookup of the app's dex hash followed
 * by DetectDialog for a flagged app. The dialog's Remove and Ignore buttons and its focus handling
 * are then driven on the AlertDialog it shows. setUp installs com.example.bad as flagged before
 * each test, and each test delivers that install only where it needs it.
 */
package com.renredor.cloudav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import lookup.LookupStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The install monitor and the alert for a newly installed flagged app. */
@RunWith( RobolectricTestRunner.class )
public class MonitorTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private LookupStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = LookupSetup.standIn();
        // install returns the MD5 the report service is asked about, so adding it to flagged marks
        // exactly this app.
        standIn.flagged.add( LookupSetup.install( "com.example.bad", "Bad App", 0 ) );
    }

    /** Installs the flagged app as a device does, and starts the DetectDialog that the app asks for. */
    private DetectDialog alertForBadApp() throws Exception {
        // Delivery joins the checking thread, so the activity it asks for is already recorded when
        // read below.
        LookupSetup.deliverPackageAdded( "com.example.bad" );
        final Intent alert = shadowOf( application ).getNextStartedActivity();
        assertEquals( DetectDialog.class.getName(), alert.getComponent().getClassName() );
        // Robolectric only records started activities, so the recorded intent is replayed into a
        // real DetectDialog here.
        return Robolectric.buildActivity( DetectDialog.class, alert ).setup().get();
    }

    private static void click( final int button ) {
        // Idling after the click runs whatever the button handler queued on the main looper before
        // the test asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton( button ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void installWithMonitoringOnAlertsOnlyForAFlaggedApp() throws Exception {
        final String clean = LookupSetup.install( "com.example.clean", "Clean App", 0 );
        LookupSetup.deliverPackageAdded( "com.example.clean" );
        // The toast shows even for a clean app, so it marks that the monitor received the install,
        // not that anything was found.
        assertEquals( application.getString( R.string.APP_NAME ) + " - " + application.getString( R.string.REALTIME_MONITOR ),
                ShadowToast.getTextOfLatestToast() );
        // asked keeps request order, and index 0 holding the clean app's hash shows that this
        // install was the first lookup.
        assertEquals( clean, standIn.asked.get( 0 ) );
        // No activity is started for an app that is not flagged.
        assertNull( shadowOf( application ).getNextStartedActivity() );

        alertForBadApp();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's title is the label given at install, and its message is the SUSPICIOUS
        // string.
        assertEquals( "Bad App", shadowOf( dialog ).getTitle().toString() );
        assertEquals( application.getString( R.string.SUSPICIOUS ), shadowOf( dialog ).getMessage().toString() );
    }

    @Test
    public void installWithMonitoringOffLooksNothingUp() throws Exception {
        // A fresh activity starts with monitoring on, so one tap on the row turns it off and saves
        // that; the receiver is then expected to follow the saved setting.
        Robolectric.buildActivity( MainActivity.class ).setup().get().findViewById( R.id.LAYOUT_MONITOR ).performClick();
        LookupSetup.deliverPackageAdded( "com.example.bad" );
        // The toast still shows with monitoring off, but asked stays empty and no alert is
        // started.
        assertEquals( application.getString( R.string.APP_NAME ) + " - " + application.getString( R.string.REALTIME_MONITOR ),
                ShadowToast.getTextOfLatestToast() );
        assertTrue( standIn.asked.isEmpty() );
        assertNull( shadowOf( application ).getNextStartedActivity() );
    }

    @Test
    public void removeOpensTheUninstallAndCloses() throws Exception {
        final DetectDialog detect = alertForBadApp();
        click( AlertDialog.BUTTON_POSITIVE );
        final Intent uninstall = shadowOf( application ).getNextStartedActivity();
        assertEquals( Intent.ACTION_DELETE, uninstall.getAction() );
        // The uninstall request is ACTION_DELETE with a package: URI naming the flagged app, here
        // package:com.example.bad.
        assertEquals( "package:com.example.bad", uninstall.getDataString() );
        assertTrue( detect.isFinishing() );
    }

    @Test
    public void ignoreCloses() throws Exception {
        final DetectDialog detect = alertForBadApp();
        click( AlertDialog.BUTTON_NEGATIVE );
        assertTrue( detect.isFinishing() );
        // Ignore finishes the dialog without starting any other activity.
        assertNull( shadowOf( application ).getNextStartedActivity() );
    }

    @Test
    public void closesWhenItGetsFocusBackLater() throws Exception {
        final DetectDialog detect = alertForBadApp();
        // The first focus gain comes as the dialog first shows and must not close it; only a later
        // regain, as after coming back from another screen, closes it.
        detect.onWindowFocusChanged( true );
        assertFalse( detect.isFinishing() );
        detect.onWindowFocusChanged( true );
        assertTrue( detect.isFinishing() );
    }

    @Test
    public void unknownPackageClosesAtOnce() {
        // The "packagename" extra names the package; one that the package manager doesn't know
        // makes DetectDialog finish during setup.
        final Intent alert = new Intent( application, DetectDialog.class ).putExtra( "packagename", "com.example.unknown" );
        assertTrue( Robolectric.buildActivity( DetectDialog.class, alert ).setup().get().isFinishing() );
    }
}
