/*
 * Shows the user's prepayment wallet: the balance, a list of past activities, and a recharge
 * button that opens a configured category. The data comes from the static prepaymentResponse,
 * which must be set before the activity starts; without it the activity finishes. The public
 * requestPartialPayment and confirmCancelPayment methods are the entry points for paying and
 * cancelling an activity. Paying sends pay_prepayment and passes the returned cart to
 * openOrderStep1. Cancelling asks for confirmation, sends cancel_prepayment, then updates the
 * balance and removes the matching row.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.Prepayment;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.PrepaymentAdapter;

import java.util.HashMap;

public class PrepaymentActivity extends BaseWebActivity {
    /**
     * Not written to instance state in this class; showPrepayment finishes the activity whenever
     * it is null.
     */
    public static Prepayment.PrepaymentResponse prepaymentResponse;
    LinearLayout emptyLayout;
    TextView emptyTextView;
    CustomButton emptyButton, addButton;
    RecyclerView recyclerView;
    TextView textBalance;
    PrepaymentAdapter adapter;

    private void setToolbarTitle() {
        String title = getIntent().getStringExtra("title");
        HomeLayoutRenderer.setupToolbar(this, title);
    }

    private void bindViews() {
        emptyLayout = findViewById(R.id.emptyViewContainer);
        emptyTextView = findViewById(R.id.emptyViewLabel);
        emptyButton = findViewById(R.id.emptyViewButton);
        recyclerView = findViewById(R.id.commonRecyclerView);
        textBalance = findViewById(R.id.prepaymentLabelBalance);
        addButton = findViewById(R.id.prepaymentButtonAdd);

        HomeLayoutRenderer.applyDefaultTextColor(emptyTextView);
        HomeLayoutRenderer.applyDefaultTextColor(textBalance);
        // The empty-state button is always hidden on this screen; only its label shows.
        emptyButton.setVisibility(View.GONE);
        addButton.setOnClickListener(this::onAddClicked);
    }

    private void showPrepayment() {
        if (prepaymentResponse == null) {
            PrepaymentActivity.this.finish();
            return;
        }
        emptyTextView.setText(prepaymentResponse.data.empty_message);
        textBalance.setText(prepaymentResponse.data.balance);
        addButton.setText(prepaymentResponse.data.translate("Recharge my wallet"));
        // Recharging needs a positive category id; an id of 0 or less disables the button and is
        // passed to the styling as the disabled state.
        boolean catDefined = prepaymentResponse.data.id_category > 0;
        addButton.setEnabled(catDefined);
        HomeLayoutRenderer.styleDefaultButton(addButton, catDefined);

        // A null or empty activity list shows the empty state, and in that case the adapter is
        // never created.
        if (prepaymentResponse.data.activities == null || prepaymentResponse.data.activities.size() == 0)
            showEmptyState();
        else
            setupList();
    }

    private void setupList() {
        // The adapter receives prepaymentResponse.data; removeActivity later edits data.activities
        // and notifies the adapter by the same index.
        adapter = new PrepaymentAdapter(this, prepaymentResponse.data);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    private void onAddClicked(View view) {
        openCategoryPage();
    }

    private void openCategoryPage() {
        // Guards against a null response, since this can run from a click after the screen is
        // built.
        if (prepaymentResponse != null)
            ToolsCore.gotoCategoryPage(this, prepaymentResponse.data.id_category, prepaymentResponse.data.name_category);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String method, String result) {
        // When the base class rejects the reply, routing stops and false is returned.
        if (!super.onWebServiceResponse(success, requestTag, method, result))
            return false;
        switch (method) {
            case "pay_prepayment":
                handlePayPrepaymentResponse(result);
                break;
            case "cancel_prepayment":
                handleCancelResponse(result);
                break;
        }
        return true;
    }

    /**
     * Errors can come at the envelope level or inside data; on success the server's message is
     * shown, and the returned activity id and balance drive removeActivity.
     */
    private void handleCancelResponse(String result) {
        Prepayment.PrepaymentCancelResponse response = ToolsCore.jsonDecode(result, Prepayment.PrepaymentCancelResponse.class);
        if (response != null) {
            if (response.hasError)
                ToolsCore.displayErrors(this, response.errors);
            else if (response.data != null) {
                if (response.data.hasError)
                    ToolsCore.displayErrors(this, response.data.errors);
                else {
                    ToolsCore.displayInfo(response.data.message);
                    removeActivity(response.data.id_prepayment_last_activities, response.data.balance);
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    /**
     * The balance is set before the search, so it updates even when no row matches. The search
     * finds the first activity with the given id. For example, with ids [7, 9, 12], cancelling 9
     * gives index 1, which is removed and notified, leaving [7, 12]; removing the last row
     * switches to the empty state.
     */
    private void removeActivity(int id, String balance) {
        textBalance.setText(balance);
        int activityIndex = -1;
        for (int i = 0; i < prepaymentResponse.data.activities.size(); i++) {
            if (prepaymentResponse.data.activities.get(i).id_prepayment_last_activities != id)
                continue;
            activityIndex = i;
            break;
        }
        if (activityIndex == -1)
            return;
        prepaymentResponse.data.activities.remove(activityIndex);
        adapter.notifyItemRemoved(activityIndex);
        if (prepaymentResponse.data.activities.size() == 0)
            showEmptyState();
    }

    /**
     * The reply is decoded as a cart response and, once neither error level is set, handed to
     * openOrderStep1.
     */
    private void handlePayPrepaymentResponse(String result) {
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(result, OrderCore.GetCartResponse.class);
        if (response != null) {
            if (response.hasError)
                ToolsCore.displayErrors(this, response.errors);
            else if (response.data != null) {
                if (response.data.hasError)
                    ToolsCore.displayErrors(this, response.data.errors);
                else {
                    openOrderStep1(response);
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    /**
     * Sends the activity id under id_partial; the reply is handled by handlePayPrepaymentResponse.
     */
    public void requestPartialPayment(int id) {
        HashMap<String, String> sub = new HashMap<>();
        sub.put("id_partial", String.valueOf(id));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "pay_prepayment", sub);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_prepayment);
        setToolbarTitle();
        bindViews();
        showPrepayment();
    }

    /**
     * Shows the translated question; only confirming leads to requestCancelPayment with this id.
     */
    public void confirmCancelPayment(int id) {
        ToolsCore.showDialogYesNo(this, prepaymentResponse.data.translate("Cancel partial payment?"),
                (d, w) -> requestCancelPayment(id, d, w)
        );
    }

    private void requestCancelPayment(int id, DialogInterface dialog, int which) {
        HashMap<String, String> sub = new HashMap<>();
        // The key matches the id field that removeActivity searches for when the reply comes back.
        sub.put("id_prepayment_last_activities", String.valueOf(id));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "cancel_prepayment", sub);
    }
}
