/*
 * Builds the login form: an email-or-mobile field, a password field, a show-password checkbox, a
 * forgot-password button and a login button. Labels and button text come from Tr.trans or from the
 * registration settings, and colours and the typeface come from the global configuration. Both
 * actions hand the EditText widgets to LoginActivity, which does the actual login or recovery.
 * onCreateView inflates the layout and calls initViews, and onActivityCreated then sets the
 * password masking to match the checkbox.
 */
package ir.torravel.prestashop.referralbyphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class LoginFragment extends Fragment {
    TextView labelEmailOrMobile;
    TextView labelPassword;
    EditText emailOrMobileBox;
    EditText passwordBox;
    CheckBox showPasswordCheckBox;
    CustomButton forgotButton;
    Button loginButton;

    private void performLogin(LoginActivity activity, View view) {
        // Passes the widgets themselves, so LoginActivity reads the text when the button is
        // clicked.
        activity.login(emailOrMobileBox, passwordBox);
    }

    private void openForgotPassword(LoginActivity activity, View view) {
        activity.requestPasswordRecovery(emailOrMobileBox);
    }

    private void togglePasswordVisibility() {
        // A null transformation shows the password as plain text, and a fresh
        // PasswordTransformationMethod masks it again.
        this.passwordBox.setTransformationMethod(this.showPasswordCheckBox.isChecked() ? null : new PasswordTransformationMethod());
    }

    private void initViews(View rootView) {
        // getActivity can be null, and the cast fails if the host is not a LoginActivity.
        final LoginActivity activity = (LoginActivity) getActivity();
        labelEmailOrMobile = rootView.findViewById(R.id.loginLabelEmailOrMobile);
        // The label text comes from the registration settings rather than from a translation, so
        // it follows whatever the configuration offers.
        HomeLayoutRenderer.setTextAndStyle(labelEmailOrMobile, G.getConfiguration().registration_settings.email_or_mobile_label);
        labelPassword = rootView.findViewById(R.id.loginLabelPassword);
        HomeLayoutRenderer.setTextAndStyle(labelPassword, Tr.trans("Password"));
        emailOrMobileBox = rootView.findViewById(R.id.loginTextBoxEmailOrMobile);
        passwordBox = rootView.findViewById(R.id.loginTextBoxPassword);
        showPasswordCheckBox = rootView.findViewById(R.id.loginCheckBoxShowPassword);
        showPasswordCheckBox.setText(Tr.trans("Show password"));
        showPasswordCheckBox.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        showPasswordCheckBox.setTypeface(HomeLayoutRenderer.loadTypeface(getActivity()));
        // Each click applies the checkbox's new checked state to the password field.
        showPasswordCheckBox.setOnClickListener(v -> onShowPasswordClick(v));
        forgotButton = rootView.findViewById(R.id.loginButtonForget);
        forgotButton.setText(Tr.trans("Forgot your password?"));
        HomeLayoutRenderer.styleDefaultButton(forgotButton, true);
        // The click handlers are only attached when a host activity exists; with none, both
        // buttons do nothing.
        if (activity != null) {
            forgotButton.setOnClickListener(v -> openForgotPassword(activity, v));
        }
        loginButton = rootView.findViewById(R.id.loginButtonAdvance);
        loginButton.setText(Tr.trans("Login"));
        loginButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        loginButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        if (activity != null) {
            loginButton.setOnClickListener(v -> performLogin(activity, v));
        }
    }

    private void onShowPasswordClick(View v) {
        togglePasswordVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the view exists, so the field starts masked or unmasked to match the checkbox,
        // which also covers a checkbox that starts checked.
        togglePasswordVisibility();
    }
}
