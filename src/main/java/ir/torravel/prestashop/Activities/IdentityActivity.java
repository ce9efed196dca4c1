/*
 * Lets a signed-in customer edit title, first and last name and the newsletter and optin flags,
 * prefilled from the cookie's customer record. It reuses the account-creation layout: password,
 * confirmation and sponsor-code views are hidden and the advance button is relabelled as an
 * update. Submitting posts an "update_customer" request whose reply comes back through
 * onWebServiceResponse; on success the cookie is updated, RESULT_OK is set and the activity
 * closes. Gender buttons and the newsletter and optin boxes appear only when the configuration
 * enables them, and the posted fields follow the same switches.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class IdentityActivity extends BaseWebActivity {
    TextView headingLabel;
    TextView titleLabel;
    TextView firstNameLabel;
    TextView lastNameLabel;
    TextView passwordLabel;
    TextView confirmLabel;
    TextView sponsorCodeLabel;
    EditText firstNameBox;
    EditText lastNameBox;
    EditText passwordBox;
    EditText confirmBox;
    EditText sponsorCodeBox;
    HorizontalScrollView gendersScroll;
    RadioGroup gendersGroup;
    Button advanceButton;
    CheckBox newsletterCheckBox;
    CheckBox optinCheckBox;
    /**
     * Loaded in onCreate before fillFields, which applies it to the gender radio buttons and both
     * check boxes.
     */
    Typeface textTypeface = null;

    private void onAdvanceClicked(View view) {
        submitUpdate();
    }

    /**
     * Errors on the outer response are shown first; then data.hasError decides between success and
     * showing data.errors. A reply that fails to decode or has no data falls through to the
     * generic failure message.
     */
    private void handleUpdateCustomerResponse(String response) {
        CustomerCore.RegisterCustomerResponse customerResponse = ToolsCore.jsonDecode(response, CustomerCore.RegisterCustomerResponse.class);
        if (customerResponse != null) {
            if (customerResponse.hasError) {
                ToolsCore.displayErrors(this, customerResponse.errors);
                return;
            }
            if (customerResponse.data != null) {
                if (!customerResponse.data.hasError) {
                    CookieCore.update(customerResponse);
                    ToolsCore.displayInfo(customerResponse.data.message);
                    // An empty intent with RESULT_OK reports success to an activity that started
                    // this one for a result.
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                    return;
                } else {
                    ToolsCore.displayErrors(this, customerResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    private void setTitleFromIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        String title = intent.getStringExtra("title");
        HomeLayoutRenderer.setupToolbar(this, title);
    }

    private void bindViews() {
        headingLabel = findViewById(R.id.identityLabelHeading);
        titleLabel = findViewById(R.id.identityLabelTitle);
        gendersScroll = findViewById(R.id.identityGendersContainer);
        gendersGroup = findViewById(R.id.identityGendersInnerContainer);
        firstNameLabel = findViewById(R.id.identityLabelFirstName);
        firstNameBox = findViewById(R.id.identityTextBoxFirstName);
        lastNameLabel = findViewById(R.id.identityLabelLastName);
        lastNameBox = findViewById(R.id.identityTextBoxLastName);
        passwordLabel = findViewById(R.id.identityLabelPassword);
        passwordBox = findViewById(R.id.identityTextBoxPassword);
        confirmLabel = findViewById(R.id.identityLabelConfirm);
        confirmBox = findViewById(R.id.identityTextBoxConfirm);
        newsletterCheckBox = findViewById(R.id.identityCheckBoxNewsletter);
        optinCheckBox = findViewById(R.id.identityCheckBoxOptin);
        sponsorCodeLabel = findViewById(R.id.referralLabelSponsorCode);
        sponsorCodeBox = findViewById(R.id.referralTextBoxSponsorCode);

        // These views belong to the shared account layout and stay hidden here, although
        // applyLabels still sets text on the password and confirmation labels.
        passwordLabel.setVisibility(View.GONE);
        passwordBox.setVisibility(View.GONE);
        confirmLabel.setVisibility(View.GONE);
        confirmBox.setVisibility(View.GONE);
        sponsorCodeLabel.setVisibility(View.GONE);
        sponsorCodeBox.setVisibility(View.GONE);

        advanceButton = this.findViewById(R.id.createAccountButtonAdvance);
        advanceButton.setText(Tr.trans("Update"));
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        advanceButton.setOnClickListener(view -> onAdvanceClicked(view));
    }

    private void fillFields() {
        // Gender radios are built only when the configuration lists at least one gender; otherwise
        // the title label and scroll are hidden and selectedGenderId returns 0.
        if (G.getConfiguration().genders != null && G.getConfiguration().genders.size() > 0) {
            populateGenders();
        } else {
            titleLabel.setVisibility(View.GONE);
            gendersScroll.setVisibility(View.GONE);
        }
        firstNameBox.setText(G.getCookie().customer.firstname);
        lastNameBox.setText(G.getCookie().customer.lastname);

        // Each box is shown and prefilled from the stored customer only when its configuration
        // switch is 1, and hidden otherwise.
        if (G.getConfiguration().newsletter == 1) {
            newsletterCheckBox.setChecked(G.getCookie().customer.newsletter == 1);
        } else {
            newsletterCheckBox.setVisibility(View.GONE);
        }
        if (G.getConfiguration().optin == 1) {
            optinCheckBox.setChecked(G.getCookie().customer.optin == 1);
        } else {
            optinCheckBox.setVisibility(View.GONE);
        }

        applyLabels();
    }

    private void populateGenders() {
        for (CustomerCore.Gender gender : G.getConfiguration().genders) {
            RadioButton rb = new RadioButton(this);
            rb.setTypeface(textTypeface);
            rb.setText(gender.name);
            // The tag carries id_gender so selectedGenderId can read it back from the checked
            // button.
            rb.setTag(gender.id_gender);
            rb.setPaddingRelative(0, 0, ToolsCore.dpToPx(16), 0);

            gendersGroup.addView(rb);
            // The id is generated so gendersGroup.check can refer to the button; the gender
            // matching the customer's stored id_gender starts checked.
            rb.setId(View.generateViewId());

            if (gender.id_gender == G.getCookie().customer.id_gender) {
                gendersGroup.check(rb.getId());
            }
        }
    }

    private void applyLabels() {
        HomeLayoutRenderer.setHeadingText(headingLabel, Tr.trans("Your personal information"));
        HomeLayoutRenderer.setTextAndStyle(titleLabel, Tr.trans("Title"));
        HomeLayoutRenderer.setTextAndStyle(firstNameLabel, Tr.trans("First name"));
        HomeLayoutRenderer.setTextAndStyle(lastNameLabel, Tr.trans("Last name"));
        HomeLayoutRenderer.setTextAndStyle(passwordLabel, Tr.trans("Password"));
        HomeLayoutRenderer.setTextAndStyle(confirmLabel, Tr.trans("Confirmation"));

        newsletterCheckBox.setText(Tr.trans("Sign up for our newsletter!"));
        newsletterCheckBox.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        newsletterCheckBox.setTypeface(textTypeface);

        optinCheckBox.setText(Tr.trans("Receive special offers from our partners!"));
        optinCheckBox.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        optinCheckBox.setTypeface(textTypeface);
    }

    /**
     * Scans the radio buttons in order and returns the tag of the first checked one, or 0 when
     * none is checked or no genders were added.
     */
    private int selectedGenderId() {
        int id_gender = 0;
        RadioButton rb;
        for (int i = 0; i < gendersGroup.getChildCount(); i++) {
            rb = (RadioButton) gendersGroup.getChildAt(i);
            if (rb.isChecked()) {
                // The cast relies on every child of gendersGroup being a RadioButton with an
                // Integer tag, as populateGenders creates them.
                id_gender = (int) rb.getTag();
                break;
            }
        }
        return id_gender;
    }

    private void submitUpdate() {
        HashMap<String, String> postValues = new HashMap<>();
        // Always posted, as "0" when no gender is selected.
        postValues.put("id_gender", String.valueOf(selectedGenderId()));
        postValues.put("firstname", firstNameBox.getText().toString());
        postValues.put("lastname", lastNameBox.getText().toString());
        // Newsletter and optin are posted only when enabled, as "1" or "0", so the request matches
        // the boxes actually shown.
        if (G.getConfiguration().newsletter == 1) {
            postValues.put("newsletter", newsletterCheckBox.isChecked() ? "1" : "0");
        }
        if (G.getConfiguration().optin == 1) {
            postValues.put("optin", optinCheckBox.isChecked() ? "1" : "0");
        }

        // The request is kept in pendingRequest, a field of the base class, while the progress
        // display runs.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "update_customer", postValues);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String threadTag, String method, String response) {
        // The base class handles the response first; if it returns false, nothing is done here.
        if (!super.onWebServiceResponse(success, threadTag, method, response)) {
            return false;
        }
        // Only "update_customer" is acted on; any other method still returns true without further
        // action.
        switch (method) {
            case "update_customer":
                handleUpdateCustomerResponse(response);
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.activity_identity);
        // The typeface is loaded before bindViews and fillFields so the views built there can use
        // it.
        textTypeface = HomeLayoutRenderer.loadTypeface(this);

        setTitleFromIntent();
        bindViews();
        fillFields();
    }
}
