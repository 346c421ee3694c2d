package semaphore.stocktrade.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.wise.net.PacketConnection;
import com.wise.net.PacketDecoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import semaphore.stocktrade.AppHandler;
import semaphore.stocktrade.SecureActivity;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.util.Util;

/**
 * The one trade session with the broker's relay server (settings stocktrade.relay.host/port):
 * login state, accounts, the current search, and the trade frame
 * [int32 LE 102][int32 LE length][int32 LE agentCode][packet]. The broker's protocol is the
 * subclass's.
 */
public abstract class TradeSession extends PacketConnection {
    public static final int PACKET_TRADE = 102;

    private static TradeSession instance;

    /** The phone's id, sent as the phone number. */
    public String deviceID;
    protected int agentCode;
    protected int agentProtocol;
    protected TradePassport passport;

    private final SearchIntent[] searchItems;
    private volatile boolean active;
    private volatile boolean logedin;
    private ArrayList<TradeAccount> accounts = new ArrayList<TradeAccount>();
    private int selectedAccount;
    private Intent currentSearchIntent;
    /** The packet size writeTradeHeader announced for the next writePacket of this thread. */
    private final ThreadLocal<Integer> tradeHeader = new ThreadLocal<Integer>();

    /** Registers the session as the instance. certLogin: XSession passes true; nothing here reads it. */
    protected TradeSession(SearchIntent[] items, boolean certLogin) {
        searchItems = items;
        instance = this;
    }

    public static TradeSession getInstance() {
        return instance;
    }

    @Override
    protected InetSocketAddress getServerAddress() {
        return new InetSocketAddress(System.getProperty("stocktrade.relay.host", "127.0.0.1"),
                Integer.parseInt(System.getProperty("stocktrade.relay.port", "20100")));
    }

    /** Starts a login; the subclass sends its first request after this. */
    public void doLogin(TradePassport passport) {
        this.passport = passport;
        logedin = false;
        active = true;
    }

    /** Ends the login and its progress; finishView also closes the trading screens (result 999). */
    public void doLogout(boolean finishView) {
        TradeApp.hideProgress();
        active = false;
        logedin = false;
        accounts = new ArrayList<TradeAccount>();
        selectedAccount = 0;
        if (finishView) {
            finishViews();
        }
    }

    public void doLogoutWithViewFinish(boolean finishView, boolean exitProgram) {
        doLogout(finishView);
        if (exitProgram) {
            disconnect();
        }
    }

    /** Logs out and closes the connection; the caller ends the process. */
    public void doExitProgram() {
        doLogoutWithViewFinish(false, true);
    }

    /** Finishes the front screen and its parents up to the login screen. */
    private void finishViews() {
        final AppHandler h = TradeApp.getAppHandler();
        if (h == null) {
            return;
        }
        final Class login = TradeApp.getInstance().getLoginActivity();
        h.post(() -> {
            for (Activity a = h.getActivity(); a != null && a.getClass() != login; a = a.getParent()) {
                a.setResult(999);
                a.finish();
            }
        });
    }

    public boolean isLogedin() {
        return logedin;
    }

    /** True from doLogin until logout. */
    public boolean isActive() {
        return active;
    }

    /** The next writePacket of this thread carries size packet bytes as one trade frame. */
    public void writeTradeHeader(int size) {
        tradeHeader.set(size);
    }

    @Override
    public void writePacket(byte[] b, int off, int len) throws IOException {
        Integer size = tradeHeader.get();
        tradeHeader.remove();
        if (size == null) {
            super.writePacket(b, off, len);
            return;
        }
        ByteBuffer f = ByteBuffer.allocate(12 + size).order(ByteOrder.LITTLE_ENDIAN);
        f.putInt(PACKET_TRADE).putInt(4 + size).putInt(agentCode).put(b, off, size);
        super.writePacket(f.array(), 0, f.capacity());
    }

    /** Packets other than trade frames: none is defined, so they are logged and dropped. */
    @Override
    public void handleResponse(int packetType, PacketDecoder decoder) throws IOException {
        Log.w("trade", "unknown packet type " + packetType + ", " + decoder.maxAvailable() + " bytes");
    }

    /** A request is about to wait for a new connection: shows progress until onConnected. */
    public void notifyConnecting() {
        AppHandler h = TradeApp.getAppHandler();
        if (h != null) {
            TradeApp.showProgress(h.getActivity(), "재접속 중입니다.");
        }
    }

    /** Called with the login answer; the user is logged in from here on. */
    public void setTradeAccounts(ArrayList<TradeAccount> list) {
        accounts = new ArrayList<TradeAccount>(list);
        selectedAccount = 0;
        logedin = true;
    }

    public ArrayList<TradeAccount> getAccounts() {
        return accounts;
    }

    public TradeAccount getSelectedAccount() {
        return selectedAccount < accounts.size() ? accounts.get(selectedAccount) : null;
    }

    public int getSelectedAccountIndex() {
        return selectedAccount;
    }

    public TradeAccount setSelectedAccount(int index) {
        selectedAccount = index;
        return getSelectedAccount();
    }

    public SearchIntent[] getSearchItems() {
        return searchItems;
    }

    public Intent getCurrentSearchIntent() {
        return currentSearchIntent;
    }

    public void setCurrentSearchIntent(Intent intent) {
        currentSearchIntent = intent;
    }

    /** The named form of sendTR(int, String): (TR name, on/off value). */
    public void sendTR(String trCode, String onOff) {
        sendTR(Util.tryParseInt0(onOff), trCode);
    }

    public abstract void sendTR(int onOff, String trCode);

    public abstract ArrayList getTradeHandlers(int command);

    public abstract int getOrderNo(StockData stockData);

    public abstract int getOrderPrice(StockData stockData);

    public abstract String getPriceType(StockData stockData);

    public abstract void calcMaxOrderAmount(int unitPrice, OrderOption option, OrderType type, Handler handler);

    public abstract void sendOrderRequest(OrderArgs orderArgs, Object extraArg);

    public abstract SearchIntent sendSearchQuery(String trCode, Handler handler);

    public abstract void showSecureKeyboard(SecureActivity activity, int viewId, boolean isNumeric, String label);

    public abstract void dispatchSecureInputResult(SecureActivity activity, int requestCode, int resultCode, Intent data);

    public abstract ArrayList<OrderOption> getOptionList();
}
