package com.solmevia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LineInputStreamTest {
    @Test
    public void splitsLinesAndKeepsTheRawBytesOfTheLastLine() throws Exception {
        byte[] data = "first\r\nsecond \u00e9\nthird".getBytes("ISO-8859-1");
        LineInputStream in = new LineInputStream(new ByteArrayInputStream(data));

        assertEquals("first", in.readLine());
        assertEquals(8, in.readLineBytes().length);
        assertArrayEquals("second \u00e9".getBytes("ISO-8859-1"), in.getLineBytes());
        assertEquals("third", in.readLine());
        assertNull(in.readLine());
        assertNull(in.getLineBytes());
    }

    @Test
    public void leavesTheBytesAfterALineInTheStream() throws Exception {
        LineInputStream in = new LineInputStream(new ByteArrayInputStream("a\r\nb".getBytes()));

        in.readLine();
        assertEquals('b', in.read());
        assertEquals(-1, in.read());
    }
}
