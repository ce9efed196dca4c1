/*
 * Search entry screen: a text box and a button, both styled from the shop configuration's
 * search_style and colors, each lead to performSearch. performSearch saves a non-blank query as
 * the last search in the cookie and opens SearchResultActivity with it under the "query" extra.
 * onCreate must set the layout before setupViews, because setupViews looks up views from that
 * layout.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class SearchActivity extends BaseWebActivity {
	CustomButton searchButton;
	EditText searchTextBox;
	
	private void onSearchButtonClick(View view) {
		performSearch();
	}
	
	/**
	 * Only the keyboard's search action starts a search and returns true to consume it; any other
	 * action returns false and gets default handling.
	 */
	private boolean onSearchEditorAction(TextView textView, int i, KeyEvent keyEvent) {
		if (i == EditorInfo.IME_ACTION_SEARCH) {
			performSearch();
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the cookie right after setting last_search, so the saved query persists even if no
	 * other write follows.
	 */
	private void saveLastSearch(String message) {
		G.getCookie().user_preferences.last_search = message;
		G.getCookie().write();
	}
	
	private void setupViews() {
		searchButton = findViewById(R.id.searchButtonSearch);
		// Style 2 gives the button no background; every other style gets a background built from
		// the configured search_button_bg color.
		if (G.getConfiguration().search_style == 2)
			searchButton.setBackgroundColor(Color.TRANSPARENT);
		else
			searchButton.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.search_button_bg));
		searchButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.search_button_fg));
		searchButton.setOnClickListener(view -> onSearchButtonClick(view));
		
		searchTextBox = findViewById(R.id.searchTextBoxQuery);
		searchTextBox.setHint(Tr.trans("Search"));
		// Only style 1 clears the text box background; styles 0 and 2 keep the one from the
		// layout.
		if (G.getConfiguration().search_style == 1)
			searchTextBox.setBackgroundColor(Color.TRANSPARENT);
		searchTextBox.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
		
		{
			Window w = getWindow();
			if (w != null) {
				// Focusing the box and requesting a visible soft input state opens the keyboard as
				// soon as the screen appears.
				searchTextBox.requestFocus();
				w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
	}
	
	private void performSearch() {
		String query = searchTextBox.getText().toString();
		// Blank or whitespace-only input is ignored: nothing is saved and no screen opens, and
		// focus goes back to the box.
		if (ToolsCore.isNullOrWhiteSpace(query)) {
			searchTextBox.requestFocus();
			return;
		}
		saveLastSearch(query);
		Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
		intent.putExtra("query", query);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeLayoutRenderer.applyLayoutDirection(this);
		// Styles 0 and 1 share one layout and style 2 uses its own.
		switch (G.getConfiguration().search_style) {
			case 0:
			case 1:
				setContentView(R.layout.activity_search_style1);
				break;
			case 2:
				setContentView(R.layout.activity_search_style2);
				break;
		}
		HomeLayoutRenderer.setupToolbar(this, Tr.trans("Search"));
		setupViews();
	}
}
