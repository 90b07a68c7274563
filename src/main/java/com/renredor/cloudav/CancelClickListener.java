/*
 * Handles the alert's Ignore button by finishing the DetectDialog activity that hosts it, leaving
 * the flagged app installed.
 */
package com.renredor.cloudav;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialog.finish();
    }
    CancelClickListener( DetectDialog dialog ) {
        this.dialog = dialog;
    }
    private DetectDialog dialog;
}
