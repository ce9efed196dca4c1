/*
 * Displays a customer's past orders as RecyclerView rows built from the order_item layout. The
 * constructor takes the order list and two shop-wide settings from a single response object.
 * onCreateViewHolder and onBindViewHolder hand off to inflateViewHolder and bindItem, which fill
 * each row and show or hide its payment, download and action sections. Button taps go back to the
 * owning OrderHistoryActivity (detail request, reorder) or to ToolsCore.openLink for a checkout
 * link. Each tap carries the order model captured when the row was last bound.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.OrderHistoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.OrderHistoryViewHolder> {

    /**
     * Every row action goes to this activity; the adapter keeps it for its whole lifetime.
     */
    private OrderHistoryActivity activity;
    /**
     * The same list object as in the response, not a copy, so changes to that list show up here
     * once the adapter is notified.
     */
    private final ArrayList<OrderHistoryCore.OrderHistory> orders;
    private boolean reorderingAllowed;
    /**
     * Handed unchanged to ToolsCore.openLink when a checkout button is tapped; the adapter itself
     * never reads it.
     */
    private byte paymentType;

    public OrderHistoryAdapter(OrderHistoryActivity activity, OrderHistoryCore.GetCustomerOrdersData ordersData) {
        this.activity = activity;
        orders = ordersData.orders;
        // The response carries this flag as an integer, and only exactly 1 enables reordering.
        // With 0 or any other value, bindItem falls back to the checkout-or-nothing choice.
        reorderingAllowed = ordersData.reorderingAllowed == 1;
        paymentType = ordersData.payment_type;
    }

    /**
     * The view argument is unused. The order id comes from the model captured at bind time, and
     * the listener is replaced on every bind, so it always matches the row's current content.
     */
    private void onDetailsClick(OrderHistoryCore.OrderHistory orderHistory, View view) {
        activity.requestOrderDetail(orderHistory.id_order);
    }

    /**
     * Opens the order's payment_url with the shop-wide paymentType and a translated "Checkout"
     * title.
     */
    private void onCheckoutClick(OrderHistoryCore.OrderHistory orderHistory, View view) {
        ToolsCore.openLink(activity, orderHistory.payment_url, paymentType, Tr.trans("Checkout"));
    }

    private void onReorderClick(OrderHistoryCore.OrderHistory orderHistory, View view) {
        activity.reorder(orderHistory.id_order);
    }

    /**
     * Download taps send the same order-detail request as the details button.
     */
    private void onDownloadClick(OrderHistoryCore.OrderHistory orderHistory, View view) {
        activity.requestOrderDetail(orderHistory.id_order);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so RecyclerView never calls bindItem and orders.get is
        // never reached.
        return orders == null ? 0 : orders.size();
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids follow row positions rather than particular
        // orders.
        return i;
    }

    public OrderHistoryViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_item, viewGroup, false);
        return new OrderHistoryViewHolder(v);
    }

    public void bindItem(OrderHistoryViewHolder viewHolder, int i) {
        final OrderHistoryCore.OrderHistory itemModel = orders.get(i);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.referenceLabel, itemModel.reference);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.dateAddLabel, itemModel.date_add_display);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.totalPaidCaption, Tr.trans("Total paid"));
        HomeLayoutRenderer.setTextAndStyle(viewHolder.totalPaidLabel, itemModel.total_paid_display);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.orderStateCaption, Tr.trans("Order state"));
        viewHolder.orderStateLabel.setText(itemModel.order_state);
        viewHolder.orderStateLabel.setBackground(HomeLayoutRenderer.buildBackground(itemModel.order_state_color_bg));
        viewHolder.orderStateLabel.setTextColor(ToolsCore.fromHtml(itemModel.order_state_color_fg));
        // Holders are recycled, so the payment section is set explicitly to GONE or VISIBLE on
        // every bind. Otherwise a row could keep the visibility left by a previous order.
        if (ToolsCore.isNullOrEmpty(itemModel.payment)) {
            viewHolder.paymentContainer.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(viewHolder.paymentCaption, Tr.trans("Payment method"));
            HomeLayoutRenderer.setTextAndStyle(viewHolder.paymentLabel, itemModel.payment);
            viewHolder.paymentContainer.setVisibility(View.VISIBLE);
        }
        // The download section needs both has_download == 1 and a non-empty download_display. A
        // flag of 1 with an empty text still hides it.
        if (itemModel.has_download == 1 && !ToolsCore.isNullOrEmpty(itemModel.download_display)) {
            HomeLayoutRenderer.setTextAndStyle(viewHolder.downloadLabel, itemModel.download_display);
            HomeLayoutRenderer.styleIconButton(viewHolder.downloadButton, true);
            viewHolder.downloadButton.setOnClickListener(view -> onDownloadClick(itemModel, view));
            viewHolder.downloadContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.downloadContainer.setVisibility(View.GONE);
        }
        // The one reorderButton serves three cases. If reordering is allowed it becomes Reorder.
        // Otherwise a non-empty payment_url makes it Checkout. With neither, the button and its
        // spacer are hidden. The listener is reassigned each time, so a recycled row never keeps
        // the other action.
        if (reorderingAllowed) {
            // The icon glyph depends on whether the localization is right-to-left.
            viewHolder.reorderButton.setTexts(Tr.trans("Reorder"), G.getLocalization().is_rtl == 1 ? "\ue817" : "\ue819");
            HomeLayoutRenderer.styleDefaultButton(viewHolder.reorderButton, true);
            viewHolder.reorderButton.setOnClickListener(view -> onReorderClick(itemModel, view));
            viewHolder.reorderButton.setVisibility(View.VISIBLE);
            viewHolder.space.setVisibility(View.VISIBLE);
        } else if (ToolsCore.isNullOrEmpty(itemModel.payment_url)) {
            // The spacer is hidden together with the button, so no empty gap is left next to the
            // details button.
            viewHolder.reorderButton.setVisibility(View.GONE);
            viewHolder.space.setVisibility(View.GONE);
        } else {
            // Checkout reuses the reorder button view with a different label, icon and listener.
            viewHolder.reorderButton.setTexts(Tr.trans("Checkout"), "\ue81b");
            HomeLayoutRenderer.styleDefaultButton(viewHolder.reorderButton, true);
            viewHolder.reorderButton.setOnClickListener(view -> onCheckoutClick(itemModel, view));
            viewHolder.reorderButton.setVisibility(View.VISIBLE);
            viewHolder.space.setVisibility(View.VISIBLE);
        }
        // The details button is shown on every row, and its icon glyph is chosen by the RTL
        // setting.
        viewHolder.detailsButton.setTexts(Tr.trans("Order detail"), G.getLocalization().is_rtl == 1 ? "\ue80e" : "\ue80f");
        HomeLayoutRenderer.styleDefaultButton(viewHolder.detailsButton, true);
        viewHolder.detailsButton.updateLayoutDirection();
        viewHolder.detailsButton.setOnClickListener(view -> onDetailsClick(itemModel, view));
    }

    @Override
    public OrderHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(OrderHistoryViewHolder viewHolder, int i) {
        bindItem(viewHolder, i);
    }

    class OrderHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView referenceLabel;
        TextView dateAddLabel;
        TextView totalPaidCaption;
        TextView totalPaidLabel;
        TextView paymentCaption;
        TextView paymentLabel;
        TextView orderStateCaption;
        TextView orderStateLabel;
        TextView downloadLabel;
        CustomButton downloadButton;
        CustomButton reorderButton;
        CustomButton detailsButton;
        View space;
        View paymentContainer;
        View downloadContainer;

        OrderHistoryViewHolder(View v) {
            super(v);
            referenceLabel = v.findViewById(R.id.orderItemLabelReference);
            dateAddLabel = v.findViewById(R.id.orderItemLabelDateAdd);
            totalPaidCaption = v.findViewById(R.id.orderItemLabelTotalPaidLabel);
            totalPaidLabel = v.findViewById(R.id.orderItemLabelTotalPaid);
            paymentCaption = v.findViewById(R.id.orderItemLabelPaymentLabel);
            paymentLabel = v.findViewById(R.id.orderItemLabelPayment);
            orderStateCaption = v.findViewById(R.id.orderItemLabelOrderStateLabel);
            orderStateLabel = v.findViewById(R.id.orderItemLabelOrderState);
            downloadLabel = v.findViewById(R.id.orderItemLabelDownload);
            downloadButton = v.findViewById(R.id.orderItemButtonDownload);
            reorderButton = v.findViewById(R.id.orderItemButtonReorder);
            detailsButton = v.findViewById(R.id.orderItemButtonDetails);
            space = v.findViewById(R.id.orderItemSpace);
            paymentContainer = v.findViewById(R.id.orderItemPaymentContainer);
            downloadContainer = v.findViewById(R.id.orderItemDownloadContainer);
        }
    }
}
