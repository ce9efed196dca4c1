/*
 * Lists wish-list products decoded from a JSON intent extra, and shows an empty view when there
 * are none. Deleting goes through several steps. The adapter calls confirmDelete, which shows a
 * yes/no dialog. A yes answer runs sendRemoveRequest, which stores the row position and sends
 * "remove_wish_product". The reply arrives in onWishListUpdateResponse, and on success
 * removeProduct drops the row at the stored position. The position field is the only link between
 * a request and its reply.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CartBaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.WishProduct;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.WishProductAdapter;

import java.util.HashMap;

public class WishProductsActivity extends CartBaseActivity {
    
    /// UI
    TextView emptyLabel;
    CustomButton emptyButton;
    LinearLayout emptyContainer;
    RecyclerView recyclerView;
    
    /// need by logic
    String title;
    WishProduct.GetWishProductsResponse response;
    WishProductAdapter adapter;
    /**
     * Index of the row named in the latest removal request; removeProduct reads it when the reply
     * arrives, so a newer request replaces it.
     */
    int position;
    
    private void removeProduct() {
        // Removes by index from the response's list, then tells the adapter which row vanished so
        // the RecyclerView updates that row.
        response.data.products.remove(position);
        adapter.notifyItemRemoved(position);
        
        if (response.data.products == null || response.data.products.size() == 0)
            showEmptyView();
    }
    
    private void sendRemoveRequest(int position, int idProduct, int idProductAttribute, DialogInterface dialogInterface, int x) {
        
        this.position = position;
        
        HashMap<String, String> data = new HashMap<>();
        data.put("id_product", String.valueOf(idProduct));
        data.put("id_product_attribute", String.valueOf(idProductAttribute));
        
        // The request is kept in the inherited pendingRequest field.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "remove_wish_product", data);
    }
    
    private void onBackClicked(View view) {
        finish();
    }
    
    
    private void readIntentExtras() {
        Bundle bun = getIntent().getExtras();
        title = bun.getString("title");
        // The whole product list arrives serialized in the intent, so no request is made to fill
        // the screen.
        response = ToolsCore.jsonDecode(bun.getString("jsonGetWishProductsResponse"), WishProduct.GetWishProductsResponse.class);
    }
    
    
    private void setupViews() {
        
        emptyContainer = findViewById(R.id.emptyViewContainer);
        emptyLabel = findViewById(R.id.emptyViewLabel);
        emptyButton = findViewById(R.id.emptyViewButton);
        recyclerView = findViewById(R.id.commonRecyclerView);
        
        // The empty-state message comes from the server response, not from a local string.
        HomeLayoutRenderer.setTextAndStyle(emptyLabel, response.data.empty_message);
        emptyButton.setText(Tr.trans("Back"));
        HomeLayoutRenderer.styleDefaultButton(emptyButton, true);
        
        emptyButton.setOnClickListener(this::onBackClicked);
    }
    
    private void setupRecyclerView() {
        adapter = new WishProductAdapter(this, response.data.products);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }
    
    private void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void confirmDelete(int idProduct, int idProductAttribute, String prdName, int position) {
        
        // For prdName "Mug", the prompt reads: Delete "Mug"? This holds when the translation keeps
        // its %s placeholder.
        ToolsCore.showDialogYesNo(
                this,
                String.format(Tr.trans("Delete \"%s\"?"), prdName),
                (dialog, which) -> sendRemoveRequest(position, idProduct, idProductAttribute, dialog, which));
    }
    
    @Override
    protected void onWishListUpdateResponse(String jsonString, String requestName) {
                
        // The reply is checked in four stages: decode failure, top-level errors, missing data,
        // then data-level errors. Only when all four pass is the row removed and the server's
        // message shown.
        WishProduct.SwitchWishProductResponse jsonObj = ToolsCore.jsonDecode(jsonString, WishProduct.SwitchWishProductResponse.class);
        
        if (jsonObj == null) {
            ToolsCore.operationFailed();
            return;
        }
        
        if (jsonObj.hasError) {
            ToolsCore.displayErrors(this, jsonObj.errors);
            return;
        }
        
        if (jsonObj.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        
        if (jsonObj.data.hasError) {
            ToolsCore.displayErrors(this, jsonObj.data.errors);
        } else {
            removeProduct();
            ToolsCore.displayInfo(jsonObj.data.message);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.common_recycler_view);
        
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, title);
        
        setupViews();
        
        // When the list is empty the RecyclerView never gets an adapter; only the empty view is
        // shown.
        if (response.data.products == null || response.data.products.size() == 0) {
            showEmptyView();
        } else {
            setupRecyclerView();
        }
    }
}
