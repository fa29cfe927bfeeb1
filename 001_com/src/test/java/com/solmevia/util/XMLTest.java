package com.solmevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class XMLTest {
    @Test
    public void writtenXmlReadsBackTheSame() throws Exception {
        XML options = new XML("OPTIONS");
        options.setValue("VERSION", "0.8");
        XML server = options.addChild("SERVER");
        server.setValue("PORT", 9025);
        server.setValue("ACTIVE", true);
        StringWriter out = new StringWriter();
        options.write(out);

        XML read = new XML(new StringReader(out.toString()));

        assertEquals("OPTIONS", read.getName());
        assertEquals("0.8", read.getValue("VERSION"));
        assertEquals(9025, read.getChild("SERVER").getIntValue("PORT"));
        assertTrue(read.getChild("SERVER").getBooleanValue("ACTIVE"));
    }
}
