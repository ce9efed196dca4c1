/*
 * Shows one order's details, decoded from JSON passed in the launching intent, and lets the user
 * post a message about the order or reorder it. onCreate decodes the data into orderData, looks up
 * the fixed views, sets the shared inflater, typeface and margin, then calls populateViews.
 * populateViews runs a fixed sequence of show methods, and each one fills its section from
 * orderData or hides it. The message form and the reorder button send web requests tagged with an
 * action string. Their replies come back through onWebServiceResponse, which picks the handler by
 * that same string, and the spinner-position-to-product map built with the form is read again when
 * a message is sent.
 */
package ir.torravel.prestashop.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderDetailCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every field below holds either a view found once, or state that onCreate sets before
 * populateViews runs, so the show and bind methods can read it without checks of their own.
 */
public class OrderDetailActivity extends BaseWebActivity {

    /**
     * These strings are sent as the request action and also matched in onWebServiceResponse, so
     * each constant must stay identical in both places or its reply will not reach a handler.
     */
    private static final String ACTION_ADD_MESSAGE_TO_ORDER = "add_message_to_order";
    private static final String ACTION_REORDER = "reorder";

    /**
     * Holds only the data part of the decoded response; it is null when decoding returns null, and
     * every show, bind and click method reads it.
     */
    private OrderDetailCore.GetOrderDetailData orderData;

    /**
     * Assigned in onCreate before populateViews; showProducts, showCarriers, buildMessageView and
     * addCustomizations all inflate their cards with it.
     */
    LayoutInflater inflater;

    /**
     * Applied by hand to the TextViews created in code (history cells and customization texts),
     * because those are not inflated from a layout.
     */
    Typeface typeface = null;

    /**
     * Eight dp converted to pixels in onCreate; used as the top and start margin of each history
     * table cell.
     */
    int margin;

    TextView referenceLabel;
    TextView dateAddLabel;
    TextView carrierLabelView;
    TextView carrierView;
    TextView paymentLabelView;
    TextView paymentView;

    /**
     * Shown only when the order has an invoice with a non-empty URL, otherwise set to GONE in
     * populateViews.
     */
    CustomButton invoiceButton;

    /**
     * Hidden by showReorder when reordering is not allowed; otherwise a click starts the reorder
     * request.
     */
    CustomButton reorderButton;

    LinearLayout productsContainer;

    TextView totalProductsNoTaxLabel;
    TextView totalProductsNoTaxDisplay;
    TextView totalProductsLabel;
    TextView totalProductsDisplay;
    TextView totalDiscountsLabel;
    TextView totalDiscountsDisplay;
    TextView totalWrappingLabel;
    TextView totalWrappingDisplay;
    TextView shippingLabelView;
    TextView shippingDisplayView;
    TextView totalLabelView;
    TextView totalDisplayView;

    /**
     * Receives one card per existing message, and later the card for a newly sent message in
     * handleAddMessageResponse.
     */
    LinearLayout messagesContainer;

    /**
     * Found in showMessageForm rather than bindViews; sendMessage reads its selected position, so
     * sending works only after the form has been built.
     */
    Spinner productSpinner;

    /**
     * Also found in showMessageForm; it is cleared after a message is accepted by the server.
     */
    EditText messageTextBox;

    // Maps spinner positions to product ids
    private SparseIntArray productIds = new SparseIntArray();

    /**
     * The steps run in a set order: the order data is decoded, then views are found, then
     * typeface, margin and inflater are set, and only then does populateViews run, because the
     * show methods read all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.activity_order_detail);

        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Order detail"));

        loadOrderData();

        bindViews();
        typeface = HomeLayoutRenderer.loadTypeface(this);
        margin = ToolsCore.dpToPx(8);
        inflater = getLayoutInflater();
        populateViews();
    }

    /**
     * Reads the "jsonGetOrderDetailResponse" string extra and decodes it into a
     * GetOrderDetailResponse, keeping only its data member; the intent must carry that extra for
     * the screen to have anything to show.
     */
    private void loadOrderData() {
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        OrderDetailCore.GetOrderDetailResponse response = ToolsCore.jsonDecode(extras.getString("jsonGetOrderDetailResponse"), OrderDetailCore.GetOrderDetailResponse.class);
        orderData = response == null ? null : response.data;
    }

