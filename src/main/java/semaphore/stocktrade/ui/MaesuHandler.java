package semaphore.stocktrade.ui;

import semaphore.stocktrade.core.OrderType;

/**
 * Free entry of any stock (현금매수, 자기융자매수, 대주매도).
 */
public class MaesuHandler extends TradeHandler {
    /**
     * side: 0 for cash, else the side char of the credit kind (the order types carry the same
     * value as their max-amount type, so nothing here reads it).
     */
    public MaesuHandler(int side, OrderType orderType) {
        this(side, orderType, null);
    }

    public MaesuHandler(int side, OrderType orderType, OrderType serialType) {
        super(null, orderType, serialType);
    }
}
