// Stand-in (stubs/): the certificate and session-crypto library com.lumensoft.ks, JDK crypto only.
package com.lumensoft.ks;

/**
 * Stand-in for the certificate library's (com.lumensoft.ks) checked exception, thrown by the
 * certificate list and the session-crypto calls.
 */
public class KSException extends Exception {
    public KSException(String msg) {
        super(msg);
    }

    public KSException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