    /**
     * Looks up the views that are used from more than one place. Section containers and icons used
     * by a single method are found inside that method, and every id must exist in
     * activity_order_detail.
     */
    private void bindViews() {
        referenceLabel = findViewById(R.id.orderDetailLabelReference);
        dateAddLabel = findViewById(R.id.orderDetailLabelDateAdd);
        carrierLabelView = findViewById(R.id.orderDetailLabelCarrierLabel);
        carrierView = findViewById(R.id.orderDetailLabelCarrier);
        paymentLabelView = findViewById(R.id.orderDetailLabelPaymentLabel);
        paymentView = findViewById(R.id.orderDetailLabelPayment);
        invoiceButton = findViewById(R.id.orderDetailButtonInvoice);
        reorderButton = findViewById(R.id.orderDetailButtonReorder);
        productsContainer = findViewById(R.id.orderDetailProductsContainer);
        messagesContainer = findViewById(R.id.orderDetailMessagesContainer);
        totalProductsNoTaxLabel = findViewById(R.id.orderDetailTotalsLabelTotalProductsNoTaxLabel);
        totalProductsNoTaxDisplay = findViewById(R.id.orderDetailTotalsLabelTotalProductsNoTaxDisplay);
        totalProductsLabel = findViewById(R.id.orderDetailTotalsLabelTotalProductsLabel);
        totalProductsDisplay = findViewById(R.id.orderDetailTotalsLabelTotalProductsDisplay);
        totalDiscountsLabel = findViewById(R.id.orderDetailTotalsLabelTotalDiscountsLabel);
        totalDiscountsDisplay = findViewById(R.id.orderDetailTotalsLabelTotalDiscountsDisplay);
        totalWrappingLabel = findViewById(R.id.orderDetailTotalsLabelTotalWrappingLabel);
        totalWrappingDisplay = findViewById(R.id.orderDetailTotalsLabelTotalWrappingDisplay);
        shippingLabelView = findViewById(R.id.orderDetailTotalsLabelTotalShippingLabel);
        shippingDisplayView = findViewById(R.id.orderDetailTotalsLabelTotalShippingDisplay);
        totalLabelView = findViewById(R.id.orderDetailTotalsLabelTotalLabel);
        totalDisplayView = findViewById(R.id.orderDetailTotalsLabelTotalDisplay);
    }

    /**
     * Fills the header fields (reference, date, invoice, carrier, payment), then calls the section
     * methods in a fixed sequence. showMessageForm must run before any send, because it assigns
     * the spinner and the text box.
     */
    private void populateViews() {
        HomeLayoutRenderer.setTextAndStyle(referenceLabel, orderData.reference);
        HomeLayoutRenderer.setTextAndStyle(dateAddLabel, orderData.date_add_display);
        // Both conditions are needed: with has_invoice equal to 1 but an empty invoice_url, the
        // button is hidden, so a click never opens an empty link.
        if (orderData.has_invoice == 1 && !ToolsCore.isNullOrEmpty(orderData.invoice_url)) {
            HomeLayoutRenderer.styleIconButton(invoiceButton, true);
            invoiceButton.setOnClickListener(this::onInvoiceClicked);
        } else {
            invoiceButton.setVisibility(View.GONE);
        }
        // An empty carrier hides the caption, the icon and the value together, so no caption is
        // left without a value.
        if (ToolsCore.isNullOrEmpty(orderData.carrier)) {
            carrierLabelView.setVisibility(View.GONE);
            findViewById(R.id.orderDetailLabelCarrierIcon).setVisibility(View.GONE);
            carrierView.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(carrierLabelView, Tr.trans("Carrier"));
            HomeLayoutRenderer.applyDefaultTextColor(findViewById(R.id.orderDetailLabelCarrierIcon));
            HomeLayoutRenderer.setTextAndStyle(carrierView, orderData.carrier);
        }
        // The payment row has no emptiness check and is always filled, even when payment is empty.
        HomeLayoutRenderer.setTextAndStyle(paymentLabelView, Tr.trans("Payment method"));
        HomeLayoutRenderer.applyDefaultTextColor(findViewById(R.id.orderDetailLabelPaymentIcon));
        HomeLayoutRenderer.setTextAndStyle(paymentView, orderData.payment);
        showRecyclable();
        showGift();
        showHistory();
        showFollowup();
        showAddresses();
        showCheckout();
        showProducts();
        showDiscounts();
        showTotals();
        showCarriers();
        showMessages();
        showMessageForm();
        showReorder();
    }

    /**
     * An empty recyclable text hides the whole recyclable container; otherwise the text and its
     * icon colour are set.
     */
    private void showRecyclable() {
        if (ToolsCore.isNullOrEmpty(orderData.recyclable)) {
            findViewById(R.id.orderDetailAddressRecyclableContainer).setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(findViewById(R.id.orderDetailLabelRecyclable), orderData.recyclable);
            HomeLayoutRenderer.applyDefaultTextColor(findViewById(R.id.orderDetailLabelRecyclableIcon));
        }
    }

    private void showGift() {
        if (ToolsCore.isNullOrEmpty(orderData.gift)) {
            findViewById(R.id.orderDetailAddressGiftContainer).setVisibility(View.GONE);
        } else {
            // Without a gift message only the gift text is shown. With one, the result is gift, a
            // CR LF break, the translated "Message" caption, a colon and the message: gift "Yes"
            // with message "Hi" gives "Yes\r\nMessage: Hi".
            HomeLayoutRenderer.setTextAndStyle(findViewById(R.id.orderDetailLabelGift), ToolsCore.isNullOrEmpty(orderData.gift_message) ? orderData.gift : String.format("%s\r\n%s: %s", orderData.gift, Tr.trans("Message"), orderData.gift_message));
            HomeLayoutRenderer.applyDefaultTextColor(findViewById(R.id.orderDetailLabelGiftIcon));
        }
    }

