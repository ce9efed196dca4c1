/*
 * Changes the user's password through a three-field form whose labels and button colours come from
 * the global configuration. The button validates the fields and sends an UPDATE_password request,
 * and the reply returns through onWebServiceResponse. On success the cookie is updated from the
 * response and given the new password, and the activity finishes with RESULT_OK. The toolbar title
 * comes from the starting intent's "title" extra.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.SimpleResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class PasswordActivity extends BaseWebActivity {
    EditText textCurrent, textPassword, textConfirm;
    Button buttonAdvance;
    TextView labelCurrent, labelPassword, labelConfirm;
    /**
     * Holds the submitted new password until the reply arrives, because the success handler writes
     * this value into the cookie rather than reading the field again.
     */
    String newPassword;
    String title;

    private void readTitle() {
        Bundle extra = getIntent().getExtras();
        // The assert is checked only when assertions are enabled; otherwise missing extras make
        // the next line throw a NullPointerException.
        assert extra != null;
        title = extra.getString("title");
    }

    private void bindViews() {
        labelCurrent = findViewById(R.id.updatePasswordLabelCurrent);
        textCurrent = findViewById(R.id.updatePasswordTextBoxCurrent);
        labelPassword = findViewById(R.id.updatePasswordLabelPassword);
        textPassword = findViewById(R.id.updatePasswordTextBoxPassword);
        labelConfirm = findViewById(R.id.updatePasswordLabelConfirm);
        textConfirm = findViewById(R.id.updatePasswordTextBoxConfirm);
        buttonAdvance = findViewById(R.id.updatePasswordButtonAdvance);

        HomeLayoutRenderer.setTextAndStyle(labelCurrent, Tr.trans("Current password"));
        HomeLayoutRenderer.setTextAndStyle(labelPassword, Tr.trans("New password"));
        HomeLayoutRenderer.setTextAndStyle(labelConfirm, Tr.trans("Confirmation"));
        buttonAdvance.setText(Tr.trans("Update"));
        buttonAdvance.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        buttonAdvance.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        buttonAdvance.setOnClickListener(this::onUpdateClicked);
    }

    private void onUpdateClicked(View view) {
        submitPasswordUpdate();
    }

    private void submitPasswordUpdate() {
        // Checks run in order and stop at the first failure; an empty current or new password also
        // moves focus to that field.
        if (textCurrent.getText().toString().equals("")) {
            ToolsCore.displayWarning(Tr.trans("Please enter your current password."));
            textCurrent.requestFocus();
            return;
        }
        if (textPassword.getText().toString().equals("")) {
            ToolsCore.displayWarning(Tr.trans("Please enter new password."));
            textPassword.requestFocus();
            return;
        }
        // A mismatch warns without moving focus; an empty confirmation is caught here, since it
        // cannot equal the new password, which is non-empty by this point.
        if (!textPassword.getText().toString().equals(textConfirm.getText().toString())) {
            ToolsCore.displayWarning(Tr.trans("Password and confirmation are not equal."));
            return;
        }
        newPassword = textPassword.getText().toString();
        HashMap<String, String> subItem = new HashMap<>();
        // The server receives the current password as passwd and the new one as new_passwd.
        subItem.put("passwd", textCurrent.getText().toString());
        subItem.put("new_passwd", newPassword);
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "UPDATE_password", subItem);
    }

    /**
     * Errors can come at the envelope level or inside data; a reply that fails to decode or has
     * null data counts as a failed operation.
     */
    private void handlePasswordUpdateResponse(String result) {
        SimpleResponseCore.SimpleResponse response = ToolsCore.jsonDecode(result, SimpleResponseCore.SimpleResponse.class);
        if (response != null) {
            if (response.hasError)
                ToolsCore.displayErrors(this, response.errors);
            else if (response.data != null) {
                if (response.data.hasError)
                    ToolsCore.displayErrors(this, response.data.errors);
                else {
                    // The cookie is refreshed from the response first, then fetched and given the
                    // new password before write is called.
                    CookieCore.update(response);
                    CookieCore.Cookie cookie = G.getCookie();
                    cookie.password = newPassword;
                    cookie.write();
                    ToolsCore.displayInfo(response.data.message);
                    // RESULT_OK with an empty intent tells the caller the update succeeded.
                    setResult(RESULT_OK, new Intent());
                    PasswordActivity.this.finish();
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String method, String result) {
        if (!super.onWebServiceResponse(success, requestTag, method, result))
            return false;
        // Only UPDATE_password is handled; other method names fall through and still return true.
        switch (method) {
            case "UPDATE_password":
                handlePasswordUpdateResponse(result);
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_update_password);
        // The title must be read before setupToolbar uses it.
        readTitle();
        HomeLayoutRenderer.setupToolbar(this, title);
        bindViews();
    }
}
