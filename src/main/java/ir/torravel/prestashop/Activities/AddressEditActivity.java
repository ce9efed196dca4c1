/*
 * Edits an existing customer address, or adds a new one, using two static fields the caller sets
 * before starting the activity. addressesResponse holds the form configuration (required fields
 * and state/city lists), and address is the address to edit, or null when adding. onCreate
 * finishes at once if addressesResponse is null. Otherwise it binds views, then loadFormData sets
 * up the state spinner, the labels and the field values, in that order. When iran.has_cities is
 * true, state and city come from two linked spinners, and each state selection reloads the city
 * list; otherwise a free-text city box and an optional state spinner are used. submitAddress posts
 * to "register_address", and on success the raw response goes back as the
 * "jsonRegisterAddressResponse" extra with RESULT_OK.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.IranCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressEditActivity extends BaseWebActivity {

    /**
     * Static, so it is shared by every instance and outlives any single activity. It must be
     * assigned before the activity starts.
     */
    static AddressCore.GetAddressesResponse addressesResponse;
    static AddressCore.Address address /* null for adding */;

    TextView headingLabel, firstNameLabel, lastNameLabel, address1Label, postCodeLabel, cityLabel, stateLabel, phoneLabel, phoneMobileLabel, otherLabel, aliasLabel, taxHeadingLabel, dniLabel;
    EditText firstNameBox, lastNameBox, address1Box, postCodeBox, cityBox, phoneBox, phoneMobileBox, otherBox, aliasBox, dniBox;
    Button submitButton;
    LinearLayout taxContainer;
    Spinner stateSpinner, citySpinner;
    View stateContainer, cityContainer;

    /**
     * Parallel to the spinner adapters: spinner position i maps to the id at index i. loadCities
     * replaces cityIds for each state, while stateIds is filled once in setupStateSpinner.
     */
    ArrayList<Integer> stateIds = new ArrayList<>(), cityIds = new ArrayList<>();

    private void onSubmitClick(View v) {
        submitAddress();
    }

    /**
     * Uses the same two-level error check as other web forms: the top-level hasError, then
     * data.hasError. A null decode or null data ends in operationFailed.
     */
    private void handleRegisterAddressResponse(String response) {
        AddressCore.RegisterAddressResponse res = ToolsCore.jsonDecode(response, AddressCore.RegisterAddressResponse.class);
        if (res != null) {
            if (res.hasError) {
                ToolsCore.displayErrors(this, res.errors);
                return;
            }

            if (res.data != null) {
                if (!res.data.hasError) {
                    Intent intent = new Intent();
                    // The whole raw reply is returned, not just its data part.
                    intent.putExtra("jsonRegisterAddressResponse", response);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    ToolsCore.displayErrors(this, res.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void bindViews() {
        // Find views by their ids
        headingLabel = findViewById(R.id.addressLabelHeading);

        firstNameLabel = findViewById(R.id.addressLabelFirstName);
        firstNameBox = findViewById(R.id.addressTextBoxFirstName);

        lastNameLabel = findViewById(R.id.addressLabelLastName);
        lastNameBox = findViewById(R.id.addressTextBoxLastName);

        address1Label = findViewById(R.id.addressLabelAddress1);
        address1Box = findViewById(R.id.addressTextBoxAddress1);

        postCodeLabel = findViewById(R.id.addressLabelPostCode);
        postCodeBox = findViewById(R.id.addressTextBoxPostCode);

        stateLabel = findViewById(R.id.addressLabelState);
        stateSpinner = findViewById(R.id.addressSpinnerState);
        stateContainer = findViewById(R.id.addressSpinnerStateContainer);

        cityLabel = findViewById(R.id.addressLabelCity);
        cityBox = findViewById(R.id.addressTextBoxCity);
        citySpinner = findViewById(R.id.addressSpinnerCity);
        cityContainer = findViewById(R.id.addressSpinnerCityContainer);

        phoneLabel = findViewById(R.id.addressLabelPhone);
        phoneBox = findViewById(R.id.addressTextBoxPhone);

        phoneMobileLabel = findViewById(R.id.addressLabelPhoneMobile);
        phoneMobileBox = findViewById(R.id.addressTextBoxPhoneMobile);

        otherLabel = findViewById(R.id.addressLabelOther);
        otherBox = findViewById(R.id.addressTextBoxOther);

        aliasLabel = findViewById(R.id.addressLabelAlias);
        aliasBox = findViewById(R.id.addressTextBoxAlias);

        taxContainer = findViewById(R.id.taxContainer);
        taxHeadingLabel = findViewById(R.id.taxLabelHeading);
        dniLabel = findViewById(R.id.taxLabelDni);
        dniBox = findViewById(R.id.taxTextBoxDni);

        submitButton = findViewById(R.id.addressEditButtonAdvance);
        submitButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        submitButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        submitButton.setOnClickListener(this::onSubmitClick);

        address1Box.setHint(Tr.trans("Street name, number"));
        phoneBox.setHint(Tr.trans("02100000000"));
        phoneMobileBox.setHint(Tr.trans("09120000000"));
    }

    private void loadFormData() {
        // fillFields reads has_cities and the visibility already set here, so these calls depend
        // on this order.
        setupStateSpinner();
        setLabels();
        fillFields();
    }

    private void setupStateSpinner() {
        ArrayAdapter<String> stateAdapter;
        // An index of -1 means no state matched, and the spinner keeps its default first position.
        int selectedStateId, selectedStateIndex = -1;

        if (addressesResponse.data.iran.has_cities) {
            cityBox.setVisibility(View.GONE);
            citySpinner.setVisibility(View.VISIBLE);
            cityContainer.setVisibility(View.VISIBLE);

            stateAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
            stateAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);

            // In this branch the stored id_state_prestacart is matched, while the other branch
            // matches id_state. When adding, the id is 0, so only a state whose id is 0 would be
            // preselected.
            selectedStateId = address == null ? 0 : address.id_state_prestacart;

            for (int i = 0; i < addressesResponse.data.iran.states.size(); i++) {
                IranCore.State state = addressesResponse.data.iran.states.get(i);
                stateAdapter.add(state.name);
                stateIds.add(state.id);
                if (state.id == selectedStateId)
                    selectedStateIndex = i;
            }

            // Any selection, including the first one the spinner makes after setAdapter, rebuilds
            // the city spinner for the chosen state. The state spinner therefore needs no separate
            // call to fill the cities initially.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    loadCities();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    loadCities();
                }
            });
        } else {
            cityBox.setVisibility(View.VISIBLE);
            cityContainer.setVisibility(View.GONE);

            // Returns before setAdapter, so the state spinner has no adapter and stateIds stays
            // empty. submitAddress matches this by sending id_state only when contains_states is
            // 1.
            if (addressesResponse.data.contains_states != 1) {
                stateLabel.setVisibility(View.GONE);
                stateSpinner.setVisibility(View.GONE);
                stateContainer.setVisibility(View.GONE);
                return;
            }

            stateAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
            stateAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);

            selectedStateId = address == null ? 0 : address.id_state;

            // Both branches take their entries from iran.states, even when no city data exists.
            for (int i = 0; i < addressesResponse.data.iran.states.size(); i++) {
                IranCore.State state = addressesResponse.data.iran.states.get(i);
                stateAdapter.add(state.name);
                stateIds.add(state.id);
                if (state.id == selectedStateId)
                    selectedStateIndex = i;
            }
        }

        stateSpinner.setAdapter(stateAdapter);

        if (selectedStateIndex > -1)
            stateSpinner.setSelection(selectedStateIndex);
    }

    private void setLabels() {
        HomeLayoutRenderer.setHeadingText(headingLabel, Tr.trans("Your address"));
        HomeLayoutRenderer.setTextAndStyle(firstNameLabel, Tr.trans("First name"));
        HomeLayoutRenderer.setTextAndStyle(lastNameLabel, Tr.trans("Last name"));
        HomeLayoutRenderer.setTextAndStyle(address1Label, Tr.trans("Address"));
        HomeLayoutRenderer.setTextAndStyle(cityLabel, Tr.trans("City"));
        HomeLayoutRenderer.setTextAndStyle(stateLabel, Tr.trans("State"));
        HomeLayoutRenderer.setTextAndStyle(phoneLabel, Tr.trans("Home phone"));
        HomeLayoutRenderer.setTextAndStyle(phoneMobileLabel, Tr.trans("Mobile phone"));
        HomeLayoutRenderer.setTextAndStyle(otherLabel, Tr.trans("Other"));
        HomeLayoutRenderer.setTextAndStyle(aliasLabel, Tr.trans("Address alias"));

        if (addressesResponse.data.need_zip_code == 1) {
            HomeLayoutRenderer.setTextAndStyle(postCodeLabel, Tr.trans("Zip/Postal Code"));
            // The expected postcode format is shown as a hint instead of a label suffix.
            postCodeBox.setHint(addressesResponse.data.zip_code_format);
        } else {
            postCodeLabel.setVisibility(View.GONE);
            postCodeBox.setVisibility(View.GONE);
        }

        // The whole tax block, heading included, is hidden when no identification number is
        // required.
        if (addressesResponse.data.need_identification_number == 1) {
            HomeLayoutRenderer.setHeadingText(taxHeadingLabel, Tr.trans("Tax identification"));
            HomeLayoutRenderer.setTextAndStyle(dniLabel, Tr.trans("Identification number"));
        } else
            taxContainer.setVisibility(View.GONE);
    }

    private void fillFields() {
        // A new address gets a default alias and is prefilled with the customer's name from the
        // response.
        if (address == null) {
            submitButton.setText(Tr.trans("Add address"));
            aliasBox.setText(Tr.trans("My address"));
            firstNameBox.setText(addressesResponse.data.firstname);
            lastNameBox.setText(addressesResponse.data.lastname);
        } else {
            submitButton.setText(Tr.trans("Update"));
            firstNameBox.setText(address.firstname);
            lastNameBox.setText(address.lastname);
            address1Box.setText(address.address1);
            postCodeBox.setText(address.postcode);

            // With city spinners, the free-text city is not shown. submitAddress instead sends the
            // stored city or default_city.
            if (!addressesResponse.data.iran.has_cities)
                cityBox.setText(address.city);

            phoneBox.setText(address.phone);
            phoneMobileBox.setText(address.phone_mobile);
            otherBox.setText(address.other);
            aliasBox.setText(address.alias);
            dniBox.setText(address.dni);
        }
    }

    private void loadCities() {
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
        cityAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);

        // An empty adapter is attached first, so an out-of-range state position leaves the city
        // spinner empty rather than showing the previous state's cities.
        citySpinner.setAdapter(cityAdapter); // Clear adapter

        cityIds = new ArrayList<>();

        // getSelectedItemPosition returns -1 when nothing is selected. The bounds check also
        // guards the get below, whose index relies on iran.states being in the same order as the
        // adapter.
        if (stateSpinner.getSelectedItemPosition() >= 0 && stateSpinner.getSelectedItemPosition() < addressesResponse.data.iran.states.size()) {
            IranCore.State state = addressesResponse.data.iran.states.get(stateSpinner.getSelectedItemPosition());
            // When adding, the id is 0, so no city is preselected unless a city's id is 0.
            int selectedCityId = address == null ? 0 : address.id_city_prestacart, selectedCityIndex = -1;

            for (int i = 0; i < state.cities.size(); i++) {
                IranCore.City city = state.cities.get(i);
                cityAdapter.add(city.name);
                cityIds.add(city.id);
                if (city.id == selectedCityId)
                    selectedCityIndex = i;
            }

            citySpinner.setAdapter(cityAdapter);

            if (selectedCityIndex > -1)
                citySpinner.setSelection(selectedCityIndex);
        }
    }

    private void submitAddress() {
        // Send request to server
        HashMap<String, String> data = new HashMap<>();

        // id_address is included only when editing an address that has a positive id.
        if (address != null && address.id_address > 0)
            data.put("id_address", String.valueOf(address.id_address));

        data.put("firstname", firstNameBox.getText().toString());
        data.put("lastname", lastNameBox.getText().toString());
        data.put("address1", address1Box.getText().toString());
        data.put("other", otherBox.getText().toString());
        data.put("alias", aliasBox.getText().toString());

        // The postcode is sent only when its field is shown; see setLabels.
        if (addressesResponse.data.need_zip_code == 1)
            data.put("postcode", postCodeBox.getText().toString());

        if (addressesResponse.data.iran.has_cities) {
            // In city-spinner mode, city and id_state do not come from the form. A new address
            // uses default_city and default_id_state. An existing address with an id_state of 0
            // still gets default_id_state, but keeps its own city when that is non-empty.
            data.put("city", address == null || ToolsCore.isNullOrEmpty(address.city) ? addressesResponse.data.iran.default_city : address.city);
            data.put("id_state", String.valueOf(address == null || address.id_state == 0 ? addressesResponse.data.iran.default_id_state : address.id_state));

            // Spinner positions map back to ids through stateIds and cityIds. A position of -1
            // sends "0". For example, position 2 sends stateIds.get(2).
            data.put("id_state_prestacart", stateSpinner.getSelectedItemPosition() > -1 ? String.valueOf(stateIds.get(stateSpinner.getSelectedItemPosition())) : "0");
            data.put("id_city_prestacart", citySpinner.getSelectedItemPosition() > -1 ? String.valueOf(cityIds.get(citySpinner.getSelectedItemPosition())) : "0");
        } else {
            // The state spinner has an adapter only when contains_states is 1; otherwise id_state
            // is omitted.
            if (addressesResponse.data.contains_states == 1)
                data.put("id_state", stateSpinner.getSelectedItemPosition() > -1 ? String.valueOf(stateIds.get(stateSpinner.getSelectedItemPosition())) : "0");

            data.put("city", cityBox.getText().toString());
        }

        data.put("phone", phoneBox.getText().toString());
        data.put("phone_mobile", phoneMobileBox.getText().toString());

        // dni is sent only when the tax block is visible.
        if (addressesResponse.data.need_identification_number == 1)
            data.put("dni", dniBox.getText().toString());

        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "register_address", data);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String webServiceName, String response) {
        // A false return from the base class stops handling here.
        if (!super.onWebServiceResponse(success, requestTag, webServiceName, response)) return false;

        switch (webServiceName) {
            case "register_address":
                handleRegisterAddressResponse(response);
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the static configuration there is nothing to render, so the activity closes
        // before any layout is inflated.
        if (addressesResponse == null) {
            finish();
            return;
        }

        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.activity_address_edit);

        // The toolbar shows a generic title when adding, and the address alias when editing.
        HomeLayoutRenderer.setupToolbar(this, address == null ? Tr.trans("Add a new address") : address.alias);

        bindViews();
        loadFormData();
    }
}