    /**
     * Hidden when the history list is null or empty. Otherwise the title and the column captions
     * are set, and one TableRow with a date cell and a coloured state cell is appended per entry,
     * in list order.
     */
    private void showHistory() {
        if (orderData.history == null || orderData.history.size() == 0) {
            findViewById(R.id.orderDetailHistoryContainer).setVisibility(View.GONE);
        } else {
            TextView historyTitleLabel = findViewById(R.id.orderDetailLabelHistoryTitle);
            TextView dateLabel = findViewById(R.id.orderDetailLabelDateLabel);
            TextView statusLabel = findViewById(R.id.orderDetailLabelStatusLabel);
            TableLayout historyTable = findViewById(R.id.orderDetailTableHistory);

            HomeLayoutRenderer.setHeadingText(historyTitleLabel, orderData.history_title);
            HomeLayoutRenderer.setTextAndStyle(dateLabel, Tr.trans("Date"));
            HomeLayoutRenderer.setTextAndStyle(statusLabel, Tr.trans("Status"));
            // A single LayoutParams instance is passed to every cell. It gives each cell a top
            // margin and a start margin of margin pixels, with no end or bottom margin.
            TableRow.LayoutParams textViewLayoutParams = new TableRow.LayoutParams();
            textViewLayoutParams.setMargins(0, margin, 0, 0);
            textViewLayoutParams.setMarginStart(margin);

            for (OrderDetailCore.History history : orderData.history) {
                TextView dateView = new TextView(this);
                dateView.setTypeface(typeface);
                dateView.setLayoutParams(textViewLayoutParams);
                HomeLayoutRenderer.setTextAndStyle(dateView, history.date_add_display);

                TextView stateView = new TextView(this);
                stateView.setTypeface(typeface);
                // Padding of 4dp left and right and 2dp top and bottom makes the state background
                // extend past the text on each side.
                stateView.setPadding(ToolsCore.dpToPx(4), ToolsCore.dpToPx(2), ToolsCore.dpToPx(4), ToolsCore.dpToPx(2));
                stateView.setLayoutParams(textViewLayoutParams);

                stateView.setText(history.state);
                // Background and text colours come from the history entry's own colour strings, so
                // each state is coloured by the server data rather than by app configuration.
                stateView.setBackground(HomeLayoutRenderer.buildBackground(history.state_color_bg));
                stateView.setTextColor(ToolsCore.fromHtml(history.state_color_fg));

                TableRow row = new TableRow(this);
                row.addView(dateView);
                row.addView(stateView);

                historyTable.addView(row);
            }
        }
    }

    /**
     * Both the followup text and the URL are required; if either is empty the button is hidden, so
     * it never shows without a link.
     */
    private void showFollowup() {
        CustomButton followupButton = findViewById(R.id.orderDetailButtonFollowup);
        if (ToolsCore.isNullOrEmpty(orderData.followup_text) || ToolsCore.isNullOrEmpty(orderData.followup_url)) {
            followupButton.setVisibility(View.GONE);
        } else {
            followupButton.setTexts(orderData.followup_text, "\ue806");
            HomeLayoutRenderer.styleDefaultButton(followupButton, true);
            followupButton.setOnClickListener(OrderDetailActivity.this::onFollowupClicked);
        }
    }

    /**
     * The delivery address and the invoice address are handled independently; each container is
     * hidden only when its display text is empty, whatever its title holds.
     */
    private void showAddresses() {
        if (ToolsCore.isNullOrEmpty(orderData.address_delivery_display)) {
            findViewById(R.id.orderDetailAddressDeliveryContainer).setVisibility(View.GONE);
        } else {
            TextView deliveryAddressTitleLabel = findViewById(R.id.orderDetailLabelAddressDeliveryTitle);
            TextView deliveryAddressDisplayLabel = findViewById(R.id.orderDetailLabelAddressDeliveryDisplay);
            HomeLayoutRenderer.setHeadingText(deliveryAddressTitleLabel, orderData.address_delivery_title);
            HomeLayoutRenderer.setTextAndStyle(deliveryAddressDisplayLabel, orderData.address_delivery_display);
        }
        if (ToolsCore.isNullOrEmpty(orderData.address_invoice_display)) {
            findViewById(R.id.orderDetailAddressInvoiceContainer).setVisibility(View.GONE);
        } else {
            TextView invoiceAddressTitleLabel = findViewById(R.id.orderDetailLabelAddressInvoiceTitle);
            TextView invoiceAddressDisplayLabel = findViewById(R.id.orderDetailLabelAddressInvoiceDisplay);
            HomeLayoutRenderer.setHeadingText(invoiceAddressTitleLabel, orderData.address_invoice_title);
            HomeLayoutRenderer.setTextAndStyle(invoiceAddressDisplayLabel, orderData.address_invoice_display);
        }
    }

