package com.solmevia.envelopes.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.control.test.VerifyXmlProperty;
import com.solmevia.util.XML;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The installer's adaptation of the installed build.xml to the install directory.
 */
public class ConfigTigerBuildTest {

    @Test
    public void buildXmlNamesTheInstallDirectories() throws Exception {
        File appDir = new File(TestHome.create("configbuild"), "Tiger Envelopes");
        appDir.mkdirs();
        File buildXml = new File(appDir, "build.xml");
        Files.copy(new File("src/main/app/build.xml").toPath(), buildXml.toPath());
        File jexpressDir = new File(appDir, "JExpressPro");

        assertTrue(new ConfigTigerBuild(appDir.getPath(), jexpressDir.getPath(), true).configBuildXml());

        XML xml = new XML();
        try (FileReader reader = new FileReader(buildXml)) {
            xml.read(reader);
        }
        VerifyXmlProperty verify = VerifyXmlProperty.getInstance();
        String lib = new File(appDir, "lib").getPath();
        assertEquals(appDir.getPath(), verify.getDirectory(xml, "tiger.envelopes.dir"));
        assertEquals(lib, verify.getDirectory(xml, "sun.activation.dir"));
        assertEquals(lib, verify.getDirectory(xml, "sun.javamail.dir"));
        assertEquals("kjc", verify.getDirectory(xml, "build.compiler"));
        XML installer = verify.getTarget(xml, "build.installer");
        assertEquals(jexpressDir.getPath(), verify.getDirectory(installer, "jexpress.dir"));
        assertTrue(verify.getDirectory(installer, "dist.dir").endsWith("/dist"));
        assertEquals(1, appDir.list().length);
    }
}
