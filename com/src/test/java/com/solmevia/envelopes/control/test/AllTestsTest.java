package com.solmevia.envelopes.control.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.control.ConfigTigerBuild;
import com.solmevia.envelopes.io.CryptoPersona;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import junit.framework.TestResult;
import junit.textui.TestRunner;

import org.junit.Test;

/**
 * The first commit's control panel checks (options configured,
 * build.xml, gui.xml) pass for an install directory laid out as the build
 * and the installer leave it, with an account set up.
 */
public class AllTestsTest {

    @Test
    public void installedCopyPassesTheControlPanelChecks() throws Exception {
        File home = TestHome.create("alltests");
        File installDir = new File(home, "Tiger Envelopes");
        new File(installDir, "lib").mkdirs();
        String[] names = {"build.xml", "gui.xml"};
        for (int i = 0; i < names.length; i++) {
            Files.copy(new File("src/main/app", names[i]).toPath(), new File(installDir, names[i]).toPath());
        }
        assertTrue(new ConfigTigerBuild(installDir.getPath(), new File(home, "JExpressPro").getPath(), false)
                   .configBuildXml());

        EnvelopesOptions options = TestHome.installedOptions();
        options.getGeneralInfo().setInstallationDirname(installDir.getPath());
        EmailAccount account = new EmailAccount();
        account.setEmailAddress("pat@mail.example");
        account.setUserName("Pat Tester");
        account.setInServerName("Mail POP3");
        account.setOutServerName("Mail SMTP");
        CryptoPersona persona = new CryptoPersona();
        persona.setCryptoName("BC");
        persona.setPassphrase("a passphrase");
        CryptoPersonas personas = new CryptoPersonas();
        personas.set(persona);
        account.setCryptoPersonas(personas);
        options.getEmailAccounts().set(account);
        options.getRemoteIncomingServers().set(server("Mail POP3", "POP3", 110));
        options.getRemoteOutgoingServers().set(server("Mail SMTP", "SMTP", 25));
        assertTrue(options.setOptions());

        // build.xml's jexpress.dir must exist, and a build.xml that does not load fails the suite
        assertEquals(1, runSuite().failureCount());
        new File(home, "JExpressPro").mkdirs();
        File buildXml = new File(installDir, "build.xml");
        File saved = new File(installDir, "build.xml.saved");
        assertTrue(buildXml.renameTo(saved));
        assertFalse(runSuite().wasSuccessful());
        assertTrue(saved.renameTo(buildXml));

        TestResult result = runSuite();
        assertEquals(12, result.runCount());
        assertTrue(result.wasSuccessful());
    }

    private static TestResult runSuite() {
        return new TestRunner(new PrintStream(OutputStream.nullOutputStream())).doRun(AllTests.suite());
    }

    private static MailServer server(String name, String protocol, int port) {
        MailServer server = new MailServer();
        server.setName(name);
        server.setHost("mail.example");
        server.setProtocol(protocol);
        server.setPort(port);
        return server;
    }
}
