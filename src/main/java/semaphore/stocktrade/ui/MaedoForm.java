/*
 * A BaseTradeForm whose tab is TradeMain's 매도 tab index.
 */
package semaphore.stocktrade.ui;

/**
 * The 매도 tab.
 */
public class MaedoForm extends BaseTradeForm {
    @Override
    protected int getTabIndex() {
        return TradeMain.getTabIndex_매도();
    }
}
