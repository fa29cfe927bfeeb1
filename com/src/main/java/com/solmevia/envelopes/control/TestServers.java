package com.solmevia.envelopes.control;

import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Tests the mail servers named in the options.
 * <p>
 * Envelopes' own (Tiger) servers must have their ports free before
 * Envelopes starts, so that it can listen on them. The servers named in the
 * test options must answer, which for the Tiger servers means that
 * Envelopes is running.
 */
public final class TestServers implements ControlConstants {

    /** How long to wait for a server to answer, in milliseconds. */
    private static final int ConnectTimeout = 5000;

    private static final Log log = new LogFile();

    /**
     * Tests that the Tiger servers in the options are complete and that no
     * other program listens on their ports, so Envelopes can start.
     * @return true if Envelopes can listen on every Tiger server's port
     */
    public static final boolean testTigerServers( EnvelopesOptions options ) {
        boolean ok = false;
        if ( options == null ) {
            log.println( "no options to test" );
        } else {
            ok = portsFree( options.getTigerIncomingServers() );
            ok = portsFree( options.getTigerOutgoingServers() ) && ok;
        }
        log.println( "tiger servers ok: " + ok );
        return ok;
    }

    /**
     * Tests that every server named in the test options answers: the
     * Tiger servers and the remote servers.
     * @return true if all of them answer
     */
    public static final boolean testTestServers( EnvelopesOptions testOptions ) {
        boolean ok = false;
        if ( testOptions == null ) {
            log.println( "no test options to test" );
        } else {
            ok = serversAnswer( testOptions.getTigerIncomingServers() );
            ok = serversAnswer( testOptions.getTigerOutgoingServers() ) && ok;
            ok = serversAnswer( testOptions.getRemoteIncomingServers() ) && ok;
            ok = serversAnswer( testOptions.getRemoteOutgoingServers() ) && ok;
        }
        log.println( "test servers ok: " + ok );
        return ok;
    }

    /**
     * Connects to the host's port.
     * @return true if a server answered
     */
    public static final boolean openSocket( String host, int port ) {
        boolean connected = false;
        if ( host != null && host.length() > 0 && port > 0 && port <= 0xFFFF ) {
            Socket socket = new Socket();
            try {
                socket.connect( new InetSocketAddress( host, port ), ConnectTimeout );
                connected = true;
            } catch ( Exception e ) {
                log.println( "unable to connect to " + host + ':' + port + ": " + e.getMessage() );
            } finally {
                try {
                    socket.close();
                } catch ( Exception e ) {
                    log.print( e );
                }
            }
        }
        log.println( host + ':' + port + " answers: " + connected );
        return connected;
    }

    private static final boolean portsFree( AbstractMailServers servers ) {
        boolean ok = true;
        List names = getNames( servers );
        for ( Iterator iterator = names.iterator(); iterator.hasNext(); ) {
            MailServer server = servers.get( (String) iterator.next() );
            if ( server == null || !server.isOk() ) {
                ok = false;
            } else if ( openSocket( server.getHost(), server.getPort() ) ) {
                ok = false;
                log.println( "another program uses the port of " + server.getName() );
            }
        }
        return ok;
    }

    private static final boolean serversAnswer( AbstractMailServers servers ) {
        boolean ok = true;
        List names = getNames( servers );
        for ( Iterator iterator = names.iterator(); iterator.hasNext(); ) {
            MailServer server = servers.get( (String) iterator.next() );
            if ( server == null || !server.isOk()
                    || !openSocket( server.getHost(), server.getPort() ) ) {
                ok = false;
            }
        }
        return ok;
    }

    private static final List getNames( AbstractMailServers servers ) {
        List names = null;
        if ( servers != null ) {
            names = servers.getServerNames();
        }
        if ( names == null ) {
            names = new Vector();
        }
        return names;
    }

    private TestServers() {
    }
}
