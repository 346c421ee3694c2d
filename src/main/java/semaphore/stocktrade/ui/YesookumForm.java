/*
 * Shows a deposit summary as a two-line list. On an account change or a refresh tap, search clears
 * the list, disables refresh and sends query 4570 with a main-looper handler. That handler's
 * message 3 carries a map, which show turns into one label/value row per entry of the page header.
 * Message 3 or 5 re-enables refresh. items is the adapter's backing list, so each clear or refill
 * must be followed by notifyDataSetChanged or the list keeps showing stale rows.
 */
package semaphore.stocktrade.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.SecureAccountActivity;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;

/**
 * 예수금 화면: 4570 응답의 항목을 이름/값 목록으로 보인다.
 */
public class YesookumForm extends SecureAccountActivity {
    private SearchIntent page;
    private Button btnRefresh;
    private final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    private SimpleAdapter adapter;

    /**
     * Bound to the main looper, so show and setEnabled run on the UI thread whichever thread posts
     * the answer; what 3 fills the list, and what 5 only ends the wait by freeing the button.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3)
                show((HashMap<String, String>) msg.obj);
            if (msg.what == 3 || msg.what == 5)
                btnRefresh.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yesookum);
        initAccountPanel();
        // When the activity is already finishing after the account panel is set up, stop before
        // reading the search intent and building views.
        if (isFinishing())
            return;
        // The session's current search intent supplies the title here and, through its header, the
        // keys and row order used by show.
        page = (SearchIntent) TradeSession.getInstance().getCurrentSearchIntent();
        setTitle(page.toString());
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
                new String[] {"label", "value"}, new int[] {android.R.id.text1, android.R.id.text2});
        ((ListView) findViewById(R.id.yesookumList)).setAdapter(adapter);
    }

    /** The header's items in order: "01|추정예탁자산총액" is shown as 추정예탁자산총액. */
    private void show(HashMap<String, String> map) {
        items.clear();
        // Rows follow the header order, not the map's; a header key absent from the answer still
        // gets a row, with a null value.
        for (String key : page.getHeader()) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("label", SearchResultForm.label(key));
            item.put("value", map.get(key));
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void search() {
        // When the account is not confirmed nothing is sent, and the button keeps its state.
        if (!confirmAccount())
            return;
        resetResultData();
        // Disabled until message 3 or 5 arrives, so a second tap cannot send another 4570 while
        // one is pending.
        btnRefresh.setEnabled(false);
        TradeApp.showProgress(this, page.toString());
        TradeSession.getInstance().sendSearchQuery("4570", handler);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRefresh)
            search();
        else
            super.onClick(v);
    }

    @Override
    protected boolean resetResultData() {
        items.clear();
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    protected boolean onAccountChanged(TradeAccount account) {
        super.onAccountChanged(account);
        // Every account change reloads the list for the new account.
        search();
        return true;
    }
}
