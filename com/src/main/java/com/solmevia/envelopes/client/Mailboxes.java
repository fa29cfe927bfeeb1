package com.solmevia.envelopes.client;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

// the set of mailboxes
final class Mailboxes {

    // logging
    private final static Log log = new LogFile();


    // mail box account list
    private final List boxes = new Vector();


    // does mailbox exist?
    public final boolean exists
        (final String key) {

        // does this mailbox exist?
        final boolean found = find(key);

        // return
        return found;
    }

    // get mail box
    public final Mailbox get
        (final String key) {

        // get the mail box
        final Mailbox mailbox = getMailbox(key);


        // return
        return mailbox;
    }

    // set mail box
    public final boolean set
        (final Mailbox newBox) {

        // initialize
        boolean isOk = true;


        // entities defined?
        if (newBox != null && boxes != null) {

            // initialize
            final String key = newBox.getKey();

            // before adding,
            // we remove object and then we insert the new
            delete(key);

            // add new mailbox to mailboxes
            boxes.add(newBox);

            // mailbox added?
            if (boxes.contains(newBox)) {
                // delete(key) also returns true when no box had this key, so a new key and a
                // replaced key both get here. As long as boxes only come in through set, the list
                // holds at most one box per non-null key. A box with a null key is still added,
                // but get never finds it.
                isOk = true;
                log.println("added mailbox: " + key);
            } else {
                isOk = false;
                log.println("Unable to add mailbox for " + key);
            }

        }
        // entities do not exist
        else {
            // A null mailbox adds nothing and returns false.
            isOk = false;

            if (newBox == null) {
                log.println("mailbox is not defined");
            }
            if (boxes == null) {
                log.println("mailboxes are not defined");
            }
        }

        // show
        log.println("update ok: " + isOk);

        // return
        return isOk;
    }

    // delete desired mail box, if it exists
    public final boolean delete
        (final String key) {

        // initialize
        boolean isOk = true;


        // get mail box
        final Mailbox toDelete = getMailbox(key);

        // has matching object?
        if (toDelete != null) {

            // get key
            final String toDeleteKey = toDelete.getKey();

            // mailbox has our key?
            if (key.equals(toDeleteKey)) {

                // remove
                boxes.remove(toDelete);

                // show
                log.println("deleted " + key);
            }
            // delete failed
            else {
                // Reached only if the box found has a different key from the one searched for.
                // That box stays in the list and the caller gets false.
                isOk = false;
                log.println("unable to delete " + key);
            }
        }

        // return
        return isOk;
    }

    // get mailboxes
    public final List getMailboxes() {
        // This is the live list, not a copy. Adding to it skips set's delete-then-add step, so
        // duplicate keys become possible.
        return boxes;
    }

    // does desired mail box exist?
    // the key is the unique name of the mail box
    private final boolean find
        (final String key) {

        // find
        final Mailbox mailbox = getMailbox(key);

        // found?
        boolean found = false;
        // getMailbox returns the first box whose key equals the argument. It returns null for a
        // null key or no match, so a null key always reads as absent.
        if (mailbox != null) {
            found = true;
        }

        // show
        log.println(key + " exists: " + found);

        // return
        return found;
    }

    // get the desired mail box
    // from the collection
    private final Mailbox getMailbox
        (final String key) {

        // initialize
        Mailbox mailbox = null;


        // mail boxes defined?
        if (boxes != null && key != null) {

            // set option
            boolean found = false;

            // loop through mail boxes
            // to find a match
            final Iterator iterator = boxes.iterator();

            // loop until end of the list
            // or until match
            while (iterator.hasNext() && found == false) {

                // get test mail box
                final Mailbox tester = (Mailbox) iterator.next();

                // get test mail box key
                final String dataFile = tester.getKey();

                // tester has our key?
                if (key.equals(dataFile)) {

                    // set option
                    found = true;

                    // set mail box
                    mailbox = tester;
                }
            }
        }

        // return
        return mailbox;
    }
}
