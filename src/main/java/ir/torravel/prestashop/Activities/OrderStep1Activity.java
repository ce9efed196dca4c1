/*
 * Shows the shopping cart held in the static cartResponse, fetching it with a get_cart request
 * when that field is null, and rebuilds every section from that one object in renderCart.
 * Quantity, delete and voucher actions send add_to_cart, delete_from_cart, add_discount or
 * delete_discount requests. onWebServiceResponse routes their replies to handleCartUpdateResponse,
 * which replaces cartResponse and renders again. The advance button requests get_addresses and
 * hands the decoded reply to OrderStep3Activity through its static field. bindViews must run
 * before any render, and login round trips come back through onActivityResult with request codes 1
 * and 2.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.SavedCartActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.HashMap;

/**
 * Main purpose of this activity is displaying shopping cart.
 * It is also responsible for refreshing shopping cart.
 */
public class OrderStep1Activity extends SavedCartActivity {

    /**
     * Pixel sizes are converted from dp once, when the class loads. SECTION_MARGIN is the top
     * margin of each customization block. BASE_PADDING pads warning rows at the sides and
     * customization blocks on all four sides.
     */
    private final static int SECTION_MARGIN = ToolsCore.dpToPx(8);
    private final static int BASE_PADDING = ToolsCore.dpToPx(8);
    /**
     * Used only as the top and bottom padding of warning rows.
     */
    private final static int SMALL_PADDING = ToolsCore.dpToPx(4);

    /**
     * Holds cart data.
     */
    public static OrderCore.GetCartResponse cartResponse = null;

    // Views
    LinearLayout mainContainer;

    /**
     * Receives one TextView for each non-empty warning from renderWarnings; clearContainers
     * empties it before every render so rows do not pile up.
     */
    LinearLayout warningsContainer;

    View vouchersContainer;

    /**
     * Holds one cart_highlight_voucher row for each offer that has a code; like the other inner
     * containers, it is emptied at the start of every render.
     */
    LinearLayout offersContainer;

    /**
     * Holds one card per main product or gift. Its index in mainContainer is also the anchor
     * placeVouchersSection uses for voucher_position 0 and 1.
     */
    LinearLayout productsContainer;

    /**
     * Outer discount section, shown only when the cart has a discount. Its index is the anchor for
     * any voucher_position other than 0 or 1.
     */
    View discountsWrapper;

    /**
     * Inner list that buildDiscounts fills with one cart_discount row per cart rule.
     */
    LinearLayout discountsContainer;

    /**
     * Made visible by renderCart once the cart has products, and hidden again by hideContent.
     */
    LinearLayout bottomContainer;

    /**
     * Hidden along with the empty or error view and restored by hideEmptyView.
     */
    ScrollView scrollView;

    /**
     * Hidden by loadCart while get_cart is pending, and made visible again at the top of
     * renderCart.
     */
    ViewGroup bodyContainer;

    /**
     * Lives inside vouchersLayout. An offer's Insert code button writes its code here, and
     * submitDiscount reads and trims the text.
     */
    EditText discountNameInput;

    /**
     * Its enabled state and colours are driven by setAdvanceEnabled; a click requests addresses
     * instead of moving on directly.
     */
    Button advanceButton;

    /**
     * In requestAddresses, its visibility, not only its checked state, decides whether the
     * separate-package flag is sent at all.
     */
    CheckBox separatePackageCheckBox;

    /**
     * Both vouchers labels sit inside vouchersLayout, so they are looked up on that view rather
     * than on the activity.
     */
    TextView voucherLabel;

    TextView offersLabel;

    /**
     * Blocks shown above and below the cart, filled or hidden by updateStaticLabels.
     */
    TextView staticTopLabel;

    TextView staticBottomLabel;

    /**
     * Sits inside vouchersLayout; a click goes to onSubmitDiscountClicked.
     */
    CustomButton addDiscountButton;

    /**
     * Shown only for a restriction whose action is url_browser or url_app.
     */
    CustomButton restrictionButton;

    /**
     * Inflated once in bindViews without being attached. On each render, placeVouchersSection
     * moves it to the position the cart data asks for.
     */
    View vouchersLayout;

    /**
     * Each Label and Display pair below is one summary row, filled by bindSummaryRow from the
     * matching label and display strings in the cart data.
     */
    TextView totalProductsLabel;

    TextView totalProductsDisplay;

    TextView totalWrappingLabel;

    TextView totalWrappingDisplay;

    TextView totalShippingLabel;

    TextView totalShippingDisplay;

    TextView totalDiscountsLabel;

    TextView totalDiscountsDisplay;

    /**
     * The benefit row is fed from total_profit_label and total_profit_display.
     */
    TextView totalBenefitLabel;

    TextView totalBenefitDisplay;

    TextView subTotalLabel;

    TextView subTotalDisplay;

    TextView taxLabel;

    TextView taxDisplay;

    TextView totalLabel;

    TextView totalDisplay;

    /**
     * Loaded in onCreate and applied to views built in code: warning rows, customization text
     * lines and the separate-package checkbox.
     */
    Typeface typeface = null;

