/*
 * Lists the user's saved carts, decoded from JSON passed in the launching intent, and offers
 * confirmLoad, confirmDelete and requestInvoice as public entry points that take a cart id. Each
 * request is sent with a fetch-type string, and onWebServiceResponse dispatches the reply by that
 * same string to a handler. Each handler checks for a decode failure, top-level errors, missing
 * data and data-level errors, in that order. A successful invoice reply opens the detail screen
 * with request code 1, and a successful load goes to the inherited openOrderStep1. A successful
 * delete, made here or reported back from the detail screen, removes the cart from the shared
 * cartsResponse list and the adapter, and switches to the empty view once no carts remain.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.Keyuppsavedcarts;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.KeyuppsavedcartsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyuppsavedcartsActivity extends BaseWebActivity {
    /**
     * Decoded once from the intent extras and then changed in place by removeCart; the adapter is
     * built from its data object.
     */
    Keyuppsavedcarts.KeyuppsavedcartsResponse cartsResponse;
    String title;

    LinearLayout emptyContainer;
    TextView emptyLabel;
    CustomButton emptyButton;
    RecyclerView recyclerView;
    KeyuppsavedcartsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.common_recycler_view);
        // Extras are read before the toolbar is set up because the title comes from them, and
        // before bindViews, which reads the empty message from the decoded response.
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, title);

        bindViews();

        // A null or empty carts list shows the empty view with its Back button instead of building
        // the adapter, so adapter stays null in that case.
        if (cartsResponse.data.carts == null || cartsResponse.data.carts.size() == 0)
            showEmptyState();
        else
            setupList();
    }


    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        assert extras != null;

        title = extras.getString("title");

        String cartsJson = extras.getString("jsonGetKeyuppsavedcartsResponse");
        // The extra name must match the key the launching screen used, or there is no JSON to
        // decode.
        cartsResponse = ToolsCore.jsonDecode(cartsJson, Keyuppsavedcarts.KeyuppsavedcartsResponse.class);
    }

    private void bindViews() {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        emptyLabel = findViewById(R.id.emptyViewLabel);
        emptyButton = findViewById(R.id.emptyViewButton);
        recyclerView = findViewById(R.id.commonRecyclerView);

        // The empty-state texts are set even when the list has rows; the container only becomes
        // visible through showEmptyState.
        HomeLayoutRenderer.setTextAndStyle(emptyLabel, cartsResponse.data.empty_message);
        emptyButton.setText(Tr.trans("Back"));
        HomeLayoutRenderer.styleDefaultButton(emptyButton, true);
        emptyButton.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void setupList() {
        adapter = new KeyuppsavedcartsAdapter(this,
                                              cartsResponse.data);
        recyclerView.setAdapter(adapter);
        // Vertical and not reversed, so rows stack top to bottom in list order.
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                                                              LinearLayoutManager.VERTICAL,
                                                              false));
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onWebServiceResponse(boolean success,
                                        String tag,
                                        String fetchType,
                                        String json) {
        // The base class sees every reply first; when it returns false the reply is not handled
        // here and false is passed back. A fetch type that matches no case falls through the
        // switch and still returns true.
        if (!super.onWebServiceResponse(success, tag, fetchType, json)) return false;

        switch (fetchType) {
            // Each case string must equal the fetch type used when the matching request was sent
            // from this class.
            case "load_keyuppsavedcarts":
                handleLoadResponse(json);
                break;
            case "get_invoice_keyuppsavedcarts":
                handleInvoiceResponse(json);
                break;
            case "delete_keyuppsavedcarts":
                handleDeleteResponse(json);
                break;
        }

        return true;
    }

    /**
     * The checks run in a fixed order: undecodable reply, top-level hasError, missing data, then
     * data-level hasError. Errors are shown from whichever level reports them first, and data
     * fields are read only once all four checks pass.
     */
    private void handleInvoiceResponse(String json) {
        Keyuppsavedcarts.KeyuppsavedcartsGetInvoiceResponse response =
                ToolsCore.jsonDecode(json, Keyuppsavedcarts.KeyuppsavedcartsGetInvoiceResponse.class);
        ArrayList<String> errorMessages;
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError) {
            errorMessages = response.errors;
            ToolsCore.displayErrors(this, errorMessages);
        }
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError) {
            errorMessages = response.data.errors;
            ToolsCore.displayErrors(this, errorMessages);
        }
        else {
            // The raw reply is forwarded unchanged so the detail screen decodes it itself; request
            // code 1 is what onActivityResult checks for.
            Intent intent = new Intent(this, KeyuppsavedcartsDetailActivity.class);
            intent.putExtra("jsonGetInvoiceKeyuppsavedcartsResponse", json);
            intent.putExtra("title", response.data.title);
            startActivityForResult(intent, 1);
        }
    }

    private void handleDeleteResponse(String json) {
        Keyuppsavedcarts.KeyuppsavedcartsDeleteResponse response =
                ToolsCore.jsonDecode(json, Keyuppsavedcarts.KeyuppsavedcartsDeleteResponse.class);
        ArrayList<String> errorMessages;
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError) {
            errorMessages = response.errors;
            ToolsCore.displayErrors(this, errorMessages);
        }
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError) {
            errorMessages = response.data.errors;
            ToolsCore.displayErrors(this, errorMessages);
        }
        else {
            // The row is removed using the id the server echoes back, not the id that was sent.
            ToolsCore.displayInfo(response.data.message);
            removeCart(response.data.id_keyuppsavedcarts);
        }
    }

    private void handleLoadResponse(String json) {
        OrderCore.GetCartResponse detailsResponse =
                ToolsCore.jsonDecode(json, OrderCore.GetCartResponse.class);
        ArrayList<String> errorMessages;
        if (detailsResponse == null)
            ToolsCore.operationFailed();
        else if (detailsResponse.hasError) {
            errorMessages = detailsResponse.errors;
            ToolsCore.displayErrors(this, errorMessages);
        }
        else if (detailsResponse.data == null)
            ToolsCore.operationFailed();
        else if (detailsResponse.data.hasError) {
            errorMessages = detailsResponse.data.errors;
            ToolsCore.displayErrors(this, errorMessages);
        }
        else
            openOrderStep1(detailsResponse);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the detail screen started with request code 1 that end with RESULT_OK
        // are handled; leaving that screen with Back gives RESULT_CANCELED and leaves the list as
        // it is.
        if (resultCode != RESULT_OK || requestCode != 1) return;

        // 0 is the default when the extra is absent, so it also means no cart was deleted; for
        // example, a detail screen that deletes cart 7 returns 7, and that row is removed here.
        int id_keyuppsavedcarts = data.getIntExtra("id_keyuppsavedcarts", 0);
        if (id_keyuppsavedcarts == 0) return;

        removeCart(id_keyuppsavedcarts);
    }

    /**
     * A linear search finds the first cart with the given id. For example, ids [4, 7, 9] and id 7
     * give index 1, the list becomes [4, 9], and the adapter is told row 1 was removed. An id that
     * is not in the list leaves everything unchanged.
     */
    private void removeCart(int id_keyuppsavedcarts) {
        int index = -1;
        for (int i = 0; i < cartsResponse.data.carts.size(); i++) {
            if (cartsResponse.data.carts.get(i).id_keyuppsavedcarts == id_keyuppsavedcarts) {
                index = i;
                break;
            }
        }
        if (index == -1) return;

        cartsResponse.data.carts.remove(index);
        adapter.notifyItemRemoved(index);

        // Once the last cart is gone the list is hidden and the empty message is shown.
        if (cartsResponse.data.carts == null || cartsResponse.data.carts.size() == 0)
            showEmptyState();
    }

    public void confirmLoad(int id_cart) {
        // The dialog text is the server-supplied load_warning, and the request is sent only from
        // the yes callback.
        ToolsCore.showDialogYesNo(this, cartsResponse.data.load_warning,
                                  (dialog, i) -> loadCart(id_cart, dialog, i));
    }

    public void confirmDelete(int id_cart, String name) {
        ToolsCore.showDialogYesNo(this,
                                  String.format(Tr.trans("Delete \"%s\"?"), name),
                                  (dialog, i) -> deleteCart(id_cart, dialog, i));
    }

    /**
     * dialog and i are not used; only id_cart is sent, under the same parameter name that all
     * three requests use.
     */
    private void loadCart(int id_cart, DialogInterface dialog, int i) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_keyuppsavedcarts", String.valueOf(id_cart));
        // pendingRequest is inherited, and each new request overwrites the reference held there.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "load_keyuppsavedcarts",
                                                                  parameters);
    }

    private void deleteCart(int id_cart, DialogInterface dialog, int i) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_keyuppsavedcarts", String.valueOf(id_cart));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "delete_keyuppsavedcarts",
                                                                  parameters);
    }

    /**
     * Invoice requests go out without a confirmation dialog, unlike load and delete.
     */
    public void requestInvoice(int id_cart) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_keyuppsavedcarts", String.valueOf(id_cart));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_invoice_keyuppsavedcarts",
                                                                  parameters);
    }
}
