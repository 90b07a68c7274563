/*
 * Handles Remove in a scan result alert by opening the system uninstall screen for that entry's
 * package from the main activity.
 */
package com.renredor.cloudav;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class RemoveClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick( final DialogInterface dialog, final int which ) {
        // Unlike DeleteClickListener, this closes nothing; the uninstall screen opens over the
        // main activity.
        reporter.task.activity.startActivity( new Intent( Intent.ACTION_DELETE, Uri.fromParts( "package", entry.packageName, null ) ) );
    }
    RemoveClickListener( final ResultReporter reporter, final AppEntry entry ) {
        this.reporter = reporter;
        this.entry = entry;
    }
    private ResultReporter reporter;
    private final AppEntry entry;
}
