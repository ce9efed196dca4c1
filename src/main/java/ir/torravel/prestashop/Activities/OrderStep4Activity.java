/*
 * Runs the shipping step of checkout: it lists the carriers, the recycled-packaging and gift
 * options and the terms checkbox from the static addressesResponse, and sends the user's choices
 * to the server. Picking a location for a carrier opens a place picker. The coordinates go out as
 * "set_location", and the reply updates that carrier's stored data and its price label in place.
 * The advance button sends "get_cart_summary". Its reply's flag decides whether
 * OrderStep45Activity or OrderStep5Activity opens, and the decoded response is handed over through
 * that activity's static fields. onCreate must restore addressesResponse, then call bindViews and
 * then populateViews, because each step reads what the previous one set.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.SavedCartActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore.GetPaymentMethodsResponse;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore.SetAddressesResponse;
import ir.torravel.prestashop.PrestaShopClasses.CarrierCore.Carrier;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore.GetCartResponse;
import ir.torravel.prestashop.R;

import java.util.HashMap;

/**
 * Relies on the inherited pendingRequest field, showAddButton and the base onWebServiceResponse
 * check.
 */
public class OrderStep4Activity extends SavedCartActivity {
    /**
     * The addresses response shown by this activity. It is restored from the saved state when lost.
     */
    static SetAddressesResponse addressesResponse;

    TextView labelHint;
    TextView labelReadTos;
    TextView labelStaticTop;
    TextView labelStaticBottom;
    CheckBox checkBoxRecyclable;
    CheckBox checkBoxGift;
    CheckBox checkBoxCgv;
    EditText textBoxGiftMessage;
    LinearLayout carriersContainer;
    TextView labelGiftMessage;
    Button buttonAdvance;

    /**
     * Stays null until a carrier radio is checked. While null, no delivery_option is sent, and the
     * advance button stays disabled unless the cart is virtual.
     */
    Carrier selectedCarrier;
    /**
     * Keyed by id_carrier. Each radio sits in its own card, so selectCarrier walks this map to
     * uncheck the others by hand.
     */
    SparseArray<RadioButton> carrierRadioButtons = new SparseArray<>();
    /**
     * Keyed by carrier.key so that handleLocationResponse can find the card whose price label it
     * must refresh.
     */
    HashMap<String, View> carrierViews = new HashMap<>();
    /**
     * Forwards a tap on the card to its radio. performClick checks an unchecked radio, which fires
     * onCarrierChecked and so selectCarrier.
     */
    private static void performCarrierClick(RadioButton button, View v) {
        button.performClick();
    }

