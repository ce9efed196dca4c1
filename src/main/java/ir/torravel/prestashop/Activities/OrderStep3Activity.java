/*
 * Lets a shopper choose delivery and invoice addresses during checkout, add or edit addresses,
 * attach an order comment, and send the choice to the server. The address data is read from the
 * static addressesResponse, which must be set before launch or restored from saved state; without
 * it the activity finishes. onCreate binds views, then populateViews fills two spinners that share
 * one label list (addressAliases) and one position-to-id map (addressIds). Each selection and the
 * same-address choice are written to the cookie as they change, and each change recomputes whether
 * the advance button is enabled. Address editors return through onActivityResult, and the
 * "set_addresses" reply is routed by a flag to the payment, cart or carrier step.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.SavedCartActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderStep3Activity extends SavedCartActivity {

    /**
     * Held statically, so it outlives this instance and is handed to AddressEditActivity by
     * reference; onCreate decodes the saved copy only when this is null.
     */
    static AddressCore.GetAddressesResponse addressesResponse = null;
    /**
     * Eight dp converted to pixels once, when the class loads, and used as padding on all three
     * styled buttons in bindViews.
     */
    private final static int buttonPadding = ToolsCore.dpToPx(8);
    /**
     * Set by populateViews when the server lists no addresses; it switches the screen to the empty
     * view, and onDeliveryAddressRegistered clears it once the first address is added.
     */
    private boolean noAddresses = false;
    /**
     * One list backs both spinner adapters, so appending or replacing an alias here changes both
     * spinners once their adapters are notified.
     */
    private ArrayList<String> addressAliases = new ArrayList<>();
    /**
     * Keys are spinner positions and values are id_address, in the same order as
     * addressesResponse.data.addresses and addressAliases; addresses with ids 17 and 42 give
     * {0→17, 1→42}.
     */
    private SparseIntArray addressIds = new SparseIntArray();
    CardView deliveryContainer;
    Spinner deliverySpinner;
    Spinner invoiceSpinner;
    CustomButton invoiceEditButton;
    CardView invoiceContainer;
    TextView messageLabel;
    EditText messageBox;
    CheckBox sameAddressCheckBox;
    LinearLayout emptyContainer;
    ScrollView contentScrollView;
    CustomButton deliveryEditButton;
    CustomButton addAddressButton;
    Button advanceButton;
    TextView emptyLabel;
    TextView deliveryLabel;
    TextView invoiceLabel;
    TextView staticTopText;
    TextView staticBottomText;
    TextView deliveryTitle;
    TextView invoiceTitle;
    TextView deliveryDisplay;
    TextView invoiceDisplay;

    CustomButton emptyViewButton;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed editor leaves the list unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 1: a new address was added, 2: an existing address was edited
        if (requestCode != 2 && requestCode != 1) {
            return;
        }
        // The editor returns its server reply as JSON; a missing or undecodable reply is ignored.
        String json = data.getStringExtra("jsonRegisterAddressResponse");
        if (ToolsCore.isNullOrEmpty(json)) {
            return;
        }
        AddressCore.RegisterAddressResponse response = ToolsCore.jsonDecode(json, AddressCore.RegisterAddressResponse.class);
        if (response == null) {
            return;
        }
        // Request code 1 comes from openNewAddressEditor and appends the address; code 2 comes
        // from openAddressEditor and replaces it in place.
        if (requestCode == 1) {
            onDeliveryAddressRegistered(response.data);
        } else {
            onAddressEdited(response.data);
        }
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestId, String requestType, String response) {
        // When the base class declines the reply, it is not handled here and false is passed on.
        if(!super.onWebServiceResponse(success, requestId, requestType, response)){
            return false;
        }
        switch (requestType) {
            case "set_addresses": {
                routeSetAddressesResponse(response);
                break;
            }
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as JSON so onCreate can rebuild the data if the static field is null when the
        // activity is recreated.
        outState.putString("response", ToolsCore.jsonEncode(addressesResponse));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_order_step_3);
        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Address"));

        // An in-memory object wins over the saved one, because it may already hold addresses added
        // on this screen.
        if (savedInstanceState != null && addressesResponse == null) {
            addressesResponse = ToolsCore.jsonDecode(savedInstanceState.getString("response"), AddressCore.GetAddressesResponse.class);
        }

        // Views must be bound first, since populateViews and everything it calls read the view
        // fields.
        bindViews();
        populateViews();

        // populateViews only sets noAddresses; switching to the empty view happens here once the
        // rest of the form is configured.
        if (noAddresses) {
            showEmptyView();
        }
    }

    /**
     * Shows "-" when there is no data or the id matches no address, as happens for the id returned
     * by an empty spinner.
     */
    private void displayAddress(int addressId, TextView container) {
        String value;
        if (addressesResponse.data != null) {
            AddressCore.Address address = addressesResponse.data.GetAddress(addressId);
            if (address != null) {
                value = address.address_display;
            } else {
                value = "-";
            }
        } else {
            value = "-";
        }
        HomeLayoutRenderer.setTextAndStyle(container, value);
    }

    private void showEmptyView() {
        emptyViewButton.setTexts(Tr.trans("Add first address"), "\uE800");
        HomeLayoutRenderer.styleDefaultButton(emptyViewButton, true);
        emptyViewButton.setOnClickListener(this::onEmptyViewAddClicked);
        HomeLayoutRenderer.setTextAndStyle(emptyLabel, addressesResponse.data.empty_message);

        // These three visibility changes are undone in onDeliveryAddressRegistered when the first
        // address arrives.
        advanceButton.setVisibility(View.GONE);
        contentScrollView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    private void populateViews() {
        // Nothing can be shown without the address data, so the user is told the operation failed
        // and the screen closes.
        if (addressesResponse == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }

        showStaticTexts();

        // With no addresses the spinners are still set up below, with empty adapters, so adding
        // the first address only needs to notify them.
        if (addressesResponse.data.addresses == null || addressesResponse.data.addresses.size() == 0) {
            noAddresses = true;
        } else {
            // The loop counter is the spinner position, which keeps addressIds aligned with
            // addressAliases.
            int i = 0;
            for (AddressCore.Address address : addressesResponse.data.addresses) {
                addressAliases.add(address.alias);
                addressIds.put(i++, address.id_address);
            }
        }

        setupDeliverySpinner();
        // Without invoice addresses the invoice spinner gets no adapter; refreshInvoiceDisplay
        // relies on that null adapter to skip it.
        if (addressesResponse.data.isInvoiceEnabled()) {
            setupInvoiceSpinner();

            sameAddressCheckBox.setText(Tr.trans("Use the delivery address as the billing address."));
            sameAddressCheckBox.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            sameAddressCheckBox.setTypeface(HomeLayoutRenderer.loadTypeface(this));
            // The listener is attached after setChecked, so restoring the stored choice does not
            // fire it; onSameAddressChanged is then called directly to apply the matching invoice
            // visibility.
            sameAddressCheckBox.setChecked(G.getCookie().user_preferences.same);
            sameAddressCheckBox.setOnCheckedChangeListener(this::onSameAddressToggled);
            onSameAddressChanged();
        } else {
            hideInvoiceContainer();
            sameAddressCheckBox.setVisibility(View.GONE);
        }

        // Runs after both spinners are configured because it reads the selection of each.
        updateAdvanceButton();
        bindMessage(addressesResponse.data.oldMessage);

        addAddressButton.setTexts(Tr.trans("Add a new address"), "\uE800");
        addAddressButton.setOnClickListener(this::onAddAddressClicked);

        advanceButton.setText(Tr.trans("Proceed to checkout"));
        showAddButton(addressesResponse.data);
    }

    private void showStaticTexts() {
        // Blank or missing static texts hide their views rather than showing empty space.
        if (ToolsCore.isNullOrWhiteSpace(addressesResponse.data.static_top_3)) {
            staticTopText.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.applyHtmlTextStyle(this, staticTopText, addressesResponse.data.static_top_3);
        }
        if (ToolsCore.isNullOrWhiteSpace(addressesResponse.data.static_bottom_3)) {
            staticBottomText.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.applyHtmlTextStyle(this, staticBottomText, addressesResponse.data.static_bottom_3);
        }
    }

    private void setupDeliverySpinner() {
        AddressCore.GetAddressesData data = addressesResponse.data;
        deliveryEditButton.setTexts(Tr.trans("Edit"), "\uE808");
        deliveryEditButton.setOnClickListener(view -> onDeliveryEditClicked(data, view));
        // address_titles holds the delivery title at index 0 and the invoice title at index 1.
        if (data.address_titles != null) {
            HomeLayoutRenderer.setTextAndStyle(this.deliveryTitle, data.address_titles.get(0));
        }
        HomeLayoutRenderer.setTextAndStyle(deliveryLabel, data.id_address_delivery_label);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, addressAliases);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        // An address flagged selected_for_delivery always takes the index, and a later flagged one
        // overrides an earlier one; the cookie's preferred id counts only if nothing was picked
        // before it. With addresses [id 5, id 9 flagged] and a stored id of 5, index 0 is chosen
        // first and then replaced by 1.
        int indexToSelect = -1;
        if (data.addresses != null) {
            boolean indexSetInitially = false;
            int i = 0;
            for (AddressCore.Address address : data.addresses) {
                if (address.selected_for_delivery == 1
                        || (!indexSetInitially && address.id_address == G.getCookie().user_preferences.id_address_delivery)) {
                    indexToSelect = i;
                    indexSetInitially = true;
                }
                i++;
            }
        }
        deliverySpinner.setAdapter(spinnerArrayAdapter);
        // A single address is selected even when no flag or stored id matched it.
        if (spinnerArrayAdapter.getCount() == 1) {
            indexToSelect = 0;
        }
        // With -1 the spinner keeps its own default selection.
        if (indexToSelect > -1) {
            deliverySpinner.setSelection(indexToSelect);
        }
        // Both callbacks record the current choice in the cookie, then refresh the shown address
        // and the advance button.
        deliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                onDeliverySelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                onDeliverySelected();
            }
        });
        // The resolved id is shown at once so the address text is filled before any selection
        // callback runs.
        int addressId = ToolsCore.getValueFromComboBox(deliverySpinner, addressIds);
        displayAddress(addressId, deliveryDisplay);
    }

    /**
     * Mirrors setupDeliverySpinner, but uses selected_for_invoice, the cookie's
     * id_address_invoice, the second title and the invoice views.
     */
    private void setupInvoiceSpinner() {
        AddressCore.GetAddressesData data = addressesResponse.data;

        invoiceEditButton.setTexts(Tr.trans("Edit"), "\uE808");
        invoiceEditButton.setOnClickListener(view -> onInvoiceEditClicked(data, view));
        if (data.address_titles != null) {
            HomeLayoutRenderer.setTextAndStyle(this.invoiceTitle, data.address_titles.get(1));
        }

        HomeLayoutRenderer.setTextAndStyle(invoiceLabel, addressesResponse.data.id_address_invoice_label);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, addressAliases);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        int indexToSelect = -1;
        if (data.addresses != null) {
            boolean indexSetInitially = false;
            int i = 0;
            for (AddressCore.Address address : data.addresses) {
                if (address.selected_for_invoice == 1
                        || (!indexSetInitially && address.id_address == G.getCookie().user_preferences.id_address_invoice)) {
                    indexToSelect = i;
                    indexSetInitially = true;
                }
                i++;
            }
        }
        invoiceSpinner.setAdapter(spinnerArrayAdapter);
        if (spinnerArrayAdapter.getCount() == 1) {
            indexToSelect = 0;
        }
        if (indexToSelect > -1) {
            invoiceSpinner.setSelection(indexToSelect);
        }
        invoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                onInvoiceSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                onInvoiceSelected();
            }
        });
        int addressId = ToolsCore.getValueFromComboBox(invoiceSpinner, addressIds);
        displayAddress(addressId, invoiceDisplay);

    }

    private void onSameAddressToggled(CompoundButton buttonView, boolean isChecked) {
        onSameAddressChanged();
    }

    private void onSameAddressChanged() {
        // Written to the cookie at once, so setChecked in populateViews restores it on the next
        // visit.
        G.getCookie().user_preferences.same = sameAddressCheckBox.isChecked();
        G.getCookie().write();
        // When checked, the invoice block is hidden and updateAdvanceButton stops requiring an
        // invoice selection.
        if (sameAddressCheckBox.isChecked()) {
            hideInvoiceContainer();
        } else {
            showInvoiceContainer();
        }
        updateAdvanceButton();
    }

    private void showInvoiceContainer() {
        invoiceContainer.setVisibility(View.VISIBLE);
    }

    private void hideInvoiceContainer() {
        invoiceContainer.setVisibility(View.GONE);
    }

    private void onInvoiceSelected() {
        // Stored in the cookie so setupInvoiceSpinner can preselect the same address next time.
        int addressId = ToolsCore.getValueFromComboBox(invoiceSpinner, addressIds);
        CookieCore.Cookie cookie = G.getCookie();
        cookie.user_preferences.id_address_invoice = addressId;
        cookie.write();

        displayAddress(addressId, invoiceDisplay);
        updateAdvanceButton();
    }

    private void onDeliverySelected() {
        // Stored in the cookie so setupDeliverySpinner can preselect the same address next time.
        int addressId = ToolsCore.getValueFromComboBox(deliverySpinner, addressIds);
        CookieCore.Cookie cookie = G.getCookie();
        cookie.user_preferences.id_address_delivery = addressId;
        cookie.write();

        displayAddress(addressId, deliveryDisplay);
        updateAdvanceButton();
    }

    /**
     * A selected delivery address is always required; an invoice selection is also required only
     * for a non-virtual cart with the same-address box unchecked and remove_invoice_address 0.
     * With virtual_cart 0, the box unchecked, remove_invoice_address 0 and invoice position -1,
     * the button stays disabled.
     */
    private void updateAdvanceButton() {
        int deliveryIndex = deliverySpinner.getSelectedItemPosition();
        boolean enabled = false;
        if (deliveryIndex > -1) {
            enabled = true;
        }
        if (addressesResponse.data.virtual_cart == 0 && !sameAddressCheckBox.isChecked() && addressesResponse.data.remove_invoice_address == 0) {
            enabled &= invoiceSpinner.getSelectedItemPosition() > -1;
        }
        advanceButton.setEnabled(enabled);

        // Enabled and disabled states take their colours from the app configuration.
        if (enabled) {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        } else {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_bg));
        }
    }

    private void bindMessage(String oldMessage) {
        HomeLayoutRenderer.setTextAndStyle(messageLabel, Tr.trans("Comment about your order:"));
        messageBox.setText(oldMessage);
    }

    /**
     * Confirming the address error dialog opens the editor for the delivery address currently
     * selected.
     */
    private void onAddressErrorConfirmed(DialogInterface dialog, int which) {
        editDeliveryAddress();
    }

    private void editDeliveryAddress() {
        int addressId = ToolsCore.getValueFromComboBox(deliverySpinner, addressIds);
        AddressCore.Address address = addressesResponse.data.GetAddress(addressId);
        if (address == null) {
            return;
        }
        openAddressEditor(address);
    }

    private void openNewAddressEditor() {
        // The editor receives its input through static fields; a null address means a new one, and
        // request code 1 routes its result to onDeliveryAddressRegistered.
        AddressEditActivity.addressesResponse = addressesResponse;
        AddressEditActivity.address = null;
        startActivityForResult(new Intent(this, AddressEditActivity.class), 1);
    }

    private void openAddressEditor(AddressCore.Address address) {
        AddressEditActivity.addressesResponse = addressesResponse;
        AddressEditActivity.address = address;
        // Request code 2 routes the editor's result to onAddressEdited.
        startActivityForResult(new Intent(this, AddressEditActivity.class), 2);
    }

    /**
     * Errors are checked at two levels, the reply's own hasError and then data.hasError; only when
     * both are clear is the cart handed to OrderStep45Activity through its static field, with any
     * earlier delivery option cleared.
     */
    private void handleCartResponse(String json) {
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(json, OrderCore.GetCartResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data != null) {
            if (!response.data.hasError) {
                OrderStep45Activity.cartResponse = response;
                OrderStep45Activity.deliveryOptionKey = null;
                startActivity(new Intent(this, OrderStep45Activity.class));
                return;
            }
            ToolsCore.displayErrors(this, response.data.errors);
        } else {
            ToolsCore.operationFailed();
        }
    }

    /**
     * Same two-level error check as handleCartResponse; on success the payment methods are handed
     * to OrderStep5Activity through its static field.
     */
    private void handlePaymentResponse(String response) {
        PaymentCore.GetPaymentMethodsResponse getPaymentMethodsResponse = ToolsCore.jsonDecode(response, PaymentCore.GetPaymentMethodsResponse.class);
        if (getPaymentMethodsResponse == null) {
            ToolsCore.operationFailed();
        } else if (getPaymentMethodsResponse.hasError) {
            ToolsCore.displayErrors(this, getPaymentMethodsResponse.errors);
        } else if (getPaymentMethodsResponse.data != null) {
            if (!getPaymentMethodsResponse.data.hasError) {
                OrderStep5Activity.response = getPaymentMethodsResponse;
                startActivity(new Intent(this, OrderStep5Activity.class));
                return;
            }
            ToolsCore.displayErrors(this, getPaymentMethodsResponse.data.errors);
        } else {
            ToolsCore.operationFailed();
        }
    }

    private void handleSetAddressesResponse(String json) {
        AddressCore.SetAddressesResponse response = ToolsCore.jsonDecode(json, AddressCore.SetAddressesResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.data != null) {
            if (!response.data.hasError) {
                // Only physical carts need a carrier; a virtual cart moves on to
                // OrderStep4Activity even with no carriers.
                boolean noCarrier = response.data.virtual_cart == 0
                        && (response.data.carriers == null || response.data.carriers.size() == 0);
                if (noCarrier) {
                    ToolsCore.displayWarning(Tr.trans("No carriers available."));
                } else {
                    OrderStep4Activity.addressesResponse = response;
                    startActivity(new Intent(this, OrderStep4Activity.class));
                }
            } else if (response.data.edit_address != 0) {
                ToolsCore.displayErrors(
                        this, response.data.errors, this::onAddressErrorConfirmed
                );
            } else {
                ToolsCore.displayErrors(this, response.data.errors);
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    /**
     * The JSON is decoded once as a plain ResponseCore just to read the error state and flag, then
     * decoded again by the handler into its specific reply type.
     */
    private void routeSetAddressesResponse(String json) {
        ResponseCore response = ToolsCore.jsonDecode(json, ResponseCore.class);
        if (response == null) {
            ToolsCore.operationFailed();
        } else if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
        } else if (response.flag == 2) {
            // the server skipped straight to payment methods
            handlePaymentResponse(json);
        } else if (response.flag == 1) {
            // the server returned the cart
            handleCartResponse(json);
        } else {
            handleSetAddressesResponse(json);
        }
    }

    /**
     * Appends to the address list, the alias list and the id map together so position n means the
     * same address in all three; with two addresses the new one lands at position 2. The list is
     * created when the server sent none.
     */
    private void addAddressToList(AddressCore.Address newAddress) {
        if (addressesResponse.data.addresses == null) {
            addressesResponse.data.addresses = new ArrayList<>();
        }
        addressesResponse.data.addresses.add(newAddress);
        addressAliases.add(newAddress.alias);
        addressIds.put(addressAliases.size() - 1, newAddress.id_address);
    }

    /**
     * The new address becomes the selection in the delivery spinner and, when invoices are
     * enabled, in the invoice spinner too.
     */
    private void onDeliveryAddressRegistered(AddressCore.RegisterAddressData data) {
        addAddressToList(data.address);
        selectLastDeliveryAddress();
        if (addressesResponse.data.isInvoiceEnabled()) {
            selectLastInvoiceAddress();
        }
        ToolsCore.displayInfo(data.message);
        // Leaves the empty state by reversing the visibility changes made in showEmptyView.
        if (noAddresses) {
            noAddresses = false;
            advanceButton.setVisibility(View.VISIBLE);
            contentScrollView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
    }

    private void onEmptyViewAddClicked(View view) {
        openNewAddressEditor();
    }

    private void onInvoiceEditClicked(AddressCore.GetAddressesData data, View view) {
        AddressCore.Address address = data.GetAddress(ToolsCore.getValueFromComboBox(invoiceSpinner, addressIds));
        if (address == null) {
            return;
        }
        openAddressEditor(address);
    }

    private void onDeliveryEditClicked(AddressCore.GetAddressesData data, View view) {
        AddressCore.Address address = data.GetAddress(ToolsCore.getValueFromComboBox(deliverySpinner, addressIds));
        if (address == null) {
            return;
        }
        openAddressEditor(address);
    }

    private void onAdvanceClicked(View view) {
        submitAddresses();
    }

    private void onAddAddressClicked(View view) {
        openNewAddressEditor();
    }

    private void onAddressEdited(AddressCore.RegisterAddressData data) {
        replaceAddressInList(data.address);
        refreshDeliveryDisplay(data.address);
        if (addressesResponse.data.isInvoiceEnabled()) {
            refreshInvoiceDisplay(data.address);
        }
        ToolsCore.displayInfo(data.message);
    }

    /**
     * Keys of addressIds are 0..n-1 in order, so valueAt(i) belongs to position i; the matching
     * alias and list entry are overwritten at that position, and an id not found changes nothing.
     */
    private void replaceAddressInList(AddressCore.Address address) {
        for (int i = 0; i < addressIds.size(); i++) {
            if (addressIds.valueAt(i) == address.id_address) {
                addressAliases.set(i, address.alias);
                addressesResponse.data.addresses.set(i, address);
                break;
            }
        }
    }

    /**
     * The adapter is notified so the new alias appears; the address text is updated only when the
     * edited address is the one selected, and the default 0 covers position -1.
     */
    private void refreshDeliveryDisplay(AddressCore.Address address) {
        ((ArrayAdapter<String>) deliverySpinner.getAdapter()).notifyDataSetChanged();
        int pos = deliverySpinner.getSelectedItemPosition();
        if (addressIds.get(pos, 0) == address.id_address) {
            deliveryDisplay.setText(address.address_display);
        }
    }

    /**
     * The adapter is null when invoices are disabled and setupInvoiceSpinner never ran.
     */
    private void refreshInvoiceDisplay(AddressCore.Address address) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) invoiceSpinner.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        int pos = invoiceSpinner.getSelectedItemPosition();
        if (addressIds.get(pos, 0) == address.id_address) {
            invoiceDisplay.setText(address.address_display);
        }
    }

    /**
     * The last position is the address just appended by addAddressToList.
     */
    private void selectLastDeliveryAddress() {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) deliverySpinner.getAdapter();
        adapter.notifyDataSetChanged();
        int lastPos = adapter.getCount() - 1;
        deliverySpinner.setSelection(lastPos);
    }

    private void selectLastInvoiceAddress() {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) invoiceSpinner.getAdapter();
        adapter.notifyDataSetChanged();
        int lastPos = adapter.getCount() - 1;
        invoiceSpinner.setSelection(lastPos);
    }

    /**
     * The same-address flag is sent as 1 or 0 and both spinner ids are sent even while the invoice
     * block is hidden; the reply comes back to onWebServiceResponse as type "set_addresses".
     */
    private void submitAddresses() {
        HashMap<String, String> params = new HashMap<>();
        params.put("same", String.valueOf(isInvoiceSameAsDelivery()));
        params.put("id_address_delivery", String.valueOf(getDeliveryAddressId()));
        params.put("id_address_invoice", String.valueOf(getInvoiceAddressId()));
        params.put("message", messageBox.getText().toString());

        pendingRequest = WebRequestHelper.sendRequestWithProgress(
                this, "set_addresses", params
        );
    }

    private int getDeliveryAddressId() {
        return ToolsCore.getValueFromComboBox(deliverySpinner, addressIds);
    }

    private int getInvoiceAddressId() {
        return ToolsCore.getValueFromComboBox(invoiceSpinner, addressIds);
    }

    /**
     * When the server removes invoice addresses, the delivery address always serves as the invoice
     * address, whatever the checkbox shows.
     */
    private int isInvoiceSameAsDelivery() {
        if (addressesResponse.data.remove_invoice_address == 1) {
            return 1;
        }
        return sameAddressCheckBox.isChecked() ? 1 : 0;
    }

    /**
     * Besides finding views, styles and pads the three edit and add buttons and attaches the
     * advance click handler; populateViews depends on every field set here.
     */
    private void bindViews() {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        emptyLabel = findViewById(R.id.emptyViewLabel);
        emptyViewButton = findViewById(R.id.emptyViewButton);

        contentScrollView = findViewById(R.id.orderStep3ScrollView);
        deliveryLabel = findViewById(R.id.orderStep3LabelAddressDelivery);
        deliverySpinner = findViewById(R.id.orderStep3SpinnerAddressDelivery);
        deliveryTitle = findViewById(R.id.orderStep3LabelAddressDeliveryTitle);
        deliveryDisplay = findViewById(R.id.orderStep3LabelAddressDeliveryDisplay);
        staticTopText = findViewById(R.id.orderStep3LabelStaticTop3);
        staticBottomText = findViewById(R.id.orderStep3LabelStaticBottom3);
        deliveryEditButton = findViewById(R.id.orderStep3ButtonAddressDeliveryEdit);

        deliveryEditButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        HomeLayoutRenderer.styleDefaultButton(deliveryEditButton, true);
        deliveryEditButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        invoiceLabel = findViewById(R.id.orderStep3LabelAddressInvoice);
        invoiceSpinner = findViewById(R.id.orderStep3SpinnerAddressInvoice);
        invoiceTitle = findViewById(R.id.orderStep3LabelAddressInvoiceTitle);
        invoiceDisplay = findViewById(R.id.orderStep3LabelAddressInvoiceDisplay);
        invoiceEditButton = findViewById(R.id.orderStep3ButtonAddressInvoiceEdit);

        invoiceEditButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        HomeLayoutRenderer.styleDefaultButton(invoiceEditButton, true);
        invoiceEditButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        sameAddressCheckBox = findViewById(R.id.orderStep3CheckBoxSame);

        addAddressButton = findViewById(R.id.orderStep3ButtonAddNewAddress);

        addAddressButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        HomeLayoutRenderer.styleDefaultButton(addAddressButton, true);
        addAddressButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

        messageLabel = findViewById(R.id.orderStep3LabelMessage);
        messageBox = findViewById(R.id.orderStep3TextBoxMessage);
        advanceButton = findViewById(R.id.orderStep3ButtonAdvance);
        advanceButton.setOnClickListener(this::onAdvanceClicked);

        deliveryContainer = findViewById(R.id.orderStep3AddressDeliveryContainer);
        invoiceContainer = findViewById(R.id.orderStep3AddressInvoiceContainer);
    }
}
