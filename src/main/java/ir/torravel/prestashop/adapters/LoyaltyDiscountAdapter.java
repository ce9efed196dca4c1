/*
 * Shows a list of loyalty discount vouchers in a RecyclerView, one card per entry of
 * data.discounts. onCreateViewHolder inflates a card, DiscountHolder looks up its views once, and
 * bindDiscount fills them for a position: label texts come from data.translate and values from the
 * discount. setData swaps the whole data object and redraws every row. Each card's Details button
 * opens an OK dialog on the owning activity with that discount's details text.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.LoyaltyActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.Loyalty;
import ir.torravel.prestashop.R;

public class LoyaltyDiscountAdapter extends RecyclerView.Adapter<LoyaltyDiscountAdapter.DiscountHolder> {

    /**
     * Holds both the discount list and the translations used for the labels; may be null until
     * setData supplies it.
     */
    private Loyalty.GetLoyaltyData data;
    /**
     * Context used to show the details dialog.
     */
    private LoyaltyActivity activity;

    /**
     * Returns 0 while data or its discount list is null, so the adapter can be attached to the
     * list before the loyalty data has loaded.
     */
    @Override public int getItemCount() {
        return (data != null && data.discounts != null) ? data.discounts.size() : 0;
    }

    /**
     * Ids are just the row index, so an id follows the position rather than the discount.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public DiscountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.loyalty_discount_item, parent, false);
        return new DiscountHolder(v);
    }

    @Override public void onBindViewHolder(DiscountHolder holder, int position) {
        bindDiscount(holder, position);
    }

    /**
     * Replaces the data and asks the RecyclerView to rebind every row, since no per-item change is
     * reported.
     */
    public void setData(Loyalty.GetLoyaltyData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LoyaltyDiscountAdapter(LoyaltyActivity activity, Loyalty.GetLoyaltyData data) {
        this.data = data;
        this.activity = activity;
    }

    /**
     * Shows the discount's details text in a dialog with an OK button.
     */
    private void showDetails(Loyalty.Discount discount, View v) {
        ToolsCore.showDialogOk(activity, discount.details);
    }

    /**
     * Only called for positions below getItemCount, so data and data.discounts are non-null here.
     * Every view is set on each bind because holders are reused for different positions.
     */
    public void bindDiscount(DiscountHolder holder, int position) {
        final Loyalty.Discount discount = data.discounts.get(position);
        HomeLayoutRenderer.setTextAndStyle(holder.dateAddLabel, data.translate("Created"));
        HomeLayoutRenderer.setTextAndStyle(holder.dateAdd, discount.date_add_display);
        HomeLayoutRenderer.setTextAndStyle(holder.valueLabel, data.translate("Value"));
        HomeLayoutRenderer.setTextAndStyle(holder.value, discount.value);
        HomeLayoutRenderer.setTextAndStyle(holder.codeLabel, data.translate("Code"));
        HomeLayoutRenderer.setTextAndStyle(holder.code, discount.code);
        HomeLayoutRenderer.setTextAndStyle(holder.validFromLabel, data.translate("Valid from"));
        HomeLayoutRenderer.setTextAndStyle(holder.validFrom, discount.date_from_display);
        HomeLayoutRenderer.setTextAndStyle(holder.validUntilLabel, data.translate("Valid until"));
        HomeLayoutRenderer.setTextAndStyle(holder.validUntil, discount.date_to_display);
        HomeLayoutRenderer.setTextAndStyle(holder.statusLabel, data.translate("Status"));
        HomeLayoutRenderer.setTextAndStyle(holder.status, discount.state);

        holder.detailsButton.setText(data.translate("Details"));
        HomeLayoutRenderer.styleDefaultButton(holder.detailsButton, true);
        // The lambda captures this row's discount, so a reused holder gets a new listener pointing
        // at its current discount.
        holder.detailsButton.setOnClickListener(v -> showDetails(discount, v));
    }

    /**
     * Caches each label/value pair and the Details button so the view lookups happen once per
     * inflated card.
     */
    class DiscountHolder extends RecyclerView.ViewHolder {
        TextView dateAddLabel;
        TextView dateAdd;

        TextView valueLabel;
        TextView value;

        TextView codeLabel;
        TextView code;

        TextView validFromLabel;
        TextView validFrom;

        TextView validUntilLabel;
        TextView validUntil;

        TextView statusLabel;
        TextView status;

        CustomButton detailsButton;

        DiscountHolder(View itemView) {
            super(itemView);

            dateAddLabel = itemView.findViewById(R.id.loyaltyDiscountLabelDateAddLabel);
            dateAdd = itemView.findViewById(R.id.loyaltyDiscountLabelDateAdd);

            valueLabel = itemView.findViewById(R.id.loyaltyDiscountLabelValueLabel);
            value = itemView.findViewById(R.id.loyaltyDiscountLabelValue);

            codeLabel = itemView.findViewById(R.id.loyaltyDiscountLabelCodeLabel);
            code = itemView.findViewById(R.id.loyaltyDiscountLabelCode);

            validFromLabel = itemView.findViewById(R.id.loyaltyDiscountLabelDateFromLabel);
            validFrom = itemView.findViewById(R.id.loyaltyDiscountLabelDateFrom);

            validUntilLabel = itemView.findViewById(R.id.loyaltyDiscountLabelDateToLabel);
            validUntil = itemView.findViewById(R.id.loyaltyDiscountLabelDateTo);

            statusLabel = itemView.findViewById(R.id.loyaltyDiscountLabelStateLabel);
            status = itemView.findViewById(R.id.loyaltyDiscountLabelState);

            detailsButton = itemView.findViewById(R.id.loyaltyDiscountButtonDetails);
        }
    }
}
