/*
 * Shows the orders that earned loyalty points, one row per entry of data.orders, using the same
 * label/value layout as the discount list. OrderHolder looks up the row views once, and bindOrder
 * fills them with translated labels and the order's values.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Modules.Loyalty;
import ir.torravel.prestashop.R;

public class LoyaltyOrderAdapter extends RecyclerView.Adapter<LoyaltyOrderAdapter.OrderHolder> {

    /**
     * Holds the order list and the translations used for the labels.
     */
    private Loyalty.GetLoyaltyData data;

    @Override public int getItemCount() {
        // Reads data.orders directly, so data and its orders list must be non-null before the
        // adapter is attached or setData is called.
        return data.orders.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.loyalty_order_item, parent, false);
        return new OrderHolder(v);
    }

    @Override public void onBindViewHolder(OrderHolder holder, int position) {
        bindOrder(holder, position);
    }

    /**
     * Swaps in new data and asks the RecyclerView to rebind all rows.
     */
    public void setData(Loyalty.GetLoyaltyData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Data is stored as given; nothing is drawn until the RecyclerView asks for a count.
     */
    public LoyaltyOrderAdapter(Loyalty.GetLoyaltyData data) {
        this.data = data;
    }

    /**
     * Every view is set on each bind, so a reused holder never keeps a previous order's text.
     */
    public void bindOrder(OrderHolder holder, int position) {
        final Loyalty.Order order = data.orders.get(position);
        HomeLayoutRenderer.setTextAndStyle(holder.orderLabel, data.translate("Order"));
        HomeLayoutRenderer.setTextAndStyle(holder.order, order.order);
        HomeLayoutRenderer.setTextAndStyle(holder.dateLabel, data.translate("Date"));
        HomeLayoutRenderer.setTextAndStyle(holder.date, order.date_display);
        HomeLayoutRenderer.setTextAndStyle(holder.pointsLabel, data.translate("Points"));
        // points goes through String.valueOf, so it shows as its plain value with no formatting.
        HomeLayoutRenderer.setTextAndStyle(holder.points, String.valueOf(order.points));
        HomeLayoutRenderer.setTextAndStyle(holder.statusLabel, data.translate("Points Status"));
        HomeLayoutRenderer.setTextAndStyle(holder.status, order.state);
    }

    /**
     * Caches the four label/value pairs of one row so lookups happen once per inflated row.
     */
    class OrderHolder extends RecyclerView.ViewHolder {
        TextView orderLabel;
        TextView order;

        TextView dateLabel;
        TextView date;

        TextView pointsLabel;
        TextView points;

        TextView statusLabel;
        TextView status;

        OrderHolder(View itemView) {
            super(itemView);

            orderLabel = itemView.findViewById(R.id.loyaltyOrderLabelOrderLabel);
            order = itemView.findViewById(R.id.loyaltyOrderLabelOrder);

            dateLabel = itemView.findViewById(R.id.loyaltyOrderLabelDateLabel);
            date = itemView.findViewById(R.id.loyaltyOrderLabelDate);

            pointsLabel = itemView.findViewById(R.id.loyaltyOrderLabelPointsLabel);
            points = itemView.findViewById(R.id.loyaltyOrderLabelPoints);

            statusLabel = itemView.findViewById(R.id.loyaltyOrderLabelStateLabel);
            status = itemView.findViewById(R.id.loyaltyOrderLabelState);
        }
    }
}
