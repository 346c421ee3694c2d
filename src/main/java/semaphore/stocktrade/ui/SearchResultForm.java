/*
 * Runs the session's current search for the selected account and lists its rows, with 종목명 first
 * and then one column per header entry of the page. onCreate builds the account panel, the
 * optional top inputs and the header row. search copies the typed inputs into the page's option,
 * clears the old results and sends the TR query with handler, whose messages append rows,
 * re-enable refresh or fill the summary block. Refresh stays disabled while a search runs, and
 * onAccountChanged reads that to avoid a second search for the same account. A row click hands the
 * stock to TradeMain for the page's order tab.
 */
package semaphore.stocktrade.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.SecureAccountActivity;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;

/**
 * 조회 결과 화면: 현재 조회 인텐트의 TR을 요청하고 행들을 header 순서의 컬럼으로 보인다.
 */
public class SearchResultForm extends SecureAccountActivity implements AdapterView.OnItemClickListener {
    /** Shown by the favourite menu instead of adding the holding to the favourite list. */
    public static String replaceBuyInfoToTongMenu = "";
    private static final int MENU_FAVLIST = 1;

    private SearchIntent page;
    private Button btnRefresh;
    private LinearLayout topData;
    private EditText editStartDate, editEndDate, editJongmok;
    private Spinner spinType;
    /**
     * Holds the rows of every page of the current search; only resetResultData clears it.
     */
    private final ArrayList<StockData> rows = new ArrayList<StockData>();
    private RowAdapter adapter;
    /** The account of the latest search. */
    private TradeAccount searched;

    /**
     * Runs on the main looper, so each case may touch views and the adapter directly. Case 1
     * appends a page of rows, 5 only re-enables refresh, 6 fills the summary block.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // rows; arg2 99 = last page
                    // Rows accumulate page by page; refresh comes back only with the page whose
                    // arg2 is 99, so a search stays locked until its last page.
                    Collections.addAll(rows, (StockData[]) msg.obj);
                    adapter.notifyDataSetChanged();
                    if (msg.arg2 == 99)
                        btnRefresh.setEnabled(true);
                    break;
                case 5:
                    btnRefresh.setEnabled(true);
                    break;
                case 6:
                    showTopData((HashMap<String, String>) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result);
        initAccountPanel();
        // When the account panel has finished the activity, nothing else is set up, and page stays
        // null.
        if (isFinishing())
            return;
        // This is the intent SearchChoiceForm stored before starting this screen.
        page = (SearchIntent) TradeSession.getInstance().getCurrentSearchIntent();
        setTitle(page.toString());
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);
        topData = (LinearLayout) findViewById(R.id.topData);

        SearchIntent.TopInputOption opt = page.topInputOption;
        editStartDate = (EditText) findViewById(R.id.editStartDate);
        editEndDate = (EditText) findViewById(R.id.editEndDate);
        spinType = (Spinner) findViewById(R.id.spinType);
        editJongmok = (EditText) findViewById(R.id.editJongmok);
        // The date, type and stock inputs are shown and filled only when the page's top option is
        // enabled, and search reads them back only in that case.
        if (opt.isEnable()) {
            findViewById(R.id.topInputPanel).setVisibility(View.VISIBLE);
            editStartDate.setText(opt.getStartDate());
            editEndDate.setText(opt.getEndDate());
            spinType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opt.getDisplayTypes()));
            spinType.setSelection(opt.getTypeIndex());
            if (opt.isDisplayJongmok())
                editJongmok.setVisibility(View.VISIBLE);
        }

        // 종목명 first, then the header's columns
        LinearLayout headerRow = (LinearLayout) findViewById(R.id.headerRow);
        // The header row gets header.length + 1 cells, the same count getView builds for each row,
        // so the columns line up.
        addCell(headerRow, "종목명");
        for (String name : page.getHeader())
            addCell(headerRow, label(name));
        ListView list = (ListView) findViewById(R.id.resultList);
        adapter = new RowAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    /** "01|계좌 총평가금액" -> "계좌 총평가금액". */
    static String label(String key) {
        // A key without '|' comes back whole, since indexOf returns -1 and the substring then
        // starts at 0.
        return key.substring(key.indexOf('|') + 1);
    }

    /** UP/DOWN from TradeMain.getSignColor as a text colour; 0 = leave it. */
    static int signColor(String sign) {
        if (TradeMain.SIGN_UP.equals(sign))
            return TradeMain.colorUp;
        if (TradeMain.SIGN_DOWN.equals(sign))
            return TradeMain.colorDown;
        return 0;
    }

