/*
 * Runs full scans of installed apps against LookupStandIn and checks what the user sees. A scan is
 * expected to show one SUSPICIOUS dialog per flagged app, skipping system apps and the app itself,
 * and NO_SUSPICIOUS_ITEM when nothing is flagged. Pressing Exit while the scan runs must end with
 * no dialog at all. setUp resets the flagged, cleared and asked lists, and each test installs its
 * own apps.
 */
package com.renredor.cloudav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lookup.LookupStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A scan of the installed apps, removing a flagged one, and Exit during a scan. */
@RunWith( RobolectricTestRunner.class )
public class ScanTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private LookupStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = LookupSetup.standIn();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity( MainActivity.class ).setup().get();
    }

    @Test
    public void scanShowsOneDialogPerFlaggedAppAndRemoveOpensItsUninstall() throws Exception {
        final String bad = LookupSetup.install( "com.example.bad", "Bad App", 0 );
        final String worse = LookupSetup.install( "com.example.worse", "Worse App", 0 );
        final String clean = LookupSetup.install( "com.example.clean", "Clean App", 0 );
        // FLAG_SYSTEM marks this as a system app; it is expected to be skipped even though its
        // hash is flagged.
        final String system = LookupSetup.install( "com.example.system", "System App", ApplicationInfo.FLAG_SYSTEM );
        // The app's own package also gets a real APK, so its hash can be flagged to show the scan
        // skips it.
        final File selfApk = File.createTempFile( "self", ".apk" );
        final String self = LookupSetup.writeApk( selfApk, new byte[] { 1, 2, 3 } );
        // Points this app's own sourceDir at the new APK through the shadow's mutable package
        // info.
        shadowOf( application.getPackageManager() ).getInternalMutablePackageInfo( application.getPackageName() )
                .applicationInfo.sourceDir = selfApk.getPath();
        standIn.flagged.addAll( List.of( bad, worse, system, self ) );
        final MainActivity activity = start();
        LookupSetup.scan( activity );

        // Three lookups, for bad, worse and clean, show that the system app and the app itself
        // were never asked about.
        assertEquals( 3, standIn.asked.size() );
        assertTrue( standIn.asked.containsAll( List.of( bad, worse, clean ) ) );
        final Map< String, AlertDialog > dialogs = new HashMap<>();
        // Every shown dialog must carry SUSPICIOUS; keying the map by title lets the test pick Bad
        // App's dialog below.
        for ( final Dialog dialog : ShadowDialog.getShownDialogs() ) {
            assertEquals( application.getString( R.string.SUSPICIOUS ), shadowOf( (AlertDialog) dialog ).getMessage().toString() );
            dialogs.put( shadowOf( dialog ).getTitle().toString(), (AlertDialog) dialog );
        }
        // Two dialogs, for Bad App and Worse App; the flagged system app and the app itself give
        // none.
        assertEquals( 2, ShadowDialog.getShownDialogs().size() );
        // The gallery's adapter counts entries, so every scanned app has an item in it.
        assertEquals( activity.entries.size(), activity.gallery.getAdapter().getCount() );
        // A finished scan leaves the status on the last entry's label with 100% on the next line.
        assertEquals( activity.entries.getLast().label + "\n100%", activity.statusText.getText().toString() );

        // Remove on one dialog opens the uninstall for that app alone.
        dialogs.get( "Bad App" ).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        final Intent uninstall = shadowOf( application ).getNextStartedActivity();
        assertEquals( Intent.ACTION_DELETE, uninstall.getAction() );
        assertEquals( "package:com.example.bad", uninstall.getDataString() );
    }

    @Test
    public void scanWithNothingFlaggedShowsNoSuspiciousItem() throws Exception {
        LookupSetup.install( "com.example.clean", "Clean App", 0 );
        LookupSetup.scan( start() );
        // Exactly one dialog, the NO_SUSPICIOUS_ITEM notice, and no per-app dialog.
        assertEquals( 1, ShadowDialog.getShownDialogs().size() );
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals( application.getString( R.string.NO_SUSPICIOUS_ITEM ), shadowOf( dialog ).getMessage().toString() );
    }

    @Test
    public void exitDuringAScanStopsItWithoutResult() throws Exception {
        standIn.flagged.add( LookupSetup.install( "com.example.bad", "Bad App", 0 ) );
        final MainActivity activity = start();
        activity.findViewById( R.id.BTN_SCAN ).performClick();
        // Read right after the click, while the scan is still running, so Exit then has a scan to
        // stop.
        final Thread scan = activity.scanThread;
        activity.findViewById( R.id.BTN_EXIT ).performClick();
        // Joining the scan and then idling lets any results it would post run, so an empty dialog
        // list shows that Exit suppressed them rather than delayed them.
        scan.join();
        shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( activity.isFinishing() );
        assertTrue( ShadowDialog.getShownDialogs().isEmpty() );
    }
}