    /**
     * Binds view elements;
     */
    private void bindViews() {
        bindCommonViews();
        // emptyViewButton is a parent-class field. Its clicks go to onContinueClicked, which uses
        // viewState to choose between leaving, logging in and reloading.
        emptyViewButton.setOnClickListener(this::onContinueClicked);
        scrollView = findViewById(R.id.orderStep1ScrollView);
        bodyContainer = findViewById(R.id.orderStep1Body);
        mainContainer = findViewById(R.id.orderStep1MainContainer);
        productsContainer = findViewById(R.id.orderStep1ProductsContainer);
        discountsWrapper = findViewById(R.id.orderStep1DiscountsContainer);
        // attachToRoot is false, so mainContainer only supplies layout params. The vouchers views
        // are therefore looked up on vouchersLayout itself, because the activity cannot find them
        // until placeVouchersSection adds the layout.
        vouchersLayout = getLayoutInflater().inflate(R.layout.order_step_1_vouchers, mainContainer, false);
        vouchersContainer = vouchersLayout.findViewById(R.id.orderStep1VouchersContainer);
        offersContainer = vouchersLayout.findViewById(R.id.orderStep1OffersContainer);
        voucherLabel = vouchersLayout.findViewById(R.id.orderStep1LabelVouchers);
        offersLabel = vouchersLayout.findViewById(R.id.orderStep1LabelOffers);
        staticTopLabel = findViewById(R.id.orderStep1LabelStaticTop1);
        staticBottomLabel = findViewById(R.id.orderStep1LabelStaticBottom1);
        discountNameInput = vouchersLayout.findViewById(R.id.orderStep1TextBoxDiscountName);
        restrictionButton = findViewById(R.id.orderStep1ButtonRestrictionAction);
        addDiscountButton = vouchersLayout.findViewById(R.id.orderStep1ButtonSubmitAddDiscount);
        advanceButton = findViewById(R.id.orderStep1ButtonAdvance);
        separatePackageCheckBox = findViewById(R.id.orderStep1CheckBoxAllowSeparatePackage);
        warningsContainer = findViewById(R.id.orderStep1WarningsContainer);
        discountsContainer = findViewById(R.id.orderStep1DiscountsInnerContainer);
        bottomContainer = findViewById(R.id.orderStep1BottomContainer);
        addDiscountButton.setOnClickListener(this::onSubmitDiscountClicked);
        // Styling is applied once here; later renders only change the button text.
        HomeLayoutRenderer.styleDefaultButton(addDiscountButton, true);
        advanceButton.setOnClickListener(this::onAdvanceClicked);
        // These are the starting colours. renderCart switches them through setAdvanceEnabled once
        // the cart is known.
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        totalProductsLabel = findViewById(R.id.cartSummaryLabelTotalProductsLabel);
        totalProductsDisplay = findViewById(R.id.cartSummaryLabelTotalProductsDisplay);
        totalWrappingLabel = findViewById(R.id.cartSummaryLabelTotalWrappingLabel);
        totalWrappingDisplay = findViewById(R.id.cartSummaryLabelTotalWrappingDisplay);
        totalShippingLabel = findViewById(R.id.cartSummaryLabelTotalShippingLabel);
        totalShippingDisplay = findViewById(R.id.cartSummaryLabelTotalShippingDisplay);
        totalDiscountsLabel = findViewById(R.id.cartSummaryLabelTotalDiscountsLabel);
        totalDiscountsDisplay = findViewById(R.id.cartSummaryLabelTotalDiscountsDisplay);
        totalBenefitLabel = findViewById(R.id.cartSummaryLabelTotalBenefitLabel);
        totalBenefitDisplay = findViewById(R.id.cartSummaryLabelTotalBenefitDisplay);
        subTotalLabel = findViewById(R.id.cartSummaryLabelSubTotalLabel);
        subTotalDisplay = findViewById(R.id.cartSummaryLabelSubTotalDisplay);
        taxLabel = findViewById(R.id.cartSummaryLabelTaxLabel);
        taxDisplay = findViewById(R.id.cartSummaryLabelTaxDisplay);
        totalLabel = findViewById(R.id.cartSummaryLabelTotalLabel);
        totalDisplay = findViewById(R.id.cartSummaryLabelTotalDisplay);
    }

    /**
     * Places vouchers section into main container based on data.
     */
    private void placeVouchersSection() {
        // A view that already has a parent cannot be added again, so the section is detached
        // first. Removing it before measuring also keeps the anchor indexes from counting it.
        if (mainContainer.indexOfChild(vouchersLayout) != -1) {
            mainContainer.removeView(vouchersLayout);
        }
        int index;
        // Example: after removal, with productsContainer at index 2 and discountsWrapper at index
        // 3, position 0 inserts at 2 (before products), 1 inserts at 3 (between products and
        // discounts), and any other value inserts at 4 (after discounts).
        switch (cartResponse.data.voucher_position) {
            case 0:
                index = mainContainer.indexOfChild(productsContainer);
                break;
            case 1:
                index = mainContainer.indexOfChild(productsContainer) + 1;
                break;
            default:
                index = mainContainer.indexOfChild(discountsWrapper) + 1;
                break;
        }
        // Inserting at an index shifts that child and every later child down by one.
        mainContainer.addView(vouchersLayout, index);
    }

    /**
     * Hides all cart elements for displaying empty cart message.
     */
    private void hideContent() {
        // Hides every cart section. hideEmptyView brings back only the scroll view and advance
        // button; the other sections are shown again by renderCart and updateVouchers.
        vouchersLayout.setVisibility(View.GONE);
        productsContainer.setVisibility(View.GONE);
        discountsWrapper.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        advanceButton.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
    }

    @Override
    protected void showEmptyMessage(String title, String message, String button) {
        // The parent shows the message first, then the cart sections are hidden.
        super.showEmptyMessage(title, message, button);
        hideContent();
    }

    @Override
    protected void showErrorMessage(String error) {
        // Same pattern as the empty message, so an error also hides the cart sections.
        super.showErrorMessage(error);
        hideContent();
    }

    @Override
    protected void hideEmptyView() {
        // Restores only the two views that hideContent hides and that renderCart does not show
        // itself.
        super.hideEmptyView();
        advanceButton.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Captures ActivityResult if have to re-send request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed login does nothing and leaves the screen as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Code 1 comes from handleAddressesResponse when the address data reported an error, so
        // checkout resumes by asking for addresses again. Code 2 comes from onContinueClicked for
        // a guest, so the cart is fetched again and the reply goes to handleCartRefresh.
        if (requestCode == 1) {
            requestAddresses();
        } else if (requestCode == 2) {
            pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_cart", null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Direction is applied before setContentView so the inflated layout follows it.
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_order_step_1);
        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Your shopping cart"));
        // Loaded before any rendering, because renderCart applies it to views it creates.
        typeface = HomeLayoutRenderer.loadTypeface(this);
        bindViews();
        // A non-null static cart is rendered at once without a request; only a null field triggers
        // loadCart.
        if (cartResponse == null) {
            loadCart();
        } else {
            renderCart();
        }
    }

    /**
     * Adds saved cart response into {@link #cartResponse} and displays response.
     */
    private void handleCartUpdateResponse(String response) {
        // The decoded reply replaces cartResponse before it is checked. After a failed decode the
        // field is null, so the next onCreate loads the cart from the network.
        cartResponse = ToolsCore.jsonDecode(response, OrderCore.GetCartResponse.class);
        // Checks run from outer to inner: undecodable reply, top-level errors, no data, then
        // errors inside the data. Unlike handleCartRefresh, none of these switch to the error
        // view, so the cart already on screen stays.
        if (cartResponse == null) {
            ToolsCore.operationFailed();
        } else if (cartResponse.hasError) {
            ToolsCore.displayErrors(this, cartResponse.errors);
        } else if (cartResponse.data == null) {
            ToolsCore.operationFailed();
        } else if (cartResponse.data.hasError) {
            ToolsCore.displayErrors(this, cartResponse.data.errors);
        } else {
            // Cookie state is updated from the reply before rendering.
            CookieCore.update(cartResponse);
            renderCart();
        }
    }

