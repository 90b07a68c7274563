/*
 * Receiver that, on each broadcast it gets, shows a toast naming the real-time monitor and, if
 * monitoring is enabled, runs AppScanTask for the package named in the intent data on a new
 * thread.
 */
package com.renredor.cloudav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Monitor extends BroadcastReceiver {
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Toast.makeText( context, context.getString( R.string.APP_NAME ) + " - " + context.getString( R.string.REALTIME_MONITOR ), Toast.LENGTH_LONG ).show();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
        // Default true matches MainActivity's checkbox, so monitoring runs until the user turns it
        // off.
        if ( preferences.getBoolean( "monitoring", true ) ) {
            // The scheme-specific part of a package: URI is the bare package name.
            final String packageName = intent.getData().getSchemeSpecificPart();
            Thread checkThread = new Thread( new AppScanTask( context, packageName ) );
            checkThread.start();
        }
    }
}
