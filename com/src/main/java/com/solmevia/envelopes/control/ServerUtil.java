package com.solmevia.envelopes.control;

/**
 * Mail server helpers shared by the server dialogs and the mail clients.
 */
public final class ServerUtil {

    /**
     * Get the standard port of a protocol: POP3 110, IMAP 143 and SMTP 25,
     * or 995, 993 and 465 with SSL.
     * @param protocol POP3, IMAP or SMTP
     * @param security the link security: none, auto, TLS or SSL
     * @return the port, or -1 if the protocol is unknown
     */
    public static final int getStandardPort( String protocol, String security ) {
        int port = -1;
        boolean ssl = "SSL".equals( security );

        if ( "POP3".equals( protocol ) ) {
            port = ssl ? 995 : 110;
        } else if ( "IMAP".equals( protocol ) ) {
            port = ssl ? 993 : 143;
        } else if ( "SMTP".equals( protocol ) ) {
            port = ssl ? 465 : 25;
        }

        return port;
    }

    /**
     * Is this the standard port for the protocol and link security?
     * @param port the port number
     * @param protocol POP3, IMAP or SMTP
     * @param security the link security: none, auto, TLS or SSL
     * @return true if it is the standard port
     */
    public static final boolean isStandardPort( String port, String protocol, String security ) {
        int standardPort = getStandardPort( protocol, security );
        return standardPort != -1 && String.valueOf( standardPort ).equals( port );
    }

    private ServerUtil() {
    }
}
