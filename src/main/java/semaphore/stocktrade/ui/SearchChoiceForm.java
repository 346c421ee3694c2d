/*
 * Lists the session's search items and opens the one tapped. onCreate fills the list from
 * TradeSession, or finishes at once when there is no session. A click first stores the item as the
 * session's current search intent and then starts it as an activity, so the opened screen can read
 * it back from the session.
 */
package semaphore.stocktrade.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;

/**
 * 조회 탭: 세션의 조회 항목 목록. 항목을 누르면 현재 조회로 정하고 그 화면을 연다.
 */
public class SearchChoiceForm extends Activity implements AdapterView.OnItemClickListener {
    private SearchIntent[] items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_choice);
        TradeSession session = TradeSession.getInstance();
        if (session == null) {
            finish();
            return;
        }
        // Kept so onItemClick maps a position back to the same array the adapter shows.
        items = session.getSearchItems();
        ListView list = (ListView) findViewById(R.id.searchList);
        list.setAdapter(new ArrayAdapter<SearchIntent>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchIntent si = items[position];
        // Must come before startActivity: SearchResultForm reads the current search intent from
        // the session in its onCreate.
        TradeSession.getInstance().setCurrentSearchIntent(si);
        startActivity(si);
    }
}
