package com.quarira.transkey;

/** Holds the package's hidden strings: decode returns its argument. */
public class StringDecoder {
    public static String decode(String s) {
        return s;
    }
}
