package semaphore.stocktrade.core;

import semaphore.stocktrade.ui.TradeHandler;

/**
 * One order as a form gives it to the session.
 */
public class OrderArgs {
    public String stockNo;
    public TradeAccount account;
    public int amount;
    public int price;
    /** 대출일, exactly 8 chars (written unpadded). */
    public String date$;
    /** The chosen row: the original order or reservation of an amend/cancel. */
    public StockData orderInfo;
    public TradeHandler tradeHandler;
    private final OrderOption option;

    public OrderArgs(OrderOption option) {
        this.option = option;
    }

    public OrderOption getOption() {
        return option;
    }
}
