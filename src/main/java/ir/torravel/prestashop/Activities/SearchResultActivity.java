/*
 * Product list for one search: it reads the query passed in by SearchActivity, titles the toolbar
 * "Search: <query>", and supplies the "search" endpoint and a search_query parameter through the
 * ProductListActivity hooks before refresh loads the list.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ProductListActivity;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class SearchResultActivity extends ProductListActivity {
	private String query;
	
	private void readQuery() {
		Bundle extras = getIntent().getExtras();
		// The extras bundle must carry the "query" string that SearchActivity puts in; if that key
		// is absent, query stays null.
		assert extras != null;
		query = extras.getString("query");
	}
	
	@Override
	protected String getEndpoint() {
		return "search";
	}
	
	@Override
	protected HashMap<String, String> getExtraParams() {
		HashMap<String, String> map = new HashMap<>();
		map.put("search_query", query);
		return map;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeLayoutRenderer.applyLayoutDirection(this);
		setContentView(R.layout.common_product_list);
		// query is read before the toolbar title is built and before refresh, because the title
		// shows it and getExtraParams returns it.
		readQuery();
		HomeLayoutRenderer.setupToolbar(this, String.format("%s: %s", Tr.trans("Search"), query));
		super.initViews();
		refresh();
	}
}
