/*
 * Holds one installed application's scan record and reads an APK's classes.dex whole so the scan
 * can hash it; any failure yields null and the scan skips that app.
 */
package com.renredor.cloudav;

import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class AppEntry {
    static byte[] readDexBytes( String path ) {
        ZipFile zipFile = null;
        InputStream stream = null;
        try {
            zipFile = new ZipFile( path );
            final ZipEntry entry = zipFile.getEntry( "classes.dex" );
            stream = zipFile.getInputStream( entry );
            // Sized from the entry's declared uncompressed length; once the buffer is full, read
            // is asked for zero bytes and returns 0, ending the loop, as does end of stream (-1).
            final byte[] data = new byte[ ( int ) entry.getSize() ];
            int offset = 0;
            for (;;) {
                final int read = stream.read( data, offset, data.length - offset );
                if ( read > 0 ) {
                    offset += read;
                } else {
                    break;
                }
            }
            return data;
        } catch ( final Exception e ) {
        } finally {
            try {
                if ( zipFile != null ) {
                    zipFile.close();
                }
            } catch ( final IOException e ) {
            }
            try {
                if ( stream != null ) {
                    stream.close();
                }
            } catch ( final IOException e ) {
            }
        }
        // Reached after any exception, including a missing classes.dex entry, for which getEntry
        // returns null.
        return null;
    }
    String packageName;
    String sourcePath;
    ImageView icon;
    CharSequence label;
    boolean system;
    /**
     * Set by ScanTask when the cloud check flags the dex hash, and read by ResultReporter to
     * decide which apps get an alert.
     */
    boolean infected;
}
