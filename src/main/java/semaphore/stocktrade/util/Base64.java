package semaphore.stocktrade.util;

public class Base64 {
    /** Padded Base64 without line breaks. */
    public static String encodeBytes(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
