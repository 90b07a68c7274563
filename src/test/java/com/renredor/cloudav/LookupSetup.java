/*
 * Gives every test one shared LookupStandIn, reset on each request, plus helpers that act as a
 * device would: APK-backed installs, network off, a scan run to its end and install broadcasts.
 * The helpers that start work, scan and deliverPackageAdded, join the threads they cause and then
 * idle the main looper, so callers can assert on final results straight away. TLS setup happens
 * once: a fresh self-signed certificate serves the report host and also becomes the JVM's default
 * trust store. PlatformTrustManager reads that store once, so it has to load after the first
 * standIn call to trust it.
 */
package com.renredor.cloudav;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lookup.LookupStandIn;

import org.conscrypt.Conscrypt;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The shared setup of the lookup stand-in: the addresses and the marker come from CloudChecker
 * itself at run time, and its host names point at 127.0.0.1 through the JVM's hosts file
 * (jdk.net.hosts.file in surefire's argLine). Also installs apps and delivers installs as a device does.
 */
final class LookupSetup {
    /**
     * Password for both the key store and its key; keytool sets both from -storepass, and the
     * trust store property and the key manager read it back.
     */
    private static final String PASSWORD = "lookup";
    /**
     * Shared by every test class in the JVM, since its servers bind the fixed ports taken from
     * CloudChecker's URLs; created once, under the method's lock.
     */
    private static LookupStandIn standIn;

    private LookupSetup() {
    }

    /** The running stand-in, flagging and clearing nothing yet. */
    static synchronized LookupStandIn standIn() throws Exception {
        // Only the first call writes the hosts file, makes the certificate and builds the servers;
        // later calls just restart stopped services and reset state.
        if ( standIn == null ) {
            final CloudChecker checker = new CloudChecker();
            final URL report = new URL( field( checker, "urlPrefix" ) );
            final URL query = new URL( field( checker, "queryUrl" ) );
            // The property must name a file this run may overwrite; if it is unset, new File is
            // given null and throws NullPointerException.
            final File hosts = new File( System.getProperty( "jdk.net.hosts.file" ) );
            // Maps both service hosts and localhost to the loopback address, so CloudChecker's
            // requests reach the local servers without any change to its URLs.
            Files.writeString( hosts.toPath(), "127.0.0.1 " + report.getHost() + " " + query.getHost() + " localhost\n" );
            final File store = new File( hosts.getParentFile(), "lookup.p12" );
            // Removes a key store left by an earlier run, because keytool refuses to generate a
            // key under an alias that already exists.
            store.delete();
            // Makes a self-signed RSA key, valid for two days, whose CN and DNS name are the
            // report host, so host name checks pass for that host only; the query service is plain
            // HTTP and needs no certificate.
            final Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
                    "-alias", "lookup", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=" + report.getHost(),
                    "-ext", "SAN=dns:" + report.getHost(), "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", PASSWORD ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();
            // A non-zero exit stops setup here; keytool's output is discarded, so its reason is
            // not shown.
            if ( keytool.waitFor() != 0 ) {
                throw new IllegalStateException( "keytool failed" );
            }
            // These must be set before the default trust managers are first built, or the
            // generated certificate will not be trusted.
            System.setProperty( "javax.net.ssl.trustStore", store.getPath() );
            System.setProperty( "javax.net.ssl.trustStorePassword", PASSWORD );
            // The same store is loaded again so the report server can present its key.
            final KeyStore keys = KeyStore.getInstance( "PKCS12" );
            try ( InputStream in = new FileInputStream( store ) ) {
                keys.load( in, PASSWORD.toCharArray() );
            }
            final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            keyManagers.init( keys, PASSWORD.toCharArray() );
            // Robolectric puts Conscrypt first, and the JDK's own TLS server then fails: serve with Conscrypt.
            final SSLContext tls = SSLContext.getInstance( "TLS", Conscrypt.newProvider() );
            // Only key managers are given, so the server presents its certificate and does not ask
            // for client ones; the nulls select the provider's default trust managers and random
            // source.
            tls.init( keyManagers.getKeyManagers(), null, null );
            // The ports come from the URLs, e.g. an https URL with no port gives 443 through
            // getDefaultPort.
            standIn = new LookupStandIn( field( checker, "marker" ), port( report ), tls, port( query ) );
        }
        // Runs on every call, so a service that an earlier test stopped is back before the next
        // test.
        standIn.start();
        // Clearing keeps the same set and list objects, so references taken earlier see the new
        // contents; headerLines goes back to the field's initial value of 3.
        standIn.flagged.clear();
        standIn.cleared.clear();
        standIn.asked.clear();
        standIn.headerLines = 3;
        return standIn;
    }

    /**
     * Reads a private String field of CloudChecker by reflection; a renamed field throws
     * NoSuchFieldException here, and a non-String value throws ClassCastException.
     */
    private static String field( final CloudChecker checker, final String name ) throws Exception {
        final Field field = CloudChecker.class.getDeclaredField( name );
        field.setAccessible( true );
        return (String) field.get( checker );
    }

    private static int port( final URL url ) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    /** Writes an APK (a zip) that holds the given classes.dex, and returns the dex's MD5. */
    static String writeApk( final File apk, final byte[] dex ) throws Exception {
        // Only classes.dex goes into the zip, and the returned hash covers the dex bytes, not the
        // whole APK file.
        try ( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( apk ) ) ) {
            zip.putNextEntry( new ZipEntry( "classes.dex" ) );
            zip.write( dex );
            zip.closeEntry();
        }
        // Each byte becomes two lowercase hex digits, giving the 32-character form LookupStandIn
        // matches; a negative byte such as -1 gives "ff", as Formatter treats a Byte as unsigned
        // for %x.
        final StringBuilder hex = new StringBuilder();
        for ( final byte b : MessageDigest.getInstance( "MD5" ).digest( dex ) ) {
            hex.append( String.format( "%02x", b ) );
        }
        return hex.toString();
    }

    /** Installs an app as a device holds it, its sourceDir being the given APK. */
    static void install( final String packageName, final CharSequence label, final File apk, final int flags ) {
        // Only the package name, label, source path and flags are set; tests pass
        // ApplicationInfo.FLAG_SYSTEM in flags to mark a system app.
        final ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        info.sourceDir = apk.getPath();
        info.flags = flags;
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        // Registers the package with Robolectric's shadow package manager, so the application's
        // package manager lists it from now on.
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).installPackage( packageInfo );
    }

    /** Installs an app whose classes.dex is made from its name, and returns the dex's MD5. */
    static String install( final String packageName, final String label, final int flags ) throws Exception {
        // The temp file's name starts with the package name; deleteOnExit removes it when the JVM
        // ends, not when the test does.
        final File apk = File.createTempFile( packageName, ".apk" );
        apk.deleteOnExit();
        // The dex bytes include the package name, so distinct package names give distinct hashes.
        final String md5 = writeApk( apk, ( "dex of " + packageName ).getBytes( "UTF-8" ) );
        install( packageName, label, apk, flags );
        return md5;
    }

    /** Turns the network off as ConnectivityManager reports it: mobile disconnected, Wi-Fi already so. */
    static void networkOff() {
        final Context context = RuntimeEnvironment.getApplication();
        // Only TYPE_MOBILE is replaced; Wi-Fi keeps whatever state the shadow already holds, so a
        // test that connected Wi-Fi first would still be online.
        shadowOf( (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED ) );
    }

    /** Presses BTN_SCAN and waits until the scan has ended and its results are shown. */
    static void scan( final MainActivity activity ) throws InterruptedException {
        // The click runs synchronously, so scanThread is read after it returns; it stays null when
        // no scan started, as MainActivityTest expects without a network.
        activity.findViewById( R.id.BTN_SCAN ).performClick();
        final Thread scan = activity.scanThread;
        if ( scan != null ) {
            // Joining first lets the worker finish; idling then runs whatever it queued on the
            // main looper, so the dialogs and status are final.
            scan.join();
        }
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /**
     * Delivers PACKAGE_ADDED as the system does, to each receiver that the package manager resolves
     * for it, and waits for the checks that the receivers start.
     */
    static void deliverPackageAdded( final String packageName ) throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent added = new Intent( Intent.ACTION_PACKAGE_ADDED, Uri.fromParts( "package", packageName, null ) );
        // Snapshot of the live threads, to tell apart those the receivers start.
        final Set< Thread > before = new HashSet<>( Thread.getAllStackTraces().keySet() );
        // Sends one explicit broadcast per resolved receiver, naming its class, so exactly the
        // receivers registered for PACKAGE_ADDED get it.
        for ( final ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers( added, 0 ) ) {
            context.sendBroadcast( new Intent( added ).setClassName( receiver.activityInfo.packageName, receiver.activityInfo.name ) );
        }
        // Idling runs the receivers' onReceive, which is where any checking thread is started.
        shadowOf( Looper.getMainLooper() ).idle();
        for ( final Thread thread : Thread.getAllStackTraces().keySet() ) {
            // Only new threads with the default Thread-N names are joined, so threads that
            // Robolectric or the servers name otherwise are left running; a thread that already
            // ended is simply not in the list.
            if ( !before.contains( thread ) && thread.getName().startsWith( "Thread-" ) ) {
                thread.join();
            }
        }
    }
}
