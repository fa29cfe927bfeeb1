package com.solmevia.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 4: the first commit's RestoreKMail main runs, and reports failure as
 * its comment says.
 */
public class RestoreKMailTest {

    @Test
    public void reportsFailure() throws Exception {
        File home = new File("target/home/restorekmail").getAbsoluteFile();
        File logFile = new File(home, "logs/com.solmevia.uninstaller.RestoreKMail.log");
        logFile.delete();
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        Process main = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                                          "com.solmevia.uninstaller.RestoreKMail").inheritIO().start();
        assertEquals(255, main.waitFor());
        String log = new String(Files.readAllBytes(logFile.toPath()));
        assertTrue(log, log.contains("Restoring KMail's configuration..."));
    }
}
