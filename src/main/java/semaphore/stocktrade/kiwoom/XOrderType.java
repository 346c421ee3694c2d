/*
 * Defines the order kinds offered on the three trade tabs and how each one encodes its request.
 * Each concrete subclass pairs a label with a transaction code. Its encodeOrderData passes the
 * OrderArgs to one XEncoder method and returns that same code. The overridable hooks report
 * whether price and amount are editable, the price type, the credit flags and the confirmation
 * question. getTradeHandlers builds the tab lists that wrap these order kinds in handlers, once.
 * getSellOrderTypeIndex maps a holding's credit code to a sell option or to a refusal message.
 */
package semaphore.stocktrade.kiwoom;

import java.io.IOException;
import java.util.ArrayList;

import semaphore.stocktrade.core.OrderArgs;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.ui.JungjungHandler;
import semaphore.stocktrade.ui.MaedoHandler;
import semaphore.stocktrade.ui.MaesuHandler;
import semaphore.stocktrade.ui.TradeHandler;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

public abstract class XOrderType implements OrderType {
    // 신용구분 매수
    public static final char CREDIT_현금 = 0;
    public static final char CREDIT_자기융자매수 = '1';
    public static final char CREDIT_대주상환매수 = '2';

    // 신용구분 매도
    public static final char CREDIT_대출매도상환 = '3';
    /**
     * A credit code only has meaning together with the action: '2' is both 대주상환매수 on the buy side
     * and 대주매도 on the sell side.
     */
    public static final char CREDIT_대주매도 = '2';

    // 신용구분 기타
    public static final char CREDIT_자기융자상환 = '1';

    // 신용거래유무
    public static final int CREDIT_KIWOOMORG_현금 = 0;
    /**
     * These are last-digit codes for a holding. getSellOrderTypeIndex and
     * XPacket.makeInnerMergeKey compare the parsed code modulo 10 against them, so 13 and 3 both
     * mean 자기융자.
     */
    public static final int CREDIT_KIWOOMORG_유통융자 = 1;
    public static final int CREDIT_KIWOOMORG_자기융자 = 3;
    public static final int CREDIT_KIWOOMORG_유통대주 = 5;
    public static final int CREDIT_KIWOOMORG_자기대주 = 7;
    public static final int CREDIT_KIWOOMORG_예탁담보대출 = 8;

    /**
     * VALID_YES is the value the sell-tab handlers require of the 매도가능여부 field through
     * setExtraFilter.
     */
    public static final String VALID_YES = "YES";
    public static final String VALID_NO = "NO";

    public static final String MSG_DISABLE_ITEM = "선택할 수  없는 종목입니다.";

    /**
     * The same char stands for different things per order kind. '1' is 매도 for cash and credit
     * orders but 정정 for UpdateOrder. '2' is 매수 or 취소. Each subclass only passes these to its own
     * encoder method.
     */
    static final char T_매수 = '2';
    static final char T_매도 = '1';
    static final char T_정정 = '1';
    static final char T_취소 = '2';
    static final char T_주문취소 = 0;
    static final char T_원주문유지 = '1';
    static final char T_시장가정정 = '2';

    private int trCode;
    private String label;
    private int action;
    /**
     * Only the four-argument constructor sets action and creditType. CashOrder, UpdateOrder and
     * CancelOrder leave them at 0, so getAction and getCreditType return 0 for those kinds.
     */
    private int creditType;

    XOrderType(String label, int trCode) {
        this.trCode = trCode;
        this.label = label;
    }

    XOrderType(String label, int trCode, int action, int creditType) {
        this.trCode = trCode;
        this.label = label;
        this.action = action;
        this.creditType = creditType;
    }

