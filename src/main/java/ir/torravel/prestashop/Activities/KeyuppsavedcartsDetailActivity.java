/*
 * Shows one saved cart from the invoice reply JSON that the list screen passes in: its name, id,
 * total and date, an optional product slider, and Load, Download and Delete buttons. Labels come
 * from the reply's own translate method, while the delete prompt uses Tr.trans. Load and delete
 * each ask for confirmation and then send a request whose reply comes back through
 * onWebServiceResponse. A successful load hands the cart to the inherited openOrderStep1. A
 * successful delete returns the server's cart id with RESULT_OK and closes the screen, so the
 * caller can remove that row; Download opens the cart's url through ToolsCore.openLink.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CartBaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.Keyuppsavedcarts;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.enums.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyuppsavedcartsDetailActivity extends CartBaseActivity {
    /**
     * Not changed after decoding; every label, button action and request id is read from its data.
     */
    Keyuppsavedcarts.KeyuppsavedcartsGetInvoiceResponse invoiceResponse;
    String title;

    TextView nameLabel,
            numberLabel,
            numberValue,
            totalLabel,
            totalValue,
            dateLabel,
            dateValue,
            productsHeading;
    CustomButton loadButton, downloadButton, deleteButton;
    ViewGroup productsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.activity_keyuppsavedcarts_detail);
        // Extras are read first because the toolbar needs title and showDetails needs
        // invoiceResponse; bindViews must run before showDetails, which writes into the views.
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, title);
        bindViews();
        showDetails();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        assert extras != null;

        title = extras.getString("title");

        String invoiceJson = extras.getString("jsonGetInvoiceKeyuppsavedcartsResponse");
        invoiceResponse = ToolsCore.jsonDecode(invoiceJson,
                                               Keyuppsavedcarts.KeyuppsavedcartsGetInvoiceResponse.class);
    }

    private void bindViews() {
        nameLabel = findViewById(R.id.keyuppsavedcartsDetailLabelName);
        numberLabel = findViewById(R.id.keyuppsavedcartsDetailLabelNumberLabel);
        numberValue = findViewById(R.id.keyuppsavedcartsDetailLabelNumber);
        totalLabel = findViewById(R.id.keyuppsavedcartsDetailLabelTotalLabel);
        totalValue = findViewById(R.id.keyuppsavedcartsDetailLabelTotal);
        dateLabel = findViewById(R.id.keyuppsavedcartsDetailLabelDateLabel);
        dateValue = findViewById(R.id.keyuppsavedcartsDetailLabelDate);
        loadButton = findViewById(R.id.keyuppsavedcartsDetailButtonLoad);
        downloadButton = findViewById(R.id.keyuppsavedcartsDetailButtonDownload);
        deleteButton = findViewById(R.id.keyuppsavedcartsDetailButtonDelete);
        productsContainer = findViewById(R.id.keyuppsavedcartsDetailProductsContainer);
        productsHeading = findViewById(R.id.keyuppsavedcartsLabelProductsHeading);
    }

    private void showDetails() {
        // The number field shows cart.id_cart, while the buttons act on cart.id_keyuppsavedcarts;
        // these are two separate fields.
        HomeLayoutRenderer.setHeadingText(nameLabel, invoiceResponse.data.cart.name);
        HomeLayoutRenderer.setTextAndStyle(numberLabel, invoiceResponse.data.translate("Number"));
        HomeLayoutRenderer.setTextAndStyle(numberValue, String.valueOf(invoiceResponse.data.cart.id_cart));
        HomeLayoutRenderer.setTextAndStyle(totalLabel, invoiceResponse.data.translate("Total"));
        HomeLayoutRenderer.setTextAndStyle(totalValue, invoiceResponse.data.cart.total_display);
        HomeLayoutRenderer.setTextAndStyle(dateLabel, invoiceResponse.data.translate("Date"));
        HomeLayoutRenderer.setTextAndStyle(dateValue, invoiceResponse.data.cart.date_add_display);

        loadButton.setTexts(invoiceResponse.data.translate("Load"),
                            "\ue802");
        downloadButton.setTexts(invoiceResponse.data.translate("Download"),
                                "\ue805");
        deleteButton.setTexts(invoiceResponse.data.translate("Delete"),
                              "\ue807");

        HomeLayoutRenderer.styleDefaultButton(loadButton, true);
        HomeLayoutRenderer.styleDefaultButton(downloadButton, true);
        HomeLayoutRenderer.styleDefaultButton(deleteButton, true);

        // Each handler reads the cart from invoiceResponse when clicked rather than capturing
        // values here.
        loadButton.setOnClickListener(this::onLoadClicked);
        downloadButton.setOnClickListener(this::onDownloadClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        // The products section is hidden when there is no layout, no products list, or an empty
        // one; only otherwise is its heading set and the slider built.
        if (invoiceResponse.data.layout == null
            || invoiceResponse.data.layout.products == null
            || invoiceResponse.data.layout.products.size() == 0)
            productsContainer.setVisibility(View.GONE);
        else {
            HomeLayoutRenderer.setHeadingText(productsHeading, invoiceResponse.data.layout.name);
            // post defers building the slider until the container has been laid out, so getWidth
            // in addProductsLayout reads the laid-out width rather than 0.
            productsContainer.post(this::addProductsLayout);
        }
    }

    private void addProductsLayout() {
        // This width and the device type from detectScreenSize are passed to addProductSlider to
        // size the slider.
        int availableWidth = productsContainer.getWidth();
        DeviceType deviceType = ToolsCore.detectScreenSize(this);

        HomeLayoutRenderer.addProductSlider(this,
                                   productsContainer,
                                   invoiceResponse.data.layout,
                                   deviceType,
                                   availableWidth);
    }

    private void onDeleteClicked(View view) {
        confirmDelete(invoiceResponse.data.cart.id_keyuppsavedcarts,
                      invoiceResponse.data.cart.name);
    }

    private void onLoadClicked(View view) {
        confirmLoad(invoiceResponse.data.cart.id_keyuppsavedcarts);
    }

    private void onDownloadClicked(View view) {
        // The 0 and the cart name are passed through to openLink unchanged.
        ToolsCore.openLink(this, invoiceResponse.data.cart.url, 0, invoiceResponse.data.cart.name);
    }

    /**
     * The flow is the same as on the list screen, but the warning text comes from the invoice
     * reply.
     */
    public void confirmLoad(int id_cart) {
        ToolsCore.showDialogYesNo(this, invoiceResponse.data.load_warning,
                                  (dialog, i) -> loadCart(id_cart, dialog, i));
    }

    public void confirmDelete(int id_cart, String name) {
        ToolsCore.showDialogYesNo(this,
                                  String.format(Tr.trans("Delete \"%s\"?"), name),
                                  (dialog, i) -> deleteCart(id_cart, dialog, i));
    }

    /**
     * dialog and i are not used; the cart id is sent under the same parameter name the list screen
     * uses.
     */
    private void loadCart(int id_cart, DialogInterface dialog, int i) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_keyuppsavedcarts", String.valueOf(id_cart));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "load_keyuppsavedcarts",
                                                                  parameters);
    }

    private void deleteCart(int id_cart, DialogInterface dialog, int i) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_keyuppsavedcarts", String.valueOf(id_cart));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "delete_keyuppsavedcarts",
                                                                  parameters);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String tag, String fetchType, String json) {
        // Only load and delete replies are handled here; any other fetch type that the base class
        // accepts still returns true.
        if (!super.onWebServiceResponse(success, tag, fetchType, json)) return false;

        switch (fetchType) {
            case "load_keyuppsavedcarts":
                handleLoadResponse(json);
                break;
            case "delete_keyuppsavedcarts":
                handleDeleteResponse(json);
                break;
        }

        return true;
    }

    /**
     * The same check order as on the list screen, so data fields are read only after the decode,
     * both hasError flags and the data null check have passed.
     */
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
            // The server-echoed id goes back under the key the list screen reads; setResult comes
            // before finish so the result is delivered to the caller.
            ToolsCore.displayInfo(response.data.message);
            Intent intent = new Intent();
            intent.putExtra("id_keyuppsavedcarts", response.data.id_keyuppsavedcarts);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
