package semaphore.stocktrade.core;

/**
 * An order kind's price/fill option; toString() is its label.
 */
public interface OrderOption {
    /** The price label shown instead of a price, or null when the price is typed. */
    String getPriceTypeLabel();

    boolean isPriceEditable();
}
