package semaphore.stocktrade.ui;

import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.SearchIntent;

/**
 * Amend or cancel: the row of 미체결내역 or 예약주문 is the original order.
 */
public class JungjungHandler extends TradeHandler {
    public JungjungHandler(SearchIntent page, OrderType orderType) {
        super(page, orderType, null);
    }

    @Override
    boolean takesOption() {
        return false;
    }
}
