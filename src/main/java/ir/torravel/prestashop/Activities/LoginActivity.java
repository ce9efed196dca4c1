/*
 * Runs sign-in, sign-up and password recovery. Login sends an "authentication" request, while
 * register and recovery send "send_verification_code"; onWebServiceResponse routes each reply by
 * its action. A good verification reply is kept and decides whether CodeVerificationActivity or
 * CreateAccountActivity starts. Data reaches those activities through their static fields, set
 * before each start, and results come back through request codes 1, 2 and 3. After an account is
 * created, an after-registration link may be opened from onResume. The activity then ends through
 * finishWithResult, which reports RESULT_OK or, in no-guest mode, starts MainActivity.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.FragmentListPagerAdapter;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LoginCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.referralbyphone.LoginFragment;
import ir.torravel.prestashop.referralbyphone.RegisterFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends BaseWebActivity {
    /**
     * Set by handleAfterRegistration so the link is opened from onResume, not straight from
     * onActivityResult; finishOnResume is set once the link is opened, so the next return to this
     * activity finishes it.
     */
    boolean openLinkOnResume = false;
    boolean finishOnResume = false;
    /**
     * Read from the "noGuest" extra; it changes the starting tab in setupTabs and what
     * finishWithResult does.
     */
    boolean noGuestMode = false;
    /**
     * Filled by login only after both boxes pass their checks, then written into the cookie once
     * authentication succeeds.
     */
    private String email;
    private String password;
    /**
     * Static; onActivityResult hands it to openCreateAccount as the config when code verification
     * for a new customer returns RESULT_OK.
     */
    static CustomerCore.SendVerificationCodeResponse pendingVerification;
    /**
     * Last verification reply that passed every check; it is read by openCodeVerification,
     * openCreateAccount, handleAfterRegistration and openRegistrationLink.
     */
    private CustomerCore.SendVerificationCodeResponse verificationResponse;

    /**
     * Opens create account activity
     *
     * @param codeResponse code response data
     */
    private void openCreateAccount(CustomerCore.SendVerificationCodeResponse codeResponse) {
        // Two values are handed over: the stored reply as verificationResponse and the argument as
        // config; when called from handleVerificationResponse they are the same object.
        CreateAccountActivity.verificationResponse = verificationResponse;
        CreateAccountActivity.config = codeResponse;
        // Request code 3 sends the result to handleAfterRegistration in onActivityResult.
        startActivityForResult(new Intent(this, CreateAccountActivity.class), 3);
    }

    /**
     * Opens code verification activity
     *
     * @param mode 0: new customer, 1: existing customer
     */
    private void openCodeVerification(int mode) {
        CodeVerificationActivity.pendingResponse = verificationResponse;
        CodeVerificationActivity.mode = mode;
        // Mode 0 maps to request code 1 and mode 1 to code 2; onActivityResult depends on this
        // mapping.
        startActivityForResult(new Intent(this, CodeVerificationActivity.class), mode == 0 ? 1 : 2);
    }

    /**
     * Handle response for authentication request
     *
     * @param reply Web service reply
     */
    private void handleAuthenticationResponse(String reply) {
        LoginCore.LoginResponse response = ToolsCore.jsonDecode(reply, LoginCore.LoginResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        // Account options are replaced only when the reply carries them; the configuration is
        // read, changed and stored back as a whole.
        if (response.data.account_options != null) {
            ConfigurationCore.Configuration configuration = G.getConfiguration();
            configuration.account_options = response.data.account_options;
            G.setConfiguration(configuration);
        }
        // The cookie is updated from the reply first, then read again so the entered email and
        // password go on top of it and are saved by write().
        CookieCore.update(response);
        CookieCore.Cookie cookie = G.getCookie();
        cookie.email = email;
        cookie.password = password;
        cookie.write();
        finishWithResult();
    }

    /**
     * Handle response for verification response
     *
     * @param reply Web service reply
     */
    private void handleVerificationResponse(String reply) {
        // Cleared first so that any failed reply below leaves no stale value for later steps.
        verificationResponse = null;
        CustomerCore.SendVerificationCodeResponse response = ToolsCore.jsonDecode(reply, CustomerCore.SendVerificationCodeResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        // Errors can sit at two levels, on the outer reply and on its data, and each level is
        // checked.
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        verificationResponse = response;
        // Four cases: a new customer needing verification goes to code verification mode 0; a new
        // customer who may skip it goes straight to account creation; an existing customer needing
        // verification goes to mode 1; otherwise only the server's message is shown.
        if (response.data.new_customer == 1) {
            if (response.data.ignore_verification == 0)
                openCodeVerification(0);
            else
                openCreateAccount(response);
        } else {
            if (response.data.ignore_verification == 0)
                openCodeVerification(1);
            else
                ToolsCore.showDialogOk(this, response.data.message);
        }
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String action, String reply) {
        // When the base class returns false the reply is not handled here and false is passed on;
        // other actions are ignored but still return true.
        if (!super.onWebServiceResponse(success, requestTag, action, reply))
            return false;
        switch (action) {
            case "authentication":
                handleAuthenticationResponse(reply);
                break;
            case "send_verification_code":
                handleVerificationResponse(reply);
                break;
        }
        return true;
    }

    /**
     * Reads the extras passed to this activity through getIntent().
     */
    private void readIntentExtras() {
        // Defaults to false when the extra is absent.
        noGuestMode = getIntent().getBooleanExtra("noGuest", false);
    }

    /**
     * Sets up tabs and pager for the login and register panels
     */
    private void setupTabs() {
        TabLayout loginTabLayout = findViewById(R.id.loginTabs);
        ViewPager viewPager = findViewById(R.id.loginContainer);
        Fragment registerFragment = new RegisterFragment();
        Fragment loginFragment = new LoginFragment();
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        // In right-to-left layouts the page order is reversed so register sits first and login
        // second; the titles below follow the same order.
        if (G.getLocalization().is_rtl == 1) {
            fragmentList.add(registerFragment);
            fragmentList.add(loginFragment);
        } else {
            fragmentList.add(loginFragment);
            fragmentList.add(registerFragment);
        }
        viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(loginTabLayout));
        loginTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        ArrayList<String> pagerTitles = new ArrayList<>();
        int registerTabIndex, loginTabIndex;
        if (G.getLocalization().is_rtl == 1) {
            registerTabIndex = 0;
            loginTabIndex = 1;
            pagerTitles.add(Tr.trans("Register"));
            pagerTitles.add(Tr.trans("Login"));
        } else {
            loginTabIndex = 0;
            registerTabIndex = 1;
            pagerTitles.add(Tr.trans("Login"));
            pagerTitles.add(Tr.trans("Register"));
        }
        // A configured value of 1 picks the register page and any other value picks login; for
        // example, right-to-left with value 1 gives page 0.
        int tab = noGuestMode ? G.getConfiguration().login_tab_no_guest : G.getConfiguration().login_tab_normal;
        viewPager.setCurrentItem(tab == 1 ? registerTabIndex : loginTabIndex);
        // Titles are set by index, and any index for which getTabAt returns null is skipped.
        for (int i = 0; i < pagerTitles.size(); i++) {
            TabLayout.Tab t = loginTabLayout.getTabAt(i);
            if (t != null)
                t.setText(pagerTitles.get(i));
        }
        HomeLayoutRenderer.styleTabLayout(loginTabLayout);
    }

    /**
     * Handles after-registration action
     */
    private void handleAfterRegistration() {
        // Finishes at once unless the action is url_browser or url_app with a non-empty link; then
        // the link is deferred to onResume. Other actions, or an empty link, fall through to
        // finishWithResult.
        if (verificationResponse != null && verificationResponse.data != null && !ToolsCore.isNullOrEmpty(verificationResponse.data.after_registration_action)) {
            switch (verificationResponse.data.after_registration_action) {
                case "url_browser":
                case "url_app":
                    if (!ToolsCore.isNullOrEmpty(verificationResponse.data.after_registration_link)) {
                        openLinkOnResume = true;
                        return;
                    }
                    break;
            }
        }
        finishWithResult();
    }

    /**
     * Opens the after-registration link
     */
    private void openRegistrationLink() {
        // The flags are switched before the link opens, so the next onResume finishes this
        // activity instead of opening the link again.
        openLinkOnResume = false;
        finishOnResume = true;
        // url_app gives mode 1 and url_browser gives mode 0; customer_centric is passed as true
        // only when it equals 1.
        int mode = verificationResponse.data.after_registration_action.equals("url_app") ? 1 : 0;
        ToolsCore.openLink(this, verificationResponse.data.after_registration_link, mode, Tr.trans("Welcome"), verificationResponse.data.customer_centric == 1);
    }

    /**
     * Finishes this activity and gives RESULT_OK back to the calling activity,
     * or opens the main activity in no-guest mode
     */
    private void finishWithResult() {
        // In no-guest mode no result is set; MainActivity is started instead, and this activity
        // finishes in both cases.
        if (noGuestMode) {
            startActivity(new Intent(this, MainActivity.class));
        } else
            setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 1: //create account
                openCreateAccount(pendingVerification);
                break;
            case 2: //password recovery
                // The verification screen returns its text in the "message" extra, which is shown
                // in a dialog.
                String message = data.getStringExtra("message");
                ToolsCore.showDialogOk(this, message);
                break;
            case 3: //account created
                handleAfterRegistration();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_login);
        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Login and register"));
        readIntentExtras();
        setupTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening the link takes priority; openRegistrationLink sets finishOnResume, so the resume
        // after the link finishes this activity.
        if (openLinkOnResume)
            openRegistrationLink();
        else if (finishOnResume)
            finishWithResult();
    }

    //public methods below:

    /**
     * Requests a password recovery code for the entered email or mobile.
     */
    public void requestPasswordRecovery(EditText identityBox) {
        String identity = identityBox.getText().toString();
        // Blank or whitespace-only input shows the configured recovery warning and sends nothing.
        if (ToolsCore.isNullOrWhiteSpace(identity)) {
            ToolsCore.displayWarning(G.getConfiguration().registration_settings.recovery_error);
            identityBox.requestFocus();
            return;
        }
        HashMap<String, String> postData = new HashMap<>();
        // The reply comes back through handleVerificationResponse, the same path as registration.
        postData.put("auto_login", "0");
        postData.put("new_customer", "0");
        postData.put("can_ignore_verification", "1");
        postData.put("email_or_mobile", identity);
        postData.put("recover_password", "1");
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "send_verification_code", postData);
    }

    /**
     * Sends registration request to web service.
     *
     * @param firstEditText  First telephone/email edit text
     * @param secondEditText Second telephone/email edit text
     */
    public void register(EditText firstEditText, EditText secondEditText) {
        HashMap<String, String> postData = new HashMap<>();
        boolean hasInvalidFields;

        // In dual-field mode the registration settings decide which box holds the email, and a
        // field is invalid only if it is required and empty; for example, with email required and
        // mobile optional, an empty mobile still passes.
        if (G.getConfiguration().registration_settings.isDualFieldRegistrationEnabled()) {
            String email, mobile;
            if (G.getConfiguration().registration_settings.isEmailFirstFieldForRegistration()) {
                email = firstEditText.getText().toString();
                mobile = secondEditText.getText().toString();
            } else {
                mobile = firstEditText.getText().toString();
                email = secondEditText.getText().toString();
            }
            boolean emailInvalid = G.getConfiguration().registration_settings.isEmailRequiredForRegistration() && ToolsCore.isNullOrEmpty(email);
            boolean mobileInvalid = G.getConfiguration().registration_settings.isMobileRequiredForRegistration() && ToolsCore.isNullOrEmpty(mobile);
            hasInvalidFields = emailInvalid || mobileInvalid;
            postData.put("email", email);
            postData.put("mobile", mobile);
        } else {
            String field = firstEditText.getText().toString();
            // In single-field mode the one value is rejected when blank or whitespace-only, and it
            // is sent as email_or_mobile.
            hasInvalidFields = ToolsCore.isNullOrWhiteSpace(field);
            postData.put("email_or_mobile", field);
        }

        // On any invalid field the configured registration warning is shown and no request is
        // sent.
        if (hasInvalidFields) {
            ToolsCore.displayWarning(G.getConfiguration().registration_settings.registration_error);
            return;
        }

        // These flags go with either field mode; the reply is handled by
        // handleVerificationResponse.
        postData.put("auto_login", "0");
        postData.put("new_customer", "1");
        postData.put("can_ignore_verification", "1");
        postData.put("get_registration_settings", "1");
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "send_verification_code", postData);
    }

    /**
     * User clicked the login button.
     *
     * @param identityBox User's mobile or email
     * @param password User's password
     */
    public void login(EditText identityBox, EditText password) {
        String email = identityBox.getText().toString();
        String passwordStr = password.getText().toString();
        // Focus moves to the first empty box with no message, and no request is sent.
        if (ToolsCore.isNullOrWhiteSpace(email)) {
            identityBox.requestFocus();
            return;
        }
        if (ToolsCore.isNullOrWhiteSpace(passwordStr)) {
            password.requestFocus();
            return;
        }
        // Kept so handleAuthenticationResponse can store them in the cookie after a successful
        // reply.
        this.email = identityBox.getText().toString();
        this.password = password.getText().toString();
        HashMap<String, String> postData = new HashMap<>();
        postData.put("email", email);
        postData.put("passwd", passwordStr);
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "authentication", postData);
    }
}
