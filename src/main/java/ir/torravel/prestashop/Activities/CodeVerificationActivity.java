/*
 * Asks the user for a verification code and checks it against the server. The static
 * pendingResponse carries in the earlier send-code reply, and the screen closes if it is missing;
 * the static mode picks which flag verifyCode adds: 0 asks for registration settings, 1 for
 * password recovery. verifyCode and sendCode post requests, and onWebServiceResponse routes each
 * reply by request name. A successful resend replaces pendingResponse and restarts the countdown;
 * a successful verify closes with RESULT_OK.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.ResendCodeTimer;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class CodeVerificationActivity extends BaseWebActivity {

    TextView messageLabel, promptLabel;
    EditText codeInput;
    Button advanceButton;
    CustomButton resendButton;

    ResendCodeTimer resendTimer;

    // input/output
    static int mode;

    /**
     * Set by the caller before launch and replaced by each successful resend, so it always holds
     * the latest send-code reply.
     */
    static CustomerCore.SendVerificationCodeResponse pendingResponse;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// UI events
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void onAdvanceClicked(View view) {
        verifyCode();
    }

    private void onResendClicked(View view) {
        sendCode();
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Events
    ////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_code_verification);

        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Verification code"));

        // Views and the timer must exist before updateResendState fills the labels and starts the
        // countdown.
        bindViews();
        updateResendState();
    }


    private void bindViews() {

        messageLabel = findViewById(R.id.codeVerificationLabelMessage);
        promptLabel = findViewById(R.id.codeVerificationLabelPrompt);
        codeInput = findViewById(R.id.codeVerificationTextBoxCode);
        resendButton = findViewById(R.id.codeVerificationButtonResend);
        advanceButton = findViewById(R.id.codeVerificationButtonAdvance);

        resendTimer = new ResendCodeTimer(resendButton);

        resendButton.setOnClickListener(this::onResendClicked);

        advanceButton.setText(Tr.trans("OK"));
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        advanceButton.setOnClickListener(this::onAdvanceClicked);
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Web Request
    ////////////////////////////////////////////////////////////////////////////////////////////////



    @Override
    public boolean onWebServiceResponse(boolean success, String requestId, String requestName, String responseJSON){

        // When the base class rejects the reply, it is not routed here; unknown request names are
        // ignored.
        if(!super.onWebServiceResponse(success, requestId, requestName, responseJSON))
            return false;

        switch(requestName) {

            case "send_verification_code": onSendCodeResponse(responseJSON); break;
            case "verify_code": handleVerifyCodeResponse(responseJSON); break;
        }

        return true;
    }




    @Override
    protected void onDestroy() {
        // resendTimer is created in bindViews, which onCreate always runs, so it exists here;
        // stopping it ends the resend countdown with the screen.
        resendTimer.stop();
        super.onDestroy();
    }

    private void updateResendState() {

        // Without a send-code reply there is no identity to verify, so the screen reports failure
        // and closes.
        if(pendingResponse == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }

        HomeLayoutRenderer.setTextAndStyle(messageLabel, pendingResponse.data.message);
        HomeLayoutRenderer.setTextAndStyle(promptLabel, Tr.trans("Please enter verification code:"));

        // When the server allows a resend, the button is shown disabled and the timer counts down
        // the given seconds; otherwise the button is hidden.
        if(pendingResponse.data.can_resend == 1) {
            resendTimer.start(pendingResponse.data.seconds);
            HomeLayoutRenderer.styleDefaultButton(resendButton, false);
            resendButton.setEnabled(false);
            resendButton.setVisibility(View.VISIBLE);
        } else{
            resendTimer.stop();
            resendButton.setVisibility(View.GONE);
        }
    }


    private void verifyCode() {

        String code = codeInput.getText().toString();
        // An empty code sends nothing and just puts focus back on the input.
        if(ToolsCore.isNullOrEmpty(code)) {
            codeInput.requestFocus();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("auto_login", "0");
        params.put("email_or_mobile", pendingResponse.data.identity);
        params.put("verification_code", code);
        // Modes other than 0 and 1 send neither extra flag.
        if(mode == 0)
            params.put("get_registration_settings", "1");
        else if(mode == 1)
            params.put("recover_password", "1");

        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "verify_code", params);
    }

    private void sendCode() {

        HashMap<String, String> params = new HashMap<>();
        // Only fields present in the last reply are sent, and its flags are copied back so the
        // resend asks for the same kind of code.
        if(pendingResponse.data.email != null)
            params.put("email", pendingResponse.data.email);

        if(pendingResponse.data.mobile != null)
            params.put("mobile", pendingResponse.data.mobile);

        if(pendingResponse.data.identity != null)
            params.put("email_or_mobile", pendingResponse.data.identity);

        params.put("auto_login", "0");
        params.put("can_ignore_verification", "0");
        params.put("new_customer", String.valueOf(pendingResponse.data.new_customer));
        params.put("recover_password", String.valueOf(pendingResponse.data.recover_password));
        params.put("get_registration_settings", String.valueOf(pendingResponse.data.get_registration_settings));

        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "send_verification_code", params);

    }


    private void onSendCodeResponse(String responseJSON) {


        // Top-level errors and errors inside data are shown separately; an undecodable reply or
        // one without data falls through to a generic failure.
        CustomerCore.SendVerificationCodeResponse response = ToolsCore.jsonDecode(responseJSON, CustomerCore.SendVerificationCodeResponse.class);
        if(response != null) {

            if(response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
                return;
            }

            if(response.data != null) {
                if (!response.data.hasError) {
                    pendingResponse = response;
                    updateResendState();
                    return;
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                    return;
                }
            }
        }

        ToolsCore.operationFailed();
    }



    private void handleVerifyCodeResponse(String responseJSON) {

        // The verify reply is decoded with the same type as the send-code reply.
        CustomerCore.SendVerificationCodeResponse response = ToolsCore.jsonDecode(responseJSON, CustomerCore.SendVerificationCodeResponse.class);
        if(response != null) {

            if(response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
                return;
            }

            if(response.data != null) {

                if (!response.data.hasError) {

                    Intent intent = new Intent();
                    // In mode 0 the whole reply is handed to LoginActivity through its static
                    // field rather than the intent; other modes return only the message.
                    if(mode == 0) // Sign up
                        LoginActivity.pendingVerification = response;
                    else
                        intent.putExtra("message", response.data.message);

                    setResult(RESULT_OK, intent);
                    finish();
                    return;

                } else {

                    ToolsCore.displayErrors(this, response.data.errors);
                    return;
                }
            }
        }

        ToolsCore.operationFailed();
    }


}
