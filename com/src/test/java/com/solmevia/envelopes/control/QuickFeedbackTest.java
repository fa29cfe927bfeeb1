package com.solmevia.envelopes.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmevia.envelopes.TestHome;
import com.solmevia.envelopes.io.EnvelopesOptions;

import example.reports.UploadReceiver;

import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Test;

/**
 * Quick feedback is saved to tiger-feedback.txt and sent; a
 * negative answer first offers to send the logs.
 */
public class QuickFeedbackTest {

    private UploadReceiver receiver;

    @Test
    public void feedbackIsSavedAndSent() throws Exception {
        Gui.needScreen();
        Gui.install("quickfeedback");
        File received = new File(System.getProperty("user.home"), "received");
        receiver = new UploadReceiver(0, received);
        receiver.start();
        System.setProperty(UploadFile.UploadHostProperty, "127.0.0.1:" + receiver.getPort());
        Window frame = Gui.start();
        Gui.click(Gui.button(Gui.window("Add Email Account"), "Cancel"));
        Gui.select((JTabbedPane) Gui.named(frame, "MainTab"), SwingTitle.getFeedbackTab());
        Container feedback = (Container) Gui.named(frame, "FeedbackTab");

        Gui.type(Gui.named(feedback, "Name"), "Pat Tester");
        Gui.type(Gui.named(feedback, "Comments"), "Works for me.");
        Gui.click((AbstractButton) Gui.named(feedback, "OverallImpression Easy"));
        Gui.click((AbstractButton) Gui.named(feedback, "FeedbackSendButton"));
        Window sent = Gui.window(string("FeedbackDone"));
        assertTrue(Gui.text(sent), Gui.text(sent).contains(string("FeedbackOkStatus")));
        Gui.click(Gui.button(sent, string("OkButton")));
        String text = TestHome.read(new File(received, "tiger-feedback.txt"));
        assertTrue(text, text.contains("Name: Pat Tester") && text.contains("OverallImpression: Easy")
                   && text.contains("Comments: Works for me."));
        assertFalse(new File(EnvelopesOptions.getEnvelopesDataDir(), "tiger-feedback.txt").exists());

        // a negative answer offers the logs; without them the feedback goes alone
        Gui.click((AbstractButton) Gui.named(feedback, "OverallImpression DidntWork"));
        Gui.click((AbstractButton) Gui.named(feedback, "FeedbackSendButton"));
        String offer = Gui.answer(string("OkToSendBugReportTitle"), string("NoButton"));
        assertTrue(offer, offer.contains(string("OkToSendBugReport")));
        Gui.click(Gui.button(Gui.window(string("FeedbackDone")), string("OkButton")));
        text = TestHome.read(new File(received, "tiger-feedback.txt.1"));
        assertTrue(text, text.contains("OverallImpression: DidntWork"));
    }

    private static String string(String key) {
        return Localize.strings().getString(key);
    }

    @After
    public void stopReceiver() {
        if (receiver != null) {
            receiver.stop();
        }
    }
}
