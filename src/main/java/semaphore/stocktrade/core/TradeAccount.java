package semaphore.stocktrade.core;

/**
 * A trading account from the login answer, with the password the user typed for it.
 */
public class TradeAccount {
    private final String accountNo;
    private final String name;
    private final String displayNo;
    private String plainPassword;
    private String encryptedPassword;

    public TradeAccount(String accountNo, String name, String displayNo) {
        this.accountNo = accountNo;
        this.name = name;
        this.displayNo = displayNo;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getPlainPassword() {
        return plainPassword;
    }

    /** The keypad cipher of the password; null when none is set. */
    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    /** Nulls clear the password. */
    public void setPassword(String plain, String encrypted) {
        plainPassword = plain;
        encryptedPassword = encrypted;
    }

    /** What the account spinner shows. */
    @Override
    public String toString() {
        return displayNo.trim() + " " + name;
    }
}
