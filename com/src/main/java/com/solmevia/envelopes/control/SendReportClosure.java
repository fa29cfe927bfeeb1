package com.solmevia.envelopes.control;

/**
 * <p>
 * Maintains reference to outer class
 * </p>
 */

final class SendReportClosure {
   
   // reference to the report dialog
   final SendReport
      outer;
    
   // constructor

   SendReportClosure(SendReport envelopes) {

      outer = envelopes;

   } // constructor
   
} // class SendReportClosure