    /**
     * Binds default product data to product view.
     *
     * @param product Product data.
     * @param productView Product view.
     */
    private void bindProductView(ProductCore.CartProduct product, View productView) {
        ImageView imageView = productView.findViewById(R.id.cartProductCover);
        // Covers are keyed by the configured image type named small. The image loads only when the
        // cover map has that key with a non-null entry.
        String key = G.getConfiguration().image_types.get("small");
        if (product.cover != null && product.cover.containsKey(key)) {
            ImageCore.Image cover = product.cover.get(key);
            if (cover != null) {
                ImageLoader.loadWithPlaceholder(this, cover.url, imageView, R.drawable.placeholder);
                // The cover opens the product page only when the cart data sets cover_clickable to
                // 1.
                if (cartResponse.data.cover_clickable == 1) {
                    imageView.setOnClickListener(v -> onCoverClicked(product, v));
                }
            }
        }
        TextView textView = productView.findViewById(R.id.cartProductLabelName);
        HomeLayoutRenderer.setTextAndStyle(textView, product.name);
        // Text direction follows is_rtl from localization: 1 gives RTL, any other value LTR.
        textView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        textView = productView.findViewById(R.id.cartProductLabelReference);
        // Each product card is freshly inflated on every render, so a row hidden here never needs
        // to be shown again later.
        if (ToolsCore.isNullOrEmpty(product.reference)) {
            textView.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(textView, product.reference);
            textView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }
        textView = productView.findViewById(R.id.cartProductLabelAttributes);
        if (ToolsCore.isNullOrEmpty(product.attributes)) {
            textView.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(textView, product.attributes);
        }
        textView = productView.findViewById(R.id.cartProductLabelAvailability);
        // Availability shows only when availability_display is non-empty and the status is in, out
        // or oos, which map to the success, danger and prebuy colour pairs. Any other status hides
        // the whole container, even though its text was already set.
        boolean showAvailability = true;
        if (!ToolsCore.isNullOrEmpty(product.availability_display)) {
            textView.setText(product.availability_display);
            switch (product.availability_status) {
                case "in":
                    textView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.success_bg));
                    textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.success_fg));
                    break;
                case "out":
                    textView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.danger_bg));
                    textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.danger_fg));
                    break;
                case "oos":
                    textView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.prebuy_bg));
                    textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;
                default:
                    showAvailability = false;
                    break;
            }
        } else {
            showAvailability = false;
        }
        if (showAvailability) {
            HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.cartProductLabelAvailabilityLabel), Tr.trans("Availability"));
        } else {
            productView.findViewById(R.id.cartProductAvailabilityContainer).setVisibility(View.GONE);
        }
        HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.cartProductLabelPriceLabel), Tr.trans("Price"));
        textView = productView.findViewById(R.id.cartProductLabelPriceDisplay);
        textView.setText(product.price_display);
        // A price_display_is_special value of 1 uses the reduced-price colours; otherwise the
        // default text colour is applied.
        if (product.price_display_is_special == 1) {
            textView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.reduced_price_bg));
            textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduced_price_fg));
        } else {
            HomeLayoutRenderer.applyDefaultTextColor(textView);
        }
        // The old-price row is hidden when empty; when shown, its text is struck through.
        if (ToolsCore.isNullOrEmpty(product.old_price_display)) {
            productView.findViewById(R.id.cartProductOldPriceContainer).setVisibility(View.GONE);
        } else {
            textView = productView.findViewById(R.id.cartProductLabelOldPriceDisplay);
            textView.setText(product.old_price_display);
            textView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.old_price_bg));
            textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
            // OR-ing keeps the paint flags already set and only adds strike-through.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // The discount row appears only when reduction_display is non-empty.
        if (ToolsCore.isNullOrEmpty(product.reduction_display)) {
            productView.findViewById(R.id.cartProductReductionContainer).setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.cartProductLabelReductionLabel), Tr.trans("Discount"));
            textView = productView.findViewById(R.id.cartProductLabelReductionDisplay);
            textView.setText(product.reduction_display);
            textView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.reduction_bg));
            textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
        }

    }

    /**
     * Requests customer addresses to continue checkout.
     */
    private void requestAddresses() {
        HashMap<String, String> params = new HashMap<>();
        // The checkbox is visible only after updateSeparatePackageOption saw
        // show_option_allow_separate_package equal to 1; otherwise no flag is sent. When sent,
        // checked gives 1 and unchecked gives 0.
        if (separatePackageCheckBox.getVisibility() == View.VISIBLE) {
            params.put("allow_seperated_package", separatePackageCheckBox.isChecked() ? "1" : "0");
        }
        // The reply comes back through onWebServiceResponse to handleAddressesResponse.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_addresses", params);
    }

    /**
     * Renders {@link #cartResponse}.
     */
    private void renderCart() {
        // Runs after every cart reply, so old rows are removed before anything is rebuilt.
        clearContainers();
        placeVouchersSection();
        bodyContainer.setVisibility(View.VISIBLE);
        advanceButton.setText(Tr.trans("Proceed to checkout"));
        // Catalog mode or any warning leaves the button visible but disabled; the cart is still
        // rendered.
        if (cartResponse.data.PS_CATALOG_MODE == 1 || cartResponse.data.hasWarning) {
            setAdvanceEnabled(false);
        } else {
            setAdvanceEnabled(true);
        }
        if (!cartResponse.data.hasProduct()) {
            // An empty cart uses empty_message, or the first warning when warnings exist. It also
            // passes the Tr.trans text of Back or Login, chosen by G.isLoggedIn().
            // onContinueClicked later makes the same logged-in check.
            showEmptyMessage(cartResponse.data.warnings == null || cartResponse.data.warnings.isEmpty() ? cartResponse.data.empty_message : cartResponse.data.warnings.get(0), Tr.trans(G.isLoggedIn() ? "Back" : "Login"), null);
            return;
        }
        productsContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        // Clears any earlier empty or error view. Warnings and the restriction button are drawn
        // before the product check below.
        hideEmptyView();
        renderWarnings();
        updateRestrictionButton();
        if (!cartResponse.data.hasProduct()) {
            return;
        }
        // Summary, options and vouchers are refreshed before products are rebuilt. buildProducts
        // and buildDiscounts rely on clearContainers having emptied their containers at the top.
        updateStaticLabels();
        updateLoyalty();
        updateCartSummary();
        updateSeparatePackageOption();
        updateVouchers();
        buildProducts();
        // buildDiscounts runs only in this branch, where hasDiscount is true.
        if (cartResponse.data.hasDiscount()) {
            buildDiscounts();
            discountsWrapper.setVisibility(View.VISIBLE);
        } else {
            discountsWrapper.setVisibility(View.GONE);
        }
        showAddButton(cartResponse.data);
    }

    /**
     * Clears all containers.
     */
    private void clearContainers() {
        // mainContainer itself is not cleared; vouchersLayout is moved separately by
        // placeVouchersSection.
        warningsContainer.removeAllViews();
        offersContainer.removeAllViews();
        discountsContainer.removeAllViews();
        productsContainer.removeAllViews();
    }

    /**
     * Renders cart warnings.
     */
    private void renderWarnings() {
        // A non-empty list shows the container even if every entry is blank and skipped; a null or
        // empty list hides it.
        if (cartResponse.data.warnings != null && cartResponse.data.warnings.size() > 0) {
            for (String value : cartResponse.data.warnings) {
                if (ToolsCore.isNullOrEmpty(value)) {
                    continue;
                }
                TextView textView = new TextView(this);
                textView.setText(value);
                textView.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_bg));
                textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
                // Padding is 8dp at the left and right and 4dp at the top and bottom.
                textView.setPadding(BASE_PADDING, SMALL_PADDING, BASE_PADDING, SMALL_PADDING);
                textView.setTypeface(typeface);
                warningsContainer.addView(textView);
            }
            warningsContainer.setVisibility(View.VISIBLE);
        } else {
            warningsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Updates static labels
     */
    private void updateStaticLabels() {
        // Blank or whitespace-only text hides a label; other text is passed to
        // HomeLayoutRenderer.applyHtmlTextStyle.
        if (ToolsCore.isNullOrWhiteSpace(cartResponse.data.static_top_1)) {
            staticTopLabel.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.applyHtmlTextStyle(this, staticTopLabel, cartResponse.data.static_top_1);
        }
        if (ToolsCore.isNullOrWhiteSpace(cartResponse.data.static_bottom_1)) {
            staticBottomLabel.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.applyHtmlTextStyle(this, staticBottomLabel, cartResponse.data.static_bottom_1);
        }
    }

    /**
     * Updates loyalty message.
     */
    private void updateLoyalty() {
        boolean show = true;
        View cardView = findViewById(R.id.loyaltyCardView);
        // The loyalty card is visible only for non-blank loyalty text. The text and its symbol get
        // separate configured colours.
        if (ToolsCore.isNullOrWhiteSpace(cartResponse.data.loyalty)) {
            show = false;
        } else {
            TextView textView = findViewById(R.id.loyaltyText);
            textView.setText(cartResponse.data.loyalty);
            textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_text_fg));
            textView = findViewById(R.id.loyaltySymbol);
            textView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_symbol_fg));
        }
        cardView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates cart summary.
     */
    private void updateCartSummary() {
        // Eight rows, in the order products, wrapping, shipping, discounts, benefit, subtotal, tax
        // and total. bindSummaryRow shows or hides each one on its own.
        bindSummaryRow(totalProductsLabel,
                totalProductsDisplay,
                cartResponse.data.total_products_label,
                cartResponse.data.total_products_display);
        bindSummaryRow(totalWrappingLabel,
                totalWrappingDisplay,
                cartResponse.data.total_wrapping_label,
                cartResponse.data.total_wrapping_display);
        bindSummaryRow(totalShippingLabel,
                totalShippingDisplay,
                cartResponse.data.total_shipping_label,
                cartResponse.data.total_shipping_display);
        bindSummaryRow(totalDiscountsLabel,
                totalDiscountsDisplay,
                cartResponse.data.total_discounts_label,
                cartResponse.data.total_discounts_display);
        bindSummaryRow(totalBenefitLabel,
                totalBenefitDisplay,
                cartResponse.data.total_profit_label,
                cartResponse.data.total_profit_display);
        bindSummaryRow(subTotalLabel,
                subTotalDisplay,
                cartResponse.data.sub_total_label,
                cartResponse.data.sub_total_display);
        bindSummaryRow(taxLabel,
                taxDisplay,
                cartResponse.data.total_tax_label,
                cartResponse.data.total_tax_display);
        bindSummaryRow(totalLabel,
                totalDisplay,
                cartResponse.data.total_price_label,
                cartResponse.data.total_price_display);
    }

    /**
     * Binds a summary row; the label is only shown when the value is shown too.
     *
     * @param label       Label view.
     * @param display     Value view.
     * @param labelText   Label text.
     * @param displayText Value text.
     */
    private void bindSummaryRow(TextView label, TextView display, String labelText, String displayText) {
        // Example: an empty display hides both views; a display with a null label shows only the
        // value; both set shows both. A label is never shown without its value, because every path
        // except the early return reaches the final hide.
        if (ToolsCore.isNullOrEmpty(displayText)) {
            display.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(display, displayText);
            display.setVisibility(View.VISIBLE);
            if (!ToolsCore.isNullOrEmpty(labelText)) {
                HomeLayoutRenderer.setTextAndStyle(label, labelText);
                label.setVisibility(View.VISIBLE);
                return;
            }
        }
        label.setVisibility(View.GONE);
    }

    /**
     * Updates restriction button.
     */
    private void updateRestrictionButton() {
        boolean show = true;
        // The button is hidden when there is no restriction, when the action is empty, or when the
        // action is neither url_browser nor url_app. Those two actions share one click handler.
        if (cartResponse.data.restriction == null || ToolsCore.isNullOrEmpty(cartResponse.data.restriction.action)) {
            show = false;
        } else {
            switch (cartResponse.data.restriction.action) {
                case "url_browser":
                case "url_app":
                    restrictionButton.setOnClickListener(this::openRestrictionLink);
                    break;
                default:
                    show = false;
                    break;
            }
        }
        if (show == false) {
            restrictionButton.setVisibility(View.GONE);
        } else {
            // The restriction text is read only on the visible path, where restriction is known to
            // be non-null.
            HomeLayoutRenderer.styleDefaultButton(restrictionButton, true);
            restrictionButton.setText(cartResponse.data.restriction.text);
            restrictionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens restriction link.
     *
     * @param v View.
     */
    private void openRestrictionLink(View v) {
        // Data is read at click time from the current cartResponse. url_browser passes mode 0, and
        // the only other wired action, url_app, passes 1; customer_centric equal to 1 becomes
        // true.
        ToolsCore.openLink(this, cartResponse.data.restriction.url, cartResponse.data.restriction.action.equals("url_browser") ? 0 : 1, cartResponse.data.restriction.text, cartResponse.data.restriction.customer_centric == 1);
    }

    /**
     * Updates separate package option.
     */
    private void updateSeparatePackageOption() {
        // On every render, the checked state is reset to allow_seperated_package from the cart
        // data, which discards any change the user made but did not send.
        if (cartResponse.data.show_option_allow_separate_package == 1) {
            separatePackageCheckBox.setText(cartResponse.data.allow_seperated_package_label);
            if (cartResponse.data.allow_seperated_package == 1) {
                separatePackageCheckBox.setChecked(true);
            } else {
                separatePackageCheckBox.setChecked(false);
            }
            separatePackageCheckBox.setVisibility(View.VISIBLE);
            separatePackageCheckBox.setTypeface(typeface);
        } else {
            separatePackageCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Enables or disables advance button.
     *
     * @param enable Enables / disables the button.
     */
    private void setAdvanceEnabled(boolean enable) {
        // The enabled and disabled states each have their own configured text and background
        // colours, so disabling changes the look as well as blocking clicks.
        advanceButton.setEnabled(enable);
        if (enable) {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        } else {
            advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_fg));
            advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_bg));
        }
    }

    /**
     * Updates vouchers.
     */
    private void updateVouchers() {
        // voucherAllowed must be 1 for the whole vouchers layout to show.
        if (cartResponse.data.voucherAllowed == 1) {
            HomeLayoutRenderer.setTextAndStyle(voucherLabel, Tr.trans("Vouchers"));
            addDiscountButton.setText(Tr.trans("OK"));
            // The offers heading shows for any non-empty list, even when every offer lacks a code
            // and none is added.
            if (cartResponse.data.displayVouchers != null && cartResponse.data.displayVouchers.size() > 0) {
                HomeLayoutRenderer.setTextAndStyle(offersLabel, Tr.trans("Take advantage of our exclusive offers:"));
                for (OrderCore.CartRule cartRule : cartResponse.data.displayVouchers) {
                    // Offers without a code are skipped, because their button would have nothing
                    // to insert.
                    if (ToolsCore.isNullOrEmpty(cartRule.code)) {
                        continue;
                    }
                    addVoucherOffer(cartRule);
                }
                offersLabel.setVisibility(View.VISIBLE);
            } else {
                offersLabel.setVisibility(View.GONE);
            }
            vouchersLayout.setVisibility(View.VISIBLE);
        } else {
            vouchersLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds voucher offer to {@link #offersContainer}.
     */
    private void addVoucherOffer(OrderCore.CartRule cartRule) {
        // Inflated without attaching so it gets the container's layout params, then added
        // explicitly at the end.
        View offer = getLayoutInflater().inflate(R.layout.cart_highlight_voucher,
                offersContainer,
                false);
        final TextView label = offer.findViewById(R.id.cartHighlightVoucherLabel);
        final CustomButton button = offer.findViewById(R.id.cartHighlightVoucherButton);
        HomeLayoutRenderer.setTextAndStyle(label, cartRule.name);
        label.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        button.setText(Tr.trans("Insert code"));
        HomeLayoutRenderer.styleDefaultButton(button, true);
        // The button only copies the code into the input; the user still has to press OK to submit
        // it.
        button.setOnClickListener(v -> fillCodeField(cartRule, v));
        offersContainer.addView(offer);
    }

    /**
     * Fills code field with value of {@link OrderCore.CartRule#code}.
     */
    private void fillCodeField(OrderCore.CartRule cartRule, View v) {
        // Overwrites whatever the user had typed.
        discountNameInput.setText(cartRule.code);
    }

    /**
     * Adds product views into products container.
     */
    private void buildProducts() {
        // The products list mixes main products (isProduct true) with customization entries that
        // follow their product. A card is opened at each main product and added to the container
        // once its group ends.
        int lastProductIndex = cartResponse.data.products.size() - 1;
        boolean hasGifts = cartResponse.data.gifts != null && cartResponse.data.gifts.size() > 0;
        boolean isCustomization;
        boolean lastItem;
        // totalQuantity and totalDisplay carry the current main product's values across its
        // customization entries.
        int totalQuantity = 0;
        String totalDisplay = null;
        View productView = null;
        LinearLayout innerContainer = null;
        for (int i = 0; i < cartResponse.data.products.size(); i++) {
            ProductCore.CartProduct product = cartResponse.data.products.get(i);
            // lastItem marks the end of a group: the next entry is a main product, or this is the
            // final entry. The next line makes the final index end a group whether or not gifts
            // exist.
            lastItem = (i < lastProductIndex && cartResponse.data.products.get(i + 1).isProduct())
                    || (i == lastProductIndex && hasGifts);
            lastItem = lastItem || i == lastProductIndex;
            isCustomization = !product.isProduct();
            if (!isCustomization) {
                totalQuantity = product.quantity;
                totalDisplay = product.total_display;
                productView = getLayoutInflater().inflate(R.layout.cart_product_main, productsContainer, false);
                innerContainer = productView.findViewById(R.id.cartProductInnerContainer);
                bindProductView(product, productView);
            } else {
                // Each customization adds its own block and quantity row to the current card,
                // tinted with the customization colour and padded by 9dp. An entry that comes
                // before any main product has no card, so these rows are not added.
                View customizationView = createCustomizationView(product);
                if (innerContainer != null) {
                    innerContainer.addView(customizationView);
                    innerContainer.addView(createQuantityRow(innerContainer, product, ToolsCore.fromHtml(G.getConfiguration().colors.cart_customization_bg), 9));
                }
            }
            // Example: for the list [A, c1, c2, B], A opens a card and c1 and c2 add rows to it.
            // c2 ends the group because B follows, so A's card gets A's quantity and total and is
            // added. B is last, so it gets a plain quantity row and totals with quantity 0
            // (quantity labels hidden), and is added.
            if (lastItem) {
                if (isCustomization) {
                    if (productView != null) {
                        bindProductTotals(productView, totalQuantity, totalDisplay);
                    }
                } else {
                    // A product without customizations gets one quantity row with colour 0, which
                    // is transparent, and no padding. Its quantity shows in that row, so passing 0
                    // hides the card-level quantity.
                    innerContainer.addView(createQuantityRow(innerContainer, product, 0, 0));
                    bindProductTotals(productView, 0, product.total_display);
                }
                productsContainer.addView(productView);
            }
        }
        // Gifts use the same grouping but get no quantity rows; each gift card shows only its
        // total. A non-product gift entry only ends the group of the gift before it.
        if (hasGifts) {
            lastProductIndex = cartResponse.data.gifts.size() - 1;
            for (int i = 0; i < cartResponse.data.gifts.size(); i++) {
                ProductCore.CartProduct product = cartResponse.data.gifts.get(i);
                lastItem = (i < lastProductIndex && cartResponse.data.gifts.get(i + 1).isProduct())
                        || i == lastProductIndex;
                if (product.isProduct()) {
                    productView = getLayoutInflater().inflate(R.layout.cart_product_main, productsContainer, false);
                    bindProductView(product, productView);
                }
                // A card is added only when its group ends and a card view exists.
                if (lastItem && productView != null) {
                    bindProductTotals(productView, 0, product.total_display);
                    productsContainer.addView(productView);
                }
            }
        }
    }

    /**
     * Binds product totals.
     *
     * @param productView Product view.
     * @param quantity    Selected quantity.
     * @param display     Total price formatted as string.
     */
    private void bindProductTotals(View productView, int quantity, String display) {
        TextView label;
        label = productView.findViewById(R.id.cartProductLabelQuantityLabel);
        TextView quantityLabel = productView.findViewById(R.id.cartProductLabelQuantity);
        // A quantity above 0 shows the label pair; 0 hides it, which buildProducts uses for
        // uncustomized products and gifts.
        if (quantity > 0) {
            HomeLayoutRenderer.setTextAndStyle(label, Tr.trans("Quantity"));
            HomeLayoutRenderer.setTextAndStyle(quantityLabel, String.valueOf(quantity));
        } else {
            label.setVisibility(View.GONE);
            quantityLabel.setVisibility(View.GONE);
        }
        label = productView.findViewById(R.id.cartProductLabelTotalLabel);
        label.setText(Tr.trans("Total"));
        // The total label and its value share the configured price colours.
        label.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.price_bg));
        label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
        label = productView.findViewById(R.id.cartProductLabelTotal);
        label.setText(display);
        label.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.price_bg));
        label.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
    }

    /**
     * Creates view for a customization.
     *
     * @param product Customization data.
     * @return View to be added to products container.
     */
    private View createCustomizationView(ProductCore.CartProduct product) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Full width, content height, weight 0, with a SECTION_MARGIN gap above each customization
        // block.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        params.setMargins(0, SECTION_MARGIN, 0, 0);
        linearLayout.setLayoutParams(params);
        linearLayout.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_customization_bg));
        linearLayout.setPadding(BASE_PADDING, BASE_PADDING, BASE_PADDING, BASE_PADDING);
        // Picture fields come first, each as an image sized from the configured customization
        // width and height in dp. Text fields follow, one labelled line each.
        if (product.picture != null) {
            for (CustomizationCore.CustomizationField customization : product.picture) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_width), ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_height)));
                ImageLoader.load(this, customization.url, imageView);
                linearLayout.addView(imageView);
            }
        }
        if (product.text != null) {
            for (CustomizationCore.CustomizationField customization : product.text) {
                TextView textView = new TextView(this);
                HomeLayoutRenderer.setTextAndStyle(textView, ToolsCore.buildCustomizationFieldLabel(customization.name, customization.value));
                textView.setTypeface(typeface);
                linearLayout.addView(textView);
            }
        }
        return linearLayout;
    }

    /**
     * Creates row to display quantity related data.
     *
     * @param container Container.
     * @param product   Product data.
     * @return View to be added to products container.
     */
    private View createQuantityRow(LinearLayout container, ProductCore.CartProduct product, int bg, int padding) {
        // padding is in dp and bg is a colour int. buildProducts passes the customization colour
        // with 9 for customizations, and 0 with 0 for plain products.
        View qtyView = getLayoutInflater().inflate(R.layout.cart_product_quantity, container, false);
        qtyView.setPadding(ToolsCore.dpToPx(padding), 0, ToolsCore.dpToPx(padding), 0);
        qtyView.setBackgroundColor(bg);
        TextView label = qtyView.findViewById(R.id.cartProductLabelSubQuantityLabel);
        TextView quantity = qtyView.findViewById(R.id.cartProductLabelSubQuantity);
        CustomButton minus = qtyView.findViewById(R.id.cartProductButtonMinus);
        CustomButton plus = qtyView.findViewById(R.id.cartProductButtonPlus);
        CustomButton delete = qtyView.findViewById(R.id.cartProductButtonDelete);
        HomeLayoutRenderer.setTextAndStyle(label, Tr.trans("Quantity"));
        HomeLayoutRenderer.styleTripleButton(plus, true);
        // The plus button and the quantity label are always active; tapping the label opens
        // showQuantityDialog.
        plus.setOnClickListener(v -> incrementQuantity(product, v));
        HomeLayoutRenderer.setTextAndStyle(quantity, String.valueOf(product.quantity));
        quantity.setOnClickListener(v -> onQuantityLabelClicked(product, v));
        // quantity_reducible 0 disables minus and leaves it without a listener. deletable 0 does
        // the same for the delete button.
        if (product.quantity_reducible == 0) {
            HomeLayoutRenderer.styleTripleButton(minus, false);
            minus.setEnabled(false);
        } else {
            HomeLayoutRenderer.styleTripleButton(minus, true);
            minus.setOnClickListener(v -> decrementQuantity(product, v));
        }
        if (product.deletable == 0) {
            HomeLayoutRenderer.styleTripleButton(delete, false);
            delete.setEnabled(false);
        } else {
            HomeLayoutRenderer.styleTripleButton(delete, true);
            delete.setOnClickListener(v -> removeProduct(product, v));
        }
        // When use_delete_text is 1, the delete button shows a Delete text via setTexts, with
        // content width and 4dp side padding.
        if (cartResponse.data.use_delete_text == 1) {
            delete.setTexts(Tr.trans("Delete"), null);
            delete.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            delete.setPadding(ToolsCore.dpToPx(4), 0, ToolsCore.dpToPx(4), 0);
        }
        return qtyView;
    }

    /**
     * Adds discount views to discounts container.
     */
    private void buildDiscounts() {
        // renderCart calls this only after its hasDiscount check.
        for (OrderCore.CartRule cartRule : cartResponse.data.discounts) {
            ConstraintLayout view = (ConstraintLayout) getLayoutInflater().inflate(R.layout.cart_discount, discountsContainer, false);
            TextView textView = view.findViewById(R.id.cartDiscountLabelName);
            HomeLayoutRenderer.setTextAndStyle(textView, cartRule.name);
            textView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            textView = view.findViewById(R.id.cartDiscountLabelPrice);
            HomeLayoutRenderer.setTextAndStyle(textView, cartRule.price_display);
            CustomButton button = view.findViewById(R.id.cartDiscountButtonDelete);
            // INVISIBLE keeps the button's space, so rows with and without a delete button keep
            // the same layout.
            if (cartRule.deletable == 1) {
                button.setText(Tr.trans("Delete voucher"));
                HomeLayoutRenderer.styleDefaultButton(button, true);
                button.setOnClickListener(v -> onDeleteVoucherClicked(cartRule, v));
            } else {
                button.setVisibility(View.INVISIBLE);
            }
            discountsContainer.addView(view);
        }
    }

    /**
     * Deletes voucher after user confirmation.
     *
     * @param cartRule Cart rule data.
     * @param v        View.
     */
    private void onDeleteVoucherClicked(OrderCore.CartRule cartRule, View v) {
        // Only the rule id is needed for the request.
        confirmRemoveCartRule(cartRule.id_cart_rule);
    }

    /**
     * Removes cart rule after user confirmation.
     */
    private void confirmRemoveCartRule(int id_cart_rule) {
        // The id is captured in the listener passed to showDialogYesNo, and deleteDiscount sends
        // the request when that listener fires.
        DialogInterface.OnClickListener listener = (dialog, which) -> deleteDiscount(id_cart_rule, dialog, which);
        ToolsCore.showDialogYesNo(this, Tr.trans("Remove cart rule?"), listener);
    }

    /**
     * Sends delete discount request.
     */
    private void deleteDiscount(int id_cart_rule, DialogInterface dialog, int which) {
        HashMap<String, String> params = new HashMap<>();
        // The rule id goes in a deleteDiscount parameter; the reply is handled by
        // handleCartUpdateResponse like other cart changes.
        params.put("deleteDiscount", String.valueOf(id_cart_rule));
        sendRequest("delete_discount", params);
    }

    /**
     * Submits custom discount code.
     *
     * @param v View.
     */
    private void onSubmitDiscountClicked(View v) {
        submitDiscount();
    }

    /**
     * Submits custom discount code by requesting to add discount and refreshing cart.
     */
    private void submitDiscount() {
        // Input is trimmed, so "  abc  " is sent as abc. A blank field only moves focus back to
        // the input and sends no request.
        String discountName = discountNameInput.getText().toString().trim();
        if (ToolsCore.isNullOrEmpty(discountName)) {
            discountNameInput.requestFocus();
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("discount_name", discountName);
            sendRequest("add_discount", params);
        }
    }

    /**
     * Increases quantity of one unit fo the specified product.
     *
     * @param product Data of the product for which changing quantity is intended.
     * @param v       View
     */
    private void incrementQuantity(ProductCore.CartProduct product, View v) {
        // Sends op up with qty 1; the reply re-renders the cart through handleCartUpdateResponse.
        updateProductQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "up", 1);
    }

    /**
     * Decreases quantity of one unit fo the specified product.
     *
     * @param product Data of the product for which changing quantity is intended.
     * @param v       View.
     */
    private void decrementQuantity(ProductCore.CartProduct product, View v) {
        // Same request as incrementQuantity, but with op down.
        updateProductQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "down", 1);
    }

    /**
     * Opens product page when user clicked cover image.
     */
    private void onCoverClicked(ProductCore.CartProduct product, View view) {
        // Opens the product page with this line's product id, attribute id and name.
        openProductPage(product.id_product, product.id_product_attribute, product.name);
    }

    /**
     * Opens delete confirmation dialog for the product.
     *
     * @param product Data of the product for which changing quantity is intended.
     * @param v       View.
     */
    private void removeProduct(ProductCore.CartProduct product, View v) {
        confirmDeleteProduct(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization);
    }

    /**
     * Opens delete confirmation dialog.
     */
    private void confirmDeleteProduct(int idProduct, int idProductAttribute, int idAddressDelivery, int idCustomization) {
        // The ids are captured by the listener, so the request uses the values of the line that
        // was tapped.
        DialogInterface.OnClickListener listener = (dialog, which) -> deleteProduct(idProduct, idProductAttribute, idAddressDelivery, idCustomization, dialog, which);
        ToolsCore.showDialogYesNo(this, Tr.trans("Remove product?"), listener);
    }

    /**
     * Sends request to delete the product.
     *
     * @param idProduct           Product ID.
     * @param idProductAttribute  Product Attribute ID.
     * @param idAddressDelivery   Address ID.
     * @param idCustomization     Customization ID.
     * @param dialog              Dialog.
     * @param which               Button that was tapped.
     */
    private void deleteProduct(int idProduct, int idProductAttribute, int idAddressDelivery, int idCustomization, DialogInterface dialog, int which) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product", String.valueOf(idProduct));
        params.put("id_product_attribute", String.valueOf(idProductAttribute));
        params.put("id_address_delivery", String.valueOf(idAddressDelivery));
        params.put("id_customization", String.valueOf(idCustomization));
        // The reply goes to handleCartUpdateResponse.
        sendRequest("delete_from_cart", params);
    }

    /**
     * Opens dialog requesting new quantity and after user inserted quantity number it sends changes to server.
     *
     * @param product Data of the product for which changing quantity is intended.
     * @param v       View (label).
     */
    private void onQuantityLabelClicked(ProductCore.CartProduct product, View v) {
        showQuantityDialog(product);
    }

    /**
     * Sends request to update quantity of the specified product.
     *
     * @param idProduct          Product ID.
     * @param idProductAttribute Product Attribute ID.
     * @param idAddressDelivery  Address ID.
     * @param idCustomization    Customization ID.
     * @param op                 Can be "up", "down" and "direct". For "up" and "down" "qty" is 1.
     * @param qty                Quantity modifier.
     */
    private void updateProductQuantity(int idProduct, int idProductAttribute, int idAddressDelivery, int idCustomization, String op, int qty) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product", String.valueOf(idProduct));
        params.put("id_product_attribute", String.valueOf(idProductAttribute));
        params.put("id_address_delivery", String.valueOf(idAddressDelivery));
        params.put("id_customization", String.valueOf(idCustomization));
        params.put("op", op);
        params.put("qty", String.valueOf(qty));
        // Every quantity change uses the add_to_cart action with mod update. For op direct, qty is
        // the number the user typed; for up and down it is 1.
        params.put("mod", "update");
        sendRequest("add_to_cart", params);
    }

    /**
     * Displays a dialog for the user to select quantity.
     */
    private void showQuantityDialog(ProductCore.CartProduct product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.get_identity, null);
        TextView label = dialogView.findViewById(R.id.getIdentityLabel);
        int minimalQuantity = product.minimal_quantity;
        // A minimal_quantity above 1 is written into the %d of the label pattern; for example, 3
        // gives the at-least-3 wording. The minimum is only shown, not checked: any quantity above
        // 0 is sent.
        HomeLayoutRenderer.setTextAndStyle(label, minimalQuantity > 1 ? String.format(Tr.trans("Quantity (At least %d items)"), minimalQuantity) : Tr.trans("Quantity"));
        final EditText editText = dialogView.findViewById(R.id.getIdentityEditText);
        // Prefilled with the line's current quantity.
        editText.setText(String.valueOf(product.quantity));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.requestFocus();
        // Selecting all lets the first keystroke replace the current quantity.
        editText.selectAll();
        builder.setView(dialogView);
        builder.setPositiveButton(Tr.trans("OK"), (dialog, which) -> applyTypedQuantity(editText, product, dialog, which));
        builder.setNegativeButton(Tr.trans("Cancel"), (dialog, which) -> cancelDialog(dialog, which));
        AlertDialog d = builder.create();
        // getWindow can return null, so the white background and visible keyboard are set only
        // when a window exists.
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.white);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Attached after create because the handler needs the dialog in order to dismiss it.
        editText.setOnEditorActionListener((v, actionId, event) -> onQuantityEditorAction(d, editText, product, v, actionId, event));
        d.show();
    }

    /**
     * Handles the keyboard action inside the quantity dialog.
     */
    private boolean onQuantityEditorAction(AlertDialog dialog, EditText editText, ProductCore.CartProduct product, TextView v, int actionId, KeyEvent event) {
        // The dialog is dismissed first, so any keyboard action closes it even when the input is
        // rejected.
        dialog.dismiss();
        String input = editText.getText().toString();
        try {
            // Blank, non-numeric or overflowing input throws NumberFormatException and is ignored,
            // and 0 is ignored too. Only an accepted value returns true.
            int qty = Integer.parseInt(input);
            if (qty > 0) {
                updateProductQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "direct", qty);
                return true;
            }
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    /**
     * Sends request to update quantity if the input is valid.
     */
    private void applyTypedQuantity(EditText editText, ProductCore.CartProduct product, DialogInterface dialog, int which) {
        // Same checks as the keyboard path. A dialog button closes the dialog by itself, so no
        // dismiss is needed here.
        String input = editText.getText().toString();
        try {
            int qty = Integer.parseInt(input);
            if (qty > 0) {
                updateProductQuantity(product.id_product, product.id_product_attribute, product.id_address_delivery, product.id_customization, "direct", qty);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Cancels the dialog.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        // Closes the dialog without sending anything.
        dialog.cancel();
    }

    /**
     * Sends request to server and displays loading dialog.
     *
     * @param url    Request action.
     * @param params Parameters to send.
     */
    private void sendRequest(String url, HashMap<String, String> params) {
        // Replaces pendingRequest with the handle of the new request; the reply arrives in
        // onWebServiceResponse.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, url, params);
    }

    /**
     * Handles Continue button tapped by user.
     *
     * @param v View.
     */
    private void onContinueClicked(View v) {
        // With viewState 0, a logged-in user closes the screen, and a guest is sent to login with
        // request code 2, whose OK result reloads the cart. viewState 1 retries loadCart. Other
        // values do nothing.
        if (viewState == 0) {
            if (G.isLoggedIn()) {
                finish();
            } else {
                startLoginForResult(2);
            }
        } else if (viewState == 1) {
            loadCart();
        }
    }

    /**
     * Handles Advance button tapped by user.
     *
     * @param v View.
     */
    private void onAdvanceClicked(View v) {
        // Checkout always starts by fetching addresses.
        requestAddresses();
    }

    /**
     * Starts Login activity for result.
     *
     * @param resultCode Request code returned to this activity with the result.
     */
    private void startLoginForResult(int resultCode) {
        // The argument becomes the request code that onActivityResult matches: 1 retries
        // addresses, 2 reloads the cart.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, resultCode);
    }

    /**
     * Called when server response is received.
     *
     * @param url    Requested action.
     * @param result Server response.
     * @return False when the response is not handled.
     */
    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String method, String result) {
        // If the parent does not accept the reply, nothing else runs. Here, only a failed
        // get_product_comments reply switches to the error view.
        if (!super.onWebServiceResponse(success, requestTag, method, result)) {
            if (method.equals("get_product_comments")) {
                showErrorMessage(Tr.trans("Operation failed."));
            }
            return false;
        }
        // Every cart-changing action re-renders through handleCartUpdateResponse, while get_cart
        // and get_addresses have their own handlers. Other methods are ignored but still reported
        // as handled.
        switch (method) {
            case "delete_from_cart":
            case "add_to_cart":
            case "delete_discount":
            case "add_discount":
                handleCartUpdateResponse(result);
                break;
            case "get_cart":
                handleCartRefresh(result);
                break;
            case "get_addresses":
                handleAddressesResponse(result);
                break;
        }
        return true;
    }

    /**
     * Transfers user into Order Step 3.
     */
    private void handleAddressesResponse(String result) {
        // Same check order as the cart handlers.
        AddressCore.GetAddressesResponse addressesResponse = ToolsCore.jsonDecode(result, AddressCore.GetAddressesResponse.class);
        if (addressesResponse == null) {
            ToolsCore.operationFailed();
        } else if (addressesResponse.hasError) {
            ToolsCore.displayErrors(this, addressesResponse.errors);
        } else if (addressesResponse.data == null) {
            ToolsCore.operationFailed();
        } else if (addressesResponse.data.hasError) {
            // An error inside the address data sends the user to login with request code 1, after
            // which onActivityResult asks for addresses again.
            startLoginForResult(1);
        } else {
            // The reply is handed over through OrderStep3Activity's static field, which must be
            // set before that activity starts.
            OrderStep3Activity.addressesResponse = addressesResponse;
            startActivity(new Intent(this, OrderStep3Activity.class));
        }
    }

    /**
     * Handles response of get_cart request.
     */
    private void handleCartRefresh(String result) {
        // loadCart showed progress itself, so it is hidden before any outcome is handled.
        hideProgress();
        cartResponse = ToolsCore.jsonDecode(result, OrderCore.GetCartResponse.class);
        // Each failure shows the error view and also reports the error. Through this class's
        // override, showErrorMessage also hides the cart sections.
        if (cartResponse == null) {
            showErrorMessage(Tr.trans("Operation failed."));
            ToolsCore.operationFailed();
        } else if (cartResponse.hasError) {
            showErrorMessage(Tr.trans("Operation failed."));
            ToolsCore.displayErrors(this, cartResponse.errors);
        } else if (cartResponse.data == null) {
            showErrorMessage(Tr.trans("Operation failed."));
            ToolsCore.operationFailed();
        } else if (cartResponse.data.hasError) {
            showErrorMessage(Tr.trans("Operation failed."));
            ToolsCore.displayErrors(this, cartResponse.data.errors);
        } else {
            // Success follows the same path as in handleCartUpdateResponse.
            CookieCore.update(cartResponse);
            renderCart();
        }
    }

    /**
     * Loads cart content.
     */
    private void loadCart() {
        // Without a network connection, the error view is shown and no request is sent.
        if (!WebRequestHelper.isNetworkAvailable(this)) {
            showErrorMessage(Tr.trans("Please check your internet connection."));
            return;
        }
        // Clears any earlier message, shows progress and hides the body until handleCartRefresh
        // renders the cart or shows an error.
        hideEmptyView();
        showProgress();
        bodyContainer.setVisibility(View.GONE);
        // Uses sendRequest rather than the progress variant because progress is already shown
        // here; the reply goes to handleCartRefresh.
        pendingRequest = WebRequestHelper.sendRequest(this, "get_cart", null);
    }
}
