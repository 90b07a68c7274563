/*
 * Runs the app once as a console demo and prints what a user would see. It reads its input from
 * system properties, installs the listed APK files, launches the launcher activity, taps the
 * monitor row if asked and presses Scan, printing the screen and each dialog as text lines. If
 * install is set, that APK is then added while the app runs and its PACKAGE_ADDED is delivered,
 * printing the toast and any DetectDialog that follows. dialogsPrinted links both phases, so each
 * dialog is printed once.
 */
package com.renredor.cloudav;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import lookup.LookupStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): runs the app under Robolectric with the lookup stand-in, on the input
 * given as system properties, and prints what a user would see. Not one of the tests: run by name.
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * How many of the shown dialogs are already printed; printNewDialogs resumes from here.
     */
    private int dialogsPrinted;

    private static List< String > list( final String property ) {
        final String value = System.getProperty( property, "" ).trim();
        // Splits on commas and the spaces around them, e.g. " a , b" gives [a, b]; an unset or
        // blank property gives an empty list rather than one empty item.
        return value.isEmpty() ? List.of() : Arrays.asList( value.split( "\\s*,\\s*" ) );
    }

    /** Installs the APK at the given path; its file name, less ".apk", is its package name and label. */
    private static String install( final String path ) {
        final File apk = new File( path ).getAbsoluteFile();
        // Only a trailing .apk is removed, e.g. dir/Foo.apk gives Foo, while Foo.zip stays
        // Foo.zip.
        final String name = apk.getName().replaceFirst( "\\.apk$", "" );
        // The APK is used as it is, so the flagged property has to list the MD5 of its
        // classes.dex, the hash LookupSetup.writeApk returns for its own APKs.
        LookupSetup.install( name, name, apk, 0 );
        return name;
    }

    private void printNewDialogs() {
        final List< Dialog > shown = ShadowDialog.getShownDialogs();
        // Prints from the first unprinted dialog to the end, so calling it after the scan and
        // again after the install shows each dialog once.
        for ( ; dialogsPrinted < shown.size(); dialogsPrinted++ ) {
            final AlertDialog dialog = (AlertDialog) shown.get( dialogsPrinted );
            // Each line holds the title and message separated by bars, then the non-empty button
            // texts in brackets, positive before negative.
            final StringBuilder line = new StringBuilder( "dialog: " ).append( shadowOf( dialog ).getTitle() )
                    .append( " | " ).append( shadowOf( dialog ).getMessage() ).append( " |" );
            for ( final int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE } ) {
                final Button button = dialog.getButton( which );
                // A button is null, or has empty text, when the dialog doesn't use it, and is then
                // left out.
                if ( button != null && button.getText().length() > 0 ) {
                    line.append( " [" ).append( button.getText() ).append( ']' );
                }
            }
            System.out.println( line );
        }
    }

    private static void printScreen( final MainActivity activity ) {
        // Newlines in the status become spaces, so the label and percentage print on one line.
        System.out.println( "status: " + activity.statusText.getText().toString().replace( '\n', ' ' ) );
        System.out.println( "monitor: " + ( activity.monitorCheckBox.isChecked() ? "on" : "off" ) );
    }

    @Test
    public void start() throws Exception {
        final LookupStandIn standIn = LookupSetup.standIn();
        standIn.flagged.addAll( list( "flagged" ) );
        standIn.cleared.addAll( list( "cleared" ) );
        for ( final String apk : list( "apks" ) ) {
            System.out.println( "installed: " + install( apk ) );
        }
        // Boolean.getBoolean is true only for a property set to "true", in any case.
        if ( Boolean.getBoolean( "noNetwork" ) ) {
            LookupSetup.networkOff();
        }
        // Starts the activity the manifest names as launcher, not MainActivity directly; the cast
        // below requires it to be MainActivity.
        final Intent launch = application.getPackageManager().getLaunchIntentForPackage( application.getPackageName() );
        final MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName( launch.getComponent().getClassName() ).asSubclass( android.app.Activity.class ), launch ).setup().get();
        printScreen( activity );
        if ( Boolean.getBoolean( "tapMonitor" ) ) {
            System.out.println( "tap: monitor row" );
            activity.findViewById( R.id.LAYOUT_MONITOR ).performClick();
            printScreen( activity );
        }
        System.out.println( "press: " + ( (Button) activity.findViewById( R.id.BTN_SCAN ) ).getText() );
        // scan waits for the worker and drains the looper, so the screen printed next is the final
        // state.
        LookupSetup.scan( activity );
        printScreen( activity );
        printNewDialogs();

        // An empty or unset install property skips the install phase.
        final String installed = System.getProperty( "install", "" );
        if ( !installed.isEmpty() ) {
            final String packageName = install( installed );
            System.out.println( "installed while running: " + packageName );
            LookupSetup.deliverPackageAdded( packageName );
            // The toast prints whether or not the app is flagged; only a flagged app also starts
            // DetectDialog.
            System.out.println( "toast: " + ShadowToast.getTextOfLatestToast() );
            final Intent alert = shadowOf( application ).getNextStartedActivity();
            if ( alert != null ) {
                System.out.println( "started: " + alert.getComponent().getShortClassName() );
                // A started intent is only recorded, so building DetectDialog from it is what
                // shows its dialog.
                Robolectric.buildActivity( DetectDialog.class, alert ).setup();
                printNewDialogs();
            }
        }
    }
}
