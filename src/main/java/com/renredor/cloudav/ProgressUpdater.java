/*
 * Posted by the scan once per app, it moves the gallery to that app's position with animation so
 * the gallery follows the scan.
 */
package com.renredor.cloudav;

final class ProgressUpdater implements Runnable {
    /**
     * Constructor
     * @param task
     * @param index
     */
    ProgressUpdater( final ScanTask task, final int index ) {
        this.task = task;
        this.index = index;
    }
    /**
     * Move the gallery selection to the current item
     */
    @Override
    public final void run() {
        task.activity.gallery.setSelection( index, true );
    }
    private ScanTask task;
    private final int index;
}
