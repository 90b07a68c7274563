/*
 * Wraps the platform's default X509TrustManager and forwards certificate checks to it. The manager
 * is found once, at class load, from a TrustManagerFactory initialised with no key store, so trust
 * settings changed later are not seen. A failed check surfaces as an unchecked SecurityException
 * rather than CertificateException. When no platform manager was found, every check fails and the
 * accepted issuer list is empty.
 */
package com.renredor.cloudav;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {
    private static final X509TrustManager platformManager = loadPlatformManager();

    private static X509TrustManager loadPlatformManager() {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            // A null KeyStore makes the factory use the platform's default trust anchors,
            // including any store named by javax.net.ssl.trustStore at this moment.
            factory.init( (KeyStore) null );
            // Takes the first X509 manager the factory returns; if there is none, or the lookup
            // throws, the field ends up null.
            for ( final TrustManager manager : factory.getTrustManagers() ) {
                if ( manager instanceof X509TrustManager ) {
                    return (X509TrustManager) manager;
                }
            }
        } catch ( final GeneralSecurityException e ) {
        }
        // A null here does not stop class loading; each method below checks for it instead.
        return null;
    }

    public final java.security.cert.X509Certificate[] getAcceptedIssuers() {
        if ( platformManager == null ) {
            return new java.security.cert.X509Certificate[0];
        }
        return platformManager.getAcceptedIssuers();
    }

    public final void checkServerTrusted(final java.security.cert.X509Certificate[] chain, final String authType) {
        if ( platformManager == null ) {
            throw new SecurityException( "No X509TrustManager available" );
        }
        try {
            platformManager.checkServerTrusted( chain, authType );
        } catch ( final CertificateException e ) {
            // The cause is kept, so the underlying certificate error stays reachable through
            // getCause.
            throw new SecurityException( e.getMessage(), e );
        }
    }

    public final void checkClientTrusted(final java.security.cert.X509Certificate[] chain, final String authType) {
        if ( platformManager == null ) {
            throw new SecurityException( "No X509TrustManager available" );
        }
        try {
            platformManager.checkClientTrusted( chain, authType );
        } catch ( final CertificateException e ) {
            throw new SecurityException( e.getMessage(), e );
        }
    }

}
