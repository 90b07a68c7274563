/*
 * Shows a warning alert for the one package named by the "packagename" extra, offering Remove or
 * Ignore, and closes itself once the alert is gone.
 */
package com.renredor.cloudav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DetectDialog extends Activity {
    /**
     * True until the first window focus gain after creation, so only later gains close the
     * activity.
     */
    private boolean skipFocus;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        skipFocus = true;
        try {
            final String packageName = getIntent().getStringExtra("packagename");
            final PackageManager packageManager = getPackageManager();
            // Throws if the package cannot be found, and the catch below then closes the activity
            // without showing an alert.
            final ApplicationInfo info = packageManager.getApplicationInfo( packageName, 0 );
            new AlertDialog.Builder(this)
                                .setTitle( info.loadLabel( packageManager ) )
                                .setMessage( R.string.SUSPICIOUS )
                                .setIcon( info.loadIcon( packageManager ) )
                                .setPositiveButton( R.string.REMOVE, new DeleteClickListener( this, packageName ) )
                                .setNegativeButton( R.string.IGNORE, new CancelClickListener( this ) )
                                .create()
                                .show();
        } catch( final Exception e ) {
            finish();
        }
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if ( hasFocus ) {
            // A focus gain after the first one, such as focus returning when the alert is
            // dismissed, finishes the activity.
            if ( skipFocus ) {
                skipFocus = false;
            } else {
                try {
                    finish();
                } catch ( final Exception e ) {
                }
            }
        }
    }
}
