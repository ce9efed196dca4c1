/*
 * Lists the customer's cart rules from a static response and applies a chosen one to the cart. The
 * response must be assigned before launch; if the activity is recreated after losing it, onCreate
 * restores it from the JSON saved by onSaveInstanceState. applyDiscount sends an add_discount
 * request, and a successful reply, decoded as a cart, is handed to openOrderStep1.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import ir.torravel.prestashop.Classes.CartBaseActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.DiscountsAdapter;

import java.util.HashMap;

public class DiscountsActivity extends CartBaseActivity {

    /**
     * Static, so it lasts across recreation within the same process; onSaveInstanceState also
     * keeps a JSON copy for when it is lost.
     */
    public static CartRuleCore.GetCustomerCartRulesResponse cartRulesResponse;

    RecyclerView rulesList;

    /**
     * A null decode or a null data block gives a generic failure; hasError at either level shows
     * that level's errors.
     */
    private void handleAddDiscountResponse(String response) {
        OrderCore.GetCartResponse value = ToolsCore.jsonDecode(response, OrderCore.GetCartResponse.class);
        if (value != null) {
            if (!value.hasError) {
                if (value.data != null) {
                    if (!value.data.hasError) {
                        openOrderStep1(value);
                    } else {
                        ToolsCore.displayErrors(this, value.data.errors);
                    }
                } else {
                    ToolsCore.operationFailed();
                }
            } else {
                ToolsCore.displayErrors(this, value.errors);
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    /**
     * The toolbar title comes from the launching intent's title extra; without an intent the
     * toolbar setup is skipped.
     */
    private void applyTitle() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        HomeLayoutRenderer.setupToolbar(this, intent.getStringExtra("title"));
    }

    private void bindViews() {
        rulesList = findViewById(R.id.commonRecyclerView);
    }

    /**
     * Closes the screen when no rules response is available.
     */
    private void setupList() {
        if (cartRulesResponse == null) {
            finish();
            return;
        }
        DiscountsAdapter adapter = new DiscountsAdapter(this, cartRulesResponse.data.cart_rules);
        rulesList.setAdapter(adapter);
        rulesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Sends the rule's code as discount_name; the reply comes back under the add_discount tag.
     */
    public void applyDiscount(CartRuleCore.CartRule rule) {
        HashMap<String, String> arguments = new HashMap<>();

        arguments.put("discount_name", rule.code);

        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "add_discount", arguments);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String tag, String response) {
        if (!super.onWebServiceResponse(success, requestTag, tag, response)) {
            return false;
        }
        switch (tag) {
            case "add_discount":
                handleAddDiscountResponse(response);
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.common_recycler_view);

        // Restores only when the static copy is gone, so a live static response is never replaced
        // by the saved one.
        if (savedInstanceState != null && cartRulesResponse == null) {
            cartRulesResponse = ToolsCore.jsonDecode(savedInstanceState.getString("response"), CartRuleCore.GetCustomerCartRulesResponse.class);
        }

        applyTitle();

        bindViews();

        setupList();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("response", ToolsCore.jsonEncode(cartRulesResponse));
    }

}
