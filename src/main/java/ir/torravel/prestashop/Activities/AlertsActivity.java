/*
 * Shows the product alerts passed in through intent extras and lets the user remove one after a
 * yes/no prompt. onCreate decodes the extras, binds the views, and then shows either the empty
 * view or the list. A confirmed delete stores the row index in position and sends "remove_alert".
 * onAlertUpdateResponse checks the reply and, on success, removes the row at that stored index.
 * The reply therefore relies on position still holding the index from the request that produced
 * it.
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
import ir.torravel.prestashop.Modules.ProductAlert;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.WishProductAdapter;

import java.util.HashMap;

public class AlertsActivity extends CartBaseActivity {
    
    /// UI
    TextView emptyLabel;
    CustomButton emptyButton;
    LinearLayout emptyContainer;
    RecyclerView recyclerView;
    
    /// need by logic
    String title;
    /**
     * Decoded from the "jsonGetAlertsResponse" extra. Its data.products list is edited by
     * removeProduct and handed to the adapter in setupRecyclerView.
     */
    ProductAlert.GetAlertsResponse response;
    WishProductAdapter adapter;
    /**
     * Index of the row whose removal is pending. sendRemoveRequest writes it and removeProduct
     * reads it.
     */
    int position;
    
    /**
     * Removes the row by index from the products list and then notifies the adapter, so the row
     * animates out. Removing the last item, for example a list of one with position 0 leaving size
     * 0, switches to the empty view.
     */
    private void removeProduct() {
        response.data.products.remove(position);
        adapter.notifyItemRemoved(position);
        
        if (response.data.products == null || response.data.products.size() == 0)
            showEmptyView();
    }
    
    /**
     * Sends the product and attribute ids as strings under "remove_alert" and keeps the request
     * handle in pendingRequest.
     */
    private void sendRemoveRequest(int position, int idProduct, int idProductAttribute, DialogInterface dialogInterface, int which) {
        
        // Stored before sending so the success path knows which row to drop once the reply
        // arrives.
        this.position = position;
        
        HashMap<String, String> data = new HashMap<>();
        data.put("id_product", String.valueOf(idProduct));
        data.put("id_product_attribute", String.valueOf(idProductAttribute));
        
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "remove_alert", data);
    }
    
    private void onBackClick(View view) {
        finish();
    }
    
    
    /**
     * Expects a "title" string and the alerts response as a JSON string under
     * "jsonGetAlertsResponse".
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        response = ToolsCore.jsonDecode(extras.getString("jsonGetAlertsResponse"), ProductAlert.GetAlertsResponse.class);
    }
    
    
    /**
     * The empty label text comes from response.data.empty_message, so this must run after
     * readIntentExtras.
     */
    private void setupViews() {
        
        emptyContainer = findViewById(R.id.emptyViewContainer);
        emptyLabel = findViewById(R.id.emptyViewLabel);
        emptyButton = findViewById(R.id.emptyViewButton);
        recyclerView = findViewById(R.id.commonRecyclerView);
        
        HomeLayoutRenderer.setTextAndStyle(emptyLabel, response.data.empty_message);
        emptyButton.setText(Tr.trans("Back"));
        HomeLayoutRenderer.styleDefaultButton(emptyButton, true);
        
        emptyButton.setOnClickListener(this::onBackClick);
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
    
    /**
     * Puts the product name into the translated prompt, so "Shirt" gives Delete "Shirt"?. Nothing
     * is sent unless the user confirms.
     */
    @Override
    public void confirmDelete(int idProduct, int idProductAttribute, String prdName, int position) {
        
        ToolsCore.showDialogYesNo(
                this,
                String.format(Tr.trans("Delete \"%s\"?"), prdName),
                (dialog, which) -> sendRemoveRequest(position, idProduct, idProductAttribute, dialog, which));
    }
    
    /**
     * The checks run in layers. A failed decode or missing data gives a generic failure. Top-level
     * or data-level errors are displayed. Only a fully clean reply removes the row and shows the
     * server message.
     */
    @Override
    protected void onAlertUpdateResponse(String jsonString, String requestName) {
        
        ProductAlert.SwitchAlertResponse switchResponse = ToolsCore.jsonDecode(jsonString, ProductAlert.SwitchAlertResponse.class);
        
        if (switchResponse == null) {
            ToolsCore.operationFailed();
            return;
        }
        
        if (switchResponse.hasError) {
            ToolsCore.displayErrors(this, switchResponse.errors);
            return;
        }
        
        if (switchResponse.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        
        if (switchResponse.data.hasError) {
            ToolsCore.displayErrors(this, switchResponse.data.errors);
        } else {
            removeProduct();
            ToolsCore.displayInfo(switchResponse.data.message);
        }
    }
    
    /**
     * The layout direction is applied before the content view is set. The extras are read before
     * the toolbar, which needs title, and before setupViews. The adapter is only created when
     * there are products to show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.common_recycler_view);
        
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, title);
        
        setupViews();
        
        if (response.data.products == null || response.data.products.size() == 0) {
            showEmptyView();
        } else {
            setupRecyclerView();
        }
    }
}
