/*
 * Shows the shop's welcome screen with an optional title, optional text and an accept button, all
 * taken from the inherited shopInfo data. Pressing the button leads to login or to the main
 * screen, depending on the shop's force_login flag.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.LauncherActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

public class WelcomeActivity extends LauncherActivity {
    
    TextView titleView, textView;
    
    CustomButton acceptButton;
    
    private void onAcceptClicked(View view) {
        // Only a force_login value of exactly 1 requires login; any other value goes straight to
        // the main screen.
        if (shopInfo.data.force_login == 1)
            gotoLogin();
        else
            gotoMain();
    }
    
    private void setupViews() {
        titleView = findViewById(R.id.welcomePrimaryTitle);
        // The title is hidden when it is null, empty or only whitespace. The text below uses an
        // emptiness check only, so whitespace-only text is still shown.
        if (ToolsCore.isNullOrWhiteSpace(shopInfo.data.welcome_title)) {
            titleView.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setHeadingText(titleView, shopInfo.data.welcome_title);
        }
        
        textView = findViewById(R.id.welcomePrimaryText);
        if (ToolsCore.isNullOrEmpty(shopInfo.data.welcome_text)) {
            textView.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(textView, shopInfo.data.welcome_text);
        }
        
        acceptButton = findViewById(R.id.welcomeButtonAccept);
        
        // Falls back to the translated "OK" when the shop supplies no button label.
        if (ToolsCore.isNullOrEmpty(shopInfo.data.welcome_button))
            acceptButton.setText(Tr.trans("OK"));
        else
            acceptButton.setText(shopInfo.data.welcome_button);

        HomeLayoutRenderer.styleDefaultButton(acceptButton, true);
        
        acceptButton.setOnClickListener(this::onAcceptClicked);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        HomeLayoutRenderer.applyThemeColors(this);
        setContentView(R.layout.activity_welcome);
        setupViews();
    }
}
