package semaphore.stocktrade.core;

/**
 * The user's login credentials and certificate, as the session needs them.
 */
public interface TradePassport {
    int getidType();

    /** The certificate's public key (X.509 SubjectPublicKeyInfo), null when unreadable. */
    byte[] getPublicKey();

    /** A signature of data: brief (raw, fits the header field) or full; null on failure. */
    byte[] performCertSign(byte[] data, boolean briefSign);

    /** 2 for a SHA-256 certificate, else 1. */
    int getCertLevel();

    String getSerialNumberHex();

    void saveLoginState();

    String getUserId();

    String getUserPassword();

    /** The keypad cipher of the login password. */
    String getEncodedUserPassword();

    /** The certificate password. */
    String getPassword();

    String getCertificationIssuerName();

    String getPhoneNo();
}
