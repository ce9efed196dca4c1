/*
 * Builds the registration form, showing one or two identity fields depending on the app
 * configuration. In dual mode the labels read Email and Mobile, in an order set by the
 * configuration. Otherwise a single field gets the configured label and the second field is
 * hidden. The styled advance button hands both text boxes to the host LoginActivity's register
 * method.
 */
package ir.torravel.prestashop.referralbyphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class RegisterFragment extends Fragment {

    TextView identityLabel1;
    TextView identityLabel2;
    EditText identityBox1;
    EditText identityBox2;

    Button advanceButton;

    private void onRegisterClick(LoginActivity login, View view) {
        // Both boxes are always passed, even in single-field mode, where the second box is hidden.
        login.register(identityBox1, identityBox2);
    }

    private void initViews(View view) {
        // Yields null when the fragment is not attached; a host of any other Activity type makes
        // this cast throw ClassCastException.
        LoginActivity login = (LoginActivity) getActivity();

        identityLabel1 = view.findViewById(R.id.registerLabelIdentity1);
        identityLabel2 = view.findViewById(R.id.registerLabelIdentity2);
        identityBox1 = view.findViewById(R.id.registerTextBoxIdentity1);
        identityBox2 = view.findViewById(R.id.registerTextBoxIdentity2);

        if (G.getConfiguration().registration_settings.isDualFieldRegistrationEnabled()){
            // Only the label order changes here; box1 always pairs with label1 and box2 with
            // label2.
            if (G.getConfiguration().registration_settings.isEmailFirstFieldForRegistration()) {
                HomeLayoutRenderer.setTextAndStyle(identityLabel1, Tr.trans("Email"));
                HomeLayoutRenderer.setTextAndStyle(identityLabel2, Tr.trans("Mobile"));
            } else {
                HomeLayoutRenderer.setTextAndStyle(identityLabel1, Tr.trans("Mobile"));
                HomeLayoutRenderer.setTextAndStyle(identityLabel2, Tr.trans("Email"));
            }
        } else {
            HomeLayoutRenderer.setTextAndStyle(identityLabel1, G.getConfiguration().registration_settings.email_or_mobile_label);
            identityLabel2.setVisibility(View.GONE);
            identityBox2.setVisibility(View.GONE);
        }

        advanceButton = view.findViewById(R.id.registerButtonAdvance);
        advanceButton.setText(Tr.trans("Create an account"));
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));

        // With no host the button gets no listener, so tapping it does nothing.
        if (login != null)
            advanceButton.setOnClickListener(clicked -> onRegisterClick(login, clicked));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_register, container, false);
        initViews(view);

        return view;
    }
}
