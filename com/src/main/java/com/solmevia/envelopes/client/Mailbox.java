package com.solmevia.envelopes.client;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

// one account to a mailbox
final class Mailbox {

    // logging
    private final static Log log = new LogFile();


    // key for the mailbox
    private String key;

    // display name for mailbox
    private String name;

    // login name for mailbox
    private String login;


    // get mailbox id
    public final String getKey() {
        return key;
    }

    // set mailbox id
    public final void setKey(final String newKey) {
        key = newKey;
        // Every key change is logged, even null. Mailboxes finds a box by this key, so changing it
        // after the box is stored changes which lookups find it.
        log.println("setKey: " + key);
    }

    // get display name for mailbox
    public final String getName() {
        return name;
    }

    // set display name for mailbox
    public final void setName(final String newName) {
        name = newName;
        log.println("setName: " + name);
    }

    // get login name for mailbox
    public final String getLogin() {
        return login;
    }

    // set login name for mailbox
    public final void setLogin(final String newLogin) {
        login = newLogin;
        log.println("setLogin: " + login);
    }
}
