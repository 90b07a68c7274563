/*
 * Handles the alert's Remove button: it opens the system uninstall screen for the flagged package,
 * then finishes the hosting DetectDialog activity.
 */
package com.renredor.cloudav;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class DeleteClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // ACTION_DELETE with a package: URI hands removal to the system uninstaller, which asks
        // the user to confirm.
        this.dialog.startActivity( new Intent( Intent.ACTION_DELETE, Uri.fromParts( "package", packageName, null ) ) );
        this.dialog.finish();
    }
    /**
     * Constructor
     * @param dialog
     * @param packageName
     */
    DeleteClickListener( final DetectDialog dialog, final String packageName ) {
        this.dialog = dialog;
        this.packageName = packageName;
    }
    private DetectDialog dialog;
    private final String packageName;
}
