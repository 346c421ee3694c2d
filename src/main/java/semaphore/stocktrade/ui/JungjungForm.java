/*
 * A BaseTradeForm whose tab is TradeMain's 정정 tab index.
 */
package semaphore.stocktrade.ui;

/**
 * The 정정/취소 tab.
 */
public class JungjungForm extends BaseTradeForm {
    @Override
    protected int getTabIndex() {
        return TradeMain.getTabIndex_정정();
    }
}
