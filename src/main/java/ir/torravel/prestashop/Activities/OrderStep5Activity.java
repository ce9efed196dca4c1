/*
 * Shows the checkout payment step by turning the static payment-methods response into one tappable
 * card per method. Tapping a card does one of three things: it asks the server to confirm a free
 * order, it opens a yes/no dialog that can send an internal payment request, or it opens the
 * method's URL. Server replies come back through onWebServiceResponse, which routes them by method
 * name to the payment handler or the order-exists handler. The static response must be set before
 * the activity starts, or be restored from saved state, because onCreate renders it and finishes
 * the activity when it is null. Each onResume also asks whether an order already exists for the
 * current cart.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.SimpleResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class OrderStep5Activity extends BaseWebActivity {

    /**
     * Static and package-visible, so it is set before this activity is started; onCreate restores
     * it from saved state only when it is still null.
     */
    static PaymentCore.GetPaymentMethodsResponse response;
    LinearLayout layoutPayments;
    TextView labelPayment, labelTop, labelBottom;

    private void bindViews() {
        labelPayment = findViewById(R.id.orderStep5LabelPaymentTop);
        labelTop = findViewById(R.id.orderStep5LabelStaticTop5);
        labelBottom = findViewById(R.id.orderStep5LabelStaticBottom5);
        layoutPayments = findViewById(R.id.orderStep5PaymentsContainer);
    }

    private void showPayments() {
        // A missing response cannot be rendered, so failure is reported and the activity closes
        // before anything below dereferences it.
        if (response == null) {
            ToolsCore.operationFailed();
            finish();
            return;
        }
        // showTexts also reads response.data, so it has to run after the null check above.
        showTexts();
        if (ToolsCore.isNullOrWhiteSpace(response.data.payment_top)) {
            labelPayment.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(labelPayment, response.data.payment_top);
            labelPayment.setVisibility(View.VISIBLE);
        }
        for (final PaymentCore.Payment payment : response.data.payments) {
            View.OnClickListener listener;
            // Inflated with attachToRoot false so the card gets the container's layout params, and
            // is added explicitly at the end of the loop.
            CardView layoutPayment = (CardView) getLayoutInflater().inflate(R.layout.payment, layoutPayments, false);
            // The free flag is checked first, so a payment with both free and internal set to 1
            // goes to the free-order request; any payment with neither flag set opens its URL.
            if (payment.free == 1)
                listener = v -> OrderStep5Activity.this.confirmFreeOrder(v);
            else if (payment.internal == 1)
                listener = v -> OrderStep5Activity.this.showInternalPaymentDialog(payment, v);
            else
                listener = v -> OrderStep5Activity.this.onPaymentClicked(payment, v);
            layoutPayment.setOnClickListener(listener);

            TextView labelPaymentName = layoutPayment.findViewById(R.id.paymentLabelName);
            labelPaymentName.setText(payment.text);
            labelPaymentName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));

            TextView labelPaymentArrow = layoutPayment.findViewById(R.id.paymentLabelArrow);
            // Picks one of two glyphs by the localization's is_rtl flag, so the arrow points the
            // right way for the reading direction.
            labelPaymentArrow.setText(G.getLocalization().is_rtl == 1 ? "\ue80e" : "\ue80f");
            labelPaymentArrow.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));

            ImageView paymentIconImage = layoutPayment.findViewById(R.id.paymentImageView);
            // With no image URL the bundled default icon is used; the same icon also serves as
            // placeholder and error image while a remote image loads.
            if (ToolsCore.isNullOrEmpty(payment.img))
                paymentIconImage.setImageResource(R.mipmap.default_payment_icon);
            else
                ImageLoader.load(this, payment.img, paymentIconImage, R.mipmap.default_payment_icon, R.mipmap.default_payment_icon);

            layoutPayments.addView(layoutPayment);
        }
    }

    private void showTexts() {
        if (ToolsCore.isNullOrWhiteSpace(response.data.static_top_5))
            labelTop.setVisibility(View.GONE);
        else
            HomeLayoutRenderer.applyHtmlTextStyle(this, labelTop, response.data.static_top_5);
        if (ToolsCore.isNullOrWhiteSpace(response.data.static_bottom_5))
            labelBottom.setVisibility(View.GONE);
        else
            HomeLayoutRenderer.applyHtmlTextStyle(this, labelBottom, response.data.static_bottom_5);
    }

    private void confirmFreeOrder(View v) {
        requestFreeOrder();
    }

    private void requestFreeOrder() {
        // Sends no parameters; the reply reaches handlePaymentResponse through the
        // check_free_order case.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "check_free_order", null);
    }

    private void showInternalPaymentDialog(final PaymentCore.Payment payment, View v) {
        // The payment's description is the dialog message; only the lambda leads on to
        // confirmInternalPayment, which sends the payment's module name to the server.
        ToolsCore.showDialogYesNo(
                this,
                payment.description,
                (d, w) -> confirmInternalPayment(payment, d, w),
                payment.button,
                Tr.trans("Choose another method")
        );
    }

    private void confirmInternalPayment(final PaymentCore.Payment payment, DialogInterface dialog, int which) {
        requestInternalPayment(payment.module);
    }

    private void requestInternalPayment(String module) {
        HashMap<String, String> sub = new HashMap<>();
        sub.put("module_name", module);
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "internal_payment", sub);
    }

    /**
     * Shared by the free-order and internal-payment replies; errors can arrive at the envelope
     * level or inside data, and a reply that fails to decode or has null data counts as a failed
     * operation. Success shows the message and calls afterPayment.
     */
    private void handlePaymentResponse(String result) {
        SimpleResponseCore.SimpleResponse paymentResponse = ToolsCore.jsonDecode(result, SimpleResponseCore.SimpleResponse.class);
        if (paymentResponse != null) {
            if (paymentResponse.hasError)
                ToolsCore.displayErrors(this, paymentResponse.errors);
            else if (paymentResponse.data != null) {
                if (paymentResponse.data.hasError)
                    ToolsCore.displayErrors(this, paymentResponse.data.errors);
                else {
                    ToolsCore.displayInfo(paymentResponse.data.message);
                    ToolsCore.afterPayment(this);
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    private void onPaymentClicked(PaymentCore.Payment payment, View view) {
        showExternalPayment(payment.url);
    }

    private void showExternalPayment(String url) {
        // Passes the response's payment_type along with the method's URL and the translated title.
        ToolsCore.openLink(this, url, response.data.payment_type, Tr.trans("Payment"));
    }

    private void requestOrderCheck() {
        HashMap<String, String> sub = new HashMap<>();
        // The cart id is taken from the global cookie at the moment of each check.
        sub.put("id_cart", String.valueOf(G.getCookie().id_cart));
        // Uses plain sendRequest, not the WithProgress variant used for the payment requests.
        pendingRequest = WebRequestHelper.sendRequest(this, "check_order_exists", sub);
    }

    /**
     * A reply that does not decode is ignored, and only exists == 1 triggers afterPayment; any
     * other value leaves the user on this page.
     */
    private void handleOrderExistsResponse(String result) {
        OrderExistsResponse r = ToolsCore.jsonDecode(result, OrderExistsResponse.class);
        if (r == null)
            return;
        if (r.exists == 1)
            ToolsCore.afterPayment(this);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String method, String result) {
        // When the base class rejects the reply, it is not routed here and false is returned.
        if (!super.onWebServiceResponse(success, requestTag, method, result))
            return false;
        // Method names not listed fall through the switch and still return true.
        switch (method) {
            case "internal_payment":
            case "check_free_order":
                handlePaymentResponse(result);
                break;
            case "check_order_exists":
                handleOrderExistsResponse(result);
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_order_step_5);
        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Payment"));
        // A static value that survived recreation wins over the saved copy; after the process is
        // recreated the static is null, so the JSON string stored by onSaveInstanceState is
        // decoded instead.
        if (savedInstanceState != null && response == null)
            response = ToolsCore.jsonDecode(savedInstanceState.getString("response"), PaymentCore.GetPaymentMethodsResponse.class);
        // Views must be bound before showPayments, because it writes to the labels and the
        // container.
        bindViews();
        showPayments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from an external payment page, so a completed
        // order moves the flow on.
        requestOrderCheck();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the static response as JSON under "response", the key onCreate reads back.
        outState.putString("response", ToolsCore.jsonEncode(response));
    }

    /**
     * Decoded from the check_order_exists reply; only exists equal to 1 is acted on.
     */
    private class OrderExistsResponse extends ResponseCore {
        public byte exists;
    }
}