    @Override
    public int getTrCode() {
        return trCode;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getAction() {
        return action;
    }

    @Override
    public int getCreditType() {
        return creditType;
    }

    /**
     * Each subclass returns the same TR_ constant it passed to the constructor as trCode, so the
     * caller learns which transaction the encoded body belongs to.
     */
    public abstract int encodeOrderData(XEncoder outEncoder, OrderArgs in) throws IOException;

    /**
     * These defaults apply unchanged to CashOrder, which overrides none of them; the other
     * subclasses override only the hooks whose answer differs.
     */
    public String getPriceType() {
        return null;
    }
    public boolean isPriceEditable() {
        return true;
    }
    public boolean isAmountEditable() {
        return true;
    }
    public boolean is자기융자상환() {
        return false;
    }
    public boolean isCredit() {
        return false;
    }
    public int getMaxAmountType() {
        return 0;
    }
    public String getOrderConfirmQuestion() {
        return "\n위 내용으로 주문하시겠습니까?";
    }

    /**
     * Only the last digit of the parsed value counts. "13" gives 3 and returns "1", and "8"
     * returns "3". A result of zero or below returns "0", including negative input, because Java's
     * % keeps the sign. Digits 5 and 7 return a message instead of an index, as do 2, 4, 6 and 9.
     */
    public static String getSellOrderTypeIndex(String sUser) {
        int n = Util.tryParseInt0(sUser) % 10;
        if (n <= 0) {
            // 현금(매도)
            return "0";
        }
        if (n == 1 || n == 3) {
            // 유통융자 or 자기융자(상환)
            return "1";
        }
        if (n == 8) {
            // 예탁담보대출
            return "3";
        }
        if (n == 5 || n == 7) {
            // 유통대주 or 자기대주
            return "선택할 수  없는 종목입니다.[매도] 또는 [매수]탭을 이용하여 주문 바랍니다.";
        }
        return "선택할 수  없는 종목입니다.(증권통에서 지원하지 않는 신용타입)";
    }

    /**
     * Built lazily by getTradeHandlers and kept for the life of the class, indexed by the
     * TradeMain fixed tab indexes.
     */
    private static ArrayList<TradeHandler>[] tradeHandlerLists = null;
    /**
     * Builds all three tab lists on the first call, at the tabs' fixed indexes. Later calls return
     * the same lists and the same handler instances, looked up by the live tab index, which
     * sellTabToFirst may swap for 매수 and 매도 at any time.
     */
    public static ArrayList<TradeHandler> getTradeHandlers(int tabIndex) {
        if (tradeHandlerLists == null) {
            tradeHandlerLists = new ArrayList[3];
            ArrayList<TradeHandler> list;

            // 매수: "현금매수", "자기융자매수", "대주상환"
            list = new ArrayList<TradeHandler>();
            list.add(new MaesuHandler(0, new CashOrder("현금매수", T_매수)));
            list.add(new MaesuHandler(T_매수, new CreditOrder("자기융자매수", T_매수, CREDIT_자기융자매수, T_매수)));
            // Both 대주 entries take a SerialNumberOrder as a second order kind. Its encodeOrderData
            // sends TR_대주일련번호조회 rather than an order transaction.
            list.add(new MaedoHandler(XSearchIntent.신용보유잔고_page, new CreditOrder("대주상환", T_매수, CREDIT_대주상환매수),
                    new SerialNumberOrder("대주일련번호", T_매수, CREDIT_대주상환매수, CREDIT_대주상환매수)).setAmountFieldName("매매가능수량"));
            tradeHandlerLists[TradeMain.TAB_FIXIDX_매수] = list;

            // 매도: "현금매도", "자기융자상환", "대주매도", "대출매도상환"
            list = new ArrayList<TradeHandler>();
            // Sell entries that start from a holdings page take 매매가능수량 as the amount field and
            // require 매도가능여부 to equal VALID_YES. The credit ones also name 대출일자 as the loan-date
            // field.
            list.add(new MaedoHandler(XSearchIntent.보유잔고_page, new CashOrder("현금매도", T_매도)).setAmountFieldName("매매가능수량").setExtraFilter("매도가능여부", VALID_YES));
            // CREDIT_자기융자매수 has the same value '1' as CREDIT_자기융자상환, so this entry's is자기융자상환
            // returns true.
            list.add(new MaedoHandler(XSearchIntent.신용보유잔고_page, new CreditOrder("자기융자상환", T_매도, CREDIT_자기융자매수)).setAmountFieldName("매매가능수량").setCreditDateFieldName("대출일자").setExtraFilter("매도가능여부", VALID_YES));
            list.add(new MaesuHandler(T_매도, new CreditOrder("대주매도", T_매도, CREDIT_대주매도, T_매도), new SerialNumberOrder("대주일련번호", T_매도, CREDIT_대주매도, T_매도)));
            list.add(new MaedoHandler(XSearchIntent.신용보유잔고_page, new CreditOrder("대출매도상환", T_매도, CREDIT_대출매도상환)).setAmountFieldName("매매가능수량").setCreditDateFieldName("대출일자").setExtraFilter("매도가능여부", VALID_YES));
            tradeHandlerLists[TradeMain.TAB_FIXIDX_매도] = list;

            // 정정: 주문 정정, 주문 정정(시장가), 주문 취소, 예약 취소
            list = new ArrayList<TradeHandler>();
            // The three UpdateOrder entries differ only in action and price type. 주문 정정 ('1','1')
            // is the only one with an editable price. 시장가 정정 ('1','2') reports 시장가 as its price
            // type. 주문 취소 ('2','1') asks the cancel question.
            list.add(new JungjungHandler(XSearchIntent.미체결내역_page, new UpdateOrder("주문 정정", T_정정, T_원주문유지)).setAmountFieldName("미체결수량"));
            list.add(new JungjungHandler(XSearchIntent.미체결내역_page, new UpdateOrder("시장가 정정", T_정정, T_시장가정정)).setAmountFieldName("미체결수량"));
            list.add(new JungjungHandler(XSearchIntent.미체결내역_page, new UpdateOrder("주문 취소", T_취소, T_원주문유지)).setAmountFieldName("미체결수량"));
            list.add(new JungjungHandler(XSearchIntent.예약주문_page, new CancelOrder("예약 취소")).setAmountFieldName("주문수량"));
            tradeHandlerLists[TradeMain.TAB_FIXIDX_정정] = list;
        }
        // An index that is neither the live 매수 nor the live 매도 index is used on the array
        // directly. It must therefore lie between 0 and 2, or the access throws
        // ArrayIndexOutOfBoundsException.
        if (tabIndex == TradeMain.getTabIndex_매수())
            return tradeHandlerLists[TradeMain.TAB_FIXIDX_매수];
        if (tabIndex == TradeMain.getTabIndex_매도())
            return tradeHandlerLists[TradeMain.TAB_FIXIDX_매도];
        return tradeHandlerLists[tabIndex];
    }

    private static class CashOrder extends XOrderType {
        /**
         * This action field is separate from the inherited one, which stays 0. Only
         * encodeOrderData sees the 매수/매도 code.
         */
        int action;
        CashOrder(String label, int action) {
            super(label, XPacket.TR_현물매도매수);
            this.action = action;
        }

        @Override
        public int encodeOrderData(XEncoder outEncoder, OrderArgs in) throws IOException {
            outEncoder.encodeTradeData(in, action);
            return XPacket.TR_현물매도매수;
        }
    }

    private static class CreditOrder extends XOrderType {
        int action;
        int creditType;
        /**
         * Stays 0 under the three-argument constructor. In the lists above only 자기융자매수 and 대주매도
         * set it, each to its own action code.
         */
        int maxAmountType;
        CreditOrder(String label, int action, int creditType) {
            super(label, XPacket.TR_신용매도매수, action, creditType);
            this.action = action;
            this.creditType = creditType;
        }
        CreditOrder(String label, int action, int creditType, int maxAmountType) {
            this(label, action, creditType);
            this.maxAmountType = maxAmountType;
        }
        @Override
        public int getMaxAmountType() {
            return maxAmountType;
        }
        @Override
        public int encodeOrderData(XEncoder outEncoder, OrderArgs in) throws IOException {
            outEncoder.encodeCreditData(in, action, creditType);
            return XPacket.TR_신용매도매수;
        }
        @Override
        public boolean is자기융자상환() {
            // True only for sells with credit code '1' or '3'. In the lists above that means
            // 자기융자상환 and 대출매도상환, while 대주매도 ('2') falls through to false.
            if (action == T_매도) {
                if (creditType == CREDIT_자기융자상환 || creditType == CREDIT_대출매도상환) {
                    return true;
                }
            }
            return super.is자기융자상환();
        }
        @Override
        public boolean isCredit() {
            return true;
        }
    }

    private static class SerialNumberOrder extends XOrderType {
        int action;
        int creditType;
        /**
         * Both instances above use the four-argument constructor. The 매수 one gets maxAmountType
         * '2' and the 매도 one gets '1'.
         */
        int maxAmountType;
        SerialNumberOrder(String label, int action, int creditType) {
            super(label, XPacket.TR_대주일련번호조회, action, creditType);
            this.action = action;
            this.creditType = creditType;
        }
        SerialNumberOrder(String label, int action, int creditType, int maxAmountType) {
            this(label, action, creditType);
            this.maxAmountType = maxAmountType;
        }
        @Override
        public int getMaxAmountType() {
            return maxAmountType;
        }
        @Override
        public int encodeOrderData(XEncoder outEncoder, OrderArgs in) throws IOException {
            outEncoder.encodeSerialNumber(in, action, creditType);
            return XPacket.TR_대주일련번호조회;
        }
        @Override
        public boolean is자기융자상환() {
            // Both list entries use creditType '2', so this returns false for every
            // SerialNumberOrder built above.
            if (action == T_매도) {
                if (creditType == CREDIT_자기융자상환 || creditType == CREDIT_대출매도상환) {
                    return true;
                }
            }
            return super.is자기융자상환();
        }
        @Override
        public boolean isCredit() {
            return true;
        }
    }

    private static class UpdateOrder extends XOrderType {
        int action;
        int priceType;
        UpdateOrder(String label, int action, int priceType) {
            super(label, XPacket.TR_주문정정취소);
            this.action = action;
            this.priceType = priceType;
        }
        @Override
        public int encodeOrderData(XEncoder outEncoder, OrderArgs in) throws IOException {
            outEncoder.encodeUpdateData(in, action, priceType);
            return XPacket.TR_주문정정취소;
        }
        @Override
        public boolean isPriceEditable() {
            return action == T_정정 && priceType == T_원주문유지;
        }
        @Override
        public String getPriceType() {
            if (action == T_정정) {
                if (priceType == T_시장가정정) {
                    return "시장가";
                }
            }
            return null;
        }
        /**
         * Any action other than T_정정 gets the cancellation question.
         */
        public String getOrderConfirmQuestion() {
            if (action == T_정정) {
                return "\n위의 내용으로 주문을 변경하시겠습니까?";
            }
            else {
                return "\n위의 수량만큼 주문을 취소하시겠습니까?";
            }
        }

    }

    private static class CancelOrder extends XOrderType {
        CancelOrder(String label) {
            super(label, XPacket.TR_예약주문취소);
        }
        @Override
        public int encodeOrderData(XEncoder outEncoder, OrderArgs in) throws IOException {
            outEncoder.encodeCancelReservationData(in);
            return XPacket.TR_예약주문취소;
        }
        /**
         * Price entry is off for reservation cancels, while isAmountEditable keeps its default of
         * true.
         */
        public boolean isPriceEditable() {
            return false;
        }
        public String getOrderConfirmQuestion() {
            return "\n위의 예약을 취소하시겠습니까?";
        }
    }
}
