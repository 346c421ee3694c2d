package semaphore.stocktrade.ui;

import semaphore.stocktrade.core.OrderArgs;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.kiwoom.XOrderType;

/**
 * One order kind of a tab: its order type, the page its rows come from (null = free entry of any
 * stock) and the row fields it takes. toString is the label the order-kind spinner shows.
 */
public abstract class TradeHandler {
    /**
     * The handler whose serial order (4031) is out. XSession's 4031 answer hands it the serial and
     * calls processOrder again, which then sends the credit order.
     */
    public static volatile TradeHandler serialOrderHandler;

    /** The form of the last order; XEncoder reads the serial number from it. */
    public BaseTradeForm form;

    final OrderType orderType;
    /** Sent first to get the serial number of a 대주 order; null for one-step kinds. */
    final OrderType serialType;
    final SearchIntent page;
    String amountFieldName, creditDateFieldName, filterKey, filterValue;

    TradeHandler(SearchIntent page, OrderType orderType, OrderType serialType) {
        this.page = page;
        this.orderType = orderType;
        this.serialType = serialType;
    }

    public TradeHandler setAmountFieldName(String name) {
        amountFieldName = name;
        return this;
    }

    public TradeHandler setCreditDateFieldName(String name) {
        creditDateFieldName = name;
        return this;
    }

    /** A row whose value under key differs from value is refused. */
    public TradeHandler setExtraFilter(String key, String value) {
        filterKey = key;
        filterValue = value;
        return this;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    /** Free-entry kinds take any stock code and have the max-amount button. */
    boolean isFreeEntry() {
        return page == null;
    }

    /** Whether the kind is ordered with an order option (price type, time scope). */
    boolean takesOption() {
        return true;
    }

    /** A row of this handler's page (free entry: any row, for its stock only). */
    boolean isPageRow(StockData row) {
        return page == null || page.getTrCode().equals(row.getTrCode());
    }

    /** Null when the row may be ordered, else the message to show. */
    String checkRow(StockData row) {
        if (filterKey != null && !filterValue.equals(row.getValue(filterKey))) {
            return XOrderType.MSG_DISABLE_ITEM;
        }
        return null;
    }

    /**
     * Sends the order the form has confirmed. A kind with a serial order sends that first while
     * the form holds no serial number; the credit order then uses the serial and clears it.
     */
    public void processOrder(BaseTradeForm form) {
        this.form = form;
        boolean serialFirst = serialType != null && form.getSerialNumber() < 0;
        StockData row = form.orderRow;

        OrderArgs args = new OrderArgs(form.orderOption);
        args.stockNo = form.orderStockNo;
        args.account = form.orderAccount;
        args.amount = form.orderAmount;
        args.price = form.orderPrice;
        // 대출일: 8 chars, blank when the kind takes none.
        String date = row == null || creditDateFieldName == null ? null : row.getValue(creditDateFieldName);
        args.date$ = ((date == null ? "" : date) + "        ").substring(0, 8);
        args.orderInfo = row;
        args.tradeHandler = this;

        if (serialFirst) {
            serialOrderHandler = this;
        }
        TradeSession.getInstance().sendOrderRequest(args, serialFirst ? serialType : orderType);
        if (serialType != null && !serialFirst) {
            form.setSerialNumber(-1);
        }
    }

    @Override
    public String toString() {
        return orderType.getLabel();
    }
}
