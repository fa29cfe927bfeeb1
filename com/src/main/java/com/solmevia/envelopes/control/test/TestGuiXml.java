/*
 * JUnit tests that read a GUI build XML file and assert that the directories named by three of its
 * properties exist. suite loads the file once into a static field shared by all test instances,
 * and the checks are delegated to VerifyXmlProperty.
 */
package com.solmevia.envelopes.control.test;

import com.solmevia.envelopes.control.ControlConstants;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.util.XML;

import java.io.File;
import java.io.FileReader;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public final class TestGuiXml extends TestCase implements ControlConstants
{

    private final static Log log = new LogFile();

    /**
     * Set only by a successful loadGuiXml, so it stays null if the file was never read.
     */
    private static XML guiXml;


    public final static TestSuite suite()
    {
        TestSuite suite = new TestSuite();
        // The load result is not checked; if loading fails, the tests still run with whatever
        // guiXml holds.
        loadGuiXml();

        suite.addTest(new TestGuiXml("testTigerGuiDirProperty"));
        suite.addTest(new TestGuiXml("testValbeZaSrcDirProperty"));
        suite.addTest(new TestGuiXml("testPmdDirProperty"));
        
        return suite;
    }


    public final void testTigerGuiDirProperty()
    {
        String errorMessage = "tiger.gui.dir not configured";
        assertTrue( errorMessage, dirExists("tiger.gui.dir") );
    }


    public final void testValbeZaSrcDirProperty()
    {
        String errorMessage = "valbeza.src.dir not configured";
        assertTrue( errorMessage, dirExists("valbeza.src.dir") );
    }


    public final void testPmdDirProperty()
    {
        String errorMessage = "pmd.app.dir not configured";
        assertTrue( errorMessage, dirExists("pmd.app.dir") );
    }


    /**
     * Asks VerifyXmlProperty whether the directory named by the property exists in the loaded XML,
     * and logs the answer.
     */
    private final boolean dirExists(String propertyName)
    {
        final boolean ok = VerifyXmlProperty.getInstance().dirExists(guiXml, propertyName);
        log.println("dir for " + propertyName + " exists " + ok);
        return ok;
    }


    /**
     * Returns true only when a file was found and parsed. Failures are logged, and guiXml is left
     * unchanged.
     */
    private final static boolean loadGuiXml()
    {
        boolean ok = false;

        String xmlDirName = VerifyXmlProperty.getInstance().getInstallDir();
        // A null or empty install directory falls back to the working directory.
        if( xmlDirName == null ||
            xmlDirName.length() <= 0 )
        {
            xmlDirName = System.getProperty("user.dir");
        }
        log.println("xmlDirName " + xmlDirName);

        File buildFile = new File(xmlDirName, "gui.xml");
        // gui.xml is preferred, and build.xml in the same directory is tried only when gui.xml is
        // absent.
        if (!buildFile.exists())
        {
            buildFile = new File(xmlDirName, "build.xml");
        }
        if (buildFile.exists())
        {
            log.println("testing " + buildFile.getPath());

            try
            {
                XML xml = new XML();
                xml.read(new FileReader(buildFile.getPath()));
                guiXml = xml;

                ok = true;
            }
            catch (Exception e)
            {
                log.println("unable to read " + buildFile.getPath());
                log.print(e);
            }
        }
        else
        {
            log.println(buildFile.getPath() + " does not exist.");
        }

        return ok;
    }


    public TestGuiXml( final String name )
    {
        super( name );
    }

}
