/*
 * Builds and submits a customer registration form whose visible fields depend on two static
 * responses, which must be assigned before the activity starts. verificationResponse supplies the
 * identity type and the already verified email or mobile. config supplies the 0/1 form flags, the
 * genders and the state/city lists. onCreate binds the views, then setupForm labels or hides each
 * section and fills the state and city spinners. The Register button runs submitRegistration,
 * which checks the password, collects only the fields the flags enable and sends a
 * register_customer request. The reply goes through onWebServiceResponse to
 * handleRegisterResponse, which stores the new login in the cookie and finishes with RESULT_OK.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.IranCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateAccountActivity extends BaseWebActivity {

    /**
     * Static, so it must be set before onCreate. bindLabels and submitRegistration read its
     * identity type, email and mobile, and setupForm closes the screen when it is null.
     */
    static CustomerCore.SendVerificationCodeResponse verificationResponse;
    /**
     * Shares the verification response type, but only its form settings are read here: the 0/1
     * flags, genders, zip format, referral hints and the state/city tree under iran.
     */
    static CustomerCore.SendVerificationCodeResponse config;

    TextView addressFirstNameLabel;
    TextView addressLastNameLabel;
    TextView headingLabel;
    TextView titleLabel;
    TextView firstNameLabel;
    TextView lastNameLabel;
    TextView passwordLabel;
    TextView confirmLabel;
    TextView addressHeadingLabel;
    TextView address1Label;
    TextView postCodeLabel;
    TextView stateLabel;
    TextView cityLabel;
    TextView homePhoneLabel;
    TextView mobileLabel;
    TextView otherLabel;
    TextView aliasLabel;
    TextView taxHeading;
    TextView dniLabel;
    TextView sponsorLabel;

    EditText addressFirstNameBox;
    EditText addressLastNameBox;
    EditText identityFirstNameBox;
    EditText identityLastNameBox;
    EditText passwordBox;
    EditText confirmBox;
    EditText address1Box;
    EditText postCodeBox;
    EditText cityBox;
    EditText homePhoneBox;
    EditText mobileBox;
    EditText otherBox;
    EditText aliasBox;
    EditText dniBox;
    EditText sponsorBox;

    CheckBox newsletterCheck;
    CheckBox optinCheck;

    Spinner stateSpinner;
    Spinner citySpinner;

    View stateContainer;
    View cityContainer;

    HorizontalScrollView gendersScroll;

    LinearLayout addressContainer;
    LinearLayout taxContainer;
    LinearLayout gendersContainer;

    Button advanceButton;

    /**
     * Map spinner positions to ids: index i of stateIds is the id of the state shown at position i
     * of the state spinner, and cityIds does the same for the city spinner of the currently
     * selected state.
     */
    ArrayList<Integer> stateIds = new ArrayList<>();
    ArrayList<Integer> cityIds = new ArrayList<>();

    /**
     * Stays null until onCreate loads it, which happens before bindViews and setupForm, so the
     * gender radios and checkboxes styled there receive it.
     */
    Typeface typeface = null;

    /**
     * Attached to the Register button in bindViews; the view argument is ignored.
     */
    private void onRegisterClick(@SuppressWarnings("UnusedParameters") View view) {
        submitRegistration();
    }

    /**
     * Sets translated labels and hides each control whose config flag is off. When hasAddress is
     * false the address-only labels are left alone, because setupForm has already hidden their
     * containers. The mobile, newsletter, opt-in and sponsor controls are handled in both cases.
     */
    private void bindLabels(boolean hasAddress) {

        HomeLayoutRenderer.setHeadingText(headingLabel, Tr.trans("Your personal information"));
        // With no genders the title row is hidden and the gender container stays empty, so
        // selectedGenderId later sends 0.
        if (config.data.genders != null && config.data.genders.size() > 0) {
            HomeLayoutRenderer.setTextAndStyle(titleLabel, Tr.trans("Title"));
            addGenderRadios();
        } else {
            titleLabel.setVisibility(View.GONE);
            gendersScroll.setVisibility(View.GONE);
        }
        HomeLayoutRenderer.setTextAndStyle(firstNameLabel, Tr.trans("First name"));
        HomeLayoutRenderer.setTextAndStyle(lastNameLabel, Tr.trans("Last name"));
        HomeLayoutRenderer.setTextAndStyle(passwordLabel, Tr.trans("Password"));
        // When confirmation is skipped, the single password field is shown as plain text, because
        // a null transformation method turns off masking, and submitRegistration skips the
        // equality check.
        if (config.data.ignore_password_confirmation == 1) {
            confirmLabel.setVisibility(View.GONE);
            confirmBox.setVisibility(View.GONE);
            passwordBox.setTransformationMethod(null);
        } else {
            HomeLayoutRenderer.setTextAndStyle(confirmLabel, Tr.trans("Confirmation"));
        }
        int identityType = verificationResponse.data.getIdentityType();
        // Identity types 1 and 2 already carry a verified mobile number, so the manual mobile
        // field is hidden; submitRegistration sends that verified number as phone_mobile instead.
        if (identityType == 1 || identityType == 2) {
            mobileLabel.setVisibility(View.GONE);
            mobileBox.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(mobileLabel, Tr.trans("Mobile phone"));
        }
        if (config.data.newsletter == 0) {
            newsletterCheck.setVisibility(View.GONE);
        } else {
            newsletterCheck.setText(Tr.trans("Sign up for our newsletter!"));
            newsletterCheck.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            newsletterCheck.setTypeface(typeface);
        }
        if (config.data.optin == 0) {
            optinCheck.setVisibility(View.GONE);
        } else {
            optinCheck.setText(Tr.trans("Receive special offers from our partners!"));
            optinCheck.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            optinCheck.setTypeface(typeface);
        }
        if (hasAddress) {
            HomeLayoutRenderer.setHeadingText(addressHeadingLabel, Tr.trans("Your address"));
            HomeLayoutRenderer.setTextAndStyle(address1Label, Tr.trans("Address"));
            HomeLayoutRenderer.setTextAndStyle(cityLabel, Tr.trans("City"));
            HomeLayoutRenderer.setTextAndStyle(stateLabel, Tr.trans("State"));
            if (config.data.need_phone == 1) {
                HomeLayoutRenderer.setTextAndStyle(homePhoneLabel, Tr.trans("Home phone"));
            } else {
                homePhoneLabel.setVisibility(View.GONE);
                homePhoneBox.setVisibility(View.GONE);
            }
            if (config.data.need_zip_code == 1) {
                HomeLayoutRenderer.setTextAndStyle(postCodeLabel, Tr.trans("Zip/Postal Code"));
                // The shop's postcode format string is used as the hint, showing the expected
                // shape of the code.
                postCodeBox.setHint(config.data.zip_code_format);
            } else {
                postCodeLabel.setVisibility(View.GONE);
                postCodeBox.setVisibility(View.GONE);
            }
            if (config.data.need_other == 1) {
                HomeLayoutRenderer.setTextAndStyle(otherLabel, Tr.trans("Other"));
            } else {
                otherLabel.setVisibility(View.GONE);
                otherBox.setVisibility(View.GONE);
            }
            if (config.data.need_alias == 1) {
                HomeLayoutRenderer.setTextAndStyle(aliasLabel, Tr.trans("Address alias"));
            } else {
                aliasLabel.setVisibility(View.GONE);
                aliasBox.setVisibility(View.GONE);
            }
            // The tax container holds the DNI heading, label and box, so hiding it removes all
            // three at once.
            if (config.data.need_identification_number == 1) {
                HomeLayoutRenderer.setHeadingText(taxHeading, Tr.trans("Tax identification"));
                HomeLayoutRenderer.setTextAndStyle(dniLabel, Tr.trans("Identification number"));
            } else {
                taxContainer.setVisibility(View.GONE);
            }
        }
        // The hint and default text of the referral field are applied only when non-empty;
        // otherwise the layout's own values stay.
        if (config.data.module_referralbyphone_enabled == 1) {
            HomeLayoutRenderer.setTextAndStyle(sponsorLabel, Tr.trans("Sponsor code"));
            if (!ToolsCore.isNullOrEmpty(config.data.referralbyphone_field_hint)) {
                sponsorBox.setHint(config.data.referralbyphone_field_hint);
            }
            if (!ToolsCore.isNullOrEmpty(config.data.referralbyphone_field_default)) {
                sponsorBox.setText(config.data.referralbyphone_field_default);
            }
        } else {
            sponsorLabel.setVisibility(View.GONE);
            sponsorBox.setVisibility(View.GONE);
        }
    }

    /**
     * Checks two error layers. A failed decode or a null data block gives a generic failure, and
     * hasError at the outer or inner level shows that level's error list. Only full success
     * changes the cookie and closes the screen.
     */
    private void handleRegisterResponse(String response) {
        CustomerCore.RegisterCustomerResponse value = ToolsCore.jsonDecode(response, CustomerCore.RegisterCustomerResponse.class);
        if (value != null) {
            if (!value.hasError) {
                if (value.data != null) {
                    if (!value.data.hasError) {
                        CookieCore.update(value);
                        CookieCore.Cookie cookie = G.getCookie();
                        // The single address created at registration becomes both the delivery and
                        // the invoice address.
                        cookie.user_preferences.id_address_delivery = value.data.id_address;
                        cookie.user_preferences.id_address_invoice = value.data.id_address;
                        cookie.email = value.data.email;
                        // The password is read from the still-open form because submitRegistration
                        // cleared the stored one before sending; write then saves email and
                        // password together.
                        cookie.password = passwordBox.getText().toString();
                        cookie.write();
                        ToolsCore.displayInfo(value.data.message);
                        // Reports success to the launching activity with an empty result intent
                        // before closing.
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                    } else {
                        ToolsCore.displayErrors(this, value.data.errors);
                    }
                } else {
                    ToolsCore.operationFailed();
                }
            } else {
                ToolsCore.displayErrors(this, value.errors);
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    /**
     * Looks up every view in activity_create_account, so it must run after setContentView and
     * before setupForm and bindLabels use these fields.
     */
    private void bindViews() {

        addressFirstNameLabel = findViewById(R.id.addressLabelFirstName);
        addressFirstNameBox = findViewById(R.id.addressTextBoxFirstName);
        addressLastNameLabel = findViewById(R.id.addressLabelLastName);
        addressLastNameBox = findViewById(R.id.addressTextBoxLastName);
        // The address section's own first and last name fields are always hidden; only the
        // identity names are submitted.
        addressFirstNameLabel.setVisibility(View.GONE);
        addressFirstNameBox.setVisibility(View.GONE);
        addressLastNameLabel.setVisibility(View.GONE);
        addressLastNameBox.setVisibility(View.GONE);

        headingLabel = findViewById(R.id.identityLabelHeading);
        titleLabel = findViewById(R.id.identityLabelTitle);
        gendersScroll = findViewById(R.id.identityGendersContainer);
        gendersContainer = findViewById(R.id.identityGendersInnerContainer);
        firstNameLabel = findViewById(R.id.identityLabelFirstName);
        identityFirstNameBox = findViewById(R.id.identityTextBoxFirstName);
        lastNameLabel = findViewById(R.id.identityLabelLastName);
        identityLastNameBox = findViewById(R.id.identityTextBoxLastName);
        passwordLabel = findViewById(R.id.identityLabelPassword);
        passwordBox = findViewById(R.id.identityTextBoxPassword);
        confirmLabel = findViewById(R.id.identityLabelConfirm);
        confirmBox = findViewById(R.id.identityTextBoxConfirm);
        newsletterCheck = findViewById(R.id.identityCheckBoxNewsletter);
        optinCheck = findViewById(R.id.identityCheckBoxOptin);

        addressContainer = findViewById(R.id.createAccountAddressContainer);
        addressHeadingLabel = findViewById(R.id.addressLabelHeading);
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
        homePhoneLabel = findViewById(R.id.addressLabelPhone);
        homePhoneBox = findViewById(R.id.addressTextBoxPhone);
        mobileLabel = findViewById(R.id.addressLabelPhoneMobile);
        mobileBox = findViewById(R.id.addressTextBoxPhoneMobile);
        otherLabel = findViewById(R.id.addressLabelOther);
        otherBox = findViewById(R.id.addressTextBoxOther);
        aliasLabel = findViewById(R.id.addressLabelAlias);
        aliasBox = findViewById(R.id.addressTextBoxAlias);

        taxContainer = findViewById(R.id.taxContainer);
        taxHeading = findViewById(R.id.taxLabelHeading);
        dniLabel = findViewById(R.id.taxLabelDni);
        dniBox = findViewById(R.id.taxTextBoxDni);

        sponsorLabel = findViewById(R.id.referralLabelSponsorCode);
        sponsorBox = findViewById(R.id.referralTextBoxSponsorCode);

        advanceButton = findViewById(R.id.createAccountButtonAdvance);
        advanceButton.setText(Tr.trans("Register"));
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        // Method reference to onRegisterClick, which runs submitRegistration.
        advanceButton.setOnClickListener(this::onRegisterClick);

        // Translate
        address1Box.setHint(Tr.trans("Street name, number"));
        homePhoneBox.setHint(Tr.trans("02100000000"));
        mobileBox.setHint(Tr.trans("09120000000"));

    }

    /**
     * Shows a generic failure and closes when either static response is missing. Otherwise
     * register_address decides between filling the state spinner with address labels shown, and
     * hiding the address and tax sections entirely.
     */
    private void setupForm() {

        if (verificationResponse == null || config == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }

        boolean registerAddress = config.data.register_address == 1;
        if (registerAddress) {
            populateStates();
            bindLabels(true);
        } else {
            addressContainer.setVisibility(View.GONE);
            taxContainer.setVisibility(View.GONE);
            bindLabels(false);
        }

        // The alias gets a translated default even when need_alias hides its box; it is only
        // submitted when need_alias is 1.
        aliasBox.setText(Tr.trans("My address"));

    }

    /**
     * Adds one radio button per configured gender and stores id_gender as the tag, which
     * selectedGenderId reads back as an Integer.
     */
    private void addGenderRadios() {
        for (CustomerCore.Gender gender : config.data.genders) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setTypeface(typeface);
            radioButton.setText(gender.name);
            radioButton.setTag(gender.id_gender);
            radioButton.setPaddingRelative(0, 0, ToolsCore.dpToPx(16), 0);
            gendersContainer.addView(radioButton);
        }
    }

    /**
     * Works in two modes. With has_cities, the city text box gives way to a city spinner rebuilt
     * from the chosen state. Otherwise the free-text city box is used, and the state spinner
     * appears only when contains_states is 1. Both modes take the state names from
     * config.data.iran.states.
     */
    private void populateStates() {
        if (config.data.iran.has_cities) {
            cityBox.setVisibility(View.GONE);
            citySpinner.setVisibility(View.VISIBLE);
            cityContainer.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
            adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
            for (int i = 0; i < config.data.iran.states.size(); ++i) {
                IranCore.State state = config.data.iran.states.get(i);
                adapter.add(state.name);
                // Added in the same order as the adapter entries, so a spinner position equals the
                // list index.
                stateIds.add(state.id);
            }
            // The listener is attached before the adapter so the city list follows each state
            // selection; onNothingSelected also rebuilds, which leaves the city spinner empty.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    populateCities();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    populateCities();
                }
            });
            stateSpinner.setAdapter(adapter);
        } else {
            cityBox.setVisibility(View.VISIBLE);
            citySpinner.setVisibility(View.GONE);
            cityContainer.setVisibility(View.GONE);
            if (config.data.contains_states == 1) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
                adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
                // Same list and order as the has_cities branch, but no city spinner depends on the
                // choice here.
                for (int i = 0; i < config.data.iran.states.size(); ++i) {
                    IranCore.State state = config.data.iran.states.get(i);
                    adapter.add(state.name);
                    stateIds.add(state.id);
                }
                stateSpinner.setAdapter(adapter);
            } else {
                stateLabel.setVisibility(View.GONE);
                stateSpinner.setVisibility(View.GONE);
                stateContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the city spinner for the state at the state spinner's position. An empty adapter
     * and a fresh cityIds are installed first, so with no valid selection the spinner is empty and
     * no stale ids remain. Example: position 2 reads states.get(2), whose cities fill the adapter
     * and cityIds in the same order.
     */
    private void populateCities() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        citySpinner.setAdapter(adapter);
        cityIds = new ArrayList<>();
        // The position is -1 when nothing is selected; the bound check keeps the get call in
        // range.
        if (stateSpinner.getSelectedItemPosition() >= 0 && stateSpinner.getSelectedItemPosition() < config.data.iran.states.size()) {
            IranCore.State state = config.data.iran.states.get(stateSpinner.getSelectedItemPosition());
            for (int i = 0; i < state.cities.size(); ++i) {
                IranCore.City city = state.cities.get(i);
                adapter.add(city.name);
                cityIds.add(city.id);
            }
            citySpinner.setAdapter(adapter);
        }
    }

    /**
     * Sends a key only when its config flag is on, so hidden controls add nothing to the request.
     */
    private void submitRegistration() {
        // Compares only when the confirmation box is shown (flag 0); a mismatch warns and stops
        // before anything is sent or cleared.
        if (config.data.ignore_password_confirmation == 0 && !passwordBox.getText().toString().equals(confirmBox.getText().toString())) {
            ToolsCore.displayWarning(Tr.trans("Password and confirmation are not equal."));
            return;
        }
        HashMap<String, String> arguments = new HashMap<>();

        // Sent as 0 when no gender button is checked.
        arguments.put("id_gender", String.valueOf(selectedGenderId()));
        arguments.put("firstname", identityFirstNameBox.getText().toString());
        arguments.put("lastname", identityLastNameBox.getText().toString());
        arguments.put("passwd", passwordBox.getText().toString());

        if (config.data.newsletter == 1) {
            arguments.put("newsletter", newsletterCheck.isChecked() ? "1" : "0");
        }
        if (config.data.optin == 1) {
            arguments.put("optin", optinCheck.isChecked() ? "1" : "0");
        }
        if (config.data.module_referralbyphone_enabled == 1) {
            arguments.put("sponsor_code", sponsorBox.getText().toString());
        }

        // 0: email only, 1: mobile only, otherwise both fields
        int identityType = verificationResponse.data.getIdentityType();
        // Example: identityType 2 falls to default and sends email, mobile and
        // dual_field_registration set to 1.
        switch (identityType) {
            case 0:
                arguments.put("email", verificationResponse.data.email);
                break;
            case 1:
                arguments.put("mobile", verificationResponse.data.mobile);
                break;
            default:
                arguments.put("email", verificationResponse.data.email);
                arguments.put("mobile", verificationResponse.data.mobile);
                arguments.put("dual_field_registration", "1");
                break;
        }

        if (config.data.register_address == 1) {
            arguments.put("register_address", "1");
            arguments.put("address1", address1Box.getText().toString());
            if (config.data.need_zip_code == 1) {
                arguments.put("postcode", postCodeBox.getText().toString());
            }
            // In city mode, the city and id_state keys carry the shop defaults from config, and
            // the picked state and city ids go in the _prestacart keys. A position of -1 (no
            // selection) is sent as 0; for example, the third state sends stateIds.get(2).
            if (config.data.iran.has_cities) {
                arguments.put("city", config.data.iran.default_city);
                arguments.put("id_state", String.valueOf(config.data.iran.default_id_state));
                arguments.put("id_state_prestacart", stateSpinner.getSelectedItemPosition() > -1 ? String.valueOf(stateIds.get(stateSpinner.getSelectedItemPosition())) : "0");
                arguments.put("id_city_prestacart", citySpinner.getSelectedItemPosition() > -1 ? String.valueOf(cityIds.get(citySpinner.getSelectedItemPosition())) : "0");
            } else {
                if (config.data.contains_states == 1) {
                    arguments.put("id_state", stateSpinner.getSelectedItemPosition() > -1 ? String.valueOf(stateIds.get(stateSpinner.getSelectedItemPosition())) : "0");
                }
                arguments.put("city", cityBox.getText().toString());
            }
            // Types 1 and 2 hid the mobile box in bindLabels, so the verified mobile is sent; any
            // other type sends what the user typed.
            arguments.put("phone_mobile", identityType == 1 || identityType == 2 ? verificationResponse.data.mobile : mobileBox.getText().toString());
            if (config.data.need_phone == 1) {
                arguments.put("phone", homePhoneBox.getText().toString());
            }
            if (config.data.need_other == 1) {
                arguments.put("other", otherBox.getText().toString());
            }
            if (config.data.need_alias == 1) {
                arguments.put("alias", aliasBox.getText().toString());
            }
            if (config.data.need_identification_number == 1) {
                arguments.put("dni", dniBox.getText().toString());
            }
        }

        // Stored credentials are cleared and written before the request, so the cookie keeps no
        // login unless handleRegisterResponse later stores the new one.
        CookieCore.Cookie cookie = G.getCookie();
        cookie.email = null;
        cookie.password = null;
        cookie.write();

        // The returned request is kept in pendingRequest, declared in the base class; its reply
        // arrives in onWebServiceResponse under the register_customer tag.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "register_customer", arguments);

    }

    /**
     * Returns false when the base class rejects the response. Otherwise only register_customer is
     * acted on, and any other tag still returns true.
     */
    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String tag, String response) {
        if (!super.onWebServiceResponse(success, requestTag, tag, response)) {
            return false;
        }
        switch (tag) {
            case "register_customer":
                handleRegisterResponse(response);
                break;
        }
        return true;
    }

    /**
     * Scans the gender radios in order and returns the tag of the first checked one, or 0 when
     * none is checked or there are none. Each child of gendersContainer is cast to RadioButton,
     * matching what addGenderRadios adds.
     */
    int selectedGenderId() {
        for (int i = 0; i < gendersContainer.getChildCount(); ++i) {
            RadioButton button = (RadioButton) gendersContainer.getChildAt(i);
            if (button.isChecked()) {
                return (Integer) button.getTag();
            }
        }
        return 0;
    }

    /**
     * Order matters here: direction and theme are applied before the layout is inflated, the
     * typeface is loaded before the views that use it, and bindViews must run before setupForm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutRenderer.applyLayoutDirection(this);

        HomeLayoutRenderer.applyThemeColors(this);

        setContentView(R.layout.activity_create_account);

        typeface = HomeLayoutRenderer.loadTypeface(this);

        bindViews();

        setupForm();

    }

}
