/*
 * Wraps one StartMarquees instance in a final field that is set when the wrapper is built.
 */
package com.solmevia.installer;

final class StartMarqueesClosure {
    final StartMarquees marquees;
    
    StartMarqueesClosure(StartMarquees startmarquees) {
        marquees = startmarquees;
    }
}
