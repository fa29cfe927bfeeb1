/*
 * Stand-in for com.valbeza.io.LineEndingInputFilter (outside code, not served): reads a text
 * stream with its line endings (CR LF, CR or LF) changed to this system's.
 */
package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LineEndingInputFilter extends FilterInputStream {
    private final byte[] separator = System.lineSeparator().getBytes();
    private int pending = separator.length;
    private boolean afterCR;

    public LineEndingInputFilter(String name, InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        if (pending < separator.length) {
            return separator[pending++];
        }
        int c = in.read();
        if (c == '\n' && afterCR) {
            afterCR = false;
            c = in.read();
        }
        afterCR = c == '\r';
        if (c == '\r' || c == '\n') {
            pending = 1;
            return separator[0];
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            if (count > 0 && pending >= separator.length && in.available() <= 0) {
                break;
            }
            int c = read();
            if (c < 0) {
                return count == 0 ? -1 : count;
            }
            b[off + count++] = (byte) c;
        }
        return count;
    }

    public boolean markSupported() {
        return false;
    }
}
