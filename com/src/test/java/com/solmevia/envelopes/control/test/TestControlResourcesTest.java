package com.solmevia.envelopes.control.test;

import static org.junit.Assert.assertEquals;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.io.EnvelopesOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The first commit's resource check, run over the program's sources,
 * finds each string key the control panel and the server ask for in their
 * .res file, with the values the code fills in. Left out: the installer's
 * lines (it looks up no installer strings) and "passing unneeded variables",
 * which it reports for each line that asks for a second key after the first
 * (e.g. a menu item and its mnemonic).
 */
public class TestControlResourcesTest {

    @Test
    public void everyKeyIsInTheResources() throws Exception {
        TestHome.create("resources");
        TestControlResources.main(new String[] {"src/main"});

        File errors = new File(EnvelopesOptions.getEnvelopesDataDir(), "logs/test/control.res.errors.log");
        String[] lines = TestHome.read(errors).split("\n");
        List found = new ArrayList();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(": Error: ") && !lines[i].contains("/installer/")
                && !lines[i].contains("Passing unneeded variables")) {
                found.add(lines[i].substring(lines[i].indexOf(": Error: ") + 2));
            }
        }
        assertEquals("[]", found.toString());
    }
}
