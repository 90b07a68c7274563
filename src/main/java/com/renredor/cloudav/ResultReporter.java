/*
 * Runs on the UI thread after a scan that was not cancelled, opening one warning alert per flagged
 * entry, or a single all-clear alert when none were flagged.
 */
package com.renredor.cloudav;

import android.app.AlertDialog;

final class ResultReporter implements Runnable {
    /**
     * Display detection results
     */
    @Override
    public final void run() {
        boolean foundSuspicious = false;
        // Each flagged entry gets its own alert, so several flagged apps produce several alerts
        // shown one after another.
        for( final AppEntry entry : task.activity.entries ) {
            if ( entry.infected ) {
                foundSuspicious = true;
                // The icon reuses the drawable already loaded into the entry's gallery view
                // instead of asking the package manager again.
                new AlertDialog.Builder( task.activity )
                                .setTitle( entry.label )
                                .setMessage( R.string.SUSPICIOUS )
                                .setIcon( entry.icon.getDrawable() )
                                .setPositiveButton( R.string.REMOVE, new RemoveClickListener( this, entry ) )
                                .setNegativeButton( R.string.IGNORE, null )
                                .create()
                                .show();
            }
        }
        // Shown only when no entry was flagged, including when the entry list is empty.
        if ( !foundSuspicious ) {
            new AlertDialog.Builder( task.activity )
                            .setTitle( R.string.APP_NAME )
                            .setIcon( R.drawable.ic_launcher )
                            .setMessage( R.string.NO_SUSPICIOUS_ITEM )
                            .setPositiveButton( R.string.CLOSE, null )
                            .create()
                            .show();
        }
    }
    /**
     * Constructor
     * @param task
     */
    ResultReporter( final ScanTask task ) {
        this.task = task;
    }
    ScanTask task;
}
