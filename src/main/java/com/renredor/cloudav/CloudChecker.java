/*
 * Decides whether a dex MD5 hash is flagged, using two remote lookups. isSuspicious fetches a
 * report page built from the hash and scans its first lines for a marker string; only on a match
 * does it call queryService, which can veto the verdict. The URLs and marker are kept as Base64
 * bytes and decoded once when the checker is built. Failures in the page fetch resolve to not
 * suspicious, while failures in queryService leave a match standing.
 */
package com.renredor.cloudav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class CloudChecker {
    CloudChecker() {
        // Field initializers run before the constructor body, so the encoded arrays are already
        // set here; new String uses the platform default charset.
        urlPrefix = new String( Base64Decoder.decode( urlPrefixBytes ) );
        urlSuffix = new String( Base64Decoder.decode( urlSuffixBytes ) );
        queryUrl = new String( Base64Decoder.decode( queryUrlBytes ) );
        marker = new String( Base64Decoder.decode( markerBytes ) );
    }

    /**
     * Returns true unless the server answers with the one status code tested below; any exception,
     * including a 3000 ms connect or socket timeout, keeps it true.
     */
    private boolean queryService(final String hash) {
        boolean result = true;
        try {
            final HttpClient client = new DefaultHttpClient();
            // Turns off the Expect: 100-continue handshake and caps the connect and socket waits
            // at 3000 ms each.
            client.getParams().setParameter( "http.protocol.expect-continue", false );
            client.getParams().setParameter( "http.connection.timeout", 3000 );
            client.getParams().setParameter( "http.socket.timeout", 3000 );
            final HttpGet method = new HttpGet( queryUrl + hash );
            final HttpResponse response = client.execute( method );
            if ( 587541 == response.getStatusLine().getStatusCode() ) {
                result = false;
            }
        } catch (final Exception e) {
        }
        return result;
    }


    final boolean isSuspicious(String md5) {
        BufferedReader reader = null;
        InputStreamReader streamReader = null;
        HttpURLConnection connection = null;
        try {
            java.net.URL url = new java.net.URL( urlPrefix + md5 + urlSuffix );
            // HTTPS connections get a TLS context built with PlatformTrustManager and
            // PlatformHostnameVerifier in place of the defaults.
            if ( url.getProtocol().toLowerCase().equals( "https" ) ) {
                final HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                final SSLContext context = SSLContext.getInstance( "TLS" );
                context.init( null, new TrustManager[] { new PlatformTrustManager() }, null );
                httpsConnection.setSSLSocketFactory( context.getSocketFactory() );
                httpsConnection.setHostnameVerifier( new PlatformHostnameVerifier() );
                connection = httpsConnection;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            if ( connection != null ) {
                connection.setConnectTimeout( 3000 );
                // Caching is off so each check goes to the server afresh; any status other than
                // 200 falls through to false.
                connection.setUseCaches( false );
                if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                    streamReader = new InputStreamReader( connection.getInputStream() );
                    reader = new BufferedReader( streamReader );
                    String line;
                    // Only the first 21 lines are read; a marker further down, or an early end of
                    // body, gives false.
                    for( int i = 0; i < 21; i++ ) {
                        line = reader.readLine();
                        if ( line != null ) {
                            // A match needs the marker in the line and queryService not vetoing; a
                            // vetoed match does not end the loop, so later lines are still
                            // checked.
                            if ( line.contains( marker ) && queryService( md5 ) ) {
                                return true;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch ( final Exception e ) {
            // Bad URLs, TLS setup errors and I/O failures all count as not suspicious.
            return false;
        } finally {
            if ( reader != null ) {
                try {
                    reader.close();
                } catch ( final IOException e ) {
                }
            }
            if ( streamReader != null ) {
                try {
                    streamReader.close();
                } catch ( final IOException e ) {
                }
            }
            if ( connection != null ) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Base64-encoded ASCII, decoded in the constructor.
     */
    private final byte[] urlPrefixBytes = new byte[] { 97, 72, 82, 48, 99, 72, 77, 54, 76, 121, 57, 51, 100, 51, 99, 117, 100, 109, 108, 121, 100, 88, 78, 48, 98, 51, 82, 104, 98, 67, 53, 106, 98, 50, 48, 118, 90, 109, 108, 115, 90, 83, 56, 61 };
    private final byte[] urlSuffixBytes = new byte[] { 76, 50, 70, 117, 89, 87, 120, 53, 99, 50, 108, 122, 76, 119, 61, 61 };
    private final byte[] queryUrlBytes = new byte[] { 97, 72, 82, 48, 99, 68, 111, 118, 76, 50, 49, 104, 99, 51, 82, 108, 99, 105, 53, 122, 100, 88, 90, 122, 98, 50, 90, 48, 76, 109, 78, 118, 98, 84, 111, 52, 77, 68, 103, 119, 76, 50, 49, 118, 99, 50, 85, 118, 99, 50, 78, 104, 98, 106, 57, 116, 90, 68, 85, 57 };
    private final byte[] markerBytes = new byte[] { 85, 50, 57, 116, 90, 83, 66, 118, 90, 105, 66, 48, 97, 71, 85, 103, 90, 71, 86, 48, 90, 87, 78, 48, 97, 87, 57, 117, 99, 121, 66, 51, 90, 88, 74, 108 };
    private String urlPrefix;
    private String urlSuffix;
    private String queryUrl;
    private String marker;
}
