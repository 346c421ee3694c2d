/*
 * Contract for an order kind: credit type, label, confirmation question, price type, which fields
 * are editable, transaction code and action.
 */
package semaphore.stocktrade.core;

public interface OrderType {
    int getCreditType();
    String getLabel();
    String getOrderConfirmQuestion();
    String getPriceType();
    boolean isAmountEditable();
    boolean is자기융자상환();
    boolean isCredit();
    boolean isPriceEditable();
    int getTrCode();
    int getAction();
}
