/*
 * Base activity for the shop's screens that sends named web-service requests and turns their JSON
 * replies into either messages or newly started screens. A request method stores the tag returned
 * by WebRequestHelper in pendingRequest and the caller's title in requestTitles under the action
 * name. onWebServiceResponse later drops any reply whose requestTag differs from pendingRequest,
 * then routes by responseTag to a private handler. Each handler decodes the reply, reports
 * top-level or data-level errors, shows an info message for an empty list, and otherwise opens the
 * matching screen, passing the data through a static field or as the raw JSON in an intent extra.
 * The class also drives the shared empty view, progress bar and wait dialog.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.AddressesActivity;
import ir.torravel.prestashop.Activities.AlertsActivity;
import ir.torravel.prestashop.Activities.ContactActivity;
import ir.torravel.prestashop.Activities.DiscountsActivity;
import ir.torravel.prestashop.Activities.IdentityActivity;
import ir.torravel.prestashop.Activities.KeyuppsavedcartsActivity;
import ir.torravel.prestashop.Activities.LoyaltyActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.PasswordActivity;
import ir.torravel.prestashop.Activities.PrepaymentActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.ReferralbyphoneActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WishProductsActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Keyuppsavedcarts;
import ir.torravel.prestashop.Modules.Loyalty;
import ir.torravel.prestashop.Modules.Prepayment;
import ir.torravel.prestashop.Modules.ProductAlert;
import ir.torravel.prestashop.Modules.Referralbyphone;
import ir.torravel.prestashop.Modules.WishProduct;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;
import ir.torravel.prestashop.PrestaShopClasses.ContactCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderHistoryCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

@SuppressLint("Registered")
public class BaseWebActivity extends AppCompatActivity {
    /**
     * Shared views found by bindCommonViews; any of them may stay null when a layout lacks it, so
     * every user checks before touching it.
     */
    protected ViewGroup emptyViewContainer;
    protected TextView emptyViewLabel;
    protected CustomButton emptyViewButton;
    protected ProgressBar progressBar;
    /**
     * Screen titles keyed by action name; a handler reads the title back with the responseTag, so
     * a title is only found when the response tag equals the action name used when sending.
     */
    protected HashMap<String, String> requestTitles = new HashMap<>();

    /**
     * Tag of the one request whose reply this screen still awaits; null means every reply is
     * ignored. Only the latest tag is kept, so starting a second request makes the first one's
     * reply be dropped.
     */
    protected String pendingRequest = null;
    /**
     * Created lazily by showWaitDialog and dismissed in onWebServiceResponse when the pending
     * reply arrives.
     */
    protected ProgressDialog progressDialog;

    /**
     * Set to 0 by showEmptyMessage and to 1 by showErrorMessage.
     */
    protected int viewState;

    /**
     * Wired as the wait dialog's cancel listener; clearing the tag makes onWebServiceResponse drop
     * the reply when it arrives later.
     */
    private void onProgressCancelled(DialogInterface dialog) {
        pendingRequest = null;
    }

    /**
     * Handles get_customer_orders, checking outcomes in order: a null decode or null data gives
     * operationFailed; top-level hasError shows errors; data.hasError shows data.errors; no orders
     * shows data.message; otherwise the response goes into OrderHistoryActivity's static field and
     * the screen starts with the saved title. For example, a reply with both hasError flags false
     * and an empty orders list only shows the message.
     */
    private void handleCustomerOrdersResponse(final String json, String requestTag) {
        OrderHistoryCore.GetCustomerOrdersResponse historyResponse = ToolsCore.jsonDecode(json, OrderHistoryCore.GetCustomerOrdersResponse.class);
        if (historyResponse != null) {
            if (historyResponse.hasError) {
                ToolsCore.displayErrors(this, historyResponse.errors);
                return;
            } else if (historyResponse.data != null) {
                if (!historyResponse.data.hasError) {
                    // A null list and a list of size 0 are treated alike.
                    if (historyResponse.data.orders == null || historyResponse.data.orders.size() == 0)
                        ToolsCore.displayInfo(historyResponse.data.message);
                    else {
                        // The static field is filled before startActivity; the intent itself
                        // carries only the title.
                        OrderHistoryActivity.orderHistory = historyResponse;
                        Intent intent = new Intent(this, OrderHistoryActivity.class);
                        intent.putExtra("title", requestTitles.get(requestTag));
                        startActivity(intent);
                    }
                    return;
                } else {
                    ToolsCore.displayErrors(this, historyResponse.data.errors);
                    return;
                }
            }
        }
        // Reached only when decoding returned null or data was null; every other path has already
        // returned.
        ToolsCore.operationFailed();
    }

    /**
     * Handles get_iprestapayment_orders with the same checks and the same OrderHistoryActivity
     * result as the customer-orders handler; only the title key, taken from the tag passed in,
     * differs.
     */
    private void handlePaymentOrdersResponse(final String json, String requestTag) {
        OrderHistoryCore.GetCustomerOrdersResponse orderHistoryResponse = ToolsCore.jsonDecode(json, OrderHistoryCore.GetCustomerOrdersResponse.class);
        if (orderHistoryResponse != null) {
            if (orderHistoryResponse.hasError) {
                ToolsCore.displayErrors(this, orderHistoryResponse.errors);
                return;
            } else if (orderHistoryResponse.data != null) {
                if (!orderHistoryResponse.data.hasError) {
                    if (orderHistoryResponse.data.orders == null || orderHistoryResponse.data.orders.size() == 0)
                        ToolsCore.displayInfo(orderHistoryResponse.data.message);
                    else {
                        OrderHistoryActivity.orderHistory = orderHistoryResponse;
                        Intent intent = new Intent(this, OrderHistoryActivity.class);
                        intent.putExtra("title", requestTitles.get(requestTag));
                        startActivity(intent);
                    }
                    return;
                } else {
                    ToolsCore.displayErrors(this, orderHistoryResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Handles get_wish_products; unlike the order handlers it passes the undecoded JSON as the
     * jsonGetWishProductsResponse extra, and an empty list shows data.empty_message.
     */
    private void handleWishProductsResponse(final String json, String requestTag) {
        WishProduct.GetWishProductsResponse wishProductsResponse = ToolsCore.jsonDecode(json, WishProduct.GetWishProductsResponse.class);
        if (wishProductsResponse != null) {
            if (wishProductsResponse.hasError) {
                ToolsCore.displayErrors(this, wishProductsResponse.errors);
                return;
            } else if (wishProductsResponse.data != null) {
                if (!wishProductsResponse.data.hasError) {
                    if (wishProductsResponse.data.products == null || wishProductsResponse.data.products.size() == 0)
                        ToolsCore.displayInfo(wishProductsResponse.data.empty_message);
                    else {
                        Intent intent = new Intent(this, WishProductsActivity.class);
                        intent.putExtra("title", requestTitles.get(requestTag));
                        intent.putExtra("jsonGetWishProductsResponse", json);
                        startActivity(intent);
                    }
                    return;
                } else {
                    ToolsCore.displayErrors(this, wishProductsResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Handles get_alerts in the same way as the wish-list handler, with AlertsActivity and the
     * jsonGetAlertsResponse extra.
     */
    private void handleAlertsResponse(final String json, String requestTag) {
        ProductAlert.GetAlertsResponse alertsResponse = ToolsCore.jsonDecode(json, ProductAlert.GetAlertsResponse.class);
        if (alertsResponse != null) {
            if (alertsResponse.hasError) {
                ToolsCore.displayErrors(this, alertsResponse.errors);
                return;
            } else if (alertsResponse.data != null) {
                if (!alertsResponse.data.hasError) {
                    if (alertsResponse.data.products == null || alertsResponse.data.products.size() == 0)
                        ToolsCore.displayInfo(alertsResponse.data.empty_message);
                    else {
                        Intent intent = new Intent(this, AlertsActivity.class);
                        intent.putExtra("title", requestTitles.get(requestTag));
                        intent.putExtra("jsonGetAlertsResponse", json);
                        startActivity(intent);
                    }
                    return;
                } else {
                    ToolsCore.displayErrors(this, alertsResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Handles get_contact; there is no empty-list case, so any error-free data opens
     * ContactActivity with the raw JSON.
     */
    private void handleContactResponse(final String json, String requestTag) {
        ContactCore.GetContactResponse contactResponse = ToolsCore.jsonDecode(json, ContactCore.GetContactResponse.class);
        if (contactResponse != null) {
            if (contactResponse.hasError) {
                ToolsCore.displayErrors(this, contactResponse.errors);
                return;
            } else if (contactResponse.data != null) {
                if (!contactResponse.data.hasError) {
                    Intent intent = new Intent(this, ContactActivity.class);
                    intent.putExtra("title", requestTitles.get(requestTag));
                    intent.putExtra("jsonGetContactResponse", json);
                    startActivity(intent);
                    return;
                } else {
                    ToolsCore.displayErrors(this, contactResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Handles get_version_info with no title, since requestVersionInfo records none. A non-null
     * version_info hands the whole response to UpdateActivity through its static field; a null one
     * shows the translated up-to-date message.
     */
    private void handleVersionInfoResponse(final String json) {
        WebServiceCore.GetShopInfoResponse versionResponse = ToolsCore.jsonDecode(json, WebServiceCore.GetShopInfoResponse.class);
        if (versionResponse != null) {
            if (versionResponse.hasError) {
                ToolsCore.displayErrors(this, versionResponse.errors);
                return;
            } else if (versionResponse.data != null) {
                if (!versionResponse.data.hasError) {
                    if (versionResponse.data.version_info != null) {
                        UpdateActivity.shopInfo = versionResponse;
                        Intent intent = new Intent(this, UpdateActivity.class);
                        startActivity(intent);
                        return;
                    } else
                        ToolsCore.displayInfo(versionResponse.data.translate("You are using latest version of this application."));
                    return;
                } else {
                    ToolsCore.displayErrors(this, versionResponse.data.errors);
                    return;
                }
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Handles get_customer_addresses; with no empty check, an error-free reply holding no
     * addresses still opens AddressesActivity. Both the error and success branches end at the
     * shared return, leaving operationFailed for a null decode or null data.
     */
    private void handleAddressesResponse(String json, String requestTag) {
        AddressCore.GetAddressesResponse response = ToolsCore.jsonDecode(json, AddressCore.GetAddressesResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    AddressesActivity.addressesResponse = response;
                    Intent intent = new Intent(this, AddressesActivity.class);
                    intent.putExtra("title", requestTitles.get(requestTag));
                    startActivity(intent);
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Handles get_customer_cart_rules; a null or empty cart_rules list shows data.message instead
     * of opening DiscountsActivity.
     */
    private void handleCartRulesResponse(String json, String requestTag) {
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
                        intent.putExtra("title", requestTitles.get(requestTag));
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

    /**
     * Handles get_referralbyphone; title and response both reach ReferralbyphoneActivity through
     * static fields, so the intent carries no extras.
     */
    private void handleReferralbyphoneResponse(String json, String requestTag) {
        Referralbyphone.GetReferralbyphoneResponse response = ToolsCore.jsonDecode(json, Referralbyphone.GetReferralbyphoneResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    ReferralbyphoneActivity.title = requestTitles.get(requestTag);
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

    /**
     * Handles get_loyalty; an empty orders list shows empty_message, otherwise title and response
     * go into LoyaltyActivity's static fields.
     */
    private void handleLoyaltyResponse(String json, String requestTag) {
        Loyalty.GetLoyaltyResponse response = ToolsCore.jsonDecode(json, Loyalty.GetLoyaltyResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    if (response.data.orders == null || response.data.orders.size() == 0) {
                        ToolsCore.displayInfo(response.data.empty_message);
                    } else {
                        LoyaltyActivity.loyaltyTitle = requestTitles.get(requestTag);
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

    /**
     * Handles get_prepayment; with no empty check, error-free data always opens
     * PrepaymentActivity.
     */
    private void handlePrepaymentResponse(String json, String requestTag) {
        Prepayment.PrepaymentResponse response = ToolsCore.jsonDecode(json, Prepayment.PrepaymentResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    PrepaymentActivity.prepaymentResponse = response;
                    Intent intent = new Intent(this, PrepaymentActivity.class);
                    intent.putExtra("title", requestTitles.get(requestTag));
                    startActivity(intent);
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Handles get_keyuppsavedcarts; no carts shows empty_message, otherwise the raw JSON goes to
     * KeyuppsavedcartsActivity as an extra.
     */
    private void handleSavedCartsResponse(String json, String requestTag) {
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
                        intent.putExtra("title", requestTitles.get(requestTag));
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

    /**
     * Makes the empty-view container visible and hides the progress bar; each view is skipped when
     * bindCommonViews did not find it.
     */
    protected void showContentView() {
        if (emptyViewContainer != null)
            emptyViewContainer.setVisibility(View.VISIBLE);
        hideProgress();
    }

    protected void hideEmptyView() {
        if (emptyViewContainer != null)
            emptyViewContainer.setVisibility(View.GONE);
    }

    /**
     * A null name is sent as an empty string, so the name extra is never null.
     */
    public void openProductPage(int id_product, int id_product_attribute, String name) {
        Intent intent = new Intent(this, ProductPageActivity.class);
        intent.putExtra("id_product", id_product);
        intent.putExtra("id_product_attribute", id_product_attribute);
        intent.putExtra("name", name == null ? "" : name);
        startActivity(intent);
    }

    /**
     * The cookie is updated from the cart first, then the cart is handed to OrderStep1Activity
     * through its static field before the screen starts.
     */
    public void openOrderStep1(OrderCore.GetCartResponse cartResponse) {
        CookieCore.update(cartResponse);
        OrderStep1Activity.cartResponse = cartResponse;
        startActivity(new Intent(this, OrderStep1Activity.class));
    }

    /**
     * Every request method has this shape: send the action, keep the returned tag as
     * pendingRequest, then record the title under the action name for the handler to read.
     */
    public void requestCustomerAddresses(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_customer_addresses", null);
        requestTitles.put("get_customer_addresses", title);
    }

    /**
     * Sets viewState to 0 and passes both the button title and the link to the button; the label
     * and button are each skipped when not bound.
     */
    protected void showEmptyMessage(String label, String buttonTitle, String link) {
        viewState = 0;
        if (this.emptyViewLabel != null)
            this.emptyViewLabel.setText(label);
        if (this.emptyViewButton != null) {
            this.emptyViewButton.setTexts(buttonTitle, link);
        }
        showContentView();
    }

    /**
     * Returns true only for a successful reply to the pending request, so subclasses can call this
     * first and stop on false. A mismatched tag returns false without touching the dialog; a
     * failed call dismisses it and shows a generic failure for blank text or the text itself as a
     * warning. pendingRequest is not cleared on a match.
     */
    public boolean onWebServiceResponse(boolean success, String requestTag, String responseTag, String json) {
        if (pendingRequest == null || !pendingRequest.equals(requestTag))
            return false;
        if (progressDialog != null)
            progressDialog.dismiss();
        if (!success) {
            if (ToolsCore.isNullOrWhiteSpace(json))
                ToolsCore.operationFailed();
            else
                ToolsCore.displayWarning(json);
            return false;
        }
        // Every reply is also decoded as ResponseCore to sync the guest id; the cookie is written
        // only when the id differs.
        ResponseCore response = ToolsCore.jsonDecode(json, ResponseCore.class);
        if (response != null && G.getCookie().id_guest != response.context_id_guest) {
            G.getCookie().id_guest = response.context_id_guest;
            G.getCookie().write();
        }
        // Tags with no case here fall through and still return true, leaving them to subclass
        // overrides such as the cart handling.
        switch (responseTag) {
            case "get_iprestapayment_orders":
                handlePaymentOrdersResponse(json, responseTag);
                break;
            case "get_wish_products":
                handleWishProductsResponse(json, responseTag);
                break;
            case "get_alerts":
                handleAlertsResponse(json, responseTag);
                break;
            case "get_contact":
                handleContactResponse(json, responseTag);
                break;
            case "get_version_info":
                handleVersionInfoResponse(json);
                break;
            case "get_customer_orders":
                handleCustomerOrdersResponse(json, responseTag);
                break;
            case "get_customer_addresses": handleAddressesResponse(json, responseTag); break;
            case "get_customer_cart_rules": handleCartRulesResponse(json, responseTag); break;
            case "get_referralbyphone": handleReferralbyphoneResponse(json, responseTag); break;
            case "get_loyalty": handleLoyaltyResponse(json, responseTag); break;
            case "get_prepayment": handlePrepaymentResponse(json, responseTag); break;
            case "get_keyuppsavedcarts": handleSavedCartsResponse(json, responseTag); break;
        }
        return true;
    }

    /**
     * Opens the product with attribute id 0, using the page title as the product name.
     */
    public void openProductById(int id, String pageTitle) {
        openProductPage(id, 0, pageTitle);
    }

    public void openIdentity(String title) {
        Intent intent = new Intent(this, IdentityActivity.class);
        intent.putExtra("title", title);
        // Request code 1 identifies this screen's result when it comes back to onActivityResult.
        startActivityForResult(intent, 1);
    }

    public void requestCustomerCartRules(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_customer_cart_rules", null);
        requestTitles.put("get_customer_cart_rules", title);
    }

    public void openPassword(String title) {
        Intent intent = new Intent(this, PasswordActivity.class);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    public void requestReferralbyphone(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_referralbyphone", null);
        requestTitles.put("get_referralbyphone", title);
    }

    public void requestLoyalty(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this,"get_loyalty", null);
        requestTitles.put("get_loyalty", title);
    }

    public void requestPrepayment(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this,"get_prepayment", null);
        requestTitles.put("get_prepayment", title);
    }

    public void requestSavedCarts(String title) {
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_keyuppsavedcarts", null);
        requestTitles.put("get_keyuppsavedcarts", title);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Sets viewState to 1; the button gets the translated "Retry" through setText, with no link as
     * showEmptyMessage passes.
     */
    protected void showErrorMessage(String label) {
        viewState = 1;
        if (this.emptyViewLabel != null)
            this.emptyViewLabel.setText(label);
        if (this.emptyViewButton != null) {
            this.emptyViewButton.setText(Tr.trans("Retry"));
        }
        showContentView();
    }

    /**
     * Empty hook for subclasses; logout only calls this.
     */
    public void onRefresh() {

    }

    public void logout() {
        onRefresh();
    }

    public void requestCustomerOrders(String title) {
        this.pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_customer_orders", null);
        requestTitles.put("get_customer_orders", title);
    }

    /**
     * Unlike the other request methods, this one sends a parameter, back_to_app_action, taken from
     * G.
     */
    public void requestPaymentOrders(String title) {
        HashMap<String, String> params = new HashMap<>();
        params.put("back_to_app_action", G.backToAppAction);
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_iprestapayment_orders", params);
        requestTitles.put("get_iprestapayment_orders", title);
    }

    public void requestWishProducts(String title) {
        this.pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_wish_products", null);
        requestTitles.put("get_wish_products", title);
    }

    public void requestAlerts(String title) {
        this.pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_alerts", null);
        requestTitles.put("get_alerts", title);
    }

    /**
     * A long press on back from any screen whose exact class is not MainActivity returns to
     * MainActivity. FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity
     * in the task instead of stacking another copy.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !this.getClass().equals(MainActivity.class)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the screen, but the call still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void requestContact(String title) {
        this.pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_contact", null);
        requestTitles.put("get_contact", title);
    }

    /**
     * Does nothing until bindCommonViews has found a progress bar; the bar is restyled on every
     * call.
     */
    protected void showProgress() {
        if (progressBar == null) return;
        progressBar.setVisibility(View.VISIBLE);
        HomeLayoutRenderer.styleProgressBar(progressBar);
    }

    protected void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Must run after the layout is set, since it looks the shared views up by id.
     */
    protected void bindCommonViews() {
        emptyViewContainer = this.findViewById(R.id.emptyViewContainer);
        emptyViewLabel = this.findViewById(R.id.emptyViewLabel);
        emptyViewButton = this.findViewById(R.id.emptyViewButton);
        progressBar = this.findViewById(R.id.commonProgressBar);
        HomeLayoutRenderer.applyDefaultTextColor(emptyViewLabel);
        HomeLayoutRenderer.styleDefaultButton(emptyViewButton, true);
        HomeLayoutRenderer.styleProgressBar(progressBar);

    }

    /**
     * Sends the installed version name; no title is recorded because the version handler opens
     * UpdateActivity without one.
     */
    public void requestVersionInfo() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("version_name", ToolsCore.getVersionName(this));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_version_info", params);
    }

    /**
     * The dialog is built once and reused, and later calls only reset the message and show it
     * again. Its indeterminate drawable is taken from a throwaway ProgressBar and tinted with the
     * configured default text colour.
     */
    protected void showWaitDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(this::onProgressCancelled);
            ProgressBar bar = new ProgressBar(this);
            Drawable drawable = bar.getIndeterminateDrawable();
            drawable.setColorFilter(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg), PorterDuff.Mode.SRC_IN);
            progressDialog.setIndeterminateDrawable(drawable);
        }

        progressDialog.setMessage(Tr.trans("Please wait..."));
        progressDialog.show();
        // The message view is looked up after show(), once the dialog has built its content; it is
        // still null-checked.
        TextView messageText = progressDialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTypeface(HomeLayoutRenderer.loadTypeface(this));
            messageText.setTextSize(14);
        }
    }

    /**
     * Clears the static cart so OrderStep1Activity starts without the cart left by an earlier
     * openOrderStep1 call.
     */
    public void openCheckout() {
        OrderStep1Activity.cartResponse = null;
        startActivity(new Intent(this, OrderStep1Activity.class));
    }
}
