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
            AppEntry oldEntry;
            activity.entries.clear();
            for( final ApplicationInfo info : activity.packageManager.getInstalledApplications( 0 ) ) {
                oldEntry = new AppEntry( activity );
                oldEntry.packageName = info.packageName;
                oldEntry.sourcePath = info.sourceDir;
                oldEntry.icon = new ImageView( activity.appContext );
                final Gallery.LayoutParams layoutParams = new Gallery.LayoutParams( activity.thumbnailSize, activity.thumbnailSize );
                oldEntry.icon.setScaleType( ImageView.ScaleType.FIT_XY );
                oldEntry.icon.setLayoutParams( layoutParams );
                oldEntry.icon.setImageDrawable( info.loadIcon( activity.packageManager ) );
                oldEntry.label = info.loadLabel( activity.packageManager );
                oldEntry.system = ( info.flags & ApplicationInfo.FLAG_SYSTEM ) == 1;
                activity.entries.add( oldEntry );
            }
            activity.handler.post( new AdapterSetter( activity ) );
            AppEntry newEntry;
            final String selfPackage = activity.getPackageName();
            final StringBuilder hexBuffer = new StringBuilder( 32 );
            byte dexData[];
            final int entryCount = activity.entries.size();
            for( int i = 0; !activity.cancelled && i < entryCount; i++ ) {
                activity.handler.post( new ProgressUpdater( this, i ) );
                newEntry = activity.entries.get( i );
                if ( newEntry.packageName.equals( selfPackage ) || newEntry.system ) {
                    SystemClock.sleep( 100 );
                } else {
                    dexData = AppEntry.readDexBytes( newEntry.sourcePath );
                    if ( dexData != null ) {
                        final byte digest[] = activity.digest.digest( dexData );
                        hexBuffer.setLength( 0 );
                        for( final byte b : digest ) {
                            hexBuffer.append( String.format( "%02x", b ) );
                        }
                        if ( activity.checker.isSuspicious( hexBuffer.toString() ) ) {
                            newEntry.infected = true;
                        }
                    }
                }
            }
            if ( !activity.cancelled ) {
                activity.handler.post( new ResultReporter( this ) );
            }
        } catch( final Exception e ) {
        } finally {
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
