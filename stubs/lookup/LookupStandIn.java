/*
 * Stand-in, for tests and the start command on this machine only: it plays the two online lookup
 * services that CloudChecker asks, which can't be reached here. It is not the real service.
 * The report service takes the MD5 from the request's path and answers with a page that carries the
 * detection marker only for a flagged hash; the second service takes the MD5 from the query and
 * answers 587541 for a cleared hash, 200 otherwise.
 */
package lookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public final class LookupStandIn {
    private static final Pattern MD5 = Pattern.compile( "[0-9a-fA-F]{32}" );

    /** Hashes that the report page flags, and hashes that the second service clears. */
    public final Set< String > flagged = ConcurrentHashMap.newKeySet();
    public final Set< String > cleared = ConcurrentHashMap.newKeySet();
    /** Every hash that the report service was asked about, in order. */
    public final List< String > asked = new CopyOnWriteArrayList<>();
    /** Lines of the report page that stand before the marker. */
    public volatile int headerLines = 3;

    private final String marker;
    private final int reportPort;
    private final int queryPort;
    private final SSLContext tls;
    private HttpServer report;
    private HttpServer query;

    public LookupStandIn( final String marker, final int reportPort, final SSLContext tls, final int queryPort ) {
        this.marker = marker;
        this.reportPort = reportPort;
        this.tls = tls;
        this.queryPort = queryPort;
    }

    /** Starts whichever of the two services is not running, on 127.0.0.1. */
    public synchronized void start() throws IOException {
        if ( report == null ) {
            final HttpsServer server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", reportPort ), 0 );
            server.setHttpsConfigurator( new HttpsConfigurator( tls ) );
            server.createContext( "/", this::answerReport );
            server.start();
            report = server;
        }
        if ( query == null ) {
            query = HttpServer.create( new InetSocketAddress( "127.0.0.1", queryPort ), 0 );
            query.createContext( "/", this::answerQuery );
            query.start();
        }
    }

    public synchronized void stopReport() {
        report.stop( 0 );
        report = null;
    }

    public synchronized void stopQuery() {
        query.stop( 0 );
        query = null;
    }

    private static String md5( final String text ) {
        final Matcher matcher = MD5.matcher( text == null ? "" : text );
        return matcher.find() ? matcher.group().toLowerCase() : "";
    }

    private void answerReport( final HttpExchange exchange ) throws IOException {
        final String hash = md5( exchange.getRequestURI().getPath() );
        asked.add( hash );
        final StringBuilder page = new StringBuilder();
        for ( int i = 0; i < headerLines; i++ ) {
            page.append( "<p>report</p>\n" );
        }
        if ( flagged.contains( hash ) ) {
            page.append( "<p>" ).append( marker ).append( "</p>\n" );
        }
        final byte[] body = page.toString().getBytes( StandardCharsets.UTF_8 );
        exchange.sendResponseHeaders( 200, body.length );
        try ( OutputStream out = exchange.getResponseBody() ) {
            out.write( body );
        }
    }

    private void answerQuery( final HttpExchange exchange ) throws IOException {
        final String hash = md5( exchange.getRequestURI().getRawQuery() );
        exchange.sendResponseHeaders( cleared.contains( hash ) ? 587541 : 200, -1 );
        exchange.close();
    }
}
