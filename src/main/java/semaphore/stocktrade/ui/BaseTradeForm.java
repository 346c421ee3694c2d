package semaphore.stocktrade.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import semaphore.stocktrade.Globals;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.OrderOption;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.SecureAccountActivity;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.core.WarningChecker;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;

/**
 * Order screen of one tab: account panel, the tab's order kinds, stock, order option, price,
 * amount, the max-amount and order buttons.
 */
public abstract class BaseTradeForm extends SecureAccountActivity {
    public static DecimalFormat dfPrice = new DecimalFormat("#,###");

    private ArrayList<TradeHandler> handlers;
    private TradeHandler handler;
    /** The chosen row of the kind's page (null for free entry). */
    private StockData row;
    /** The last selected row this form looked at, so a row is offered once. */
    private StockData offeredRow;
    private volatile int serialNumber = -1;

    // The order being placed, fixed when it is confirmed: processOrder reads these, also on the
    // network thread when the serial answer (4031) comes back.
    String orderStockNo;
    TradeAccount orderAccount;
    int orderAmount, orderPrice;
    OrderOption orderOption;
    StockData orderRow;

    private Spinner kindList, optionList;
    private EditText stockCode, price, amount;
    private TextView stockName, maxInfo;
    private Button btnSelectRow, btnMax;

