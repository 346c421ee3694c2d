/*
 * A BaseTradeForm whose tab is TradeMain's 매수 tab index.
 */
package semaphore.stocktrade.ui;

/**
 * The 매수 tab.
 */
public class MaesuForm extends BaseTradeForm {
    @Override
    protected int getTabIndex() {
        return TradeMain.getTabIndex_매수();
    }
}
