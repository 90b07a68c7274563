/*
 * Background scan run on the thread started from the Scan button. It rebuilds the entry list from
 * the installed applications, hands the list to the gallery, then for each non-system app other
 * than itself reads classes.dex, hashes it with the activity's MD5 digest and asks CloudChecker
 * about the hex hash. UI changes go through the activity's handler, and scanThread is cleared at
 * the end so another scan can start.
 */
package com.renredor.cloudav;

import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.widget.Gallery;
import android.widget.ImageView;

final class ScanTask implements Runnable {
    @Override
    public final void run() {
        try {
            activity.handler.post( new StatusUpdater( activity ) );
            AppEntry entry;
            // Rebuilt from scratch each run, so flags from an earlier scan do not carry over.
            activity.entries.clear();
            for( final ApplicationInfo info : activity.packageManager.getInstalledApplications( 0 ) ) {
                entry = new AppEntry();
                entry.packageName = info.packageName;
                entry.sourcePath = info.sourceDir;
                entry.icon = new ImageView( activity.appContext );
                final Gallery.LayoutParams layoutParams = new Gallery.LayoutParams( activity.thumbnailSize, activity.thumbnailSize );
                entry.icon.setScaleType( ImageView.ScaleType.FIT_XY );
                entry.icon.setLayoutParams( layoutParams );
                entry.icon.setImageDrawable( info.loadIcon( activity.packageManager ) );
                entry.label = info.loadLabel( activity.packageManager );
                // FLAG_SYSTEM has the value 1, so the masked result is 0 or 1 and this comparison
                // matches the flag.
                entry.system = ( info.flags & ApplicationInfo.FLAG_SYSTEM ) == 1;
                activity.entries.add( entry );
            }
            // Posted only after the list is complete, so the adapter sees every entry.
            activity.handler.post( new AdapterSetter( activity ) );
            AppEntry scannedEntry;
            final String selfPackage = activity.getPackageName();
            final StringBuilder hexBuffer = new StringBuilder( 32 );
            byte dexData[];
            final int entryCount = activity.entries.size();
            // The cancelled flag is checked before each app, so Back or Exit stops the scan at the
            // next item.
            for( int i = 0; !activity.cancelled && i < entryCount; i++ ) {
                activity.handler.post( new ProgressUpdater( this, i ) );
                scannedEntry = activity.entries.get( i );
                if ( scannedEntry.packageName.equals( selfPackage ) || scannedEntry.system ) {
                    // Skipped apps still take 100 ms so the gallery steps through them at a
                    // visible pace.
                    SystemClock.sleep( 100 );
                } else {
                    dexData = AppEntry.readDexBytes( scannedEntry.sourcePath );
                    if ( dexData != null ) {
                        // digest() also resets the MessageDigest, so reusing it for the next app
                        // starts fresh.
                        final byte digest[] = activity.digest.digest( dexData );
                        hexBuffer.setLength( 0 );
                        for( final byte b : digest ) {
                            // %02x gives two lowercase hex digits per byte, negative bytes
                            // included, so 16 bytes make a 32-character string.
                            hexBuffer.append( String.format( "%02x", b ) );
                        }
                        if ( activity.checker.isSuspicious( hexBuffer.toString() ) ) {
                            scannedEntry.infected = true;
                        }
                    }
                }
            }
            if ( !activity.cancelled ) {
                activity.handler.post( new ResultReporter( this ) );
            }
        } catch( final Exception e ) {
        } finally {
            // Runs on every exit, including after an exception, so ButtonClickListener can start a
            // new scan.
            activity.scanThread = null;
        }
    }
    /**
     * Constructor
     * @param activity
     */
    ScanTask( final MainActivity activity ) {
        this.activity = activity;
    }
    final MainActivity activity;
}
