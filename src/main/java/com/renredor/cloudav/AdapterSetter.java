/*
 * Posted to the UI thread once the scan has filled the entry list, it binds the gallery to a fresh
 * adapter and attaches the selection listener that updates the status text.
 */
package com.renredor.cloudav;

final class AdapterSetter implements Runnable {
    /**
     * Initialize gallery adapter
     */
    @Override
    public final void run() {
        activity.gallery.setAdapter( new AppAdapter( activity ) );
        activity.gallery.setOnItemSelectedListener( activity.itemSelectedListener );
    }
    /**
     * Constructor
     * @param activity
     */
    AdapterSetter( final MainActivity activity ) {
        this.activity = activity;
    }
    private MainActivity activity;
}
