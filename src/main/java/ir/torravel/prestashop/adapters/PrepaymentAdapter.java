/*
 * Lists prepayment account activity in a RecyclerView, one row for each entry of data.activities.
 * Every caption is translated through data.translate, and each row shows operation, reference,
 * date, price, credits and status text. Only partial rows get Pay and Cancel buttons. Those
 * buttons pass the row's partial id or activity id to PrepaymentActivity, which carries out the
 * request or confirmation.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.PrepaymentActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Modules.Prepayment;
import ir.torravel.prestashop.R;

public class PrepaymentAdapter extends RecyclerView.Adapter<PrepaymentAdapter.PrepaymentViewHolder> {

    private PrepaymentActivity activity;
    /**
     * This one object provides both the row list and the caption translations for every bind.
     */
    private Prepayment.PrepaymentData data;

    public PrepaymentAdapter(PrepaymentActivity activity, Prepayment.PrepaymentData data) {
        this.activity = activity;
        this.data = data;
    }

    private void onCancelClick(final Prepayment.LastActivity lastActivity, View view) {
        // Cancel identifies the row by id_prepayment_last_activities, while pay uses id_partial,
        // so the two buttons use different keys of the same row.
        activity.confirmCancelPayment(lastActivity.id_prepayment_last_activities);
    }

    private void onPayClick(final Prepayment.LastActivity lastActivity, View view) {
        activity.requestPartialPayment(lastActivity.id_partial);
    }

    @Override
    public int getItemCount() {
        // The count is read directly from data.activities, so that list must exist before the
        // adapter is attached.
        return data.activities.size();
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids move when rows are inserted or removed.
        return i;
    }

    public PrepaymentViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prepayment_last_activity_item, viewGroup, false);
        return new PrepaymentViewHolder(v);
    }

    public void bindItem(PrepaymentViewHolder viewHolder, int i) {
        final Prepayment.LastActivity itemModel = data.activities.get(i);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.operationCaption, data.translate("Operation"));
        HomeLayoutRenderer.setTextAndStyle(viewHolder.operationLabel, itemModel.operation);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.referenceCaption, data.translate("Reference"));
        HomeLayoutRenderer.setTextAndStyle(viewHolder.referenceLabel, itemModel.reference);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.dateCaption, data.translate("Date"));
        HomeLayoutRenderer.setTextAndStyle(viewHolder.dateLabel, itemModel.date_add_display);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.priceCaption, data.translate("Order price"));
        HomeLayoutRenderer.setTextAndStyle(viewHolder.priceLabel, itemModel.price_display);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.creditsCaption, data.translate("Credits"));
        HomeLayoutRenderer.setTextAndStyle(viewHolder.creditsLabel, itemModel.credits_display);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.statusCaption, data.translate("Status"));
        HomeLayoutRenderer.setTextAndStyle(viewHolder.statusLabel, itemModel.status);
        // Only is_partial == 0 hides the buttons; any other value, such as 1 or 2, shows them.
        if (itemModel.is_partial == 0) {
            viewHolder.payButton.setVisibility(View.GONE);
            viewHolder.cancelButton.setVisibility(View.GONE);
        } else {
            // The pay label comes straight from the row's own pay text. The cancel label goes
            // through data.translate.
            viewHolder.payButton.setTexts(itemModel.pay, "\ue802");
            viewHolder.cancelButton.setTexts(data.translate("Cancel"), "\ue807");
            HomeLayoutRenderer.styleDefaultButton(viewHolder.payButton, true);
            HomeLayoutRenderer.styleDefaultButton(viewHolder.cancelButton, true);
            // Listeners are set on every bind, so each captures the model of the row as it is now.
            viewHolder.payButton.setOnClickListener(view -> onPayClick(itemModel, view));
            viewHolder.cancelButton.setOnClickListener(view -> onCancelClick(itemModel, view));
            // a recycled holder may have had its buttons hidden by a non-partial row
            viewHolder.payButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public PrepaymentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(PrepaymentViewHolder viewHolder, int i) {
        bindItem(viewHolder, i);
    }

    class PrepaymentViewHolder extends RecyclerView.ViewHolder {
        TextView operationCaption;
        TextView operationLabel;
        TextView referenceCaption;
        TextView referenceLabel;
        TextView dateCaption;
        TextView dateLabel;
        TextView priceCaption;
        TextView priceLabel;
        TextView creditsCaption;
        TextView creditsLabel;
        TextView statusCaption;
        TextView statusLabel;
        CustomButton payButton;
        CustomButton cancelButton;

        PrepaymentViewHolder(View v) {
            super(v);
            operationCaption = v.findViewById(R.id.prepaymentItemLabelOperationLabel);
            operationLabel = v.findViewById(R.id.prepaymentItemLabelOperation);
            referenceCaption = v.findViewById(R.id.prepaymentItemLabelReferenceLabel);
            referenceLabel = v.findViewById(R.id.prepaymentItemLabelReference);
            dateCaption = v.findViewById(R.id.prepaymentItemLabelDateLabel);
            dateLabel = v.findViewById(R.id.prepaymentItemLabelDate);
            priceCaption = v.findViewById(R.id.prepaymentItemLabelPriceLabel);
            priceLabel = v.findViewById(R.id.prepaymentItemLabelPrice);
            creditsCaption = v.findViewById(R.id.prepaymentItemLabelCreditsLabel);
            creditsLabel = v.findViewById(R.id.prepaymentItemLabelCredits);
            statusCaption = v.findViewById(R.id.prepaymentItemLabelStatusLabel);
            statusLabel = v.findViewById(R.id.prepaymentItemLabelStatus);
            payButton = v.findViewById(R.id.prepaymentItemButtonPay);
            cancelButton = v.findViewById(R.id.prepaymentItemButtonCancel);
        }
    }
}
