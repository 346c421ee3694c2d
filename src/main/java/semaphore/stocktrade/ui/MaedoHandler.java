package semaphore.stocktrade.ui;

import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.SearchIntent;

/**
 * The stock, amount and loan date come from a holdings row of its page.
 */
public class MaedoHandler extends TradeHandler {
    public MaedoHandler(SearchIntent page, OrderType orderType) {
        this(page, orderType, null);
    }

    public MaedoHandler(SearchIntent page, OrderType orderType, OrderType serialType) {
        super(page, orderType, serialType);
    }
}
