/*
 * Holds one static switch, debug, which starts false.
 */
package com.quarira.transkey;

/** Package-wide switches. */
public class Global {
    public static boolean debug = false;
}
