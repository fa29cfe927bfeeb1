package com.solmevia.envelopes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;

import com.valbeza.runtime.WindowsRegistry;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The accounts of Outlook Express, Outlook 2000 and Outlook read from the
 * registry and configured for Envelopes, as the control panel does it on Windows.
 */
public class OutlookTest {

    private static final String Express =
        "HKEY_CURRENT_USER\\Software\\Microsoft\\Internet Account Manager\\Accounts";
    private static final String TwoK =
        "HKEY_CURRENT_USER\\Software\\Microsoft\\Office\\Outlook\\OMI Account Manager\\Accounts";
    private static final String Post2K =
        "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows Messaging Subsystem"
        + "\\Profiles\\Outlook\\9375CFF0413111d3B88A00104B2A6676";

    private static final String Registry =
        "[" + Express + "]\n\n"
        + "[" + Express + "\\00000001]\n"
        + "\"Account Name\"=\"pop.example.com\"\n"
        + "\"POP3 Server\"=\"pop.example.com\"\n"
        + "\"POP3 User Name\"=\"alice\"\n"
        + "\"SMTP Server\"=\"smtp.example.com\"\n"
        + "\"SMTP Port\"=dword:0000024b\n"
        + "\"SMTP Secure Connection\"=dword:00000002\n"
        + "\"SMTP Email Address\"=\"alice@example.com\"\n"
        + "\"SMTP Display Name\"=\"Alice Example\"\n\n"
        + "[" + TwoK + "]\n\n"
        + "[" + TwoK + "\\00000001]\n"
        + "\"Account Name\"=\"Bob's mail\"\n"
        + "\"IMAP Server\"=\"imap.example.net\"\n"
        + "\"IMAP User Name\"=\"bob\"\n"
        + "\"IMAP Secure Connection\"=dword:00000001\n"
        + "\"SMTP Server\"=\"smtp.example.net\"\n"
        + "\"SMTP Email Address\"=\"bob@example.net\"\n"
        + "\"SMTP Display Name\"=\"Bob Example\"\n\n"
        + "[" + Post2K + "]\n\n"
        + "[" + Post2K + "\\00000001]\n"
        + "\"Account Name\"=hex:" + hex("Carol's mail") + "\n"
        + "\"POP3 Server\"=hex:" + hex("pop.example.org") + "\n"
        + "\"POP3 User\"=hex:" + hex("carol") + "\n"
        + "\"POP3 Port\"=dword:0000006e\n"
        + "\"SMTP Server\"=hex:" + hex("smtp.example.org") + "\n"
        + "\"Email\"=hex:" + hex("carol@example.org") + "\n"
        + "\"Display Name\"=hex:" + hex("Carol Example") + "\n";

    @Test
    public void readAndConfigureTheOutlookFamily() throws Exception {
        System.setProperty("os.name", "Windows XP");
        File home = TestHome.create("outlook");
        TestHome.write(home, "registry.txt", Registry);

        EnvelopesOptions options = TestHome.installedOptions();
        MailClientsInstance.setOptions(options);
        MailClients clients = MailClientsInstance.get();
        assertEquals("Outlook, Outlook 2000, and Outlook Express", clients.getClientNames());
        clients.load();

        assertEquals("Alice Example pop.example.com POP3 110 none smtp.example.com SMTP 587 TLS",
                     describe(clients, "alice@example.com"));
        assertEquals("Bob Example imap.example.net IMAP 993 SSL smtp.example.net SMTP 25 none",
                     describe(clients, "bob@example.net"));
        assertEquals("Carol Example pop.example.org POP3 110 none smtp.example.org SMTP 25 none",
                     describe(clients, "carol@example.org"));

        String[] addresses = {"alice@example.com", "bob@example.net", "carol@example.org"};
        for (int i = 0; i < addresses.length; i++) {
            TestHome.addAccount(options, clients, addresses[i]);
        }
        assertTrue(clients.configure(Arrays.asList(addresses)));

        String alice = Express + "\\00000001";
        assertEquals("127.0.0.1 9110 alice@@alice@example.com 127.0.0.1 9025 0",
            WindowsRegistry.getData(alice, "POP3 Server") + ' ' + WindowsRegistry.getData(alice, "POP3 Port") + ' '
            + WindowsRegistry.getData(alice, "POP3 User Name") + ' ' + WindowsRegistry.getData(alice, "SMTP Server")
            + ' ' + WindowsRegistry.getData(alice, "SMTP Port") + ' ' + WindowsRegistry.getData(alice, "SMTP Secure Connection"));
        String bob = TwoK + "\\00000001";
        assertEquals("127.0.0.1 9143 bob@@bob@example.net 0 127.0.0.1 9025",
            WindowsRegistry.getData(bob, "IMAP Server") + ' ' + WindowsRegistry.getData(bob, "IMAP Port") + ' '
            + WindowsRegistry.getData(bob, "IMAP User Name") + ' ' + WindowsRegistry.getData(bob, "IMAP Secure Connection")
            + ' ' + WindowsRegistry.getData(bob, "SMTP Server") + ' ' + WindowsRegistry.getData(bob, "SMTP Port"));
        String carol = Post2K + "\\00000001";
        assertEquals(hex("127.0.0.1") + " 9110 " + hex("carol@@carol@example.org") + ' ' + hex("127.0.0.1") + " 9025",
            WindowsRegistry.getData(carol, "POP3 Server") + ' ' + WindowsRegistry.getData(carol, "POP3 Port") + ' '
            + WindowsRegistry.getData(carol, "POP3 User") + ' ' + WindowsRegistry.getData(carol, "SMTP Server")
            + ' ' + WindowsRegistry.getData(carol, "SMTP Port"));

        File backups = new File(options.getEnvelopesDataDirname(), "backups");
        String saved = TestHome.read(new File(backups, "carol.example.org.reg.pre.envelopes"));
        assertTrue(saved, saved.contains("\"POP3 Server\"=hex:" + hex("pop.example.org")));
    }

    private static String describe(MailClients clients, String address) {
        EmailAccount account = clients.getEmailAccounts().get(address);
        MailServer in = clients.getIncomingServers().get(account.getInServerName());
        MailServer out = clients.getOutgoingServers().get(account.getOutServerName());
        return account.getUserName() + ' ' + in.getHost() + ' ' + in.getProtocol() + ' ' + in.getPort() + ' '
            + in.getLinkSecurity() + ' ' + out.getHost() + ' ' + out.getProtocol() + ' ' + out.getPort() + ' '
            + out.getLinkSecurity();
    }

    /** Outlook's binary text: UTF-16LE with a terminating zero, as hex digits. */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        byte[] bytes = (text + '\0').getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        for (int i = 0; i < bytes.length; i++) {
            hex.append(String.format("%02x", bytes[i] & 0xff));
        }
        return hex.toString();
    }
}
