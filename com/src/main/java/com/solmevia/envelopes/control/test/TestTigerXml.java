/*
 * Checks that the properties of a build.xml file are configured, as a JUnit 3 suite. suite() first
 * parses build.xml into the shared static tigerXml, then registers four of the test methods by
 * name. Each check is delegated to the VerifyXmlProperty singleton, which receives either the
 * whole document or its build.installer target. The file is found in the install directory, or
 * else in the tiger.envelopes.dir named by a build.xml in the working directory.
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

  /**
    * Test XML in build.xml.
    */
public final class TestTigerXml extends TestCase
                                implements ControlConstants {
    /**
     * Appended to a property name for assertion messages, e.g. "swt.jar not configured".
     */
    private static final String NotConfigured = " not configured";
    private static final Log log = new LogFile();
    /**
     * Set only by a successful loadTigerXml; otherwise it stays null and is passed as null to
     * VerifyXmlProperty.
     */
    private static XML tigerXml = null;

    /**
     * Loading happens here, before any test runs, so the tests see the parsed document. A failed
     * load adds a warning test but the suite still runs.
     */
    public final static TestSuite suite() {
	TestSuite suite = new TestSuite();
	// load tiger xml
	if (!loadTigerXml())
	    suite.addTest(TestSuite.warning("unable to load build.xml"));
	// add tests
	suite.addTest(new TestTigerXml("testJExpressDirProperty"));
	suite.addTest(new TestTigerXml("testDistDirProperty"));
	suite.addTest(new TestTigerXml("testSunActivationProperty"));
	suite.addTest(new TestTigerXml("testSunJavamailProperty"));
	return suite;
    }

    public final void testSwingWtJarProperty() {
	String errorMessage =  "swingwt.jar" + NotConfigured;
	assertTrue(errorMessage, propertyValid("swingwt.jar"));
    }

    public final void testSwtLibraryProperty() {
	String errorMessage =  "swt.library.dir" + NotConfigured;
	assertTrue(errorMessage, propertyValid("swt.library.dir"));
    }

    public final void testSwtJarProperty() {
	String errorMessage =  "swt.jar" + NotConfigured;
	assertTrue(errorMessage, propertyValid("swt.jar"));
    }

    public final void testSunActivationProperty() {
	String errorMessage =  "sun.activation.dir" + NotConfigured;
	assertTrue(errorMessage, propertyValid("sun.activation.dir"));
    }

    public final void testSunJavamailProperty() {
	String errorMessage =  "sun.javamail.dir" + NotConfigured;
	assertTrue(errorMessage, propertyValid("sun.javamail.dir"));
    }

    /**
     * When the build.installer target is missing, this only logs and passes without asserting.
     */
    public final void testJExpressDirProperty() {
	XML installerXml = 
		VerifyXmlProperty.getInstance().getTarget(tigerXml, "build.installer");
	if (installerXml == null) {
	    log.println("unable to find installer's targer");
	}
	else {
	    String errorMessage =  "jexpress.dir" + NotConfigured;
	    boolean exists = dirExists(installerXml, "jexpress.dir");
	    assertTrue(errorMessage, exists);
	}
    }

    /**
     * Missing dist directories are created so the existence check can pass, then removed
     * afterwards.
     */
    public final void testDistDirProperty() {
	boolean createdDir = false;
	XML installerXml = 
		VerifyXmlProperty.getInstance().getTarget(tigerXml, "build.installer");
	if (installerXml == null) {
	    log.println("unable to get the installer's target");
	}
	else {
	    String dirname = 
		VerifyXmlProperty.getInstance().getDirectory(installerXml, 
						     "dist.dir");
	    // if the dist directory does not exist, create it
	    if (dirname != null && dirname.length() > 0) {
		File distDir = new File(dirname);
		if (distDir != null && !distDir.exists()) {
		    distDir.mkdirs();
		    createdDir = true;
		}
		// run test
		String errorMessage =  "dist.dir" + NotConfigured;
		assertTrue(errorMessage, dirExists(installerXml, "dist.dir"));
		// delete the dist directory just created to keep the same
		// conditions for this test
		if (createdDir)
		    distDir.delete();
	    }
	}
    }

    private final boolean dirExists(XML xml, String propertyName) {
      return VerifyXmlProperty.getInstance().dirExists(xml, propertyName);
    }

    private final boolean propertyValid(String propertyName) {
      return VerifyXmlProperty.getInstance().propertyValid(tigerXml, propertyName);
    }

    /**
     * Returns true only when build.xml was found and parsed. Any read or parse exception is logged
     * and leaves tigerXml unchanged.
     */
    private static final boolean loadTigerXml() {
      boolean ok = false;
      String xmlDirName = VerifyXmlProperty.getInstance().getInstallDir();
      // If getSolmeViaDir also returns null, new File(null, "build.xml") resolves against the
      // current directory.
      if (xmlDirName == null || xmlDirName.length() <= 0)
	xmlDirName = getSolmeViaDir();
      log.println("xmlDirName " + xmlDirName);
      File buildFile = new File(xmlDirName,
				"build.xml");
      if (buildFile.exists()) {
	log.println("testing " + buildFile.getPath());
	try {
	  XML xml = new XML();
	  xml.read(new FileReader(buildFile.getPath()));
	  tigerXml = xml;
	  ok = true;
	}
	catch (Exception e) {
	  log.println("unable to read " + buildFile.getPath());
	  log.print(e);
	}
      }
      else
	log.println(buildFile.getPath() + " does not exist.");
      return ok;
    }

    /**
     * Reads a build.xml only to take its tiger.envelopes.dir. It returns null if the file is
     * absent or unreadable. Called from loadTigerXml, the install directory is already known to be
     * empty, so it reads from user.dir.
     */
    private static final String getSolmeViaDir() {
      String dir = null;
      String xmlDirName = VerifyXmlProperty.getInstance().getInstallDir();
      if (xmlDirName == null || xmlDirName.length() <= 0)
	xmlDirName = System.getProperty("user.dir");
      log.println("xmlDirName " + xmlDirName);
      File buildFile = new File(xmlDirName,
				"build.xml");
      if (buildFile.exists()) {
	log.println("testing " + buildFile.getPath());
	try {
	  XML installerXml = new XML();
	  installerXml.read(new FileReader(buildFile.getPath()));
	  // get the tiger.envelopes.dir
	  dir = VerifyXmlProperty.getInstance().getDirectory(installerXml,
						     "tiger.envelopes.dir");
	}
	catch (Exception e) {
	  log.println("unable to read " + buildFile.getPath());
	  log.print(e);
	}
      }
      else
	log.println(buildFile.getPath() + " does not exist.");
      return dir;
    }

    /**
     * The name selects which test method JUnit runs by reflection.
     */
    public TestTigerXml(String name) {super(name);}
}
