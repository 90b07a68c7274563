/*
 * Posted at the start of each scan to replace the status text with the notice shown while
 * installed apps are being gathered.
 */
package com.renredor.cloudav;

final class StatusUpdater implements Runnable {
    /**
     * Display status notice
     */
    @Override
    public final void run() {
        activity.statusText.setText( R.string.GET_TARGETS );
    }
    /**
     * Constructor
     * @param activity
     */
    StatusUpdater( final MainActivity activity ) {
        this.activity = activity;
    }
    private MainActivity activity;
}
