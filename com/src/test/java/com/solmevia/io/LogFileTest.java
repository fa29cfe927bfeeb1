package com.solmevia.io;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesEntriesIntoTheLogsDirectory() throws Exception {
        File logs = new File(folder.getRoot(), "logs");
        LogFile.setLogsDirectory(logs.getPath());
        LogFile log = new LogFile("unit");

        log.println("a line to find");
        log.print(new IllegalStateException("a problem to find"));
        log.close();
        // a closed log opens again when it is written to
        log.println("a line after closing");
        LogFile.closeAll();

        String text = new String(Files.readAllBytes(new File(logs, "unit.log").toPath()));
        assertTrue(text.contains("a line to find"));
        assertTrue(text.contains("IllegalStateException"));
        assertTrue(text.contains("a problem to find"));
        assertTrue(text.contains("a line after closing"));
    }
}
