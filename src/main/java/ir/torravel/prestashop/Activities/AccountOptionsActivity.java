/*
 * Account screen that shows the signed-in customer's display name and identity in a header
 * coloured from the stored configuration, and lists the configured account options. The refresh
 * callback is turned into a logout prompt. Confirming clears the cookie and closes the screen with
 * RESULT_OK. When an activity started from here returns RESULT_OK, the header is re-read from the
 * cookie.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.AccountOptionsAdapter;

public class AccountOptionsActivity extends BaseWebActivity {

    /*
    |--------------------------------------------------------------------------
    | Callbacks
    |--------------------------------------------------------------------------
    */

    @Override
    public void onRefresh() {
        // Nothing is cleared here; the logout method is handed to the yes/no dialog as its
        // listener, so the cookie is only cleared when the dialog invokes that listener.
        ToolsCore.showDialogYesNo(this, Tr.trans("Are you sure you want to log out?"), (dialog, which) -> logout(dialog, which));
    }

    /*
    |--------------------------------------------------------------------------
    | Web Service Callbacks
    |--------------------------------------------------------------------------
    */

    private void logout(DialogInterface dialog, int which) {
        CookieCore.logout();
        ToolsCore.displayInfo(Tr.trans("You have been logged out."));
        // The caller receives RESULT_OK together with the intent that launched this screen, which
        // lets it tell a logout apart from a plain back press.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /*
    |--------------------------------------------------------------------------
    | Android Callbacks
    |--------------------------------------------------------------------------
    */

    TextView infoLabel;
    RecyclerView optionsList;

    private void bindViews() {
        infoLabel = findViewById(R.id.accountOptionsLabelInfo);
        optionsList = findViewById(R.id.accountOptionsContainer);
    }

    private void showCustomerInfo() {
        CookieCore.Cookie cookie = G.getCookie();
        // The two cookie fields are joined with CRLF so they show on two lines; because this is
        // string concatenation, a null field appears as the text null.
        String identity = cookie.context_customer_display + "\r\n" + cookie.context_customer_identity;
        infoLabel.setText(identity);
        // Both colours are read from G.getConfiguration() on every call, so a refresh through
        // onActivityResult also picks up a changed configuration.
        infoLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        infoLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
    }

    private void setupOptionsList() {
        // With null or empty account_options no adapter is attached, and the list stays blank.
        if (G.getConfiguration().account_options != null) {
            if (G.getConfiguration().account_options.size() != 0) {
                AccountOptionsAdapter adapter = new AccountOptionsAdapter(this, G.getConfiguration().account_options);
                optionsList.setHasFixedSize(true);
                optionsList.setAdapter(adapter);
                optionsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK leave the header as it was.
        if (resultCode != RESULT_OK) return;
        showCustomerInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_account_options);
        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Manage account"));
        // bindViews must run first, because showCustomerInfo and setupOptionsList both use the
        // view fields it assigns.
        bindViews();
        showCustomerInfo();
        setupOptionsList();
    }
}
