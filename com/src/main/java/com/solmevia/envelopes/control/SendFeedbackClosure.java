package com.solmevia.envelopes.control;

/**
 * <p>
 * Maintains reference to outer class
 * </p>
 */

final class SendFeedbackClosure {
   
   // reference to the feedback dialog
   final SendFeedback
      outer;
    
   // constructor

   SendFeedbackClosure(SendFeedback envelopes) {

      // Keeps the feedback dialog given here; final, so it never changes afterwards.
      outer = envelopes;

   } // constructor
   
} // class SendFeedbackClosure