    /**
     * Returns early when there is no checkout data or no payment in it, and leaves the checkout
     * views untouched. The label, the message and the payments container are made visible only on
     * the path below.
     */
    private void showCheckout() {
        if (orderData.checkout_data == null || orderData.checkout_data.payments == null || orderData.checkout_data.payments.size() == 0) {
            return;
        }

        TextView checkoutLabel = findViewById(R.id.orderDetailLabelCheckout);
        HomeLayoutRenderer.setHeadingText(checkoutLabel, Tr.trans("Checkout"));
        checkoutLabel.setVisibility(View.VISIBLE);

        TextView checkoutMessageLabel = findViewById(R.id.orderDetailLabelCheckoutMessage);
        HomeLayoutRenderer.setTextAndStyle(checkoutMessageLabel, orderData.checkout_data.message);
        checkoutMessageLabel.setVisibility(View.VISIBLE);

        LinearLayout paymentsContainer = findViewById(R.id.orderDetailPaymentsContainer);

        for (PaymentCore.Payment payment : orderData.checkout_data.payments) {
            // Inflated with attachToRoot false and added explicitly at the end of the loop. The
            // click lambda captures this payment, so each card opens its own URL.
            CardView paymentItem = (CardView) getLayoutInflater().inflate(R.layout.payment, paymentsContainer, false);
            paymentItem.setOnClickListener(view -> onPaymentClicked(payment, view));

            TextView nameLabel = paymentItem.findViewById(R.id.paymentLabelName);
            nameLabel.setText(payment.text);
            nameLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));

