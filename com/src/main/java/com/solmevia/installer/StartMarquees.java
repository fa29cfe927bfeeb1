/*
 * Rotates marquee screens during installation. A singleton thread, started once, schedules a
 * one-shot task that after 5 seconds creates a repeating 30-second timer and shows the first
 * marquee. Each change loads the next numbered text resource, e.g. marquee1.txt then marquee2.txt,
 * over a fixed background image; when the next number has no resource, the logo is shown and
 * numbering restarts at 1. All state is static and shared by the timer threads and by callers of
 * finished(), which only sets a flag for the next tick to act on.
 */
package com.solmevia.installer;

import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.Marquee;
import com.valbeza.util.DataFinder;
import com.solmevia.io.LogFile;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * You call getInstance() to get the instance of the class.  Then you call the
 * run method, which schedules the marquees to start after a short delay; the
 * marquee display takes care of the rest until you call finished().
 *
 * If the marquee image can't be found, the marquees are stopped.
 */
final class StartMarquees extends Thread
    implements TigerPanelNames
{
    /**
     * Interval between marquee changes, and also the delay before the first tick of the repeating
     * timer.
     */
    private static final int SecondsBetweenMarquees = 30;

    private static final String ImageFilename = "marquee-tiger.png";
    private static final String TextPrefix = "marquee";
    private static final String TextSuffix = ".txt";

    private static final int TopMargin = 50;
    private static final int BottomMargin = 10;
    private static final int LeftMargin = 10;
    private static final int RightMargin = 10;
    private static final int FontSize = 15;
    private static final Color TextColor = Color.black;

    /**
     * Number of the first text resource; a gap in the numbering ends the cycle there.
     */
    private static final int InitialMarquee = 1;

    private static final int OneSecond = 1000;

    private static StartMarquees instance = null;
    private static final LogFile log = new LogFile();
    private static int marqueeIndex = InitialMarquee;
    /**
     * Cleared by stopMarquees, so a tick already queued does nothing after the rotation stops.
     */
    private static boolean marqueeActive = false;
    private static boolean installerFinished = false;
    private static Timer marqueeTimer = null;

    /**
     * One-shot task that creates the repeating timer and shows the first marquee; errors are only
     * logged.
     */
    private class Start extends TimerTask
    {
        public synchronized void run()
        {
            try {
                startMarquees();
            } catch (Exception e) {
                log.print(e);
            }
        }
    }

    /**
     * Repeating task: after finished() it stops the timer and shows the logo; otherwise it moves
     * to the next marquee.
     */
    private class Next extends TimerTask
    {
        public synchronized void run()
        {
            if (marqueeActive) {
                if (installerFinished) {
                    stopMarquees();
                    displayLogo();
                } else {
                    changeMarquee();
                }
            }
        }
    }

    public static final synchronized StartMarquees getInstance()
    {
        if (instance == null) {
            instance = new StartMarquees();
        }
        return instance;
    }

    /**
     * Runs on the thread that start() launches, and only once; the one-shot Start task fires after
     * five seconds.
     */
    public final void run()
    {
        try {
            // Delay the first marquee for a moment.
            Timer startTimer = new Timer();
            final int delayMillis = 5000;
            startTimer.schedule(new Start(), delayMillis);
            log.println("delaying the display of marquees for "
                + delayMillis + " seconds");
        } catch (Exception e) {
            log.print(e);
        }
    }

    // Several panels start the marquees; a thread starts only once.
    public final synchronized void start()
    {
        // Checking for NEW makes repeat calls harmless; a second Thread.start would otherwise
        // throw IllegalThreadStateException.
        if (getState() == Thread.State.NEW) {
            super.start();
        }
    }

    /**
     * The stop itself happens on the next tick, up to 30 seconds later, and only while the
     * rotation is active.
     */
    public final void finished()
    {
        installerFinished = true;
        log.println("marquees finished");
    }

    private final void startMarquees()
    {
        log.println("starting marquees");
        // The null check keeps a second run from creating another timer.
        if (marqueeTimer == null) {
            int delayMillis = SecondsBetweenMarquees * OneSecond;
            marqueeTimer = new Timer();
            // The first tick comes after one full interval, so changeMarquee is called directly to
            // show the first text at once.
            marqueeTimer.schedule(new Next(), delayMillis, delayMillis);
            log.println("started marquee timer");
            marqueeActive = true;
            changeMarquee();
        }
    }

    private final void changeMarquee()
    {
        InputStream input;

        try {
            if (imageOk()) {
                // Get the marquee text
                String textFilename = TextPrefix + marqueeIndex + TextSuffix;
                input = DataFinder.getStream(textFilename);
                // With index 4 and no marquee4.txt, the logo shows and the index goes back to 1,
                // so the tick after it starts the cycle again.
                if (input == null) {
                    displayLogo();
                    marqueeIndex = InitialMarquee;
                    log.println("ready to restart marquees");
                } else {
                    List text = getText(textFilename, input);

                    input.close();

                    updateMarquee(ImageFilename, text);

                    // The index advances only after a marquee was shown.
                    marqueeIndex++;
                }
            } else {
                // The marquee image isn't available, so stop the marquees
                stopMarquees();
                log.println("stopped updating marquee");
            }
        } catch (Exception e) {
            log.print(e);
        }
    }

    /**
     * Check to see if the new image is ready to be displayed.
     */
    private final boolean imageOk()
    {
        boolean ok = true;

        // Availability is checked by loading the icon on each change; the result isn't kept.
        ButtonsIcons buttonsIcons = new ButtonsIcons();
        ImageIcon imageIcon = buttonsIcons.getIcon(ImageFilename);
        if (imageIcon == null) {
            ok = false;
            log.println("unable to find " + ImageFilename);
        }

        return ok;
    }

    private final void updateMarquee(String imageFilename, List text)
    {
        Marquee window = CustomInstaller.getMarquee();
        window.setBackgroundFilename(imageFilename);
        window.setText(text);
        window.setTextColor(TextColor);
        window.setTopMargin(TopMargin);
        window.setBottomMargin(BottomMargin);
        window.setLeftMargin(LeftMargin);
        window.setRightMargin(RightMargin);
        window.setFontSize(FontSize);
        CustomInstaller.updateMarquee(window);
        log.println("displayed marquee " + marqueeIndex);
    }

    private final void displayLogo()
    {
        Marquee window = CustomInstaller.getMarquee();
        window.setBackgroundFilename("tigercontrol.jpg");
        // With no text and a font size of zero, only the logo image is shown.
        window.setText(null);
        window.setFontSize(0);
        CustomInstaller.updateMarquee(window);
        log.println("displayed logo");
    }

    private final void stopMarquees()
    {
        marqueeActive = false;
        if (marqueeTimer != null) {
            marqueeTimer.cancel();
            // Clearing the timer lets startMarquees create a new one if Start runs again.
            marqueeTimer = null;
            log.println("stopped marquees");
        }
    }

    /**
     * Returns the lines read, one list element per line with no terminators; after a failure it
     * returns what was read so far, possibly nothing.
     */
    private final List getText(String textFilename, InputStream fIn)
    {
        List text = new Vector();
        LineEndingInputFilter leIn = null;
        BufferedReader in = null;

        try {
            leIn = new LineEndingInputFilter(textFilename, fIn);
            in = new BufferedReader(new InputStreamReader(leIn));
            String line = in.readLine();

            while (line != null) {
                text.add(line);
                line = in.readLine();
                TimeSharer.yield();
            }

            in.close();
            leIn.close();
            fIn.close();
            log.println("got text from: " + textFilename);
        } catch (Exception e) {
            log.println("unable to get text");
            log.print(e);
        }

        return text;
    }

    private StartMarquees()
    {
        // This helps to ensure we're a singleton class
    }

}
