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
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.Keyuppsavedcarts;
import ir.torravel.prestashop.Modules.Loyalty;
import ir.torravel.prestashop.Modules.Prepayment;
import ir.torravel.prestashop.Modules.Referralbyphone;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.AccountOptionsAdapter;

public class AccountOptionsActivity extends BaseWebActivity {

    /*
    |--------------------------------------------------------------------------
    | Callbacks
    |--------------------------------------------------------------------------
    */

    @Override
    public void onResponseReceived(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_customer_addresses", null);
        requestTitles.put("get_customer_addresses", title);
    }

    @Override
    public void onCartLoaded(String title) {
        Intent intent = new Intent(this, IdentityActivity.class);
        intent.putExtra("title", title);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onWishProductsLoaded(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_customer_cart_rules", null);
        requestTitles.put("get_customer_cart_rules", title);
    }

    @Override
    public void onAlertsLoaded(String title) {
        Intent intent = new Intent(this, PasswordActivity.class);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void onContactLoaded(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_referralbyphone", null);
        requestTitles.put("get_referralbyphone", title);
    }

    @Override
    public void onPaymentOrdersLoaded(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this,"get_loyalty", null);
        requestTitles.put("get_loyalty", title);
    }

    @Override
    public void onVersionChecked(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this,"get_prepayment", null);
        requestTitles.put("get_prepayment", title);
    }

    @Override
    public void onSettingsLoaded(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_keyuppsavedcarts", null);
        requestTitles.put("get_keyuppsavedcarts", title);
    }

    @Override
    public void onRefresh() {
        ToolsCore.showDialogYesNo(this, Tr.trans("Are you sure you want to log out?"), (dialog, which) -> logout(dialog, which));
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String message, String title, String json) {
        if (!super.onWebServiceResponse(success, message, title, json)) return false;
        switch (title) {
            case "get_customer_addresses": handleCustomerOrdersResponse(json, title); break;
            case "get_customer_cart_rules": handlePaymentOrdersResponse(json, title); break;
            case "get_referralbyphone": handleWishProductsResponse(json, title); break;
            case "get_loyalty": handleAlertsResponse(json, title); break;
            case "get_prepayment": handleContactResponse(json, title); break;
            case "get_keyuppsavedcarts": handleSavedCartsResponse(json, title); break;
            default: break;
        }
        return true;
    }

    /*
    |--------------------------------------------------------------------------
    | Web Service Callbacks
    |--------------------------------------------------------------------------
    */

    private void logout(DialogInterface dialog, int which) {
        CookieCore.logout();
        ToolsCore.displayInfo(Tr.trans("You have been logged out."));
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void handleCustomerOrdersResponse(String json, String title) {
        AddressCore.GetAddressesResponse response = ToolsCore.jsonDecode(json, AddressCore.GetAddressesResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    AddressesActivity.addressesResponse = response;
                    Intent intent = new Intent(this, AddressesActivity.class);
                    intent.putExtra("title", requestTitles.get(title));
                    startActivity(intent);
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void handlePaymentOrdersResponse(String json, String title) {
        CartRuleCore.GetCustomerCartRulesResponse response = ToolsCore.jsonDecode(json, CartRuleCore.GetCustomerCartRulesResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    if (response.data.cart_rules == null || response.data.cart_rules.size() == 0) {
                        ToolsCore.displayInfo(response.data.message);
                    } else {
                        DiscountsActivity.cartRulesResponse = response;
                        Intent intent = new Intent(this, DiscountsActivity.class);
                        intent.putExtra("title", requestTitles.get(title));
                        startActivity(intent);
                    }
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void handleWishProductsResponse(String json, String title) {
        Referralbyphone.GetReferralbyphoneResponse response = ToolsCore.jsonDecode(json, Referralbyphone.GetReferralbyphoneResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    ReferralbyphoneActivity.title = requestTitles.get(title);
                    ReferralbyphoneActivity.referralData = response;
                    startActivity(new Intent(this, ReferralbyphoneActivity.class));
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void handleAlertsResponse(String json, String title) {
        Loyalty.GetLoyaltyResponse response = ToolsCore.jsonDecode(json, Loyalty.GetLoyaltyResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    if (response.data.orders == null || response.data.orders.size() == 0) {
                        ToolsCore.displayInfo(response.data.empty_message);
                    } else {
                        LoyaltyActivity.loyaltyTitle = requestTitles.get(title);
                        LoyaltyActivity.loyaltyResponse = response;
                        startActivity(new Intent(this, LoyaltyActivity.class));
                    }
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void handleContactResponse(String json, String title) {
        Prepayment.PrepaymentResponse response = ToolsCore.jsonDecode(json, Prepayment.PrepaymentResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    PrepaymentActivity.prepaymentResponse = response;
                    Intent intent = new Intent(this, PrepaymentActivity.class);
                    intent.putExtra("title", requestTitles.get(title));
                    startActivity(intent);
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void handleSavedCartsResponse(String json, String title) {
        Keyuppsavedcarts.KeyuppsavedcartsResponse response = ToolsCore.jsonDecode(json, Keyuppsavedcarts.KeyuppsavedcartsResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    if (response.data.carts == null || response.data.carts.size() == 0) {
                        ToolsCore.displayInfo(response.data.empty_message);
                    } else {
                        Intent intent = new Intent(this, KeyuppsavedcartsActivity.class);
                        intent.putExtra("title", requestTitles.get(title));
                        intent.putExtra("jsonGetKeyuppsavedcartsResponse", json);
                        startActivity(intent);
                    }
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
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
        String identity = cookie.context_customer_display + "\r\n" + cookie.context_customer_identity;
        infoLabel.setText(identity);
        infoLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        infoLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
    }

    private void setupOptionsList() {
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
        if (resultCode != RESULT_OK) return;
        showCustomerInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_account_options);
        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Manage account"));
        bindViews();
        showCustomerInfo();
        setupOptionsList();
    }
}
