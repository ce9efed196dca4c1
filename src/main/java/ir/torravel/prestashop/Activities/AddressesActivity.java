/*
 * Shows the customer's saved addresses in a vertical list and swaps to an empty-state panel when
 * there are none. The data comes from the static addressesResponse; if it is not set and cannot be
 * restored from the saved-state bundle, the activity finishes at once. Adding and editing pass
 * that same object to AddressEditActivity through static fields and read the saved address back
 * from the result intent. Deleting goes through a yes/no dialog and a web request, and its reply
 * is handled in onWebServiceResponse. Each change to the list is followed by the matching adapter
 * notification and an empty-state check.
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
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.AddressesAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressesActivity extends BaseWebActivity {
    /**
     * Shared by reference with AddressEditActivity; its data.addresses list is the one given to
     * the adapter, so that list is edited in place rather than replaced.
     */
    public static AddressCore.GetAddressesResponse addressesResponse;
    String title;

    LinearLayout emptyContainer;
    TextView emptyLabel;
    CustomButton emptyButton;
    CustomButton addButton;
    RecyclerView recyclerView;
    AddressesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.activity_addresses);

        // The bundle is read only when the static field was lost, for example after the process
        // was recreated; a static value that is still set takes priority over the saved copy.
        if (savedInstanceState != null && addressesResponse == null) {
            addressesResponse = ToolsCore.jsonDecode(savedInstanceState.getString("response"), AddressCore.GetAddressesResponse.class);
        }
        if (addressesResponse == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }
        // A null list becomes an empty one so the size checks and add calls here and in
        // onActivityResult don't hit null.
        if (addressesResponse.data.addresses == null)
            addressesResponse.data.addresses = new ArrayList<>();

        // Must run before setupToolbar, which takes the title read here; a missing extra leaves
        // the title null.
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, title);

        bindAddressViews();
        setupList();

        if (addressesResponse.data.addresses.size() == 0)
            showEmptyState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("response", ToolsCore.jsonEncode(addressesResponse));
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        title = extras == null ? null : extras.getString("title");
    }

    private void bindAddressViews() {
        emptyContainer = findViewById(R.id.emptyViewContainer);
        emptyLabel = findViewById(R.id.emptyViewLabel);
        emptyButton = findViewById(R.id.emptyViewButton);
        addButton = findViewById(R.id.addressesButtonAdd);
        recyclerView = findViewById(R.id.commonRecyclerView);

        HomeLayoutRenderer.setTextAndStyle(emptyLabel, addressesResponse.data.empty_message);
        emptyButton.setTexts(Tr.trans("Add first address"), "\uE800");
        HomeLayoutRenderer.styleDefaultButton(emptyButton, true);
        emptyButton.setOnClickListener(this::onAddClicked);

        addButton.setTexts(Tr.trans("Add a new address"), "\uE800");
        HomeLayoutRenderer.styleDefaultButton(addButton, true);
        addButton.setOnClickListener(this::onAddClicked);
    }

    private void onAddClicked(View v) {
        openAddressEditor(null);
    }

    private void setupList() {
        adapter = new AddressesAdapter(this, addressesResponse.data.addresses);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    private void hideEmptyState() {
        emptyContainer.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * Request code 1 means a new address (address is null) and 2 means an edit; onActivityResult
     * relies on this split.
     */
    public void openAddressEditor(AddressCore.Address address) {
        AddressEditActivity.addressesResponse = addressesResponse;
        AddressEditActivity.address = address;
        startActivityForResult(new Intent(this, AddressEditActivity.class), address == null ? 1 : 2);
    }

    public void confirmDelete(AddressCore.Address address) {
        ToolsCore.showDialogYesNo(this,
                                  String.format(Tr.trans("Delete \"%s\"?"), address.alias),
                                  (dialog, i) -> deleteAddress(address.id_address, dialog, i));
    }

    private void deleteAddress(int id_address, DialogInterface dialog, int i) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_address", String.valueOf(id_address));
        // The request is kept in the inherited pendingRequest field; its reply is handled in
        // onWebServiceResponse under the same method name.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "delete_address", parameters);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results, other request codes and results without an intent.
        if (resultCode != RESULT_OK || (requestCode != 1 && requestCode != 2) || data == null) return;

        String json = data.getStringExtra("jsonRegisterAddressResponse");
        if (ToolsCore.isNullOrEmpty(json)) return;
        AddressCore.RegisterAddressResponse response = ToolsCore.jsonDecode(json, AddressCore.RegisterAddressResponse.class);
        // Drops the result unless the JSON decodes into a response that carries an address.
        if (response == null || response.data == null || response.data.address == null) return;

        if (requestCode == 1) {
            addressesResponse.data.addresses.add(response.data.address);
            // The new item sits at the last index: a list of 3 becomes 4 and index 3 is reported
            // as inserted. The list can no longer be empty, so the empty state is hidden.
            adapter.notifyItemInserted(addressesResponse.data.addresses.size() - 1);
            hideEmptyState();
        } else {
            // An edit replaces, in place, the entry with the same id_address; if none matches, the
            // list stays unchanged but the message below is still shown.
            for (int i = 0; i < addressesResponse.data.addresses.size(); i++) {
                if (addressesResponse.data.addresses.get(i).id_address == response.data.address.id_address) {
                    addressesResponse.data.addresses.set(i, response.data.address);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
        ToolsCore.displayInfo(response.data.message);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String tag, String method, String json) {
        // A false result from the base class stops handling and is returned unchanged.
        if (!super.onWebServiceResponse(success, tag, method, json)) return false;

        switch (method) {
            case "delete_address":
                handleDeleteResponse(json);
                break;
        }

        return true;
    }

    private void handleDeleteResponse(String json) {
        AddressCore.DeleteAddressResponse response = ToolsCore.jsonDecode(json, AddressCore.DeleteAddressResponse.class);
        // Checks run from outer to inner: failed decode, errors on the response, missing data,
        // then errors inside data; the address is removed only when all of them pass.
        if (response == null)
            ToolsCore.operationFailed();
        else if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else if (response.data == null)
            ToolsCore.operationFailed();
        else if (response.data.hasError)
            ToolsCore.displayErrors(this, response.data.errors);
        else {
            ToolsCore.displayInfo(response.data.message);
            removeAddress(response.data.id_address);
        }
    }

    private void removeAddress(int id_address) {
        // -1 means not found, for example when the id was already removed, and makes the method
        // return without touching the list or the adapter.
        int index = -1;
        for (int i = 0; i < addressesResponse.data.addresses.size(); i++) {
            if (addressesResponse.data.addresses.get(i).id_address == id_address) {
                index = i;
                break;
            }
        }
        if (index == -1) return;

        addressesResponse.data.addresses.remove(index);
        // The adapter is notified with the same index that was removed.
        adapter.notifyItemRemoved(index);

        // Removing the last address switches back to the empty-state panel.
        if (addressesResponse.data.addresses.size() == 0)
            showEmptyState();
    }
}
