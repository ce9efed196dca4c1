/*
 * Shows a read-only summary of the cart before payment. It draws warnings, static HTML blocks,
 * loyalty text, product and gift cards with their customizations, vouchers, totals, the chosen
 * carrier and the delivery and invoice addresses, all read from the static cartResponse. onCreate
 * binds the views and then populateCart fills them in a fixed order, stopping early for a missing
 * or empty cart. The advance button sends a get_payment_methods request carrying the static
 * deliveryOptionKey. onWebServiceResponse routes the reply to handlePaymentMethodsResponse, which
 * hands the decoded result to OrderStep5Activity through its static response field and starts that
 * screen.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.SavedCartActivity;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CarrierCore;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

@SuppressWarnings({"FieldCanBeLocal", "SpellCheckingInspection"})
public class OrderStep45Activity extends SavedCartActivity
{
	// Shared static carrier key sent as delivery_option with the payment-methods request; it is
	// left out of the request when null or empty.
	static String deliveryOptionKey;
	// Shared static cart data that every show method reads; it must be set before this activity
	// starts, because populateCart finishes the screen when it is null.
	static OrderCore.GetCartResponse cartResponse;
	// Converted from dp once, when the class is loaded, and reused for the warning and
	// customization padding.
	private final static int smallPaddingPx = ToolsCore.dpToPx(8);
	private final static int tinyPaddingPx = ToolsCore.dpToPx(4);
	Button advanceButton;
	TextView vouchersLabel;
	TextView staticTopView;
	TextView staticBottomView;
	LinearLayout mainContainer;
	LinearLayout warningsContainer;
	LinearLayout productsContainer;
	CardView discountsCard;
	LinearLayout discountsInnerContainer;
	LinearLayout bottomContainer;
	CardView deliveryAddressCard;
	CardView invoiceAddressCard;
	// region Total
	TextView totalProductsLabel;
	TextView totalProductsDisplay;
	TextView totalWrappingLabel;
	TextView totalWrappingDisplay;
	TextView totalShippingLabel;
	TextView totalShippingDisplay;
	TextView totalDiscountsLabel;
	TextView totalDiscountsDisplay;
	TextView totalBenefitLabel;
	TextView totalBenefitDisplay;
	TextView subTotalLabel;
	TextView subTotalDisplay;
	TextView taxLabel;
	TextView taxDisplayView;
	TextView totalLabelView;
	TextView totalDisplayView;
	// endregion

	Typeface typeface = null;

	// Order matters here: layout direction and content view come first, the typeface is loaded
	// before populateCart uses it for warnings and customization text, and views are bound before
	// anything is filled.
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		HomeLayoutRenderer.applyLayoutDirection(this);
		this.setContentView(R.layout.activity_order_step_45);
		HomeLayoutRenderer.setupToolbar(this, Tr.trans("Shopping-cart summary"));

		typeface = HomeLayoutRenderer.loadTypeface(this);

		// The Bundle only fills a static field that is still null, so values that survived in
		// memory win over the saved copies; this covers a recreated process where the statics were
		// lost.
		if(savedInstanceState != null)
		{
			// Reads the JSON written under "response" by onSaveInstanceState back into the cart
			// response type.
			if(cartResponse == null) cartResponse = ToolsCore.jsonDecode(savedInstanceState.getString("response"), OrderCore.GetCartResponse.class);
			if(deliveryOptionKey == null) deliveryOptionKey = savedInstanceState.getString("carrierKey");
		}

		bindViews();

		// Must run after bindViews, since it disables the advance button and fills the fields
		// bound there.
		this.populateCart();
	}

	// Saves both static fields under the same keys that onCreate reads back, with the cart stored
	// as JSON text.
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("response", ToolsCore.jsonEncode(cartResponse));
		outState.putString("carrierKey", deliveryOptionKey);
	}

	// Returns false without handling anything when the superclass rejects the response; otherwise
	// only the get_payment_methods reply is acted on, and every other service name just returns
	// true.
	@Override
	public boolean onWebServiceResponse(boolean success, String requestTag, String webServiceName, String responseText)
	{
		if(!super.onWebServiceResponse(success, requestTag, webServiceName, responseText)) return false;

		switch(webServiceName)
		{
			case "get_payment_methods":
				this.handlePaymentMethodsResponse(responseText);
				break;
		}
		return true;
	}

	// Adds one read-only row per cart rule to the inner discounts container, each showing the rule
	// name and its price text.
	private void showDiscounts()
	{
		HomeLayoutRenderer.setTextAndStyle(vouchersLabel, Tr.trans("Vouchers"));
		for(OrderCore.CartRule cartRule : cartResponse.data.discounts)
		{
			ConstraintLayout discountView = (ConstraintLayout) this.getLayoutInflater().inflate(R.layout.cart_discount_readonly, discountsInnerContainer, false);
			TextView labelNameView = discountView.findViewById(R.id.cartDiscountLabelName);
			HomeLayoutRenderer.setTextAndStyle(labelNameView, cartRule.name);
			// The name's text direction follows the shop localization, RTL when is_rtl is 1 and
			// LTR otherwise, so mixed-script names align with the rest of the layout.
			labelNameView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

			HomeLayoutRenderer.setTextAndStyle(discountView.findViewById(R.id.cartDiscountLabelPrice), cartRule.price_display);
			discountsInnerContainer.addView(discountView);
		}
	}

	// The delivery card always goes through showAddress, which can still hide it when its text is
	// empty.
	private void showAddresses()
	{
		this.showAddress(deliveryAddressCard, cartResponse.data.delivery_title, cartResponse.data.delivery_display);

		// When remove_invoice_address is 1 the invoice card is hidden outright and its title and
		// text are never read.
		if(cartResponse.data.remove_invoice_address == 1) invoiceAddressCard.setVisibility(View.GONE);
		else this.showAddress(invoiceAddressCard, cartResponse.data.invoice_title, cartResponse.data.invoice_display);
	}

	// Fills the carrier card only when a carrier exists and is_selected is non-zero; otherwise the
	// card is hidden and nothing else is touched.
	private void showCarrier()
	{
		CardView carrierPanel = findViewById(R.id.carrierReadOnlyCardView);
		if(cartResponse.data.carrier == null || cartResponse.data.carrier.is_selected == 0)
		{
			carrierPanel.setVisibility(View.GONE);
			return;
		}

		CarrierCore.Carrier carrier = cartResponse.data.carrier;

		TextView label = carrierPanel.findViewById(R.id.carrierReadOnlyLabelTitle);
		TextView info = carrierPanel.findViewById(R.id.carrierReadOnlyInfo);
		TextView price = carrierPanel.findViewById(R.id.carrierReadOnlyPrice);

		HomeLayoutRenderer.setHeadingText(label, Tr.trans("Shipping method"));
		// Builds up to three lines with CRLF breaks: the carrier name, then the translated
		// "Delivery time:" label followed by the delay, then the description, which is added only
		// when it is not blank. With name "Post", delay "2 days" and no description, the result is
		// "Post", a line break, then the label and "2 days".
		String infoText = String.format("%s\r\n%s %s%s", carrier.name, Tr.trans("Delivery time:"), carrier.delay, ToolsCore.isNullOrWhiteSpace(carrier.description) ? "" : "\r\n" + carrier.description);
		HomeLayoutRenderer.setTextAndStyle(info, infoText);
		// Prefers shipping_display and falls back to total_shipping_display when the first is null
		// or empty.
		price.setText(ToolsCore.isNullOrEmpty(carrier.shipping_display) ? carrier.total_shipping_display : carrier.shipping_display);
		HomeLayoutRenderer.applyDefaultTextColor(price);

		// With no image URL the image view keeps whatever the layout gives it; otherwise the
		// default carrier icon is passed as both fallback images.
		if(!ToolsCore.isNullOrEmpty(carrier.img))
		{
			ImageView carrierImage = carrierPanel.findViewById(R.id.carrierReadOnlyImageView);
			ImageLoader.load(this, carrier.img, carrierImage, R.mipmap.default_carrier_icon, R.mipmap.default_carrier_icon);
		}
	}

	// Sent with a progress indicator; the returned handle is kept in pendingRequest, and the reply
	// arrives later through onWebServiceResponse.
	private void requestPaymentMethods()
	{
		HashMap<String, String> request = new HashMap<>();
		// The delivery_option key is sent only when a carrier key exists, while back_to_app_action
		// is always sent.
		if(!ToolsCore.isNullOrEmpty(deliveryOptionKey)) request.put("delivery_option", deliveryOptionKey);
		request.put("back_to_app_action", G.backToAppAction);
		pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_payment_methods", request);
	}

	// region Show Products
	private View createQuantityRow(LinearLayout parent, ProductCore.CartProduct product, int backgroundColor)
	{
		// Builds a quantity row for one customization entry, using the same background colour as
		// the customization block so the two read as one block.
		ConstraintLayout quantityRow = (ConstraintLayout) this.getLayoutInflater().inflate(R.layout.cart_product_quantity_read_only, parent, false);
		// Weight 0 and zero margins make the row sit directly below the customization view inside
		// the vertical product container.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		layoutParams.setMargins(0, 0, 0, 0);
		quantityRow.setLayoutParams(layoutParams);
		quantityRow.setBackgroundColor(backgroundColor);

		HomeLayoutRenderer.setTextAndStyle(quantityRow.findViewById(R.id.cartProductReadOnlyLabelSubQuantityLabel), Tr.trans("Quantity"));
		HomeLayoutRenderer.setTextAndStyle(quantityRow.findViewById(R.id.cartProductReadOnlyLabelSubQuantity), String.valueOf(product.quantity));
		return quantityRow;
	}

	// Builds a vertical block showing the picture customizations first, then the text ones; either
	// list may be null and is then skipped.
	private View createCustomizationView(ProductCore.CartProduct product)
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		// The 9dp top margin separates this block from the product details or the previous
		// customization above it.
		layoutParams.setMargins(0, ToolsCore.dpToPx(9), 0, 0);
		layout.setLayoutParams(layoutParams);
		layout.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_customization_bg));
		layout.setPadding(smallPaddingPx, smallPaddingPx, smallPaddingPx, smallPaddingPx);

		if(product.picture != null)
		{
			for(CustomizationCore.CustomizationField field : product.picture)
			{
				ImageView imageView = new ImageView(this);
				// Each picture gets a fixed size from the configured width and height, converted
				// from dp.
				imageView.setLayoutParams(new LinearLayout.LayoutParams(ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_width), ToolsCore.dpToPx(G.getConfiguration().cart_customization_image_height)));
				// The ImageView is added even when the URL is empty, so it still takes up its
				// fixed space in the block.
				if(!ToolsCore.isNullOrEmpty(field.url)) ImageLoader.load(this, field.url, imageView);
				layout.addView(imageView);
			}
		}

		if(product.text != null)
		{
			for(CustomizationCore.CustomizationField field : product.text)
			{
				TextView textView = new TextView(this);
				// The label text comes from ToolsCore.buildCustomizationFieldLabel, which combines
				// the field name and value.
				HomeLayoutRenderer.setTextAndStyle(textView, ToolsCore.buildCustomizationFieldLabel(field.name, field.value));
				textView.setTypeface(typeface);
				layout.addView(textView);
			}
		}

		return layout;
	}

	// Hides the whole card when the address text is null or empty; when only the title is missing,
	// the title and its separator are hidden and the text still shows.
	private void showAddress(CardView panel, String title, String content)
	{
		if(ToolsCore.isNullOrEmpty(content))
		{
			panel.setVisibility(View.GONE);
			return;
		}

		TextView label = panel.findViewById(R.id.addressReadOnlyLabelTitle);
		TextView display = panel.findViewById(R.id.addressReadOnlyLabelDisplay);
		ImageView separator = panel.findViewById(R.id.addressReadOnlySeparator);

		HomeLayoutRenderer.setTextAndStyle(display, content);

		if(ToolsCore.isNullOrEmpty(title))
		{
			label.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		else HomeLayoutRenderer.setHeadingText(label, title);
	}

	// endregion

	private void onAdvanceClicked(View v)
	{
		// Any click, even a repeated one, sends a new payment-methods request.
		this.requestPaymentMethods();
	}

	// Fills the quantity and total area of a product card's header. A quantity of 0 or less hides
	// both quantity views, which is how gift cards show no quantity. The total label and value are
	// always shown, in the price colours.
	private void bindQuantityAndTotal(View headerView, int quantity, String totalText)
	{
		TextView quantityLabelView = headerView.findViewById(R.id.cartProductLabelQuantityLabel);
		TextView quantityView = headerView.findViewById(R.id.cartProductLabelQuantity);
		if(quantity > 0)
		{
			HomeLayoutRenderer.setTextAndStyle(quantityLabelView, Tr.trans("Quantity"));
			HomeLayoutRenderer.setTextAndStyle(quantityView, String.valueOf(quantity));
		}
		else
		{
			quantityLabelView.setVisibility(View.GONE);
			quantityView.setVisibility(View.GONE);
		}

		TextView totalLabelView = headerView.findViewById(R.id.cartProductLabelTotalLabel);
		totalLabelView.setText(Tr.trans("Total"));
		totalLabelView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.price_bg));
		totalLabelView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));

		TextView totalView = headerView.findViewById(R.id.cartProductLabelTotal);
		totalView.setText(totalText);
		totalView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.price_bg));
		totalView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
	}

	// Handles three cases. An empty amount hides both views. An amount with an empty label shows
	// only the amount. Both present shows both. For example, a wrapping amount "0.00" with label
	// "Wrapping" shows both, while an empty wrapping amount hides the row whatever the label is.
	private void showTotalRow(TextView label, TextView display, String labelValue, String amountValue)
	{
		if(ToolsCore.isNullOrEmpty(amountValue))
			display.setVisibility(View.GONE);
		else
		{
			HomeLayoutRenderer.setTextAndStyle(display, amountValue);
			display.setVisibility(View.VISIBLE);
			if(!ToolsCore.isNullOrEmpty(labelValue))
			{
				HomeLayoutRenderer.setTextAndStyle(label, labelValue);
				label.setVisibility(View.VISIBLE);
				return;
			}
		}
		// Reached when the amount is empty or the label is empty; the return above skips it only
		// when both are present.
		label.setVisibility(View.GONE);
	}

	// Fills one inflated product card: cover, name, reference, attributes, availability, price,
	// old price and reduction. Each optional part is hidden when its text is null or empty.
	private void bindProductView(ProductCore.CartProduct product, View productView)
	{
		ImageView coverImage = productView.findViewById(R.id.cartProductCover);

		// The cover is looked up under the image type configured for "small"; if the product has
		// no cover for that type, no image is loaded and no click is wired.
		String imageType = G.getConfiguration().image_types.get("small");
		if(product.cover != null && product.cover.containsKey(imageType))
		{
			ImageCore.Image productCover = product.cover.get(imageType);
			if(productCover != null) ImageLoader.loadWithPlaceholder(this, productCover.url, coverImage, R.drawable.placeholder);

			// Tapping the cover opens the product page only when the cart sets cover_clickable to
			// 1.
			if(cartResponse.data.cover_clickable == 1) coverImage.setOnClickListener(v -> onProductCoverClicked(product, v));
		}

		TextView nameView = productView.findViewById(R.id.cartProductLabelName);
		HomeLayoutRenderer.setTextAndStyle(nameView, product.name);
		nameView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

		TextView productReferenceView = productView.findViewById(R.id.cartProductLabelReference);
		if(ToolsCore.isNullOrEmpty(product.reference)) productReferenceView.setVisibility(View.GONE);
		else
		{
			HomeLayoutRenderer.setTextAndStyle(productReferenceView, product.reference);
			productReferenceView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		}

		TextView attributesView = productView.findViewById(R.id.cartProductLabelAttributes);
		if(ToolsCore.isNullOrEmpty(product.attributes)) attributesView.setVisibility(View.GONE);
		else HomeLayoutRenderer.setTextAndStyle(attributesView, product.attributes);

		// region Availability
		boolean productAvailabilityIsAvailable = false;
		// The flag becomes true only for the statuses "in", "out" and "oos", each with its own
		// colour pair; any other status, or empty availability text, hides the whole availability
		// container.
		TextView availabilityView = productView.findViewById(R.id.cartProductLabelAvailability);
		if(!ToolsCore.isNullOrEmpty(product.availability_display))
		{
			availabilityView.setText(product.availability_display);
			switch(product.availability_status)
			{
				case "in":
					productAvailabilityIsAvailable = true;
					availabilityView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.success_bg));
					availabilityView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.success_fg));
					break;
				case "out":
					productAvailabilityIsAvailable = true;
					availabilityView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.danger_bg));
					availabilityView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.danger_fg));
					break;
				case "oos":
					productAvailabilityIsAvailable = true;
					availabilityView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.prebuy_bg));
					availabilityView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.prebuy_fg));
					break;
			}
		}
		// Sets the translated label for the three known statuses; otherwise the availability
		// container is hidden.
		if(productAvailabilityIsAvailable) HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.cartProductLabelAvailabilityLabel), Tr.trans("Availability"));
		else productView.findViewById(R.id.cartProductAvailabilityContainer).setVisibility(View.GONE);
		// endregion

		HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.cartProductLabelPriceLabel), Tr.trans("Price"));
		TextView priceView = productView.findViewById(R.id.cartProductLabelPriceDisplay);
		priceView.setText(product.price_display);
		String priceFgColor;
		// A price_display_is_special of 1 switches both background and text colour to the
		// reduced-price pair; any other value uses the normal price pair.
		if(product.price_display_is_special == 1)
		{
			priceView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.reduced_price_bg));
			priceFgColor = G.getConfiguration().colors.reduced_price_fg;
		}
		else
		{
			priceView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.price_bg));
			priceFgColor = G.getConfiguration().colors.price_fg;
		}
		priceView.setTextColor(ToolsCore.fromHtml(priceFgColor));

		if(ToolsCore.isNullOrEmpty(product.old_price_display)) productView.findViewById(R.id.cartProductOldPriceContainer).setVisibility(View.GONE);
		else
		{
			TextView oldPriceView = productView.findViewById(R.id.cartProductLabelOldPriceDisplay);
			oldPriceView.setText(product.old_price_display);
			oldPriceView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.old_price_bg));
			oldPriceView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
			// OR-ing in the strike-through flag keeps the view's existing paint flags.
			oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}


		// Hides the reduction container when there is no reduction text; otherwise it shows the
		// translated "Discount" label and the reduction in its own colours.
		if(ToolsCore.isNullOrEmpty(product.reduction_display)) productView.findViewById(R.id.cartProductReductionContainer).setVisibility(View.GONE);
		else
		{
			HomeLayoutRenderer.setTextAndStyle(productView.findViewById(R.id.cartProductLabelReductionLabel), Tr.trans("Discount"));
			TextView reductionView = productView.findViewById(R.id.cartProductLabelReductionDisplay);
			reductionView.setText(product.reduction_display);
			reductionView.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.reduction_bg));
			reductionView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
		}

	}

	private void onProductCoverClicked(ProductCore.CartProduct product, View v)
	{
		// Opens the page for the exact product and attribute combination, passing the name along.
		this.openProductPage(product.id_product, product.id_product_attribute, product.name);
	}

	// Checks the reply in a fixed order and stops at the first problem: a failed decode, errors on
	// the outer response, a missing data part, then errors inside data. Only a reply that passes
	// all four opens the next step.
	private void handlePaymentMethodsResponse(String responseText)
	{
		PaymentCore.GetPaymentMethodsResponse response = ToolsCore.jsonDecode(responseText, PaymentCore.GetPaymentMethodsResponse.class);
		if(response == null)
		{
			ToolsCore.operationFailed();
			return;
		}
		if(response.hasError)
		{
			ToolsCore.displayErrors(this, response.errors);
			return;
		}
		if(response.data == null)
		{
			ToolsCore.operationFailed();
			return;
		}
		if(response.data.hasError)
		{
			ToolsCore.displayErrors(this, response.data.errors);
			return;
		}

		// The static field must be set before startActivity so the next screen finds the payment
		// methods when it is created.
		OrderStep5Activity.response = response;
		startActivity(new Intent(this, OrderStep5Activity.class));
	}

	// Looks up every view the fill methods use and sets up the advance button's click handler and
	// normal colours.
	private void bindViews()
	{
		this.advanceButton = this.findViewById(R.id.orderStep45ButtonAdvance);
		this.vouchersLabel = this.findViewById(R.id.orderStep45LabelVouchers);
		this.staticTopView = this.findViewById(R.id.orderStep45LabelStaticTop45);
		this.staticBottomView = this.findViewById(R.id.orderStep45LabelStaticBottom45);
		this.mainContainer = this.findViewById(R.id.orderStep45MainContainer);
		this.warningsContainer = this.findViewById(R.id.orderStep45WarningsContainer);
		this.productsContainer = this.findViewById(R.id.orderStep45ProductsContainer);
		this.discountsCard = this.findViewById(R.id.orderStep45DiscountsContainer);
		this.discountsInnerContainer = this.findViewById(R.id.orderStep45DiscountsInnerContainer);
		this.bottomContainer = this.findViewById(R.id.orderStep45BottomContainer);
		this.deliveryAddressCard = this.findViewById(R.id.orderStep45AddressDelivery);
		this.invoiceAddressCard = this.findViewById(R.id.orderStep45AddressInvoice);

		this.advanceButton.setOnClickListener(this::onAdvanceClicked);
		// These enabled colours are applied first and later replaced by populateCart when the
		// button has to be disabled.
		this.advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
		this.advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));

		totalProductsLabel = this.findViewById(R.id.cartSummaryLabelTotalProductsLabel);
		totalProductsDisplay = this.findViewById(R.id.cartSummaryLabelTotalProductsDisplay);
		totalWrappingLabel = this.findViewById(R.id.cartSummaryLabelTotalWrappingLabel);
		totalWrappingDisplay = this.findViewById(R.id.cartSummaryLabelTotalWrappingDisplay);
		totalShippingLabel = this.findViewById(R.id.cartSummaryLabelTotalShippingLabel);
		totalShippingDisplay = this.findViewById(R.id.cartSummaryLabelTotalShippingDisplay);
		totalDiscountsLabel = this.findViewById(R.id.cartSummaryLabelTotalDiscountsLabel);
		totalDiscountsDisplay = this.findViewById(R.id.cartSummaryLabelTotalDiscountsDisplay);
		totalBenefitLabel = this.findViewById(R.id.cartSummaryLabelTotalBenefitLabel);
		totalBenefitDisplay = this.findViewById(R.id.cartSummaryLabelTotalBenefitDisplay);
		subTotalLabel = this.findViewById(R.id.cartSummaryLabelSubTotalLabel);
		subTotalDisplay = this.findViewById(R.id.cartSummaryLabelSubTotalDisplay);
		taxLabel = this.findViewById(R.id.cartSummaryLabelTaxLabel);
		taxDisplayView = this.findViewById(R.id.cartSummaryLabelTaxDisplay);
		totalLabelView = this.findViewById(R.id.cartSummaryLabelTotalLabel);
		totalDisplayView = this.findViewById(R.id.cartSummaryLabelTotalDisplay);
	}

	// Fills the screen from cartResponse. A null response reports failure and closes the activity.
	// An empty cart shows only warnings, static texts and loyalty before returning.
	private void populateCart()
	{
		if(cartResponse == null)
		{
			ToolsCore.operationFailed();
			this.finish();
			return;
		}

		this.advanceButton.setText(Tr.trans("Proceed to checkout"));

		// Catalog mode or any warning disables the button and applies the disabled colours, but
		// the rest of the summary is still drawn.
		if(cartResponse.data.PS_CATALOG_MODE == 1 || cartResponse.data.hasWarning)
		{
			this.advanceButton.setEnabled(false);
			this.advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_fg));
			this.advanceButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_bg));
		}

		// Warnings, static texts and loyalty run before the empty-cart check, so they are shown
		// even when there are no products.
		this.showWarnings();
		this.showStaticTexts();
		this.showLoyalty();

		// With no products, the products, discounts and bottom sections are hidden, and totals,
		// carrier and addresses are never filled.
		if(!cartResponse.data.hasProduct())
		{
			this.productsContainer.setVisibility(View.GONE);
			this.discountsCard.setVisibility(View.GONE);
			this.bottomContainer.setVisibility(View.GONE);
			return;
		}

		this.showTotals();

		this.showProducts();

		// The discounts card is shown only when the cart has discounts, and its rows are added
		// before it becomes visible.
		if(cartResponse.data.hasDiscount())
		{
			this.showDiscounts();
			this.discountsCard.setVisibility(View.VISIBLE);
		}
		else this.discountsCard.setVisibility(View.GONE);

		this.showCarrier();

		this.showAddresses();

		// Receives the whole cart data object and runs last, only when the cart has products.
		this.showAddButton(cartResponse.data);
	}

	// Each block is hidden when its text is null or whitespace only; otherwise the text is applied
	// as styled HTML.
	private void showStaticTexts()
	{
		// Static texts
		if(ToolsCore.isNullOrWhiteSpace(cartResponse.data.static_top_45)) staticTopView.setVisibility(View.GONE);
		else HomeLayoutRenderer.applyHtmlTextStyle(this, staticTopView, cartResponse.data.static_top_45);
		if(ToolsCore.isNullOrWhiteSpace(cartResponse.data.static_bottom_45)) staticBottomView.setVisibility(View.GONE);
		else HomeLayoutRenderer.applyHtmlTextStyle(this, staticBottomView, cartResponse.data.static_bottom_45);
	}

	// Shows the loyalty message as plain text with the configured text and symbol colours, or
	// hides the card when the message is blank.
	private void showLoyalty()
	{
		View loyaltyCard = this.findViewById(R.id.loyaltyCardView);
		if(ToolsCore.isNullOrWhiteSpace(cartResponse.data.loyalty)) loyaltyCard.setVisibility(View.GONE);
		else
		{
			((TextView) this.findViewById(R.id.loyaltyText)).setText(cartResponse.data.loyalty);
			((TextView) this.findViewById(R.id.loyaltyText)).setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_text_fg));
			((TextView) this.findViewById(R.id.loyaltySymbol)).setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.cart_loyalty_symbol_fg));
			loyaltyCard.setVisibility(View.VISIBLE);
		}
	}

	// Adds one coloured TextView per warning and shows the container; a null or empty list hides
	// it.
	private void showWarnings()
	{
		if(cartResponse.data.warnings != null && cartResponse.data.warnings.size() > 0)
		{
			// One LayoutParams instance is shared by every warning view, giving each full width
			// and wrapped height.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			for(String errorText : cartResponse.data.warnings)
			{
				TextView warningTextView = new TextView(this);
				warningTextView.setText(errorText);
				warningTextView.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_bg));
				warningTextView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
				warningTextView.setPadding(smallPaddingPx, tinyPaddingPx, smallPaddingPx, tinyPaddingPx);
				warningTextView.setTypeface(typeface);
				warningTextView.setLayoutParams(layoutParams);
				warningsContainer.addView(warningTextView);
			}
			warningsContainer.setVisibility(View.VISIBLE);
		}
		else warningsContainer.setVisibility(View.GONE);
	}

	// Fills the eight summary rows through showTotalRow, so any row whose amount is empty
	// disappears.
	private void showTotals()
	{
		// Totals
		this.showTotalRow(totalProductsLabel, totalProductsDisplay, cartResponse.data.total_products_label, cartResponse.data.total_products_display);
		this.showTotalRow(totalWrappingLabel, totalWrappingDisplay, cartResponse.data.total_wrapping_label, cartResponse.data.total_wrapping_display);
		this.showTotalRow(totalShippingLabel, totalShippingDisplay, cartResponse.data.total_shipping_label, cartResponse.data.total_shipping_display);
		this.showTotalRow(totalDiscountsLabel, totalDiscountsDisplay, cartResponse.data.total_discounts_label, cartResponse.data.total_discounts_display);
		// The benefit row shows the total_profit label and amount.
		this.showTotalRow(totalBenefitLabel, totalBenefitDisplay, cartResponse.data.total_profit_label, cartResponse.data.total_profit_display);
		this.showTotalRow(subTotalLabel, subTotalDisplay, cartResponse.data.sub_total_label, cartResponse.data.sub_total_display);
		this.showTotalRow(taxLabel, taxDisplayView, cartResponse.data.total_tax_label, cartResponse.data.total_tax_display);
		this.showTotalRow(totalLabelView, totalDisplayView, cartResponse.data.total_price_label, cartResponse.data.total_price_display);
	}

	// Walks the product list, where entries for which isProduct is false are customizations of the
	// nearest product entry before them. Each product inflates a card, the following
	// customizations are appended inside that card, and the card is added once its group ends.
	// Gifts are drawn afterwards the same way, but without quantities.
	private void showProducts()
	{
		// The last valid index, used to detect the end of the final group; with three entries it
		// is 2.
		int productsLastOrderIndex = cartResponse.data.products.size() - 1;
		boolean hasGifts = cartResponse.data.gifts != null && cartResponse.data.gifts.size() > 0;

		LinearLayout lastProductInnerContainer = null;
		View view = null;
		boolean isLastCustomization = false;
		int view_quantity = 0;
		String view_price_display = null;

		for(int i = 0; i < cartResponse.data.products.size(); i++)
		{
			ProductCore.CartProduct product = cartResponse.data.products.get(i);

			// An entry ends its group when the next entry is a product or when it is the last
			// entry. For [P1, C1, C2, P2], only C2 (next is P2) and P2 (last) end a group.
			boolean isLastInGroup = ((i < productsLastOrderIndex && cartResponse.data.products.get(i + 1).isProduct()) || (i == productsLastOrderIndex && hasGifts)) || i == productsLastOrderIndex;
			// A product entry starts a new card and remembers its quantity and total, so a group
			// that ends on a customization can still show the product's own values.
			if(product.isProduct())
			{
				isLastCustomization = false;
				View productView = this.getLayoutInflater().inflate(R.layout.cart_product_main, productsContainer, false);
				lastProductInnerContainer = productView.findViewById(R.id.cartProductInnerContainer);

				bindProductView(product, productView);
				view = productView;
				view_quantity = product.quantity;
				view_price_display = product.total_display;
			}
			else
			{
				// A customization entry adds its block and quantity row to the current product
				// card; with no earlier product card it is not drawn.
				isLastCustomization = true;
				if(lastProductInnerContainer != null)
				{
					lastProductInnerContainer.addView(createCustomizationView(product));
					lastProductInnerContainer.addView(createQuantityRow(lastProductInnerContainer, product, ToolsCore.fromHtml(G.getConfiguration().colors.cart_customization_bg)));
				}
			}

			if(isLastInGroup)
			{
				// When the group ends on a customization, the card shows the product's remembered
				// quantity and total. In the example [P1, C1, C2, P2], C2 ends P1's group, so P1's
				// card gets P1's quantity and total_display.
				if(isLastCustomization)
				{
					if(view != null) bindQuantityAndTotal(view, view_quantity, view_price_display);
				}
				else bindQuantityAndTotal(view, product.quantity, product.total_display);


				// Each card is added to the container once, when its group ends, so it appears
				// after all its customization rows are in place.
				productsContainer.addView(view);
			}
		}

		// Gifts are drawn only when the gift list is non-null and non-empty, after all normal
		// products.
		if(hasGifts)
		{
			int giftsLastOrderIndex = cartResponse.data.gifts.size() - 1;
			for(int i = 0; i < cartResponse.data.gifts.size(); i++)
			{
				ProductCore.CartProduct product = cartResponse.data.gifts.get(i);

				// Uses the same end-of-group rule as the product loop: the next gift is a product,
				// or this is the last gift.
				boolean isLastInGroup = ((i < giftsLastOrderIndex && cartResponse.data.gifts.get(i + 1).isProduct())) || i == giftsLastOrderIndex;

				// Only product entries inflate a gift card; other gift entries add nothing but can
				// end the current card's group.
				if(product.isProduct())
				{
					View giftView = this.getLayoutInflater().inflate(R.layout.cart_product_main, productsContainer, false);

					bindProductView(product, giftView);
					view = giftView;
				}

				if(isLastInGroup && view != null)
				{
					// A quantity of 0 hides the quantity views, and the total comes from the entry
					// that ends the group.
					bindQuantityAndTotal(view, 0, product.total_display);
					productsContainer.addView(view);
				}
			}
		}
	}
}
