/*
 * Stand-in for com.valbeza.runtime.JRE (outside code, not served).
 */
package com.valbeza.runtime;

public class JRE {
    public static String getClasspathSwitch() {
        return "-classpath";
    }
}
