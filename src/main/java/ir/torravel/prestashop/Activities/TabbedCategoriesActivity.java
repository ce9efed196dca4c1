/*
 * Category browser that fetches "get_categories" and makes a tab for each top-level category, with
 * a CategoryListFragment of its subcategories as the page. The reply comes back through
 * onWebServiceResponse, is checked in handleCategoriesResponse, and is kept in categoriesResponse
 * for populateTabs, which links the TabLayout and ViewPager so each follows the other. In
 * right-to-left locales the tabs are built in reverse and the pager starts on the last index, so
 * the first category still sits where reading begins.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.FragmentListPagerAdapter;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.referralbyphone.CategoryListFragment;

import java.util.ArrayList;

public class TabbedCategoriesActivity extends BaseWebActivity {
	TabLayout tabLayout;
	CategoryCore.GetCategoriesResponse categoriesResponse;
	ViewPager viewPager;
	
	private void onRefreshClicked(View view) {
		// Reloads only when viewState is 1; in any other state the empty-view button does nothing.
		if (viewState == 1)
			loadCategories();
	}
	
	private void handleCategoriesResponse(String message) {
		// The spinner is hidden before any check, so it also goes away when the reply is rejected.
		hideProgress();
		CategoryCore.GetCategoriesResponse response;
		response = ToolsCore.jsonDecode(message, CategoryCore.GetCategoriesResponse.class);
		if (response == null) {
			ToolsCore.operationFailed();
			return;
		}
		if (response.hasError) {
			ToolsCore.displayErrors(this, response.errors);
			return;
		}
		if (response.data == null) {
			ToolsCore.operationFailed();
			return;
		}
		if (response.data.hasError) {
			ToolsCore.displayErrors(this, response.data.errors);
			return;
		}
		categoriesResponse = response;
		populateTabs();
	}
	
	private void loadCategories() {
		if (!WebRequestHelper.isNetworkAvailable(this)) {
			showErrorMessage(Tr.trans("Please check your internet connection."));
			return;
		}
		hideEmptyView();
		showProgress();
		// The request handle is kept in pendingRequest, and the reply arrives later through
		// onWebServiceResponse.
		pendingRequest = WebRequestHelper.sendRequest(this, "get_categories", null);
	}
	
	private void initViews() {
		bindCommonViews();
		emptyViewButton.setOnClickListener(v -> onRefreshClicked(v));
		tabLayout = findViewById(R.id.tabbedCategoriesTabContainer);
		viewPager = findViewById(R.id.tabbedCategoriesContainer);
	}
	
	private void populateTabs() {
		// With categories_type 2, each kept category is inserted as the first entry of its own
		// child list, so the tab lists the parent ahead of its children.
		boolean appendSelf = (G.getConfiguration().categories_type == 2);
		
		ArrayList<CategoryCore.Category> categories = new ArrayList<>();
		for (CategoryCore.Category category : categoriesResponse.data.categories) {
			// Example: A has children [a1, a2], B has an empty list, and C has null children.
			// Normally only A is kept. With appendSelf, A becomes [A, a1, a2] and B becomes [B],
			// while C is kept but skipped in the next loop because its list is still null. The
			// insert changes the response's own lists.
			if ((category.categories != null && category.categories.size() != 0) || appendSelf) {
				if (appendSelf && category.categories != null)
					category.categories.add(0, category);
				categories.add(category);
			}
		}
		
		ArrayList<Fragment> fragments = new ArrayList<>();
		for (CategoryCore.Category category : categories) {
			if (category.categories == null || category.categories.size() == 0)
				continue;
			
			TabLayout.Tab tab = tabLayout.newTab();
			tab.setText(category.name);
			CategoryListFragment fragment = new CategoryListFragment();
			fragment.setCategories(category.categories);
			// Inserting at index 0 reverses both lists together, so each tab position still
			// matches its pager page.
			if (G.getLocalization().is_rtl == 1) {
				tabLayout.addTab(tab, 0);
				fragments.add(0, fragment);
			} else {
				tabLayout.addTab(tab);
				fragments.add(fragment);
			}
		}
		
		FragmentListPagerAdapter fragmentListPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(fragmentListPagerAdapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
		// With no tabs the method stops here, and both views keep the visibility set in the
		// layout.
		if (tabLayout.getTabCount() == 0)
			return;
		int start = 0;
		if (G.getLocalization().is_rtl == 1)
			start = tabLayout.getTabCount() - 1;
		viewPager.setCurrentItem(start);
		HomeLayoutRenderer.styleTabLayout(tabLayout);
		// Posted so it runs after layout, when the tab strip has a measured width.
		tabLayout.post(() -> adjustTabMode());
		tabLayout.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
	}
	
	private void adjustTabMode() {
		// Selects the tab that holds the first category, which is the last index in right-to-left
		// locales.
		TabLayout.Tab tab = tabLayout.getTabAt(G.getLocalization().is_rtl == 1 ? tabLayout.getTabCount() - 1 : 0);
		if (tab != null)
			tab.select();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		// If the scrollable strip is narrower than the screen, the tabs switch to fixed mode and
		// the strip stretches to full width, so they share the space evenly.
		if (tabLayout.getWidth() < w) {
			tabLayout.setTabMode(TabLayout.MODE_FIXED);
			tabLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		}
	}
	
	@Override
	public boolean onWebServiceResponse(boolean success, String tag, String method, String response) {
		// The base class checks the reply first; when it reports failure, a categories request
		// shows a generic failure message and the method returns false.
		if (!super.onWebServiceResponse(success, tag, method, response)) {
			switch (method) {
				case "get_categories":
					showErrorMessage(Tr.trans("Operation failed."));
					break;
			}
			return false;
		}
		switch (method) {
			case "get_categories":
				handleCategoriesResponse(response);
				break;
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeLayoutRenderer.applyLayoutDirection(this);
		setContentView(R.layout.activity_tabbed_categories);
		HomeLayoutRenderer.setupToolbar(this, Tr.trans("Categories"));
		initViews();
		loadCategories();
	}
}
