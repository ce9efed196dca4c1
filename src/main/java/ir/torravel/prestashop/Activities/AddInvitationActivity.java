/*
 * Invite-a-friend form that collects a first name, a last name and an email or mobile value, then
 * sends them as an add_referralbyphone web request. The static referralData must be assigned
 * before this screen starts. It supplies the translated button and title text and the identity
 * label, and onCreate closes the screen at once if it is null. The reply arrives through
 * onWebServiceResponse and is checked for errors at two levels. On success the screen finishes
 * with RESULT_OK and returns the reply data as JSON.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.Referralbyphone;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class AddInvitationActivity extends BaseWebActivity {

    /*
    |--------------------------------------------------------------------------
    | Web Service Callbacks
    |--------------------------------------------------------------------------
    */

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String method, String json) {
        // When the base class returns false for a response, false is passed straight back and the
        // JSON is not parsed.
        if (!super.onWebServiceResponse(success, requestTag, method, json)) return false;
        // Only add_referralbyphone is handled here; any other method the base class accepts is
        // still answered with true.
        switch (method) {
            case "add_referralbyphone": handleAddInvitationResponse(json); break;
            default: break;
        }
        return true;
    }

    /*
    |--------------------------------------------------------------------------
    | Web Service Callback Handlers
    |--------------------------------------------------------------------------
    */


    private void handleAddInvitationResponse(String json) {
        Referralbyphone.AddReferralbyphoneResponse response = ToolsCore.jsonDecode(json, Referralbyphone.AddReferralbyphoneResponse.class);
        if (response != null) {
            // Errors are checked at two levels: the outer hasError first, then data.hasError.
            // Either one shows its own errors list and leaves the form open so the user can edit
            // and resend.
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
                return;
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    Intent intent = new Intent();
                    // The data object is encoded back to JSON under the data extra, so the caller
                    // reads it in onActivityResult rather than receiving a typed object.
                    intent.putExtra("data", ToolsCore.jsonEncode(response.data));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
                return;
            }
        }
        // Reached when decoding returned null, or when the outer response had no error but also no
        // data.
        ToolsCore.operationFailed();
    }

    /*
    |--------------------------------------------------------------------------
    | Android Callbacks
    |--------------------------------------------------------------------------
    */

    static Referralbyphone.GetReferralbyphoneData referralData;

    TextView firstNameLabel;
    TextView lastNameLabel;
    TextView identityLabel;
    EditText firstNameBox;
    EditText lastNameBox;
    EditText identityBox;
    Button advanceButton;

    private void bindViews() {
        firstNameLabel = findViewById(R.id.addInvitationLabelFirstName);
        lastNameLabel = findViewById(R.id.addInvitationLabelLastName);
        identityLabel = findViewById(R.id.addInvitationLabelIdentity);
        firstNameBox = findViewById(R.id.addInvitationTextBoxFirstName);
        lastNameBox = findViewById(R.id.addInvitationTextBoxLastName);
        identityBox = findViewById(R.id.addInvitationTextBoxIdentity);
        advanceButton = findViewById(R.id.addInvitationButtonAdvance);
        // The button and toolbar texts go through referralData.translate, while the two name
        // labels use Tr.trans.
        advanceButton.setText(referralData.translate("Send invitation"));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setOnClickListener(this::onSubmitClicked);
    }

    private void setLabels() {
        HomeLayoutRenderer.setTextAndStyle(firstNameLabel, Tr.trans("First name"));
        HomeLayoutRenderer.setTextAndStyle(lastNameLabel, Tr.trans("Last name"));
        // The identity label text comes straight from referralData, so the server decides whether
        // it reads as email or mobile.
        HomeLayoutRenderer.setTextAndStyle(identityLabel, referralData.email_or_mobile_label);
    }

    private void onSubmitClicked(View view) {
        submitInvitation();
    }

    private void submitInvitation() {
        // Field text is sent as typed, with no trimming or checks here; an empty box is sent as an
        // empty string.
        HashMap<String, String> params = new HashMap<>();
        params.put("firstname", firstNameBox.getText().toString());
        params.put("lastname", lastNameBox.getText().toString());
        params.put("email_or_mobile", identityBox.getText().toString());
        // The handle is kept in the inherited pendingRequest field.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "add_referralbyphone", params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The early return keeps bindViews and setLabels from dereferencing a null referralData.
        if (referralData == null) {
            finish();
            return;
        }
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_add_invitation);
        HomeLayoutRenderer.setupToolbar(this, referralData.translate("Invite a friend"));
        bindViews();
        setLabels();
    }
}
