/*
 * Loads the category tree from the "get_categories" web call and shows it in a vertical
 * RecyclerView through SubcategoryAdapter. onCreate binds the views and calls loadCategories. The
 * reply comes back through onWebServiceResponse, which hands it to handleCategoriesResponse or
 * shows a failure message. The empty-view button retries the load, but only when viewState is 1.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.SubcategoryAdapter;

public class CategoriesActivity extends BaseWebActivity {
	RecyclerView categoriesList;
	
	/**
	 * Taps are ignored unless viewState equals 1.
	 */
	private void onRefreshClicked(View view) {
		if (viewState == 1)
			loadCategories();
	}
	
	/**
	 * Progress is hidden first, so every exit path clears it. A failed decode or missing
	 * categories gives a generic failure, and errors at either level are displayed. The list is
	 * only made visible once the data is complete.
	 */
	private void handleCategoriesResponse(String message) {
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
		if (response.data == null || response.data.categories == null) {
			ToolsCore.operationFailed();
			return;
		}
		if (response.data.hasError) {
			ToolsCore.displayErrors(this, response.data.errors);
			return;
		}
		categoriesList.setAdapter(new SubcategoryAdapter(this, response.data.categories));
		categoriesList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * With no network the method shows a message and sends nothing. Otherwise it hides the empty
	 * view, shows progress and sends the request with no parameters.
	 */
	private void loadCategories() {
		if (!WebRequestHelper.isNetworkAvailable(this)) {
			showErrorMessage(Tr.trans("Please check your internet connection."));
			return;
		}
		hideEmptyView();
		showProgress();
		pendingRequest = WebRequestHelper.sendRequest(this, "get_categories", null);
	}
	
	private void initViews() {
		bindCommonViews();
		emptyViewButton.setOnClickListener(v -> onRefreshClicked(v));
		categoriesList = findViewById(R.id.categoriesList);
		// Only the layout manager is set here; the adapter is attached once data arrives.
		categoriesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
	}
	
	/**
	 * When the base class rejects the response, a failed "get_categories" shows an error and the
	 * method returns false. Accepted responses are routed by method name.
	 */
	@Override
	public boolean onWebServiceResponse(boolean success, String tag, String method, String response) {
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
		setContentView(R.layout.activity_categories);
		HomeLayoutRenderer.setupToolbar(this, Tr.trans("Categories"));
		initViews();
		loadCategories();
	}
}
