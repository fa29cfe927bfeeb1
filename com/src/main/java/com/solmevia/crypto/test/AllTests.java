/*
 * Builds and runs the JUnit suite for the crypto package. suite() first uses addPluginSuites to
 * add the suites of each active configured crypto plugin that reports itself available. Those
 * suites are loaded by reflection from class names built from the plugin's name. It then adds four
 * fixed suites and passes everything, with a template AllTests instance, to the base class's
 * addSetUpTearDowns.
 */
package com.solmevia.crypto.test;

import com.solmevia.crypto.FatalError;
import com.solmevia.crypto.key.test.CommandLineUtilityTest;
import com.solmevia.crypto.key.test.OpenPGPKeysTest;
import com.solmevia.envelopes.io.CryptoService;
import com.solmevia.envelopes.io.CryptoServices;
import com.solmevia.envelopes.server.Main;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.test.TestCase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.Iterator;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * JUnit test harness for all com.solmevia.crypto tests.
 *
 */
public class AllTests extends TestCase implements Constants {
    /**
     * While true, the plugin suites are added ahead of the fixed ones; when false, only the four
     * fixed suites run.
     */
    private static final boolean RunAllTests = true;
    private static final int TestPasses = 1;

    private static Log log = new LogFile();

    // create test suite out of all test cases
    public static Test suite(CryptoServices services, String[] orbArgs) {
        TestSuite suite = new TestSuite();

        if (RunAllTests) {
            addPluginSuites(suite, services, orbArgs);
        }

        suite.addTest(OpenPGPKeysTest.suite());
        suite.addTest(CommandLineUtilityTest.suite());
        suite.addTest(OpenPGPTest.suite());
        suite.addTest(PrivateStorageTest.suite());

        // The template's constructor installs TestErrorHandler as FatalError's handler; the name
        // "template" is only a label.
        return addSetUpTearDowns(new AllTests("template"), suite);
    }

    public static void main(String[] args) {
        try {
            Test test = suite(Main.getCryptoServices(), Main.getOrbArgs());
            TestRunner.run(test);
        } catch (Throwable t){
            log.print(t);
        }
        System.exit(0);
    }

    public static void addPluginTest(TestSuite suite,
                                    String pluginTestClassName,
                                    String[] orbArgs)
        throws ClassNotFoundException, NoSuchMethodException,
               InvocationTargetException, IllegalArgumentException,
               IllegalAccessException {
        String SuiteMethodName = "suite";

        // load test class
        Class pluginTestClass = Class.forName(pluginTestClassName);

        // get suite() method for plugin test class
        Class[] parameterTypes = new Class[] {orbArgs.getClass()};
        // getDeclaredMethod sees only methods declared in the loaded class itself, so an inherited
        // suite(String[]) is not found and NoSuchMethodException propagates to the caller.
        Method suiteMethod =
            pluginTestClass.getDeclaredMethod(SuiteMethodName, parameterTypes);

        // execute plugin's suite() method
        Object[] args = new Object[] {orbArgs};
        // Wrapping orbArgs in an Object[] passes the whole String[] as suite's single argument
        // instead of spreading it over parameters; invoking on null requires suite to be static.
        suite.addTest((Test)suiteMethod.invoke(null, args));
    }

    protected void oneTimeSetUp() {
        // Security.addProvider appends Bouncy Castle to the provider list and does nothing if a
        // provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    protected int getTestPasses() {
        return TestPasses;
    }

    private static final Test addPluginSuites(TestSuite suite,
            CryptoServices services, String[] orbArgs) {
        try {
            // Test class names come from each plugin's configured name: for example, BC gives
            // com.solmevia.crypto.key.test.BCPluginTest and com.solmevia.crypto.test.BCPluginTest,
            // and both classes must exist.
            String PluginTestPrefix = "com.solmevia.crypto.test.";
            String KeyPluginTestPrefix =
                "com.solmevia.crypto.key.test.";
            String PluginTestSuffix = "PluginTest";

            Iterator i = services.getCryptoNames().iterator();
            while (i.hasNext()) {
                String name = (String)i.next();
                CryptoService cs = services.get(name);
                String pluginClassName = cs.getClassname();
                if (cs.isActive()) {
                    // check if this plugin is available
                    Class pluginClass = Class.forName(pluginClassName);
                    // The class is instantiated through its no-argument constructor; the fully
                    // qualified cast distinguishes the plugin type from the imported configuration
                    // entry type of the same simple name.
                    com.solmevia.crypto.CryptoService plugin =
                        (com.solmevia.crypto.CryptoService)pluginClass.newInstance();
                    if (isAvailable(plugin)) {
                        // add its test suite
                        String pluginSimpleName = cs.getName();
                        addPluginTest(suite, KeyPluginTestPrefix + pluginSimpleName + PluginTestSuffix, orbArgs);
                        addPluginTest(suite, PluginTestPrefix + pluginSimpleName + PluginTestSuffix, orbArgs);

                        log.println("added tests for plugin class: " + pluginClassName);
                    } else {
                        log.println("plugin class not available: " + pluginClassName);
                    }
                }
            }
            return suite;
        } catch (Exception e) {
            // Any failure, such as a missing test class, is logged and passed to
            // FatalError.stopProgram; the return below runs only if that call returns, leaving the
            // plugin tests added so far.
            log.print(e);
            FatalError.stopProgram(e);
        }
        return suite;
    }

    /**
     * An exception from the plugin's own availability check is logged and counts as unavailable,
     * so that plugin is skipped rather than ending discovery.
     */
    private static final boolean isAvailable(com.solmevia.crypto.CryptoService plugin) {
        boolean available = false;
        try {
            if (plugin.isAvailable()) {
                available = true;
                log.println("Plugin " + plugin.getClass() + " is available");
            } else {
                log.println("No plugin found for " + plugin.getClass());
            }
        } catch (Exception e) {
            log.print(e);
        }
        return available;
    }

    public AllTests(String name) {
        super(name);
        TestErrorHandler.makeDefault();
    }
}
