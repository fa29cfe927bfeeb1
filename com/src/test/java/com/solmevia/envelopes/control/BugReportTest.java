package com.solmevia.envelopes.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.io.CryptoPersona;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;

import example.reports.UploadReceiver;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Test;

/**
 * A bug report anonymizes the options and logs into tiger.report.zip,
 * with the server stopped and started again around it, and sends the zip;
 * without a connection the error is shown and the zip is kept.
 */
public class BugReportTest {

    private static final String Address = "pat@mail.example";
    private static final String Passphrase = "correct horse battery";

    private Process server;
    private UploadReceiver receiver;

    @Test
    public void reportIsAnonymizedZippedAndSent() throws Exception {
        Gui.needScreen();
        File installDir = Gui.install("bugreport");
        setUpOptions(TestHome.installedOptions(), installDir);
        Window frame = Gui.start();
        File dataDir = EnvelopesOptions.getEnvelopesDataDir();
        TestHome.write(dataDir, "logs/server/mail.log",
            "2026-01-02 03:04:05.678: [Thread[main,5,main]]: com.solmevia.net.Plug.readLine 10: < MAIL FROM:<" + Address + ">\n"
            + "2026-01-02 03:04:05.679: [Thread[main,5,main]]: com.solmevia.crypto.BCPlugin 20: signing with " + Passphrase + "\n");
        server = Gui.startServer();

        // no connection to the receiver: the error is shown and the zip kept
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty(UploadFile.UploadHostProperty, "127.0.0.1:" + closed.getLocalPort());
        File zip = new File(dataDir, "tiger.report.zip");
        Window report = prepareReport(frame);
        assertFalse(server.isAlive());
        assertTrue(EnvelopesServer.isUp());
        String zipped = unzip(zip);
        assertTrue(zipped, zipped.contains("details.txt\nDate: ") && zipped.contains("Subject: Mail stuck")
                   && zipped.contains("anonymized-options.xml\n") && zipped.contains("server/mail.log\n")
                   && zipped.contains("MAIL FROM:"));
        assertFalse(zipped, zipped.contains(Address) || zipped.contains(Passphrase));
        Gui.click(Gui.button(report, string("SendReportButton")));
        showsText(report, string("BugReportErrorStatus", zip.getPath()));
        assertTrue(zip.exists());
        Gui.click(Gui.button(report, string("OkButton")));
        Gui.closed(report);

        // the receiver gets the zip
        receiver = new UploadReceiver(0, new File(System.getProperty("user.home"), "received"));
        receiver.start();
        System.setProperty(UploadFile.UploadHostProperty, "127.0.0.1:" + receiver.getPort());
        report = prepareReport(frame);
        Gui.click(Gui.button(report, string("SendReportButton")));
        showsText(report, string("BugReportOkStatus"));
        assertTrue(unzip(new File(System.getProperty("user.home"), "received/tiger.report.zip")).contains("Subject: Mail stuck"));
        assertFalse(zip.exists());
        Gui.click(Gui.button(report, string("OkButton")));
    }

    private static Window prepareReport(Window frame) throws Exception {
        Gui.select((JTabbedPane) Gui.named(frame, "MainTab"), SwingTitle.getFeedbackTab());
        JTabbedPane feedback = (JTabbedPane) Gui.named(frame, "FeedbackTab");
        Gui.select(feedback, string("BugReportTab"));
        Gui.type(Gui.named(feedback, "BugReportTabSubject"), "Mail stuck");
        Gui.type(Gui.named(feedback, "BugReportTabDetails"), "Mail stays in the outbox.");
        Gui.click((AbstractButton) Gui.named(feedback, "BugReportTagStartButton"));
        Window report = Gui.window(string("UnexpectedEventReportTitle"));
        showsText(report, string("ReadyToSendReport"));
        return report;
    }

    /**
     * An account with a passphrase, and the command line that restarts the
     * server (the install folder's jars), as the control panel sets it.
     */
    private static void setUpOptions(EnvelopesOptions options, File installDir) throws Exception {
        ConfigGeneralInfo.configure(options.getGeneralInfo(), installDir.getPath(), null);

        EmailAccount account = new EmailAccount();
        account.setEmailAddress(Address);
        account.setUserName("Pat Tester");
        CryptoPersona persona = new CryptoPersona();
        persona.setCryptoName("BC");
        persona.setPassphrase(Passphrase);
        CryptoPersonas personas = new CryptoPersonas();
        personas.set(persona);
        account.setCryptoPersonas(personas);
        options.getEmailAccounts().set(account);
        assertTrue(options.setOptions());
    }

    /** Each entry's name, then its text. */
    private static String unzip(File zip) throws Exception {
        StringBuffer text = new StringBuffer();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                text.append(entry.getName()).append('\n').append(bytes.toString("UTF-8")).append('\n');
            }
        }
        return text.toString();
    }

    private static void showsText(final Window window, final String text) throws Exception {
        Gui.waitFor(text, new Callable() {
            public Object call() {
                return Boolean.valueOf(Gui.text(window).contains(text));
            }
        });
    }

    private static String string(String key) {
        return Localize.strings().getString(key);
    }

    private static String string(String key, String value) {
        return Localize.strings().getString(key, value);
    }

    @After
    public void stop() throws Exception {
        if (receiver != null) {
            receiver.stop();
        }
        if (server != null) {
            Gui.stopServer(server);
        }
    }
}
