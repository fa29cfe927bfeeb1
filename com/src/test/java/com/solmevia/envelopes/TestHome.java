package com.solmevia.envelopes;

import com.solmevia.envelopes.client.MailClients;
import com.solmevia.envelopes.control.ControlOptions;
import com.solmevia.envelopes.io.CryptoPersona;
import com.solmevia.envelopes.io.CryptoPersonas;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A temporary home folder for one test class (each runs in its own JVM),
 * with the files a test makes in it.
 */
public final class TestHome {

    /** The options templates in the source tree, as the build installs them. */
    public static final File Templates = new File("src/main/templates");

    /** Makes an empty home folder under the build's test home and makes it user.home. */
    public static File create(String name) throws IOException {
        File home = new File(System.getProperty("user.home"), name).getAbsoluteFile();
        if (home.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(home.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        return home;
    }

    public static File write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The control panel's options on a new installation: the options.xml
     * template in the data directory.
     */
    public static EnvelopesOptions installedOptions() throws Exception {
        File dataDir = EnvelopesOptions.getEnvelopesDataDir();
        dataDir.mkdirs();
        Files.copy(new File(Templates, "options.xml").toPath(), new File(dataDir, "options.xml").toPath(),
                   java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return ControlOptions.get();
    }

    /**
     * Adds a mail client's account, with a BC persona, and its servers to the
     * options, as the control panel's account dialog does.
     */
    public static EmailAccount addAccount(EnvelopesOptions options, MailClients clients, String address) {
        EmailAccount account = clients.getEmailAccounts().get(address);
        CryptoPersona persona = new CryptoPersona();
        persona.setCryptoName("BC");
        persona.setPassphrase("passphrase of " + address);
        CryptoPersonas personas = new CryptoPersonas();
        personas.set(persona);
        account.setCryptoPersonas(personas);
        options.getEmailAccounts().set(account);
        MailServer incoming = clients.getIncomingServers().get(account.getInServerName());
        if (incoming != null) {
            options.getRemoteIncomingServers().set(incoming);
        }
        MailServer outgoing = clients.getOutgoingServers().get(account.getOutServerName());
        if (outgoing != null) {
            options.getRemoteOutgoingServers().set(outgoing);
        }
        return account;
    }

    private TestHome() {
    }
}