    private TextView addCell(LinearLayout row, String text) {
        TextView tv = new TextView(this);
        // A fixed width of 96 dp in pixels keeps header and row cells aligned; at density 2.0 that
        // is 192 px.
        tv.setLayoutParams(new LinearLayout.LayoutParams((int) (96 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(text);
        row.addView(tv);
        return tv;
    }

    private void showTopData(HashMap<String, String> map) {
        topData.removeAllViews();
        // The TreeMap copy sorts the keys, so prefixes such as "01|" set the display order.
        for (String key : new TreeMap<String, String>(map).keySet()) {
            // Colour entries go with a value key and are read below, not shown as lines of their
            // own.
            if (key.endsWith(TradeMain.TAG_SHOWUPDOWNCOLOR))
                continue;
            TextView tv = new TextView(this);
            tv.setText(label(key) + " : " + map.get(key));
            // For key K the sign sits under K + TAG_SHOWUPDOWNCOLOR; a missing entry gives null,
            // which signColor maps to 0, so the default colour stays.
            int color = signColor(map.get(key + TradeMain.TAG_SHOWUPDOWNCOLOR));
            if (color != 0)
                tv.setTextColor(color);
            topData.addView(tv);
        }
    }

    private void search() {
        // An unconfirmed account stops here before anything is cleared, so the previous results
        // stay on screen.
        if (!confirmAccount())
            return;
        SearchIntent.TopInputOption opt = page.topInputOption;
        if (opt.isEnable()) {
            // The query is sent only after the page's option holds the typed dates, type index and
            // stock code.
            opt.setDisplayDate(editStartDate.getText().toString().trim(), editEndDate.getText().toString().trim(), 0);
            opt.setDisplayType(opt.getDisplayTypes(), spinType.getSelectedItemPosition());
            opt.setJongmokCode(editJongmok.getText().toString());
        }
        // Clearing before sending drops messages still queued from an earlier search, so its rows
        // cannot mix with the new ones.
        resetResultData();
        // Recorded so onAccountChanged can tell whether this account's search is still running.
        searched = getSelectedAccount();
        // Stays disabled until a case 1 message with arg2 99 or a case 5 message arrives.
        btnRefresh.setEnabled(false);
        TradeApp.showProgress(this, page.toString());
        TradeSession.getInstance().sendSearchQuery(page.getTrCode(), handler);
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
        handler.removeCallbacksAndMessages(null);   // what an earlier search had queued
        rows.clear();
        adapter.notifyDataSetChanged();
        topData.removeAllViews();
        return true;
    }

    /**
     * A password entered or an account chosen with its password searches at once, unless that
     * account's search is still running (the panel reports a held password from its start and from
     * its spinner): a second search would mix its rows with the first's.
     */
    @Override
    protected boolean onAccountChanged(TradeAccount account) {
        super.onAccountChanged(account);
        // Example: the same account while refresh is disabled skips the search; another account,
        // or the same one once refresh is back, searches again.
        if (account != searched || btnRefresh.isEnabled())
            search();
        return true;
    }

    /** A row of a page with an order tab goes to that tab (TradeMain switches on resume). */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // On a page without an order tab a click does nothing and the screen stays open.
        if (page.getTabIndex() == TradeMain.NO_PAGE)
            return;
        StockData row = rows.get(position);
        // The target tab travels with the row, so TradeMain knows which tab to open once this
        // screen closes.
        row.tartgetPage = page.getTabIndex();
        TradeMain.selectStockData(row);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // page is null when onCreate stopped after the account panel finished the activity.
        if (page != null && page.isAddFavlistMenu())
            menu.add(Menu.NONE, MENU_FAVLIST, Menu.NONE, "관심종목 등록");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_FAVLIST) {
            TradeApp.showAlert(null, replaceBuyInfoToTongMenu);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() { return rows.size(); }

        @Override
        public Object getItem(int position) { return rows.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StockData row = rows.get(position);
            // A recycled view already holds header.length + 1 cells, because page and its header
            // stay fixed for this screen.
            LinearLayout view = (LinearLayout) convertView;
            if (view == null) {
                view = new LinearLayout(SearchResultForm.this);
                // Using <= gives header.length + 1 cells: the name cell plus one per header
                // column.
                for (int i = 0; i <= page.getHeader().length; i++)
                    addCell(view, "");
            }
            ((TextView) view.getChildAt(0)).setText(row.getCompanyName());
            String[] header = page.getHeader();
            for (int i = 0; i < header.length; i++) {
                TextView tv = (TextView) view.getChildAt(i + 1);
                String value = row.getValue(header[i]);
                tv.setText(value == null ? "" : value);
                int color = signColor(row.getColorValue(header[i]));
                // The colour is always set, to black when there is no sign, so a recycled cell
                // never keeps an earlier row's up or down colour.
                tv.setTextColor(color != 0 ? color : TradeMain.colorBlack);
            }
            return view;
        }
    }
}
