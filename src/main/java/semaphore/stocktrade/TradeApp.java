package semaphore.stocktrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;

import semaphore.stocktrade.core.StockCodeMng;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

/**
 * The application: notices, dialogs and the progress HUD on the front screen, the start of trading,
 * the log, and app-wide values. Dialogs are shown on the activity of the current app handler.
 */
public abstract class TradeApp extends Application {
    public static boolean DEBUG = false;
    public static boolean DEBUG_DUMP = false;

    public static String msgAccountPasswordInputHint = "계좌 비밀번호";
    public static String msgAccountPasswordKeypadTitle = "계좌 비밀번호 입력";
    public static String msgPasswordRequest = "계좌 비밀번호를 입력해 주십시오.";

    public static int trigger = 0;
    public static ArrayList<TradeAccount> tradeAccount;
    public static TradeAccount currentAccount;

    private static TradeApp instance;
    private static AppHandler appHandler;
    private static KProgressHUD progress;
    private static boolean possLoanCheck = false;
    private static final ArrayList<String> logLines = new ArrayList<String>();

    public TradeApp() {
        instance = this;
        appHandler = null;
    }

    public static TradeApp getInstance() {
        return instance;
    }

    public abstract Class getLoginActivity();

    @Override
    public void onCreate() {
        super.onCreate();
        Globals.setGlobalsFromPref(this, 0);
    }

    /** Runs r now on the main thread, or posts it there from any other thread. */
    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    /** The front screen for dialogs; a tab's activity shows them through its TabActivity. */
    private static Activity front() {
        if (appHandler == null) return null;
        Activity a = appHandler.getActivity();
        return a.getParent() != null ? a.getParent() : a;
    }

    public static void showNotify(final String msg) {
        runOnMain(() -> Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show());
    }

    public static void showAlert(final String title, final String msg) {
        runOnMain(() -> {
            Activity a = front();
            if (a == null) { showNotify(msg); return; }
            new AlertDialog.Builder(a).setTitle(title).setMessage(msg).setPositiveButton("확인", null).show();
        });
    }

    public static void showConfirm(String title, String msg, ConfirmListener listener) {
        showDialog(title, msg, listener, "예", "아니오");
    }

    /** One button; pressing it calls the listener. */
    public static void showConfirmOnly(String title, String msg, ConfirmListener listener) {
        showDialog(title, msg, listener, "확인", null);
    }

    private static void showDialog(final String title, final String msg, final ConfirmListener l, final String yes, final String no) {
        l.reset();
        runOnMain(() -> {
            AlertDialog.Builder b = new AlertDialog.Builder(front()).setTitle(title).setMessage(msg)
                    .setCancelable(false).setPositiveButton(yes, l);
            if (no != null) b.setNegativeButton(no, l);
            b.show();
        });
    }

    public static void showProgress(final Context ctx, final String label) {
        runOnMain(() -> {
            if (progress != null && progress.isShowing()) progress.dismiss();
            progress = KProgressHUD.create(ctx);
            progress.setLabel(label);
            progress.setCancellable(false);
            progress.show();
        });
    }

    public static void hideProgress() {
        runOnMain(() -> {
            if (progress != null && progress.isShowing()) progress.dismiss();
            progress = null;
        });
    }

    public static AppHandler getAppHandler() {
        return appHandler;
    }

    static void setAppHandler(AppHandler handler) {
        appHandler = handler;
    }

    /**
     * Ends the login progress; off the UI thread, loads the stock codes when today's list is not
     * there yet; then takes the launch's tab and stock (its extras, on the front screen's intent,
     * through the list) and opens TradeMain for result (999 = logged out) from the front screen.
     */
    public static void startTrading() {
        hideProgress();
        new Thread(() -> {
            if (!StockCodeMng.checkDownloaded()) {
                String url = System.getProperty("stocktrade.stockcode.url", StockCodeMng.stockCodeConvertURL);
                ArrayList<String> lines = new ArrayList<String>();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                    StockCodeMng.setStockCodeList(lines);
                } catch (Exception e) {
                    slog("stock code list failed: ", e.toString());
                }
            }
            runOnMain(() -> {
                Activity a = appHandler.getActivity();
                TradeMain.setSelectedStock(a.getIntent());
                a.startActivityForResult(new Intent(a, TradeMain.class), 0);
            });
        }).start();
    }

    /** A debug log line, kept for sendLogFile (the last 1000). */
    public static void slog(String tag, String msg) {
        Log.d("slog", tag + msg);
        synchronized (logLines) {
            if (logLines.size() >= 1000) logLines.remove(0);
            logLines.add(tag + msg);
        }
    }

    /** Sends the logged lines through an ACTION_SEND chooser. */
    public static void sendLogFile(String className) {
        String text;
        synchronized (logLines) {
            text = String.join("\n", logLines);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "log " + className).putExtra(Intent.EXTRA_TEXT, text);
        instance.startActivity(Intent.createChooser(send, "로그 보내기").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The per-install ZCrypto key of the agent, made on first use and kept in private preferences. */
    public static synchronized String getTK(String agent) {
        SharedPreferences sp = instance.getSharedPreferences("tk", Context.MODE_PRIVATE);
        String key = sp.getString(agent, "");
        if (Util.isEmpty(key)) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            key = Util.toHexaString(b);
            sp.edit().putString(agent, key).commit();
        }
        return key;
    }

    public static SharedPreferences getSharedPreferences() {
        return instance.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    public static void setPossLoanCheck(boolean check, String url) {
        possLoanCheck = check;
    }

    public static boolean checkPossLoan() {
        return possLoanCheck;
    }

    /**
     * Answer of a confirm dialog: waitResult blocks the calling (network) thread until a button is
     * pressed; >= 0 is yes, < 0 is no. Each show resets it for reuse.
     */
    public static class ConfirmListener implements DialogInterface.OnClickListener {
        private Integer answer;

        @Override
        public synchronized void onClick(DialogInterface dialog, int which) {
            answer = which == DialogInterface.BUTTON_POSITIVE ? 0 : which;
            notifyAll();
        }

        public synchronized int waitResult() throws InterruptedException {
            while (answer == null) wait();
            return answer;
        }

        synchronized void reset() {
            answer = null;
        }
    }
}
