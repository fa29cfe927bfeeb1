/*
 * Stand-in for com.valbeza.lang.TimeSharer (outside code, not served): lets other threads run.
 */
package com.valbeza.lang;

public class TimeSharer {
    public static void yield() {
        Thread.yield();
    }
}
