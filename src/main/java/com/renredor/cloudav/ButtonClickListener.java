/*
 * Dispatches the main screen's clicks: starting a scan thread when a network is up, cancelling and
 * closing, and toggling the stored monitoring preference.
 */
package com.renredor.cloudav;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

final class ButtonClickListener implements View.OnClickListener {
    /**
     * Constructor
     * @param activity
     */
    ButtonClickListener( final MainActivity activity ) {
        this.activity = activity;
    }
    /**
     * Handle button events
     */
    @Override
    public final void onClick( final View v ) {
        switch( v.getId() ) {
            case R.id.BTN_SCAN:
                if ( activity.isNetworkAvailable() ) {
                    // scanThread stays non-null until ScanTask's finally clears it, so repeated
                    // presses during a scan start nothing.
                    if ( activity.scanThread == null ) {
                        activity.scanThread = new Thread( activity.scanRunnable );
                        activity.scanThread.start();
                    }
                } else {
                    new AlertDialog.Builder( activity )
                                    .setTitle( R.string.APP_NAME )
                                    .setIcon( R.drawable.ic_launcher )
                                    .setMessage( R.string.NETWORK_NOT_ALIVE )
                                    .setPositiveButton( R.string.CLOSE, null )
                                    .create()
                                    .show();
                }
                break;
            case R.id.BTN_EXIT:
                // Setting cancelled first makes a running scan stop at its next item and skip the
                // results alert.
                activity.cancelled = true;
                activity.finish();
                break;
            case R.id.LAYOUT_MONITOR:
                final SharedPreferences.Editor editor = activity.preferences.edit();
                // Writes the inverse of the box's current state, then re-reads the preference so
                // the box shows what was stored, default true.
                editor.putBoolean( "monitoring", !activity.monitorCheckBox.isChecked() );
                editor.commit();
                activity.monitorCheckBox.setChecked( activity.preferences.getBoolean( "monitoring", true ) );
                break;
        }
    }
    private MainActivity activity;
}
