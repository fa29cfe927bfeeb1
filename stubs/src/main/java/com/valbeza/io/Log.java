/*
 * Stand-in for com.valbeza.io.Log (the JExpress framework's log, outside code, not served):
 * appends lines to a file of that name in the temporary directory.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Log {
    private final File file;

    public Log(String name) {
        file = new File(TempFiles.getDefaultDirectory(), name);
    }

    public synchronized void write(String message) {
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(message);
            out.write(System.lineSeparator());
        } catch (IOException e) {
            System.err.println(message);
        }
    }
}