            TextView arrowLabel = paymentItem.findViewById(R.id.paymentLabelArrow);
            // The arrow string depends on the is_rtl flag being exactly 1; any other value picks
            // the second string.
            arrowLabel.setText(G.getLocalization().is_rtl == 1 ? "\ue80e" : "\ue80f");
            arrowLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));

            ImageView imageView = paymentItem.findViewById(R.id.paymentImageView);

            // A non-empty image URL is loaded with the default payment icon passed for both
            // fallback arguments; an empty one sets that icon directly.
            if (!ToolsCore.isNullOrEmpty(payment.img)) {
                ImageLoader.load(this, payment.img, imageView, R.mipmap.default_payment_icon, R.mipmap.default_payment_icon);
            } else {
                imageView.setImageResource(R.mipmap.default_payment_icon);
            }

            paymentsContainer.addView(paymentItem);
        }

        paymentsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Each product can yield up to two cards. With product_quantity 5 and
     * customizationQuantityTotal 2, a customized card shows quantity 2 with
     * customization_total_display, then a plain card shows quantity 3 with total_display. With all
     * 5 customized, normalQuantity is 0 and only the first card is added.
     */
    private void showProducts() {
        HomeLayoutRenderer.setHeadingText(findViewById(R.id.orderDetailLabelCart), Tr.trans("Shopping cart"));

        for (OrderDetailCore.HistoryProduct product : orderData.products) {
            // Customized units get their own card with the customization details
            if (product.isCustomization()) {
                CardView productView = (CardView) inflater.inflate(R.layout.order_detail_product, productsContainer, false);
                bindProduct(productView, product);

                // The customization blocks go into this card's own customization container, which
                // the plain card below hides.
                addCustomizations(productView.findViewById(R.id.orderDetailProductCustomizationContainer), product);

                bindQuantity(productView, product, product.customizationQuantityTotal, product.customization_total_display);

                productsContainer.addView(productView);
            }

            // Remaining non-customized units are shown in a separate card
            int normalQuantity = product.product_quantity - product.customizationQuantityTotal;
            // This test also covers the case where isCustomization() is false: the plain card then
            // carries product_quantity minus customizationQuantityTotal.
            if (normalQuantity > 0) {
                CardView productView = (CardView) inflater.inflate(R.layout.order_detail_product, productsContainer, false);
                productView.findViewById(R.id.orderDetailProductCustomizationContainer).setVisibility(View.GONE);
                bindProduct(productView, product);
                bindQuantity(productView, product, normalQuantity, product.total_display);

                productsContainer.addView(productView);
            }
        }
    }

    /**
     * Hidden when there are no discounts. Otherwise each discount gets a read-only row showing its
     * name and its value text, under the translated "Vouchers" heading.
     */
    private void showDiscounts() {
        if (orderData.discounts == null || orderData.discounts.size() == 0) {
            findViewById(R.id.orderDetailDiscountsContainer).setVisibility(View.GONE);
        } else {
            TextView discountsHeaderLabel = findViewById(R.id.orderDetailLabelDiscountsHeading);
            HomeLayoutRenderer.setHeadingText(discountsHeaderLabel, Tr.trans("Vouchers"));

            ViewGroup discountsInnerContainer = findViewById(R.id.orderDetailDiscountsInnerContainer);

            for (OrderDetailCore.Discount discount : orderData.discounts) {
                ConstraintLayout discountView = (ConstraintLayout) getLayoutInflater().inflate(R.layout.cart_discount_readonly, discountsInnerContainer, false);

                HomeLayoutRenderer.setTextAndStyle(discountView.findViewById(R.id.cartDiscountLabelName), discount.name);
                HomeLayoutRenderer.setTextAndStyle(discountView.findViewById(R.id.cartDiscountLabelPrice), discount.value);

                discountsInnerContainer.addView(discountView);
            }
        }
    }

    /**
     * The tax-free products, discounts and wrapping rows are each hidden as a caption-and-value
     * pair when their display text is empty. The products, shipping and grand total rows are
     * always filled.
     */
    private void showTotals() {
        if (ToolsCore.isNullOrEmpty(orderData.total_products_no_tax_display)) {
            totalProductsNoTaxLabel.setVisibility(View.GONE);
            totalProductsNoTaxDisplay.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(totalProductsNoTaxLabel, orderData.total_products_no_tax_label);
            HomeLayoutRenderer.setTextAndStyle(totalProductsNoTaxDisplay, orderData.total_products_no_tax_display);
        }
        HomeLayoutRenderer.setTextAndStyle(totalProductsLabel, orderData.total_products_label);
        HomeLayoutRenderer.setTextAndStyle(totalProductsDisplay, orderData.total_products_display);

        if (ToolsCore.isNullOrEmpty(orderData.total_discounts_display)) {
            totalDiscountsLabel.setVisibility(View.GONE);
            totalDiscountsDisplay.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(totalDiscountsLabel, orderData.total_discounts_label);
            HomeLayoutRenderer.setTextAndStyle(totalDiscountsDisplay, orderData.total_discounts_display);
        }

        if (ToolsCore.isNullOrEmpty(orderData.total_wrapping_display)) {
            totalWrappingLabel.setVisibility(View.GONE);
            totalWrappingDisplay.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(totalWrappingLabel, orderData.total_wrapping_label);
            HomeLayoutRenderer.setTextAndStyle(totalWrappingDisplay, orderData.total_wrapping_display);
        }

        HomeLayoutRenderer.setTextAndStyle(shippingLabelView, orderData.total_shipping_label);
        HomeLayoutRenderer.setTextAndStyle(shippingDisplayView, orderData.total_shipping_display);
        HomeLayoutRenderer.setTextAndStyle(totalLabelView, orderData.total_price_label);
        HomeLayoutRenderer.setTextAndStyle(totalDisplayView, orderData.total_price_display);
    }

    /**
     * One card per shipping history entry, under the translated "Shipping history" heading; the
     * whole container is hidden when the list is null or empty.
     */
    private void showCarriers() {
        ViewGroup carriersContainer = findViewById(R.id.orderDetailCarriersContainer);

        if (orderData.carriers == null || orderData.carriers.size() == 0) {
            carriersContainer.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setHeadingText(findViewById(R.id.orderDetailLabelShippingHistory), Tr.trans("Shipping history"));

            for (OrderDetailCore.ShippingHistory carrier : orderData.carriers) {
                View carrierView = inflater.inflate(R.layout.order_detail_carrier, carriersContainer, false);

                // This layout reuses message-style ids: the view kept as messageLabel shows the
                // translated "Date" caption, and dateLabel shows the date itself.
                TextView nameLabel = carrierView.findViewById(R.id.orderDetailMessageLabelName);
                TextView messageLabel = carrierView.findViewById(R.id.orderDetailMessageLabelMessage);
                TextView dateLabel = carrierView.findViewById(R.id.orderDetailMessageLabelDateAdd);
                TextView weightLabelLabel = carrierView.findViewById(R.id.orderDetailCarrierLabelWeightLabel);
                TextView weightLabel = carrierView.findViewById(R.id.orderDetailCarrierLabelWeight);
                TextView shippingCostLabelLabel = carrierView.findViewById(R.id.orderDetailCarrierLabelShippingCostLabel);
                TextView shippingCostLabel = carrierView.findViewById(R.id.orderDetailCarrierLabelShippingCost);
                TextView trackingNumberLabelLabel = carrierView.findViewById(R.id.orderDetailCarrierLabelTrackingNumberLabel);
                TextView trackingNumberLabel = carrierView.findViewById(R.id.orderDetailCarrierLabelTrackingNumber);

                HomeLayoutRenderer.setTextAndStyle(nameLabel, carrier.carrier_name);
                HomeLayoutRenderer.setTextAndStyle(messageLabel, Tr.trans("Date"));
                HomeLayoutRenderer.setTextAndStyle(dateLabel, carrier.date_add_display);
                HomeLayoutRenderer.setTextAndStyle(weightLabelLabel, Tr.trans("Weight"));
                HomeLayoutRenderer.setTextAndStyle(weightLabel, carrier.weight_display);
                HomeLayoutRenderer.setTextAndStyle(shippingCostLabelLabel, Tr.trans("Shipping cost"));
                HomeLayoutRenderer.setTextAndStyle(shippingCostLabel, carrier.shipping_cost_display);
                // An empty tracking number hides both the caption and the value and attaches no
                // click handler.
                if (ToolsCore.isNullOrEmpty(carrier.tracking_number)) {
                    trackingNumberLabelLabel.setVisibility(View.GONE);
                    trackingNumberLabel.setVisibility(View.GONE);
                } else {
                    HomeLayoutRenderer.setTextAndStyle(trackingNumberLabelLabel, Tr.trans("Tracking number"));

                    // The option order must match the indexes in onTrackingOptionClicked: 0 copies
                    // the number, 1 copies the link, 2 opens it. Without a tracking URL only
                    // option 0 is offered, so the link options cannot be chosen.
                    String[] options;
                    if (ToolsCore.isNullOrEmpty(carrier.tracking_url)) {
                        HomeLayoutRenderer.setTextAndStyle(trackingNumberLabel, carrier.tracking_number);
                        options = new String[]{Tr.trans("Copy tracking number")};
                    } else {
                        options = new String[]{Tr.trans("Copy tracking number"), Tr.trans("Copy tracking link"), Tr.trans("Open tracking link")};
                        // With a tracking URL, the number is underlined over its full length and
                        // set with setText directly, unlike the plain-text branch.
                        SpannableString content = new SpannableString(carrier.tracking_number);
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        trackingNumberLabel.setText(content);
                    }
                    // The lambda captures this row's options array and entry, so each tracking
                    // number opens its own choices.
                    trackingNumberLabel.setOnClickListener((v) -> showTrackingOptions(options, carrier, v));
                }

                carriersContainer.addView(carrierView);
            }
        }
    }

    /**
     * The heading is always set. Only the container is hidden when there are no messages, and
     * handleAddMessageResponse makes it visible again after the first successful send.
     */
    private void showMessages() {
        HomeLayoutRenderer.setHeadingText(findViewById(R.id.orderDetailLabelMessages), Tr.trans("Messages"));

        if (orderData.messages == null || orderData.messages.size() == 0) {
            messagesContainer.setVisibility(View.GONE);
        } else {
            for (OrderDetailCore.Message message : orderData.messages) {
                View messageView = buildMessageView(message);
                messagesContainer.addView(messageView);
            }
        }
    }

    /**
     * Builds the message form and the position-to-product map. With two products whose ids are 12
     * and 40, the spinner holds None, then the first product, then the second, and productIds maps
     * 0 to 0, 1 to 12 and 2 to 40.
     */
    private void showMessageForm() {
        TextView addMessageLabel = findViewById(R.id.orderDetailMessageFormLabelAddMessage);
        TextView productLabel = findViewById(R.id.orderDetailMessageFormLabelProduct);
        productSpinner = findViewById(R.id.orderDetailMessageFormSpinnerProducts);
        messageTextBox = findViewById(R.id.orderDetailMessageFormTextBoxMessage);
        CustomButton sendButton = findViewById(R.id.orderDetailMessageFormButtonSend);

        HomeLayoutRenderer.setTextAndStyle(addMessageLabel, Tr.trans("If you would like to add a comment about your order, please write it in the field below."));
        HomeLayoutRenderer.setTextAndStyle(productLabel, Tr.trans("Product"));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(R.layout.select_dialog_single_choice);

        // Position 0 is the "None" entry, meaning no product
        adapter.add(Tr.trans("None"));
        productIds.put(0, 0);

        // The index starts at 1 because position 0 is taken by the "None" entry added above.
        int i = 1;
        for (OrderDetailCore.HistoryProduct product : orderData.products) {
            adapter.add(product.name);
            productIds.put(i, product.id_product);
            i++;
        }
        productSpinner.setAdapter(adapter);

        sendButton.setText(Tr.trans("Send message"));
        HomeLayoutRenderer.styleDefaultButton(sendButton, true);
        sendButton.setOnClickListener(this::onSendClicked);
    }

    /**
     * A blank or whitespace-only message sends nothing and only moves focus back to the text box.
     */
    private void sendMessage() {
        String messageText = messageTextBox.getText().toString();
        if (ToolsCore.isNullOrWhiteSpace(messageText)) {
            messageTextBox.requestFocus();
        } else {
            int productPos = productSpinner.getSelectedItemPosition();
            // Positions missing from the map fall back to 0, which is treated the same as choosing
            // "None".
            int productId = productIds.get(productPos, 0);

            HashMap<String, String> params = new HashMap();
            params.put("id_order", String.valueOf(orderData.id_order));
            params.put("message", messageText);

            // id_product is sent only for a positive id, so choosing "None" leaves the key out of
            // the request.
            if (productId > 0) {
                params.put("id_product", String.valueOf(productId));
            }

            // The handle is kept in the inherited pendingRequest field; the reply arrives in
            // onWebServiceResponse with the add-message action.
            pendingRequest = WebRequestHelper.sendRequestWithProgress(this, ACTION_ADD_MESSAGE_TO_ORDER, params);
        }
    }

    /**
     * Only a reorderingAllowed value of 0 hides the button; any other value shows it, with an icon
     * string chosen by the is_rtl flag.
     */
    private void showReorder() {
        if (orderData.reorderingAllowed == 0) {
            reorderButton.setVisibility(View.GONE);
        } else {
            reorderButton.setTexts(Tr.trans("Reorder"), G.getLocalization().is_rtl == 1 ? "\ue817" : "\ue819");
            HomeLayoutRenderer.styleDefaultButton(reorderButton, true);
            reorderButton.setOnClickListener(this::onReorderClicked);
        }
    }

    /**
     * The reorder request carries only the order id, and its reply is handled by
     * handleReorderResponse.
     */
    private void reorder() {
        HashMap<String, String> params = new HashMap();
        params.put("id_order", String.valueOf(orderData.id_order));

        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, ACTION_REORDER, params);

    }

    /**
     * Inflated with attachToRoot false, so the caller adds the view. Both showMessages and
     * handleAddMessageResponse use it, so sent and loaded messages look the same.
     */
    private View buildMessageView(OrderDetailCore.Message message) {
        View messageView = inflater.inflate(R.layout.order_detail_message, messagesContainer, false);

        TextView nameLabel = messageView.findViewById(R.id.orderDetailMessageLabelName);
        TextView dateLabel = messageView.findViewById(R.id.orderDetailMessageLabelDateAdd);
        TextView messageLabel = messageView.findViewById(R.id.orderDetailMessageLabelMessage);

        HomeLayoutRenderer.setTextAndStyle(nameLabel, message.name);
        HomeLayoutRenderer.setTextAndStyle(dateLabel, message.date_add_display);
        HomeLayoutRenderer.setTextAndStyle(messageLabel, message.message);

        return messageView;
    }

    private void onReorderClicked(View obj) {
        reorder();
    }

    /**
     * Used by both the customized and the plain card of a product. The reference is hidden when
     * empty. The download button is set up and made visible only when download_url is non-empty;
     * otherwise it is left as the layout declares it.
     */
    private void bindProduct(View productView, OrderDetailCore.HistoryProduct product) {
        HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.orderDetailProductLabelName), product.name);
        TextView referenceLabel = productView.findViewById(R.id.orderDetailProductLabelReference);
        if (!ToolsCore.isNullOrEmpty(product.reference)) {
            HomeLayoutRenderer.setTextAndStyle(referenceLabel, product.reference);
        } else {
            referenceLabel.setVisibility(View.GONE);
        }
        if (!ToolsCore.isNullOrEmpty(product.download_url)) {
            CustomButton downloadButton = productView.findViewById(R.id.orderDetailProductButtonDownload);
            downloadButton.setTexts(Tr.trans("Download product"), "\ue805");
            downloadButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_bg));
            downloadButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
            // The lambda captures this product, so the button opens that product's own download
            // URL.
            downloadButton.setOnClickListener((view) -> {
                onDownloadClicked(product, view);
            });
            downloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Quantity and total differ between a product's two cards, while the unit price is the same on
     * both. The returned row appears only when has_return is 1, and it shows the product's single
     * qty_returned figure on each card.
     */
    private void bindQuantity(View productView, OrderDetailCore.HistoryProduct product, int quantity, String total) {
        if (orderData.has_return == 1) {
            HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.orderDetailProductLabelReturnedLabel), Tr.trans("Returned"));
            HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.orderDetailProductLabelReturned), String.valueOf(product.qty_returned));
            productView.findViewById(R.id.orderDetailProductReturnedContainer).setVisibility(View.VISIBLE);
        }
        HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.orderDetailProductLabelQuantityLabel), Tr.trans("Quantity"));
        HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.orderDetailProductLabelQuantity), String.valueOf(quantity));
        HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.orderDetailProductLabelUnitPriceLabel), Tr.trans("Unit price"));
        HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.orderDetailProductLabelUnitPrice), product.price_display);
        HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.orderDetailProductLabelTotalLabel), Tr.trans("Total"));
        HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.orderDetailProductLabelTotal), total);
    }

    /**
     * customizedDatas is a list of maps, and each map entry becomes one customization block. In
     * that block the pictures are added first, then the text fields, then the entry's quantity,
     * and a null picture or text list is simply skipped.
     */
    private void addCustomizations(ViewGroup customizationContainer, OrderDetailCore.HistoryProduct product) {
        for (HashMap<Integer, OrderDetailCore.Customization> customizations : product.customizedDatas) {
            Iterator entryIterator = customizations.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<Integer, OrderDetailCore.Customization> customizationContainerEntry = (Map.Entry) entryIterator.next();
                ConstraintLayout customization = (ConstraintLayout) inflater.inflate(R.layout.order_detail_customization, customizationContainer, false);
                customization.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_customization_bg));
                LinearLayout fieldsContainer = customization.findViewById(R.id.orderDetailCustomizationFieldsContainer);
                if (customizationContainerEntry.getValue().picture != null) {
                    Iterator pictureIterator = customizationContainerEntry.getValue().picture.iterator();
                    while (pictureIterator.hasNext()) {
                        CustomizationCore.CustomizationField picture = (CustomizationCore.CustomizationField) pictureIterator.next();
                        ImageView imageView = new ImageView(this);
                        // Image size is taken from the configured customization width and height
                        // in dp, converted to pixels for every picture.
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_width), ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_height)));
                        ImageLoader.load(this, picture.url, imageView);
                        fieldsContainer.addView(imageView);
                    }
                }

                if (customizationContainerEntry.getValue().text != null) {
                    Iterator textIterator = customizationContainerEntry.getValue().text.iterator();
                    while (textIterator.hasNext()) {
                        CustomizationCore.CustomizationField text = (CustomizationCore.CustomizationField) textIterator.next();
                        TextView textView = new TextView(this);
                        // Each text field is shown as a single label built from its name and
                        // value, with the shared typeface applied afterwards.
                        HomeLayoutRenderer.setTextAndStyle(textView, ToolsCore.buildCustomizationFieldLabel(text.name, text.value));
                        textView.setTypeface(typeface);
                        fieldsContainer.addView(textView);
                    }
                }

                HomeLayoutRenderer.setTextAndStyle(customization.findViewById(R.id.orderDetailCustomizationQuantityLabel), Tr.trans("Quantity"));
                HomeLayoutRenderer.setTextAndStyle(customization.findViewById(R.id.orderDetailCustomizationQuantity), String.valueOf(customizationContainerEntry.getValue().quantity));
                customizationContainer.addView(customization);
            }
        }

    }

    /**
     * Opens the payment URL with the checkout's payment_type and the translated "Payment" title.
     * checkout_data is non-null here, because payment cards are only created after showCheckout
     * has checked it.
     */
    private void onPaymentClicked(PaymentCore.Payment payment, View obj) {
        ToolsCore.openLink(this, payment.url, orderData.checkout_data.payment_type, Tr.trans("Payment"));
    }

    /**
     * Opens the product's download URL with 0 and no title, the same arguments used for the
     * followup, invoice and tracking links.
     */
    private void onDownloadClicked(OrderDetailCore.HistoryProduct product, View obj) {
        ToolsCore.openLink(this, product.download_url, 0, null);
    }

    /**
     * Lists the options in a dialog; the tapped index is passed on together with the shipping
     * entry that the row captured.
     */
    private void showTrackingOptions(String[] options, OrderDetailCore.ShippingHistory shippingHistory, View obj) {
        android.app.AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setItems(options, (dialog, index) -> OrderDetailActivity.this.onTrackingOptionClicked(shippingHistory, dialog, index));
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Indexes 0 and 1 choose the text to copy. Any other index opens the tracking URL and returns
     * before the copy step.
     */
    private void onTrackingOptionClicked(OrderDetailCore.ShippingHistory shippingHistory, DialogInterface dialog, int i) {
        String text;

        switch (i) {
            case 0: {
                text = shippingHistory.tracking_number;
                break;
            }
            case 1: {
                text = shippingHistory.tracking_url;
                break;
            }
            default: {
                ToolsCore.openLink(this, shippingHistory.tracking_url, 0, null);
                return;
            }
        }
        ToolsCore.copyToClipboard(this, text);
    }

    private void onSendClicked(View obj) {
        sendMessage();
    }

    private void onFollowupClicked(View obj) {
        ToolsCore.openLink(this, orderData.followup_url, 0, null);
    }

    private void onInvoiceClicked(View obj) {
        ToolsCore.openLink(this, orderData.invoice_url, 0, null);
    }

    /**
     * The base class sees the reply first. When it returns false this method also returns false
     * and handles nothing. Actions other than the two known ones fall through the switch and still
     * return true.
     */
    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String action, String jsonData) {
        if (!super.onWebServiceResponse(success, requestTag, action, jsonData)) {
            return false;
        }

        switch (action) {
            case ACTION_ADD_MESSAGE_TO_ORDER:
                handleAddMessageResponse(jsonData);
                break;
            case ACTION_REORDER:
                handleReorderResponse(jsonData);
                break;
        }
        return true;
    }

    /**
     * Errors are checked on two levels: an outer hasError shows the response errors, and an inner
     * data.hasError shows data.errors. A null response or null data reports a generic failure. On
     * success the box is cleared, the returned message is appended, the container is shown again
     * if it was hidden, and the confirmation is displayed.
     */
    private void handleAddMessageResponse(String jsonData) {
        OrderDetailCore.AddMessageResponse response = ToolsCore.jsonDecode(jsonData, OrderDetailCore.AddMessageResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    messageTextBox.setText("");

                    View messageView = buildMessageView(response.data.message);
                    messagesContainer.addView(messageView);

                    if (messagesContainer.getVisibility() != View.VISIBLE) {
                        messagesContainer.setVisibility(View.VISIBLE);
                    }

                    ToolsCore.displayInfo(response.data.confirmation);
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    /**
     * The reorder reply is decoded as a cart response and checked with the same two-level error
     * scheme. Only a fully successful reply moves on to openOrderStep1 with the decoded response.
     */
    private void handleReorderResponse(String jsonData) {
        OrderCore.GetCartResponse response = ToolsCore.jsonDecode(jsonData, OrderCore.GetCartResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    openOrderStep1(response);
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }
}
