/*
 * Shows the customer's past orders from the static orderHistory response and handles two actions
 * started from that list. requestOrderDetail and reorder send requests with a progress indicator;
 * their replies come back through onWebServiceResponse, matched by the same tag strings. A valid
 * detail reply opens OrderDetailActivity with the raw JSON, and a valid reorder reply goes to
 * openOrderStep1.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import ir.torravel.prestashop.adapters.OrderHistoryAdapter;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderDetailCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderHistoryCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class OrderHistoryActivity extends BaseWebActivity
{
    /**
     * Static and never assigned in this class; it must be set before this activity starts, or the
     * activity finishes at once.
     */
    public static OrderHistoryCore.GetCustomerOrdersResponse orderHistory;

    RecyclerView ordersView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.common_recycler_view);
        readTitle();
        bindViews();
        showOrders();
    }

    private void readTitle()
    {
        Intent intent = getIntent();
        // With no intent the toolbar is left without a title.
        if (intent == null)
            return;
        String title = intent.getStringExtra("title");
        HomeLayoutRenderer.setupToolbar(this, title);
    }

    private void bindViews()
    {
        ordersView = findViewById(R.id.commonRecyclerView);
    }

    private void showOrders()
    {
        if (orderHistory == null)
        {
            finish();
            return;
        }

        // An empty or missing order list leaves the recycler without an adapter, so the screen
        // stays blank.
        if (orderHistory.data.orders == null || orderHistory.data.orders.size() == 0)
            return;

        OrderHistoryAdapter componentAdapter = new OrderHistoryAdapter(this, orderHistory.data);
        ordersView.setAdapter(componentAdapter);
        ordersView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String tag, String responseStr)
    {
        if (!super.onWebServiceResponse(success, requestTag, tag, responseStr))
            return false;

        switch (tag)
        {
            case "get_order_detail":
                handleOrderDetailResponse(responseStr);
                break;
            case "reorder":
                handleReorderResponse(responseStr);
                break;
        }

        return true;
    }

    private void handleOrderDetailResponse(String responseStr)
    {
        // Errors are checked at two levels: the outer response, then its data. A missing response
        // or data shows a generic failure; a flagged error at either level shows its error list.
        OrderDetailCore.GetOrderDetailResponse response = ToolsCore.jsonDecode(responseStr, OrderDetailCore.GetOrderDetailResponse.class);
        if (response == null)
        {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else
        {
            if (response.data == null)
            {
                ToolsCore.operationFailed();
                return;
            }
            if (response.data.hasError)
                ToolsCore.displayErrors(this, response.data.errors);
            else
            {
                // We are ok.
                Intent intent = new Intent(this, OrderDetailActivity.class);
                // The undecoded JSON string is passed on, so OrderDetailActivity decodes it
                // itself.
                intent.putExtra("jsonGetOrderDetailResponse", responseStr);
                startActivity(intent);
            }
        }
    }

    private void handleReorderResponse(String responseStr)
    {
        // Same two-level validation as the order detail reply; only a reply passing both levels
        // reaches openOrderStep1.
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(responseStr, OrderCore.GetCartResponse.class);
        if (response == null)
        {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError)
            ToolsCore.displayErrors(this, response.errors);
        else
        {
            if (response.data == null)
            {
                ToolsCore.operationFailed();
                return;
            }
            if (response.data.hasError)
                ToolsCore.displayErrors(this, response.data.errors);
            else
            {
                // We are ok.
                openOrderStep1(response);
            }
        }
    }

    //region Miscellaneous

    public void requestOrderDetail(int orderId)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_order", String.valueOf(orderId));
        // Sent with G.backToAppAction alongside the order id; for example, order 42 is sent as
        // id_order "42".
        params.put("back_to_app_action", G.backToAppAction);
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_order_detail", params);
    }

    public void reorder(int orderId)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_order", String.valueOf(orderId));
        // Sends only the order id; the reply is handled under the "reorder" tag.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "reorder", params);
    }

    //endregion
}
