package com.solmevia.envelopes.control;

import com.solmevia.envelopes.server.EnvelopesStatus;
import com.solmevia.envelopes.server.Restarter;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;

/**
 * Utility methods to start or stop servers, or to see if they are up or down.
 *
 * <p><table border="1" width="100%" cellpadding="3" cellspacing="0">
 *   <tr><td bgcolor="#FFFFFF">
 *      This is an internal support class, not a user class.
 *   </td></tr>
 * </table>
 */
public final class EnvelopesServer {

   // -- CLASS VARIABLES
   private static final Log log = new LogFile();

   /**
    * Any exception from starting or checking gives false.
    */
   public final static boolean start() {
      boolean ok = true;

      try {
         Restarter.start();
         EnvelopesStatus server = new EnvelopesStatus();
         // if down for some reason, sleep for a second
         if (server.isDown()) {
            // Wait at most one second, and only once, before taking the final isUp reading.
            try { Thread.sleep(1000); } catch (Exception e) { log.print(e); }
         }
         ok = server.isUp();
      } catch (Exception t) {
         ok = false;
         log.print(t);
      }

      log.println("started envelopes: " + ok);
      return ok;
   }

   public final static boolean stop() {
      boolean ok = false;

      try {
         // The state is read right after stopping, with no wait, so a slow shutdown reports false.
         Restarter.stop();
         EnvelopesStatus server = new EnvelopesStatus();
         ok = server.isDown();
      } catch (Exception t) {
         ok = false;
         log.print(t);
      }

      log.println("stopped envelopes: " + ok);
      return ok;
   }

   /**
    * This method checks the server status immediately and does not wait,
    * so it is possible for the visible state of the check to disagree with
    * the result if called soon after envelopes has started.
    */
   public final static boolean isUp() {
      // A failed check reports the server as not up.
      boolean up = false;

      try {
         EnvelopesStatus server = new EnvelopesStatus();
         up = server.isUp();
      } catch(Exception e) {
         log.print(e);
      }
      log.println("server is up: " + up);

      return up;
   }

   /**
    * This method checks the server status immediately and does not wait,
    * so it is possible for the visible state of the check to disagree with
    * the result if called soon after envelopes has started.
    */
   public final static boolean isDown() {
      // Starts at true, so a failed check reports the server as down.
      boolean down = true;

      try {
         EnvelopesStatus server = new EnvelopesStatus();
         down = server.isDown();
      } catch(Exception e) {
         log.print(e);
      }

      log.println("server is down: " + down);
      return down;
   }

   /**
    * If initially down, try waiting to see if it goes from down to up.
    * @return true if it comes up within the wait period.
    *  Return false if it is and stays down.
    */
   public final static boolean waitForStart() {
      boolean ok = true;

      try {
         EnvelopesStatus server = new EnvelopesStatus();
         if (server.isDown()) {
            final int Max = 3;
            // At most three one-second waits, about three seconds in all. The loop ends early once
            // the server is no longer down, and an interrupted sleep is only logged.
            for (int i=0; i < Max && server.isDown(); i++) {
               try { Thread.sleep(1000); } catch (Exception e) { log.print(e); }
            }
         }
         ok = server.isUp();
      } catch (Exception t) {
         ok = false;
         log.print(t);
      }

      log.println("envelopes running: " + ok);
      return ok;
   }
}