    /** Max amount answer (message 2): arg1 unit price, obj {amount, quantity, null}. */
    private final Handler maxHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                String[] s = (String[]) msg.obj;
                maxInfo.setText("주문가능금액 " + s[0] + "원, 주문가능수량 " + s[1] + "주 (단가 " + dfPrice.format(msg.arg1) + ")");
                amount.setText(s[1].replace(",", ""));
            }
        }
    };

    /** The tab this form is: its index into the session's handler lists. */
    protected abstract int getTabIndex();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trade_form);
        initAccountPanel();
        if (isFinishing()) {
            return;
        }
        TradeSession session = TradeSession.getInstance();
        handlers = session.getTradeHandlers(getTabIndex());

        kindList = (Spinner) findViewById(R.id.orderKind);
        optionList = (Spinner) findViewById(R.id.orderOption);
        stockCode = (EditText) findViewById(R.id.stockCode);
        stockName = (TextView) findViewById(R.id.stockName);
        price = (EditText) findViewById(R.id.price);
        amount = (EditText) findViewById(R.id.amount);
        maxInfo = (TextView) findViewById(R.id.maxInfo);
        btnSelectRow = (Button) findViewById(R.id.btnSelectRow);
        btnMax = (Button) findViewById(R.id.btnMax);
        btnSelectRow.setOnClickListener(this);
        btnMax.setOnClickListener(this);
        findViewById(R.id.btnOrder).setOnClickListener(this);

        kindList.setAdapter(adapter(handlers));
        kindList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectKind(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        optionList.setAdapter(adapter(session.getOptionList()));
        optionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateFields();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        stockCode.setText(TradeMain.getSelectedStockNo());
        stockName.setText(TradeMain.getSelectedCompanyName());
        // 주문가격 자동 입력: the quote picked in the stock client wins over 주문가격 저장's price.
        if (Globals.usePresetPrice && TradeMain.tongSelectedHoga > 0) {
            price.setText(String.valueOf(TradeMain.tongSelectedHoga));
        } else if (Globals.isSavedPrice) {
            price.setText(Globals.savedPrice);
        }
        selectKind(0);
    }

    private <T> ArrayAdapter<T> adapter(List<T> items) {
        ArrayAdapter<T> a = new ArrayAdapter<T>(this, android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StockData r = TradeMain.getSelectedStockData();
        if (handlers != null && r != null && r != offeredRow) {
            offeredRow = r;
            offerRow(r);
        }
    }

    /**
     * A row chosen in a search result. Aimed at this tab, its orderType value picks the kind (or
     * is the message to show); otherwise the current kind takes it when it is a row of its page.
     */
    private void offerRow(StockData r) {
        boolean mine = r.tartgetPage == getTabIndex();
        String v = r.getValue(TradeMain.orderType);
        if (mine && v != null) {
            if (!v.matches("\\d+")) {
                TradeApp.showAlert(null, v);
                return;
            }
            selectKind(Integer.parseInt(v));
        } else if (!handler.isPageRow(r)) {
            return;
        } else if (!mine && !handler.isFreeEntry()) {
            // Picked from this kind's page for this tab (e.g. 대주상환): stay on this tab.
            TradeMain.setNewTabIndex(getTabIndex());
        }
        String refusal = handler.checkRow(r);
        if (refusal != null) {
            TradeApp.showAlert(null, refusal);
        } else {
            setRow(r);
        }
    }

    private void selectKind(int index) {
        TradeHandler h = handlers.get(index);
        if (h == handler) {
            return;
        }
        handler = h;
        kindList.setSelection(index);
        boolean keep = row != null && h.isPageRow(row) && h.checkRow(row) == null;
        setRow(keep ? row : null);
    }

    /** Shows the row's stock, amount (and original price for amend/cancel). */
    private void setRow(StockData r) {
        row = handler.isFreeEntry() ? null : r;
        if (r != null) {
            stockCode.setText(r.getStockNo());
            stockName.setText(r.getCompanyName());
            if (handler.amountFieldName != null) {
                amount.setText(String.valueOf(r.getIntValue(handler.amountFieldName, 0)));
            }
            if (!handler.takesOption()) {
                price.setText(String.valueOf(r.getOrderPrice()));
            }
        } else if (!handler.isFreeEntry()) {
            stockCode.setText(null);
            stockName.setText(null);
            amount.setText(null);
        }
        updateFields();
    }

    /** Editable fields as the kind and the option say. */
    private void updateFields() {
        OrderType kind = handler.getOrderType();
        OrderOption option = getOption();
        stockCode.setEnabled(handler.isFreeEntry());
        btnSelectRow.setEnabled(!handler.isFreeEntry());
        btnMax.setEnabled(handler.isFreeEntry());
        optionList.setEnabled(option != null);
        amount.setEnabled(kind.isAmountEditable());
        boolean editable = kind.isPriceEditable() && (option == null || option.isPriceEditable());
        String fixed = option != null ? option.toString() : kind.getPriceType();
        price.setEnabled(editable);
        if (!editable && fixed != null) {
            price.setText(null);
        }
        price.setHint(editable ? "가격" : fixed);
    }

    private OrderOption getOption() {
        return handler.takesOption() ? (OrderOption) optionList.getSelectedItem() : null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnOrder) {
            order();
        } else if (id == R.id.btnMax) {
            requestMaxAmount();
        } else if (id == R.id.btnSelectRow) {
            // The kind's page; a row tapped there comes back through TradeMain.selectStockData.
            TradeSession.getInstance().setCurrentSearchIntent(handler.page);
            startActivity(handler.page);
        } else {
            super.onClick(v);
        }
    }

    private void requestMaxAmount() {
        if (!confirmAccount()) {
            return;
        }
        String code = typedCode();
        if (!code.equals(TradeMain.getSelectedStockNo())) {
            TradeMain.setSelectedStock(code, Util.tryTrim(stockName.getText().toString()));
        }
        maxInfo.setText(null);
        TradeSession.getInstance().calcMaxOrderAmount(number(price), getOption(), handler.getOrderType(), maxHandler);
    }

    /** The password check, then the confirm dialog; yes sends the order through the kind. */
    private void order() {
        if (!confirmAccount()) {
            return;
        }
        final TradeHandler h = handler;
        orderStockNo = typedCode();
        orderAccount = getSelectedAccount();
        orderAmount = number(amount);
        orderPrice = number(price);
        orderOption = getOption();
        orderRow = row;

        OrderType kind = h.getOrderType();
        StringBuilder msg = new StringBuilder();
        msg.append("계좌: ").append(orderAccount).append("\n종목: ")
                .append(stockName.length() > 0 ? stockName.getText() + "(" + orderStockNo + ")" : orderStockNo);
        if (orderOption != null) {
            msg.append("\n구분: ").append(orderOption);
        }
        msg.append("\n가격: ").append(price.isEnabled() || orderPrice > 0 ? dfPrice.format(orderPrice) : price.getHint())
                .append("\n수량: ").append(dfPrice.format(orderAmount));
        // Large orders: WarningChecker's warning at its bases, or a refusal where it stops them.
        long value = (long) orderPrice * orderAmount;
        boolean s = value >= WarningChecker.SPriceBase, w = !s && value >= WarningChecker.WPriceBase;
        if (s && WarningChecker.notiS || w && WarningChecker.notiW) {
            String warning = "※ 주문금액이 " + (s ? WarningChecker.StrSPriceBase : WarningChecker.StrWPriceBase) + " 이상입니다.";
            if (s ? WarningChecker.stopS : WarningChecker.stopW) {
                TradeApp.showAlert(kind.getLabel(), warning);
                return;
            }
            msg.append("\n\n").append(warning);
        }
        msg.append("\n").append(kind.getOrderConfirmQuestion());

        new AlertDialog.Builder(this).setTitle(kind.getLabel()).setMessage(msg)
                .setPositiveButton("확인", (dialog, which) -> {
                    // 주문가격 저장: the price of a confirmed order is kept for the next form.
                    if (Globals.isSavedPrice && orderPrice > 0) {
                        Globals.savedPrice = String.valueOf(orderPrice);
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putString(Globals.tagSavedPrice, Globals.savedPrice).apply();
                    }
                    h.processOrder(this);
                })
                .setNegativeButton("취소", null)
                .show();
    }

    /**
     * The code in the stock field. On a free-entry kind, a code other than the shown stock's has no
     * name here: the old name is cleared.
     */
    private String typedCode() {
        String code = Util.tryTrim(stockCode.getText().toString());
        if (handler.isFreeEntry() && !code.equals(TradeMain.getSelectedStockNo())) {
            stockName.setText(null);
        }
        return code;
    }

    private static int number(TextView v) {
        return Util.tryParseInt0(v.getText().toString());
    }

    public void setSerialNumber(int serial) {
        serialNumber = serial;
    }

    /** -1 while no serial number (대주) is held. */
    public int getSerialNumber() {
        return serialNumber;
    }
}