    private void showCgvDialog() {
        final Spanned cgv;
        // API 24 and up takes the two-argument fromHtml with legacy mode; older versions only have
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            cgv = Html.fromHtml(addressesResponse.data.cgv_display, Html.FROM_HTML_MODE_LEGACY);
        } else {
            cgv = Html.fromHtml(addressesResponse.data.cgv_display);
        }
        ToolsCore.showDialogOk(this, cgv);
    }

    private void updateAdvanceButton() {
        // Enabled when the cart needs no carrier or one is chosen. For example, virtual_cart 0
        // with selectedCarrier null disables the button and gives it the disabled colors.
        boolean isEnabled = (this.addressesResponse.data.virtual_cart != 0 || this.selectedCarrier != null);
        this.buttonAdvance.setEnabled(isEnabled);
        if (isEnabled) {
            buttonAdvance.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
            buttonAdvance.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        } else {
            buttonAdvance.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_fg));
            buttonAdvance.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_disabled_bg));
        }
    }

    /**
     * Sends the chosen shipping options to the server
     */
    private void proceedToCheckout() {
        // The terms gate applies only when the server allows showing the terms. An unchecked box
        // shows the server's warning text and sends nothing.
        if (addressesResponse.data.can_display_cgv == 1 && !checkBoxCgv.isChecked()) {
            ToolsCore.displayWarning(addressesResponse.data.cgv_warning);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        if (selectedCarrier != null) {
            // A carrier error, such as one merged in by handleLocationResponse, blocks the request
            // until the user picks another carrier.
            if (!ToolsCore.isNullOrEmpty(selectedCarrier.error)) {
                ToolsCore.displayWarning(selectedCarrier.error);
                return;
            }
            params.put("delivery_option", selectedCarrier.key);
        }

        // Only options whose controls are visible are sent. Hidden ones, on virtual carts or when
        // the server disallows them, are left out of the map entirely rather than sent as "0".
        if (checkBoxRecyclable.getVisibility() == View.VISIBLE) {
            params.put("recyclable", checkBoxRecyclable.isChecked() ? "1" : "0");
        }
        if (checkBoxGift.getVisibility() == View.VISIBLE) {
            params.put("gift", checkBoxGift.isChecked() ? "1" : "0");
        }
        // The message field is visible only while the gift box is checked, so unchecking the gift
        // drops the message from the request.
        if (textBoxGiftMessage.getVisibility() == View.VISIBLE) {
            params.put("gift_message", textBoxGiftMessage.getText().toString());
        }
        // The reply comes back through onWebServiceResponse under the method "get_cart_summary".
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "get_cart_summary", params);
    }

    private void onCgvLinkClicked(View v) {
        showCgvDialog();
    }

    private void onTosCheckedChanged(CompoundButton v, boolean checked) {
        final CookieCore.Cookie c = G.getCookie();
        // Saves the choice in the cookie so that setupCgvCheckbox can restore it on the next
        // visit.
        c.user_preferences.checkedTOS = checkBoxCgv.isChecked();
        c.write();
    }

    /**
     * The Carrier was attached as the radio's tag in addCarrierViews.
     */
    private void selectCarrier(RadioButton v) {
        Carrier carrier = (Carrier) v.getTag();

        // Example: with radios for ids 3 and 7, checking 7 unchecks only 3. That fires
        // onCarrierChecked with false, which returns early, so there is no recursion.
        for (int i = 0; i < carrierRadioButtons.size(); i++) {
            int key = carrierRadioButtons.keyAt(i);
            RadioButton rb = carrierRadioButtons.get(key);
            if (key != carrier.id_carrier) {
                rb.setChecked(false);
            }
        }
        setSelectedCarrier(carrier);
        updateAdvanceButton();
    }

    private void setSelectedCarrier(Carrier carrier) {
        selectedCarrier = carrier;
    }

    /**
     * Holds the carrier across the picker round trip, because onActivityResult gets no carrier id
     * back. It is 0 until a pick starts.
     */
    private int selectedLocationCarrierId = 0;

    private void pickLocation(final Carrier carrier, View v) {
        startPlacePicker(carrier.id_carrier);
    }

    private void startPlacePicker(int carrierId) {
        selectedLocationCarrierId = carrierId;
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        try {
            // Request code 1 is what onActivityResult matches. If Play services are missing or
            // need repair, a generic failure shows and no picker opens.
            startActivityForResult(builder.build(OrderStep4Activity.this), 1);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            ToolsCore.operationFailed();
        }
    }

    private void onAdvanceClick(View v) {
        proceedToCheckout();
    }

    private void onGiftChecked(CompoundButton v, boolean checked) {
        updateGiftMessageVisibility();
    }

    private void onCarrierChecked(CompoundButton v, boolean checked) {
        // Unchecked events come from selectCarrier clearing the other radios and must not reselect
        // anything.
        if (!checked)
            return;
        selectCarrier((RadioButton) v);
    }

    private void bindViews() {
        labelHint = findViewById(R.id.orderStep4LabelHint);
        labelReadTos = findViewById(R.id.orderStep4LabelReadTos);
        labelStaticTop = findViewById(R.id.orderStep4LabelStaticTop4);
        labelStaticBottom = findViewById(R.id.orderStep4LabelStaticBottom4);
        carriersContainer = findViewById(R.id.orderStep4CarriersContainer);
        checkBoxRecyclable = findViewById(R.id.orderStep4CheckBoxRecyclable);
        checkBoxGift = findViewById(R.id.orderStep4CheckBoxGift);
        labelGiftMessage = findViewById(R.id.orderStep4LabelGiftMessageLabel);
        textBoxGiftMessage = findViewById(R.id.orderStep4TextBoxGiftMessage);
        checkBoxCgv = findViewById(R.id.orderStep4CheckBoxCgv);
        buttonAdvance = findViewById(R.id.orderStep4ButtonAdvance);
        buttonAdvance.setOnClickListener(this::onAdvanceClick);

        // Applies one loaded typeface to all three checkboxes.
        final Typeface tf = HomeLayoutRenderer.loadTypeface(this);
        checkBoxRecyclable.setTypeface(tf);
        checkBoxGift.setTypeface(tf);
        checkBoxCgv.setTypeface(tf);
    }

    private void populateViews() {
        // Without a response, after state restore too, there is nothing to show, so the screen
        // closes after a failure message.
        if (addressesResponse == null) {
            ToolsCore.operationFailed();
            this.finish();
            return;
        }
        showStaticTexts();
        // A virtual cart shows a warning-styled hint and hides the carriers, the
        // recycled-packaging box and every gift field.
        if (addressesResponse.data.virtual_cart == 1) {
            labelHint.setText(Tr.trans("No carrier is needed for this order."));
            labelHint.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_bg));
            labelHint.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
            carriersContainer.setVisibility(View.GONE);
            checkBoxRecyclable.setVisibility(View.GONE);
            hideGiftFields();
        } else {
            labelHint.setVisibility(View.GONE);
            addCarrierViews();
            setupOptions();
        }

        // When the server does not allow the terms, both the checkbox and its read link are
        // hidden, and proceedToCheckout skips the check.
        if (addressesResponse.data.can_display_cgv == 1) {
            setupCgvCheckbox();
        } else {
            checkBoxCgv.setVisibility(View.GONE);
            labelReadTos.setVisibility(View.GONE);
        }
        buttonAdvance.setText(Tr.trans("Proceed to checkout"));
        buttonAdvance.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        buttonAdvance.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        // Recolors the button for its current state. For example, if no carrier was preselected on
        // a non-virtual cart, the disabled colors replace the ones just set.
        updateAdvanceButton();
        showAddButton(addressesResponse.data);
    }

    private void showStaticTexts() {
        // Blank or missing static HTML hides the label instead of showing an empty block.
        if (ToolsCore.isNullOrWhiteSpace(addressesResponse.data.static_top_4)) {
            labelStaticTop.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.applyHtmlTextStyle(this, labelStaticTop, addressesResponse.data.static_top_4);
        }
        if (ToolsCore.isNullOrWhiteSpace(addressesResponse.data.static_bottom_4)) {
            labelStaticBottom.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.applyHtmlTextStyle(this, labelStaticBottom, addressesResponse.data.static_bottom_4);
        }
    }

    void updateGiftMessageVisibility() {
        // Used both at setup and on each toggle of the gift box, so the label and the note field
        // always follow the checkbox.
        int visibility = checkBoxGift.isChecked() ? View.VISIBLE : View.GONE;
        labelGiftMessage.setVisibility(visibility);
        textBoxGiftMessage.setVisibility(visibility);
    }

    void setupCgvCheckbox() {
        checkBoxCgv.setText(Tr.trans("I agree to the terms of service and will adhere to them unconditionally."));
        checkBoxCgv.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        // Restores the last stored choice before the listener is attached, so restoring it does
        // not rewrite the cookie.
        checkBoxCgv.setChecked(G.getCookie().user_preferences.checkedTOS);
        checkBoxCgv.setOnCheckedChangeListener(this::onTosCheckedChanged);
        SpannableString spanString = new SpannableString(Tr.trans("(Read the Terms of Service)"));
        // Underlines the whole text so it reads as a link. Tapping it opens the terms dialog.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        labelReadTos.setText(spanString);
        labelReadTos.setOnClickListener(this::onCgvLinkClicked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result of the picker request is handled. A cancelled pick sends
        // nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Place place = PlacePicker.getPlace(this, data);
            sendLocation(selectedLocationCarrierId, place.getLatLng().latitude, place.getLatLng().longitude);
        }
    }

    private void addCarrierViews() {
        RadioButton firstRadioButton = null;
        // A lone carrier is always preselected, even if the server did not mark it.
        boolean singleCarrier = addressesResponse.data.carriers.size() == 1;

        for (Carrier carrier : addressesResponse.data.carriers) {
            final CardView carrierLayout = (CardView) getLayoutInflater().inflate(R.layout.carrier, carriersContainer, false);
            final TextView labelName = carrierLayout.findViewById(R.id.carrierLabelName);
            HomeLayoutRenderer.setTextAndStyle(labelName, carrier.name);
            labelName.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            labelName.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.heading_fg));

            final RadioButton carrierRadioButton = carrierLayout.findViewById(R.id.carrierRadioButton);
            // With several carriers, the last one marked is_selected becomes the preselected
            // radio, because each match overwrites the previous one.
            if (singleCarrier || carrier.is_selected == 1) {
                firstRadioButton = carrierRadioButton;
            }
            // Example: delay "2 days" and description "Tracked" give "Delivery time: 2 days", then
            // CRLF, then "Tracked". A blank description adds nothing.
            carrierRadioButton.setText(String.format("%s %s%s", Tr.trans("Delivery time:"), carrier.delay, ToolsCore.isNullOrWhiteSpace(carrier.description) ? "" : "\r\n" + carrier.description));
            carrierRadioButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            carrierRadioButton.setTag(carrier);
            // The tag and the map entry are set before the listener, so selectCarrier can already
            // read both when it fires.
            carrierRadioButtons.put(carrier.id_carrier, carrierRadioButton);
            carrierRadioButton.setOnCheckedChangeListener(this::onCarrierChecked);
            // Make whole view checkable
            carrierLayout.setOnClickListener((v) -> performCarrierClick(carrierRadioButton, v));
            carrierLayout.setSoundEffectsEnabled(false);

            carriersContainer.addView(carrierLayout);
            TextView labelPrice = carrierLayout.findViewById(R.id.carrierLabelPrice);
            // The price label prefers shipping_display and falls back to total_shipping_display
            // when that is null or empty.
            labelPrice.setText(
                    !ToolsCore.isNullOrEmpty(carrier.shipping_display) ?
                            carrier.shipping_display :
                            carrier.total_shipping_display);
            HomeLayoutRenderer.applyDefaultTextColor(labelPrice);
            ImageView carrierImageView = carrierLayout.findViewById(R.id.carrierImageView);

            // The default icon serves as placeholder and error image, and also replaces a missing
            // image URL.
            if (!ToolsCore.isNullOrEmpty(carrier.img)) {
                ImageLoader.load(
                        this,
                        carrier.img,
                        carrierImageView,
                        R.mipmap.default_carrier_icon,
                        R.mipmap.default_carrier_icon);
            } else {
                carrierImageView.setImageResource(R.mipmap.default_carrier_icon);
            }

            CustomButton buttonPickLocation = carrierLayout.findViewById(R.id.carrierButtonPickLocation);
            // Only carriers flagged need_location get a visible pick button, wired to this
            // carrier.
            if (carrier.need_location == 1) {
                buttonPickLocation.setText(carrier.pick_location_text);
                HomeLayoutRenderer.styleDefaultButton(buttonPickLocation, true);
                buttonPickLocation.setOnClickListener(v -> pickLocation(carrier, v));
                buttonPickLocation.setVisibility(View.VISIBLE);
            } else {
                buttonPickLocation.setVisibility(View.GONE);
            }
            carrierViews.put(carrier.key, carrierLayout);
        }
        // The click runs after the loop so every radio is already in carrierRadioButtons.
        // selectCarrier can then uncheck the rest and enable the advance button.
        if (firstRadioButton != null) {
            firstRadioButton.performClick();
        }
    }

    private void setupOptions() {
        // The checkbox's initial state comes from the server's recyclable value, and it is hidden
        // when the server does not allow it.
        if (addressesResponse.data.recyclablePackAllowed == 1) {
            checkBoxRecyclable.setText(Tr.trans("I would like to receive my order in recycled packaging."));
            checkBoxRecyclable.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            checkBoxRecyclable.setChecked(addressesResponse.data.recyclable == 1);
        } else {
            checkBoxRecyclable.setVisibility(View.GONE);
        }

        if (addressesResponse.data.giftAllowed == 1) {
            String cbGiftText = Tr.trans("I would like my order to be gift wrapped.");

            // Appends the server-formatted gift price, if any, to the checkbox text.
            if (!ToolsCore.isNullOrEmpty(addressesResponse.data.gift_price_display)) {
                cbGiftText += " " + addressesResponse.data.gift_price_display;
            }
            checkBoxGift.setText(cbGiftText);
            checkBoxGift.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));

            // Sets the state and visibility directly before attaching the listener, so the setup
            // does not depend on the callback firing.
            checkBoxGift.setChecked(addressesResponse.data.gift == 1);
            updateGiftMessageVisibility();
            checkBoxGift.setOnCheckedChangeListener(this::onGiftChecked);
            HomeLayoutRenderer.setTextAndStyle(labelGiftMessage, Tr.trans("If you'd like, you can add a note to the gift:"));
            textBoxGiftMessage.setText(addressesResponse.data.gift_message);
        } else {
            hideGiftFields();
        }
    }

    private void hideGiftFields() {
        checkBoxGift.setVisibility(View.GONE);
        labelGiftMessage.setVisibility(View.GONE);
        textBoxGiftMessage.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_order_step_4);
        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Shipping"));

        // After the process is recreated, the static response can be null, so it is decoded from
        // the JSON saved under "response". A response that is still in memory is kept.
        if (savedInstanceState != null) {
            if (addressesResponse == null) {
                addressesResponse = ToolsCore.jsonDecode(
                        savedInstanceState.getString("response"),
                        SetAddressesResponse.class);
            }
        }
        bindViews();
        populateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the response as JSON so onCreate can rebuild the screen if the static field is
        // lost.
        outState.putString("response", ToolsCore.jsonEncode(addressesResponse));
    }

    /**
     * Checks four levels in turn: failed decode, top-level error, missing data, then an error
     * inside data. Any of them stops the navigation.
     */
    private void handleCartResponse(String response) {
        GetCartResponse res = ToolsCore.jsonDecode(response, GetCartResponse.class);
        if (res == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (res.hasError) {
            ToolsCore.displayErrors(this, res.errors);
            return;
        }
        if (res.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (res.data.hasError) {
            ToolsCore.displayErrors(this, res.data.errors);
            return;
        }
        // Hands the result and the chosen delivery option key to the next screen through its
        // static fields before starting it.
        OrderStep45Activity.cartResponse = res;
        OrderStep45Activity.deliveryOptionKey = this.selectedCarrier == null ? null : this.selectedCarrier.key;
        startActivity(new Intent(this, OrderStep45Activity.class));
    }

    private void handlePaymentResponse(String response) {
        GetPaymentMethodsResponse res = ToolsCore.jsonDecode(response, GetPaymentMethodsResponse.class);
        if (res == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (res.hasError) {
            ToolsCore.displayErrors(this, res.errors);
            return;
        }
        if (res.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (res.data.hasError) {
            ToolsCore.displayErrors(this, res.data.errors);
            return;
        }
        // The payment methods reach the payment screen through its static field.
        OrderStep5Activity.response = res;
        startActivity(new Intent(this, OrderStep5Activity.class));
    }

    private void handleLocationResponse(String response) {
        SetAddressesResponse finalResponse = ToolsCore.jsonDecode(response, AddressCore.SetAddressesResponse.class);
        if (finalResponse == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (finalResponse.hasError) {
            ToolsCore.displayErrors(this, finalResponse.errors);
            return;
        }
        // Needs at least one carrier. Only the first is used as the updated one.
        if (finalResponse.data == null || finalResponse.data.carriers == null || finalResponse.data.carriers.size() == 0) {
            ToolsCore.operationFailed();
            return;
        }
        if (finalResponse.data.hasError) {
            ToolsCore.displayErrors(this, finalResponse.data.errors);
            return;
        }

        Carrier updatedCarrier = finalResponse.data.carriers.get(0);

        // Merges the update into the stored response so the new error and prices take effect in
        // proceedToCheckout and in a rebuilt screen. On the live card only the price label is
        // redrawn.
        for (Carrier carrier : addressesResponse.data.carriers) {
            if (carrier.key.equals(updatedCarrier.key)) {
                carrier.error = updatedCarrier.error;
                carrier.shipping_display = updatedCarrier.shipping_display;
                carrier.total_shipping_display = updatedCarrier.total_shipping_display;
                carrier.delay = updatedCarrier.delay;
                carrier.description = updatedCarrier.description;
                String newPrice = !ToolsCore.isNullOrEmpty(updatedCarrier.shipping_display) ? updatedCarrier.shipping_display : updatedCarrier.total_shipping_display;
                View carrierView = carrierViews.get(updatedCarrier.key);
                if (carrierView != null) {
                    TextView labelPrice = carrierView.findViewById(R.id.carrierLabelPrice);
                    labelPrice.setText(newPrice);
                }
                break;
            }
        }
    }

    /**
     * Sends the coordinates as decimal strings from String.valueOf, together with the carrier id
     * they belong to.
     */
    public void sendLocation(int carrierId, double lat, double lng) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id_carrier", String.valueOf(carrierId));
        parameters.put("lat", String.valueOf(lat));
        parameters.put("lng", String.valueOf(lng));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "set_location", parameters);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String method, String response) {
        // The base class decides first. If it rejects the response, false is returned and nothing
        // here runs.
        if (!super.onWebServiceResponse(success, requestTag, method, response)) {
            return false;
        }
        // Methods other than these two are ignored but still reported as handled.
        switch (method) {
            case "get_cart_summary": {
                handleCartSummaryResponse(response);
                break;
            }
            case "set_location": {
                handleLocationResponse(response);
                break;
            }
        }
        return true;
    }

    private void handleCartSummaryResponse(String response) {
        // Decodes only the shared fields first to read the flag. The chosen handler then decodes
        // the same JSON again as its own response type.
        ResponseCore res = ToolsCore.jsonDecode(response, ResponseCore.class);
        if (res == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (res.hasError) {
            ToolsCore.displayErrors(this, res.errors);
            return;
        }
        // Flag 2 means the server skipped the summary and returned the payment methods
        if (res.flag == 2) {
            handlePaymentResponse(response);
        } else {
            handleCartResponse(response);
        }
    }
}
