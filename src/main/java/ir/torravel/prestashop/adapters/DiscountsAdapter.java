/*
 * Lists the cart rules given to DiscountsActivity, one card per rule. Each card shows translated
 * captions, the rule's code, name, quantity, value, minimum, expiry and an optional gift product.
 * The RecyclerView callbacks forward to inflateItem and bindItem. Pressing Use hands the rule back
 * to the activity's applyDiscount. Tapping a visible gift product asks the activity to open that
 * product's page. The adapter keeps no state beyond the rule list, the activity and a precomputed
 * padding. Every caption goes through Tr.trans again on each bind.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.DiscountsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.CartRuleCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class DiscountsAdapter extends RecyclerView.Adapter<DiscountsAdapter.DiscountViewHolder> {
    private final ArrayList<CartRuleCore.CartRule> rules;
    private DiscountsActivity activity;
    /**
     * Computed once, through ToolsCore.dpToPx, when the adapter is built; field initializers run
     * before the constructor body. It is reused as the left and right padding of every Use button.
     */
    private final int padding = ToolsCore.dpToPx(8);

    class DiscountViewHolder extends RecyclerView.ViewHolder {
        CustomButton useButton;
        TextView codeLabel;
        TextView nameLabel;
        TextView name;
        TextView quantityLabel;
        TextView quantity;
        TextView valueLabel;
        TextView value;
        TextView minimumLabel;
        TextView minimum;
        TextView dateToLabel;
        TextView dateTo;
        TextView giftLabel;
        TextView gift;

        DiscountViewHolder(View itemView) {
            super(itemView);
            useButton = itemView.findViewById(R.id.discountItemButtonUse);
            codeLabel = itemView.findViewById(R.id.discountItemLabelCode);
            nameLabel = itemView.findViewById(R.id.discountItemLabelNameLabel);
            name = itemView.findViewById(R.id.discountItemLabelName);
            quantityLabel = itemView.findViewById(R.id.discountItemLabelQuantityLabel);
            quantity = itemView.findViewById(R.id.discountItemLabelQuantity);
            valueLabel = itemView.findViewById(R.id.discountItemLabelValueLabel);
            value = itemView.findViewById(R.id.discountItemLabelValue);
            minimumLabel = itemView.findViewById(R.id.discountItemLabelMinimumLabel);
            minimum = itemView.findViewById(R.id.discountItemLabelMinimum);
            dateToLabel = itemView.findViewById(R.id.discountItemLabelDateToLabel);
            dateTo = itemView.findViewById(R.id.discountItemLabelDateTo);
            giftLabel = itemView.findViewById(R.id.discountItemLabelGiftProductLabel);
            gift = itemView.findViewById(R.id.discountItemLabelGiftProduct);
        }
    }

    public DiscountsAdapter(DiscountsActivity activity, ArrayList<CartRuleCore.CartRule> rules) {
        this.activity = activity;
        this.rules = rules;
    }

    @Override
    public DiscountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }
    @Override
    public void onBindViewHolder(DiscountViewHolder holder, int position) {
        bindItem(holder, position);
    }
    @Override
    public int getItemCount() {
        return rules.size();
    }
    /**
     * Ids are just positions, so an item's id changes whenever rules before it are added or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public DiscountViewHolder inflateItem(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.discount_item, parent, false);
        return new DiscountViewHolder(view);
    }
    /**
     * Every text view is written on each bind, so a recycled holder never keeps another rule's
     * values.
     */
    public void bindItem(DiscountViewHolder holder, int position) {
        CartRuleCore.CartRule rule = rules.get(position);
        HomeLayoutRenderer.setTextAndStyle(holder.codeLabel, rule.code);
        HomeLayoutRenderer.setTextAndStyle(holder.nameLabel, Tr.trans("Description"));
        HomeLayoutRenderer.setTextAndStyle(holder.name, rule.name);
        HomeLayoutRenderer.setTextAndStyle(holder.quantityLabel, Tr.trans("Quantity"));
        HomeLayoutRenderer.setTextAndStyle(holder.quantity, String.valueOf(rule.quantity_for_user));
        HomeLayoutRenderer.setTextAndStyle(holder.valueLabel, Tr.trans("Value"));
        HomeLayoutRenderer.setTextAndStyle(holder.value, rule.discount_value);
        HomeLayoutRenderer.setTextAndStyle(holder.minimumLabel, Tr.trans("Minimum"));
        HomeLayoutRenderer.setTextAndStyle(holder.minimum, rule.discount_minimum);
        HomeLayoutRenderer.setTextAndStyle(holder.dateToLabel, Tr.trans("Expiration date"));
        HomeLayoutRenderer.setTextAndStyle(holder.dateTo, rule.date_to_display);

        // The gift row appears only when there is both a positive product id and a non-empty name.
        // For example, id 12 with name "Mug" shows it, while id 0 or an empty name hides both the
        // label and the value. Both branches set visibility because holders are recycled.
        if (rule.gift_product_id <= 0 || ToolsCore.isNullOrEmpty(rule.gift_product_name)) {
            holder.giftLabel.setVisibility(View.GONE);
            holder.gift.setVisibility(View.GONE);
        }
        else {
            HomeLayoutRenderer.setTextAndStyle(holder.giftLabel, Tr.trans("Gift product:"));
            HomeLayoutRenderer.setTextAndStyle(holder.gift, rule.gift_product_name);
            holder.giftLabel.setVisibility(View.VISIBLE);
            holder.gift.setVisibility(View.VISIBLE);
            // The lambda captures rule, so the tap opens the gift of the rule bound at this
            // moment.
            holder.gift.setOnClickListener((View view) -> onGiftClick(rule, view));
        }

        holder.useButton.setText(Tr.trans("Use"));
        HomeLayoutRenderer.styleDefaultButton(holder.useButton, true);
        // Padding is applied after styling, so these values win over any padding
        // styleDefaultButton may set: 8 dp on each side and none at the top or bottom.
        holder.useButton.setPadding(padding, 0, padding, 0);
        holder.useButton.setOnClickListener((View view) -> onUseClick(rule, view));
    }

    /**
     * Only delegates to the activity; the adapter's own list is not changed when a discount is
     * applied.
     */
    private void onUseClick(CartRuleCore.CartRule rule, View view) {
        activity.applyDiscount(rule);
    }
    private void onGiftClick(CartRuleCore.CartRule rule, View view) {
        // Passes the gift product's id, attribute id and name, all read from the rule captured at
        // bind time.
        activity.openProductPage(rule.gift_product_id, rule.gift_product_id_attribute, rule.gift_product_name);
    }
}
