package com.solmevia.envelopes.control;

/**
 * Holds a reference to a quick feedback tab.
 */
final class QuickFeedbackTabClosure
{
   final QuickFeedbackTab tab;

   /**
    * The tab reference is fixed at construction and is not checked for null.
    */
   QuickFeedbackTabClosure( QuickFeedbackTab theTab )
   {
       tab = theTab;
   }
}
