/*
 * Shows one shop product on an Android screen. onCreate reads the product and combination ids from
 * the launching Intent, binds the fixed views and calls loadProduct, whose "get_product_by_id"
 * reply reaches handleProductResponse through onWebServiceResponse. Once a reply passes its error
 * checks, setupProductViews posts onLayoutReady so that bindProduct runs after the container has a
 * width; bindProduct then fills prices, badges, descriptions, images, attribute pickers,
 * discounts, customization fields and product sliders in a fixed order. Attribute widgets are kept
 * in SparseArrays keyed by attribute group id, and findSelectedCombination turns their current
 * values into a combination and rebinds stock, prices, images and the wish and alert buttons from
 * it. Add to cart, wish and alert send requests whose replies come back through the overridden
 * callbacks, and picture customizations pass through a storage permission check where needed and
 * an image picker result.
 */
package ir.torravel.prestashop.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import co.ronash.pushe.Pushe;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.Classes.CartBaseActivity;
import ir.torravel.prestashop.Classes.CircleIndicator;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.FabMenu;
import ir.torravel.prestashop.Classes.NavigationDrawerHelper;
import ir.torravel.prestashop.Classes.ProductCountdown;
import ir.torravel.prestashop.Classes.ResponseStatus;
import ir.torravel.prestashop.Classes.ShareImageHelper;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.Classes.StringLists;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.ProductAlert;
import ir.torravel.prestashop.Modules.WishProduct;
import ir.torravel.prestashop.PrestaShopClasses.CombinationCore;
import ir.torravel.prestashop.PrestaShopClasses.CustomizationCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductionCore;
import ir.torravel.prestashop.PrestaShopClasses.SpecificPriceCore;
import ir.torravel.prestashop.adapters.AttributeAdapter;
import ir.torravel.prestashop.adapters.ImageAdapter;
import ir.torravel.prestashop.adapters.ProductImagesAdapter;
import ir.torravel.prestashop.adapters.TagAdapter;
import ir.torravel.prestashop.enums.DeviceType;
import ir.torravel.prestashop.callbacks.ActivityHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class ProductPageActivity extends CartBaseActivity implements ActivityHost {

    /**
     * lastQuantitiesLabel is only looked up in bindProductInfo, when the product has a
     * last-quantities threshold and a label, so bindStock and showUnavailableCombination check it
     * for null; the other labels here come from bindViews.
     */
    TextView referenceLabel, quantityLabel, availabilityLabel, lastQuantitiesLabel;
    /**
     * Stays null unless bindProductInfo finds that the product allows an availability date;
     * bindAvailabilityDate writes to it, and showUnavailableCombination checks it for null.
     */
    TextView availabilityDateLabel;
    TextView priceLabel, oldPriceLabel, reductionLabel;
    /**
     * Looked up lazily by bindPrices the first time each one has text, so hidePrices and
     * bindPrices check each for null before hiding it.
     */
    TextView packPriceLabel, ecoTaxPriceLabel, unitPriceLabel;
    TextView descriptionShortLabel, descriptionLabel, descriptionPreviewLabel;
    /**
     * loyaltyTextView doubles as a marker: bindLoyalty looks up and colors the loyalty views only
     * while it is still null.
     */
    TextView loyaltyTextView, nameLabel;

    /**
     * attachmentsButton is only found in bindActionButtons when the product has attachments; the
     * other buttons are found in bindViews.
     */
    CustomButton alertButton, addToCartButton, callButton, featuresButton, reviewsButton,
            attachmentsButton, switchDescriptionButton, shareButton, wishButton, resetImagesButton;

    /**
     * customizationContainer is only found in bindProduct when the product has customization
     * fields.
     */
    LinearLayout descriptionContainer, combinationsContainer, primaryButtonsContainer, bottomContainer,
            viewFullSizeContainer, viewsBlock, customizationContainer;
    /**
     * thumbnailsList exists only for album_type 2, and imageIndicator only for other album types;
     * bindImages branches on the same album type, and the page listener checks thumbnailsList for
     * null.
     */
    RecyclerView thumbnailsList;
    TableLayout discountsTable;
    /**
     * discountsCard is set only by bindDiscounts and customizationCard only for customizable
     * products; loyaltyCard comes from bindViews.
     */
    CardView loyaltyCard, discountsCard, customizationCard;
    /**
     * Holds the picture button whose click started the current image pick; onActivityResult writes
     * the chosen path into its tag and its file name into its text.
     */
    View countDownView, pictureTarget;
    /**
     * Found only when the product allows ratings; onActivityResult returns early for request code
     * 2 unless ratings are shown.
     */
    SimpleRatingBar ratingBar;

    /**
     * The pager is created in code by setupImageViews, not inflated; it and its adapter are reused
     * by every bindImages call.
     */
    ViewPager imagePager;
    ProductImagesAdapter imagePagerAdapter;
    CircleIndicator imageIndicator;
    ImageAdapter thumbnailAdapter;

    ViewGroup productContainer, quantityAndAvailabilityContainer;

    /**
     * Measured in onCreate and passed, together with containerWidth, to every product slider.
     */
    DeviceType screenSize;
    /**
     * containerWidth is read from productContainer in onLayoutReady; productId and
     * productAttributeId come from the Intent and are sent with each load; spacing is an 8dp gap
     * used around customization labels, tags and slider titles.
     */
    int containerWidth, productId, productAttributeId, spacing = ToolsCore.dpToPx(8);

    /**
     * Holds the last reply that passed every check in handleProductResponse; setupProductViews and
     * onLayoutReady read its data.
     */
    ProductCore.FullyLoadedProductResponse productResponse;
    /**
     * Created at the end of bindProduct, so it is null until the product is bound, which is why
     * onRequestPermissionsResult checks it.
     */
    ShareImageHelper shareImageHelper;

    /**
     * Null until onLayoutReady runs bindProduct; methods that can be reached earlier, such as
     * findSelectedCombination and openFullScreenImages, check it.
     */
    ProductCore.FullyLoadedProduct product;
    /**
     * descriptionLoaded makes expandDescription render the long description only once.
     * loadingCombination is true only while applyCombinationSelection pushes selections into the
     * widgets, and it makes findSelectedCombination return null during that time.
     */
    boolean descriptionLoaded = false, loadingCombination = false;

    /**
     * Loaded in onCreate and applied to the customization labels, buttons and text boxes that are
     * built in code.
     */
    Typeface fontTypeface = null;
    /**
     * An image id, not a pager position, so the viewed image can be found again after bindImages
     * filters or reverses the list; 0 means nothing has been remembered yet.
     */
    int selectedImageId = 0;
    /**
     * Image ids in the same order as the pager pages and replaced on every bindImages call, so
     * index i is the id of the image on page i.
     */
    ArrayList<Integer> imageIds = new ArrayList<>();
    /**
     * All three maps are keyed by id_attribute_group: spinners for "select" groups, adapters for
     * "radio" and "color" groups, and, for every group built, a map from id_attribute to its list
     * position.
     */
    SparseArray<Spinner> attributeSpinners = new SparseArray<>();
    SparseArray<AttributeAdapter> colorAdapters = new SparseArray<>();
    SparseArray<SparseIntArray> attributePositions = new SparseArray<>();

    /**
     * Runs only after handleProductResponse has accepted a reply. It retitles the toolbar with the
     * loaded name, wires the buttons that need the product and defers the heavy binding.
     */
    private void setupProductViews() {
        HomeLayoutRenderer.setupToolbar(this, productResponse.data.name);

        // Wired here rather than in bindViews because both handlers read the loaded product.
        addToCartButton.setOnClickListener(this::onAddToCartClick);
        featuresButton.setOnClickListener(this::onFeaturesClick);

        // post queues onLayoutReady behind the pending layout pass, so productContainer.getWidth()
        // returns the measured width used to size sliders; binding directly here could read the
        // width before layout has run.
        productContainer.post(this::onLayoutReady);

        // The floating action menu is built only when show_fabs is 1.
        if (productResponse.data.show_fabs == 1)
            new FabMenu(this).populate();
        hideProgress();

        // The container becomes visible now; its content is filled in when the posted
        // onLayoutReady runs.
        productContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs once from onCreate before loadProduct, so every field that loadProduct and the bind
     * methods use must be looked up here first.
     */
    private void bindViews() {

        bindCommonViews();
        hideEmptyView();
        // The empty-view button calls onBackClick, which either closes the page or retries the
        // load, depending on viewState.
        emptyViewButton.setOnClickListener(this::onBackClick);

        nameLabel = findViewById(R.id.productPageLabelName);
        referenceLabel = findViewById(R.id.productPageLabelReference);
        quantityLabel = findViewById(R.id.productPageLabelQuantity);
        availabilityLabel = findViewById(R.id.productPageLabelAvailability);

        priceLabel = findViewById(R.id.productPageLabelPrice);
        oldPriceLabel = findViewById(R.id.productPageLabelOldPrice);
        reductionLabel = findViewById(R.id.productPageLabelReduction);

        descriptionShortLabel = findViewById(R.id.productPageLabelDescriptionShort);
        descriptionLabel = findViewById(R.id.productPageLabelDescription);
        descriptionPreviewLabel = findViewById(R.id.productPageLabelDescriptionPreview);

        wishButton = findViewById(R.id.productPageButtonLiked);
        alertButton = findViewById(R.id.productPageButtonAlerted);
        shareButton = findViewById(R.id.productPageButtonShare);
        resetImagesButton = findViewById(R.id.productPageButtonResetImages);
        addToCartButton = findViewById(R.id.productPageButtonAddToCart);
        callButton = findViewById(R.id.productPageButtonCall);
        featuresButton = findViewById(R.id.productPageButtonFeatures);
        reviewsButton = findViewById(R.id.productPageButtonReviews);
        switchDescriptionButton = findViewById(R.id.productPageButtonSwitchDescription);
        primaryButtonsContainer = findViewById(R.id.productPagePrimaryButtonsContainer);

        viewFullSizeContainer = findViewById(R.id.productPageViewFullSizeContainer);
        viewsBlock = findViewById(R.id.productPageViewsBlock);

        // The old price is always struck through, so the flag is set once here instead of in every
        // bindPrices call.
        oldPriceLabel.setPaintFlags(oldPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        productContainer = findViewById(R.id.productPageContainer);
        quantityAndAvailabilityContainer = findViewById(R.id.productPageQuantityAndAvailabilityContainer);

        descriptionContainer = findViewById(R.id.productPageLabelDescriptionContainer);
        countDownView = findViewById(R.id.productPageCountDown);
        combinationsContainer = findViewById(R.id.productPageCombinationsContainer);
        bottomContainer = findViewById(R.id.productPageBottomContainer);
        loyaltyCard = findViewById(R.id.loyaltyCardView);

        initCartButton();

        // اتصال رویدادها
        wishButton.setOnClickListener(this::onWishClick);
        alertButton.setOnClickListener(this::onAlertClick);
        resetImagesButton.setOnClickListener(this::onResetImagesClick);
    }

    /**
     * On Android 6 (API 23) and later, reading external storage needs a runtime grant. Without it,
     * a dialog explains the need, and its OK button requests the permission with code 1; the
     * result reaches onRequestPermissionsResult, which then calls pickImage. Older versions grant
     * the permission at install time, so the picker opens directly.
     */
    private void checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ToolsCore.showDialogOk(this, Tr.trans("File read permission required in order to upload an image. Please grant required permission."), this::onPermissionDialogOk, null);

        } else
            pickImage();

    }

    /**
     * Request code 1 routes the result to the picture branch of onActivityResult, which stores the
     * chosen file path on pictureTarget.
     */
    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 1);
    }

    /**
     * Delegates to the helper that bindProduct creates in the same pass that wires the share
     * button.
     */
    private void shareImage() {
        shareImageHelper.shareImage();
    }

    /**
     * Shown by onAddToCartClick when quantity_wanted_enabled is 1; the entered number is sent as
     * qty through addToCartWithQuantity.
     */
    private void showQuantityDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.quantity_wanted, null);
        builder.setView(dialogView);

        android.support.v7.app.AlertDialog dialog = builder.create();

        // The stock warning row is hidden in the layout and is revealed, in the warning color,
        // only when the product has warning text.
        if (ToolsCore.isNullOrEmpty(product.dmt_stock_warning) == false) {
            TextView symbolLabel = dialogView.findViewById(R.id.quantityWantedWarningSymbol);
            TextView warningLabel = dialogView.findViewById(R.id.quantityWantedWarningLabel);

            symbolLabel.setTextColor(ToolsCore.fromHtml(product.dmt_stock_color_warning));
            warningLabel.setTextColor(ToolsCore.fromHtml(product.dmt_stock_color_warning));
            warningLabel.setText(product.dmt_stock_warning);

            symbolLabel.setVisibility(View.VISIBLE);
            warningLabel.setVisibility(View.VISIBLE);
        }

        // nosideeffects is true, so this only reads the current selection and does not rebind the
        // page; for products without attribute groups it returns null, and the product's own
        // minimum is used.
        CombinationCore.Combination combination = findSelectedCombination(true, true);
        int minimalQuantity = combination == null ? product.minimal_quantity : combination.minimal_quantity;

        TextView quantityLabel = dialogView.findViewById(R.id.quantityWantedLabelQuantity);
        // With a minimum of 3, the caption is the "at least" format filled with 3; with a minimum
        // of 1 or less, the plain quantity caption is used.
        String caption = minimalQuantity > 1 ? String.format(Tr.trans("Quantity (At least %d items)"), minimalQuantity) : Tr.trans("Quantity");
        HomeLayoutRenderer.setTextAndStyle(quantityLabel, caption);

        EditText editText = dialogView.findViewById(R.id.quantityWantedTextBoxQuantity);
        // The box starts at the minimum and is focused with its text selected, so typing replaces
        // it.
        editText.setText(String.valueOf(minimalQuantity));
        editText.requestFocus();
        editText.selectAll();
        // The keyboard's Done action confirms like the button does; other editor actions are not
        // consumed.
        editText.setOnEditorActionListener((textView, editorAction, event) -> onQuantityEditorAction(dialog, editText, textView, editorAction, event));

        CustomButton addToCartButton = dialogView.findViewById(R.id.quantityWantedButtonAddToCart);
        addToCartButton.setTexts(product.add_to_cart_text, "\uf217");
        addToCartButton.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.add_to_cart_bg));
        addToCartButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
        addToCartButton.makeBold();
        addToCartButton.setOnClickListener(view -> onQuantityConfirm(dialog, editText, view));

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.white);
            // SOFT_INPUT_STATE_VISIBLE opens the keyboard together with the dialog.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();
    }

    /**
     * Used when quantity entry is off but the product has a stock warning. The same layout is
     * inflated with the caption and input hidden, so confirming only acknowledges the warning and
     * adds the minimum quantity.
     */
    private void showStockWarningDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.quantity_wanted, null);
        builder.setView(dialogView);

        android.support.v7.app.AlertDialog dialog = builder.create();

        TextView symbolLabel = dialogView.findViewById(R.id.quantityWantedWarningSymbol);
        TextView warningLabel = dialogView.findViewById(R.id.quantityWantedWarningLabel);
        symbolLabel.setTextColor(ToolsCore.fromHtml(product.dmt_stock_color_warning));
        warningLabel.setTextColor(ToolsCore.fromHtml(product.dmt_stock_color_warning));
        warningLabel.setText(product.dmt_stock_warning);
        symbolLabel.setVisibility(View.VISIBLE);
        warningLabel.setVisibility(View.VISIBLE);

        View quantityLabel = dialogView.findViewById(R.id.quantityWantedLabelQuantity);
        quantityLabel.setVisibility(View.GONE);
        View quantityInput = dialogView.findViewById(R.id.quantityWantedTextBoxQuantity);
        quantityInput.setVisibility(View.GONE);

        CustomButton addToCartButton = dialogView.findViewById(R.id.quantityWantedButtonAddToCart);
        addToCartButton.setTexts(product.add_to_cart_text, "\uf217");
        addToCartButton.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.add_to_cart_bg));
        addToCartButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
        addToCartButton.makeBold();
        // The quantity-less path makes submitAddToCart send force_minimal_quantity instead of qty.
        addToCartButton.setOnClickListener(view -> addToCartWithoutQuantity(dialog, view));

        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(android.R.color.white);

        dialog.show();
    }

    /**
     * Sets up the share button, the add-to-cart and call row, and the features, reviews and
     * attachments buttons from the product's flags; it is the first step of bindProduct.
     */
    private void bindActionButtons() {
        // نمایش دکمه اشتراک‌گذاری
        if (product.can_share == 0 && product.can_share_image == 0) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_share_f));
            // The case where both flags are zero was handled above, so can_share 0 here means only
            // image sharing is allowed, and can_share_image 0 means only link sharing; when both
            // are allowed, a chooser dialog is shown.
            if (product.can_share == 0) // فقط تصویر
                shareButton.setOnClickListener(this::onShareImageClick);
            else if (product.can_share_image == 0) // فقط لینک
                shareButton.setOnClickListener(this::onShareLinkClick);
            else
                shareButton.setOnClickListener(this::onShareClick);
            shareButton.setVisibility(View.VISIBLE);
        }

        // نمایش دکمه‌های اصلی
        if (product.can_add_to_cart == 0 && ToolsCore.isNullOrWhiteSpace(product.shop_phone)) {
            // هر دو دکمه نباید دیده شوند
            primaryButtonsContainer.setVisibility(View.GONE);
        } else {
            // دکمه افزودن به سبد خرید
            if (product.can_add_to_cart == 0) { // می‌توان به سبد خرید افزود؟
                addToCartButton.setVisibility(View.GONE);
            } else {
                // Both buttons use weights out of 100. With button_add_to_cart_width 70, the cart
                // button takes 70 parts and the call button 100 - 70 = 30, so the row splits 70:30
                // when both are shown.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, G.getConfiguration().button_add_to_cart_width);
                addToCartButton.setLayoutParams(params);
                // With minimal_quantity 3, the caption is the cart text followed by " (3)"; at 1
                // or below, only the cart text is shown. bindStock later rebuilds this caption
                // from the selected combination.
                String buttonText = product.minimal_quantity > 1 ? String.format(Locale.getDefault(), "%s (%d)", product.add_to_cart_text, product.minimal_quantity) : product.add_to_cart_text;
                addToCartButton.setTexts(buttonText, "\uf217");
                addToCartButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_bg));
                addToCartButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
                addToCartButton.makeBold();
            }

            // دکمه تماس تلفنی
            if (ToolsCore.isNullOrWhiteSpace(product.shop_phone)) {
                callButton.setVisibility(View.GONE);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 100 - G.getConfiguration().button_add_to_cart_width);
                callButton.setLayoutParams(params);
                callButton.setOnClickListener(this::onCallClick);
                // A blank phone caption passes null, which leaves only the icon.
                callButton.setTexts(ToolsCore.isNullOrWhiteSpace(product.shop_phone_text) ? null : product.shop_phone_text, "\ue80c");
                // The phone button's colors are only overridden when they are configured;
                // otherwise the layout's defaults stay.
                if (ToolsCore.isNullOrEmpty(G.getConfiguration().colors.shop_phone_bg) == false)
                    callButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.shop_phone_bg));
                if (ToolsCore.isNullOrEmpty(G.getConfiguration().colors.shop_phone_fg) == false)
                    callButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.shop_phone_fg));
            }
        }

        // دکمه‌های دسترسی سریع (ویژگی‌ها، نظرات، پیوست‌ها)
        boolean emptyFeatures = product.feature_groups == null || product.feature_groups.size() == 0;
        // Reviews count as empty when they are disabled, not when there are no reviews yet.
        boolean emptyComments = product.reviews_enabled == 0;
        boolean emptyAttachments = product.attachments == null || product.attachments.size() == 0;
        int verticalPadding = ToolsCore.dpToPx(12);

        // With no features and reviews disabled, both containers are hidden. The method stops only
        // if there are also no attachments; otherwise it goes on to the attachments button below.
        if (emptyFeatures && emptyComments) {
            findViewById(R.id.productPageFeaturesContainer).setVisibility(View.GONE);
            findViewById(R.id.productPageReviewsContainer).setVisibility(View.GONE);
            if (emptyAttachments)
                return;
        } else {
            featuresButton.setTexts(product.features_text, "\uf274");
            featuresButton.setPadding(0, verticalPadding, 0, verticalPadding);
            // When reviews are on but there are no features, the features button stays visible but
            // is disabled and drawn in the disabled colors, so the pair keeps its layout;
            // setEnabled(false) also blocks the click listener wired in setupProductViews.
            if (emptyFeatures) {
                featuresButton.setEnabled(false);
                featuresButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_disabled_fg));
                featuresButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_disabled_bg));
            } else {
                featuresButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            }
            reviewsButton.setTexts(product.reviews_text, "\uf0e6");
            reviewsButton.setPadding(0, verticalPadding, 0, verticalPadding);
            if (emptyComments) {
                reviewsButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_disabled_fg));
                reviewsButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_disabled_bg));
                reviewsButton.setEnabled(false);
            } else {
                reviewsButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
                reviewsButton.setOnClickListener(this::onCommentsClick);
            }
        }

        if (emptyAttachments)
            return;

        attachmentsButton = findViewById(R.id.productPageButtonAttachments);
        // The caption carries the count: two attachments give the attachments text followed by "
        // (2)".
        String caption = String.format(Locale.getDefault(), "%s (%d)", product.attachments_text, product.attachments.size());
        attachmentsButton.setTexts(caption, "\ue805");
        attachmentsButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        attachmentsButton.setPadding(0, verticalPadding, 0, verticalPadding);
        attachmentsButton.setOnClickListener(this::onAttachmentsClick);
        findViewById(R.id.productPageAttachmentsContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.productPageBigButtonsSpace).setVisibility(View.VISIBLE);
    }

    /**
     * The item order matters: onShareChoice treats index 0 as link sharing and any other index as
     * image sharing.
     */
    private void showShareDialog() {
        final String[] items = {Tr.trans("Share product link"), Tr.trans("Share product image")};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, this::onShareChoice);
        builder.create().show();
    }

    /**
     * Request code 2 makes onActivityResult read the new average rating back from the reviews
     * screen.
     */
    private void openComments() {
        Intent intent = new Intent(this, ProductCommentsActivity.class);
        intent.putExtra("title", product.reviews_text);
        intent.putExtra("id_product", product.id_product);
        startActivityForResult(intent, 2);
    }

    /**
     * The list is handed over through a static field of AttachmentsActivity rather than the
     * Intent, so it must be assigned before startActivity.
     */
    private void openAttachments() {
        AttachmentsActivity.attachments = product.attachments;
        Intent intent = new Intent(this, AttachmentsActivity.class);
        intent.putExtra("title", product.attachments_text);
        startActivity(intent);
    }

    /**
     * Styles the name, price labels, badges and stock labels from the product and from
     * G.getConfiguration(), then fills the price texts through bindPrices; the stock labels get
     * their text later from bindStock and bindAvailabilityDate.
     */
    private void bindProductInfo() {
        // A configured font size applies only when it is positive; 0 keeps the layout's size.
        if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.name > 0)
            nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.name);
        nameLabel.setText(product.name);
        nameLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.name_bg));
        nameLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.name_fg));

        // نمایش قیمت
        if (product.can_display_price == 1) {
            if (G.getConfiguration().font_sizes != null) {
                if (G.getConfiguration().font_sizes.price > 0)
                    priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.price);
                if (G.getConfiguration().font_sizes.old_price > 0)
                    oldPriceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.old_price);
                if (G.getConfiguration().font_sizes.reduction > 0)
                    reductionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.reduction);
            }
            // With product_price_direction 1, the price row takes the direction opposite to the
            // localization: LTR for right-to-left languages and RTL otherwise.
            if (G.getConfiguration().product_price_direction == 1) {
                View container = findViewById(R.id.productPagePriceContainer);
                container.setLayoutDirection(G.getLocalization().is_rtl == 1 ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
            }
            priceLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.price_bg));
            priceLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
            oldPriceLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.old_price_bg));
            oldPriceLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
            reductionLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.reduction_bg));
            reductionLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));
        }

        // نمایش کد مرجع
        if (product.can_display_reference == 0 || ToolsCore.isNullOrEmpty(product.reference)) {
            referenceLabel.setVisibility(View.GONE);
        } else {
            bindReference(product.reference);
            referenceLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.reference_bg));
            referenceLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reference_fg));
        }

        // نمایش عبارت جدید
        if (product.is_new == 1 && !ToolsCore.isNullOrEmpty(product.new_label)) {
            TextView labelIsNew = findViewById(R.id.productPageLabelIsNew);
            labelIsNew.setText(product.new_label);
            labelIsNew.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.new_bg));
            labelIsNew.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.new_fg));
            labelIsNew.setVisibility(View.VISIBLE);
        }

        // نمایش عبارت فروش ویژه
        if (product.on_sale == 1 && !ToolsCore.isNullOrEmpty(product.on_sale_label)) {
            TextView labelOnSale = findViewById(R.id.productPageLabelOnSaleOrReducedPrice);
            labelOnSale.setText(product.on_sale_label);
            labelOnSale.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.on_sale_bg));
            labelOnSale.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.on_sale_fg));
            labelOnSale.setVisibility(View.VISIBLE);
        } else if (!ToolsCore.isNullOrEmpty(product.reduced_price_label)) {
            TextView labelOnSale = findViewById(R.id.productPageLabelOnSaleOrReducedPrice);
            labelOnSale.setText(product.reduced_price_label);
            labelOnSale.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.on_sale_bg));
            labelOnSale.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.on_sale_fg));
            labelOnSale.setVisibility(View.VISIBLE);
        }

        // نمایش عبارت فقط در آنلاین موجود است
        if (product.online_only == 1 && !ToolsCore.isNullOrEmpty(product.online_only_label)) {
            TextView labelOnlineOnly = findViewById(R.id.productPageLabelOnlineOnly);
            labelOnlineOnly.setText(product.online_only_label);
            labelOnlineOnly.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.online_only_bg));
            labelOnlineOnly.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.online_only_fg));
            labelOnlineOnly.setVisibility(View.VISIBLE);
        }

        // نمایش وضعیت کالا
        if (product.is_virtual == 0 && product.show_condition == 1 && !ToolsCore.isNullOrEmpty(product.condition_display)) {
            TextView labelCondition = findViewById(R.id.productPageLabelCondition);
            labelCondition.setText(ToolsCore.isNullOrEmpty(product.condition_label) ? product.condition_display : String.format("%s %s", product.condition_label, product.condition_display));
            labelCondition.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.condition_bg));
            labelCondition.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.condition_fg));
            labelCondition.setVisibility(View.VISIBLE);
        }

        // نمایش تعداد موجودی
        if (product.can_display_quantity == 0) {
            quantityLabel.setVisibility(View.GONE);
        } else {
            quantityLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.quantity_bg));
            quantityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.quantity_fg));
        }

        // نمایش تاریخ موجودی
        if (product.can_display_availability_date == 1) {
            availabilityDateLabel = findViewById(R.id.productPageLabelAvailabilityDate);
            availabilityDateLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.availability_date_bg));
            availabilityDateLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.availability_date_fg));
        }

        // نمایش آخرین تعداد ها
        if (product.last_quantities > 0 && ToolsCore.isNullOrEmpty(product.last_quantities_label) == false) {
            lastQuantitiesLabel = findViewById(R.id.productPageLabelLastQuantities);
            lastQuantitiesLabel.setText(product.last_quantities_label);
            lastQuantitiesLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.last_quantities_bg));
            lastQuantitiesLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.last_quantities_fg));
        }

        // A FullyLoadedProduct is passed where a ProductionCore is expected, so the product's own
        // prices are shown until a combination replaces them.
        bindPrices(product);
    }

    /**
     * A full description exists when either the long description or its preview has text; the
     * whole section is hidden only when both of those and the short description are blank.
     */
    private void bindDescriptions() {
        boolean noDescriptionShort = ToolsCore.isNullOrWhiteSpace(product.description_short);
        boolean noDescription = ToolsCore.isNullOrWhiteSpace(product.description);
        boolean noDescriptionPreview = ToolsCore.isNullOrWhiteSpace(product.description_preview);
        boolean noDescriptionFull = noDescription && noDescriptionPreview;

        if (noDescriptionShort && noDescriptionFull) {
            findViewById(R.id.productPageDescriptionsContainer).setVisibility(View.GONE);
            return;
        }

        if (noDescriptionShort) {
            descriptionShortLabel.setVisibility(View.GONE);
        } else {
            // HTML short descriptions are rendered by HomeLayoutRenderer with their own CSS, so
            // the font size, color and direction settings apply only to the plain-text case.
            if (product.description_short_allow_html == 1) {
                HomeLayoutRenderer.postHtmlText(this, descriptionShortLabel, product.description_short, product.description_short_css);
            } else {
                if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.description_short > 0)
                    descriptionShortLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.description_short);
                descriptionShortLabel.setText(product.description_short);
                descriptionShortLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.description_short_fg));
                if (G.getLocalization().is_rtl == 1)
                    descriptionShortLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }

        // The long description always starts collapsed; the preview, when there is one, stands in
        // its place.
        descriptionContainer.setVisibility(View.GONE);
        if (noDescriptionFull) {
            descriptionPreviewLabel.setVisibility(View.GONE);
            switchDescriptionButton.setVisibility(View.GONE);
        } else {
            if (noDescriptionPreview) {
                descriptionPreviewLabel.setVisibility(View.GONE);
            } else {
                if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.description > 0)
                    descriptionPreviewLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.description);
                descriptionPreviewLabel.setText(product.description_preview);
                descriptionPreviewLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.description_fg));
                descriptionPreviewLabel.setVisibility(View.VISIBLE);

                if (G.getLocalization().is_rtl == 1)
                    descriptionPreviewLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            // The toggle needs a long description to expand to; with only a preview, the preview
            // is shown without a toggle.
            if (noDescription) {
                switchDescriptionButton.setVisibility(View.GONE);
            } else {
                // use_icon_for_description_switch 0 shows a text caption, otherwise an icon at
                // size 12; expandDescription and collapseDescription follow the same choice.
                if (G.getConfiguration().use_icon_for_description_switch == 0) {
                    switchDescriptionButton.setText(Tr.trans("Show more"));
                } else {
                    switchDescriptionButton.setIconSize(12);
                    switchDescriptionButton.setTexts(null, "\ue80a");
                }
                switchDescriptionButton.setOnClickListener(this::onDescriptionToggle);
            }
        }
    }

    /**
     * The long description is built only on the first expansion, guarded by descriptionLoaded, so
     * later toggles only switch visibility and do not rebuild the HTML view.
     */
    private void expandDescription() {
        if (descriptionLoaded == false) {
            descriptionLoaded = true;
            if (product.description_allow_html == 1) {
                // An HTML description replaces the label with a web view that can play video,
                // styled with the product's description CSS.
                HomeLayoutRenderer.replaceWithVideoWebView(this, descriptionLabel, product.description, product.description_css);
            } else {
                if (G.getConfiguration().font_sizes != null && G.getConfiguration().font_sizes.description > 0)
                    descriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.getConfiguration().font_sizes.description);
                descriptionLabel.setText(product.description);
                descriptionLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.description_fg));
            }
        }
        descriptionPreviewLabel.setVisibility(View.GONE);
        descriptionContainer.setVisibility(View.VISIBLE);
        if (G.getConfiguration().use_icon_for_description_switch == 0)
            switchDescriptionButton.setText(Tr.trans("Show less"));
        else
            switchDescriptionButton.setTexts(null, "\ue809");
    }

    /**
     * Reverses expandDescription without clearing the rendered description, so the next expansion
     * only shows it again.
     */
    private void collapseDescription() {
        descriptionPreviewLabel.setVisibility(View.VISIBLE);
        descriptionContainer.setVisibility(View.GONE);
        if (G.getConfiguration().use_icon_for_description_switch == 0)
            switchDescriptionButton.setText(Tr.trans("Show more"));
        else
            switchDescriptionButton.setTexts(null, "\ue80a");
    }

    /**
     * The three lazily found labels may still be null, so each one is checked before it is hidden.
     */
    private void hidePrices() {
        priceLabel.setVisibility(View.GONE);
        oldPriceLabel.setVisibility(View.GONE);
        reductionLabel.setVisibility(View.GONE);
        if (packPriceLabel != null)
            packPriceLabel.setVisibility(View.GONE);
        if (ecoTaxPriceLabel != null)
            ecoTaxPriceLabel.setVisibility(View.GONE);
        if (unitPriceLabel != null)
            unitPriceLabel.setVisibility(View.GONE);
    }

    /**
     * A countdown needs the product flag, a specific price and an active countdown on that price;
     * the ProductCountdown object drives the view itself and is not kept.
     */
    private void bindCountDown() {
        if (product.can_display_countdown == 1 && product.specificPrice != null && product.specificPrice.hasActiveCountDown()) {
            new ProductCountdown(countDownView, product.specificPrice.getTo());
            countDownView.setVisibility(View.VISIBLE);
        } else {
            countDownView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the pager and, for album_type 2, a horizontal 80dp thumbnail strip, otherwise a
     * circle indicator. The views block is forced LTR because bindImages reverses the lists itself
     * for right-to-left languages.
     */
    private void setupImageViews() {
        imagePagerAdapter = new ProductImagesAdapter(this, null);
        imagePager = new ViewPager(this);
        imagePager.setAdapter(imagePagerAdapter);
        viewFullSizeContainer.addView(imagePager);
        if (product.album_type == 2) { // lines
            // configure the thumbnails recycler
            thumbnailsList = new RecyclerView(this);
            LinearLayout.LayoutParams thumbsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ToolsCore.dpToPx(80));
            thumbsParams.gravity = Gravity.CENTER;
            thumbnailsList.setLayoutParams(thumbsParams);

            viewsBlock.addView(thumbnailsList);
            viewsBlock.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            thumbnailAdapter = new ImageAdapter(ProductPageActivity.this, null);
            thumbnailsList.setAdapter(thumbnailAdapter);
            thumbnailsList.setLayoutManager(new LinearLayoutManager(ProductPageActivity.this, LinearLayoutManager.HORIZONTAL, false));
            thumbnailsList.setHasFixedSize(true);
        } else { // circles
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            indicatorParams.gravity = Gravity.CENTER;
            imageIndicator = new CircleIndicator(this);
            imageIndicator.setLayoutParams(indicatorParams);
            imageIndicator.configure(ToolsCore.dpToPx(6), ToolsCore.dpToPx(6), ToolsCore.dpToPx(4));

            viewsBlock.addView(imageIndicator);
            viewsBlock.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // The first bind shows all images, with the product's default image selected.
        bindImages(null, 0);
    }

    /**
     * Builds one titled block per attribute group; a group whose type is not select, radio or
     * color gets no widget and is skipped.
     */
    private void bindAttributeGroups() {
        // Hiding the container still builds its widgets, because findSelectedCombination reads the
        // spinners and adapters to find the combination.
        if (product.hide_attribute_groups == 1)
            combinationsContainer.setVisibility(View.GONE);

        for (CombinationCore.AttributeGroup attributeGroup : product.attribute_groups) {
            // every group will be a container with title and value ui components
            LinearLayout groupContainer = new LinearLayout(ProductPageActivity.this);
            groupContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            groupContainer.setOrientation(LinearLayout.VERTICAL);

            // create value ui component
            View attributeView = null;
            switch (attributeGroup.group_type) {
                case "select":
                    attributeView = createSelectView(attributeGroup);
                    break;

                case "radio":
                    attributeView = createColorView(attributeGroup, false);
                    break;

                case "color":
                    attributeView = createColorView(attributeGroup, true);
                    break;
            }

            if (attributeView == null)
                continue;

            View viewAttributeGroup = createAttributeGroupView(groupContainer, attributeGroup);

            groupContainer.addView(viewAttributeGroup);
            groupContainer.addView(attributeView);
            combinationsContainer.addView(groupContainer);
        }
    }

    /**
     * Shown when the chosen attribute values match no combination: the stock text becomes a
     * warning and the cart button is disabled, while prices, reference, discounts and loyalty are
     * hidden and all images come back.
     */
    private void showUnavailableCombination() {
        quantityLabel.setVisibility(View.GONE);
        if (lastQuantitiesLabel != null)
            lastQuantitiesLabel.setVisibility(View.GONE);
        availabilityLabel.setText(Tr.trans("Product does not exist with the selected options."));
        availabilityLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.warning_bg));
        availabilityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_fg));
        availabilityLabel.setVisibility(View.VISIBLE);

        addToCartButton.setEnabled(false);
        addToCartButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_disabled_bg));
        addToCartButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_disabled_fg));
        addToCartButton.setTexts(product.add_to_cart_text, "\uf217");
        if (availabilityDateLabel != null)
            availabilityDateLabel.setVisibility(View.GONE);
        if (discountsCard != null)
            discountsCard.setVisibility(View.GONE);
        referenceLabel.setVisibility(View.GONE);
        showAllImages();
        hidePrices();
        hideLoyalty();
    }

    /**
     * A null filter and combination 0 make bindImages show every image and select the product's
     * default one.
     */
    private void showAllImages() {
        bindImages(null, 0);
    }

    /**
     * The column captions come from the first three entries of discount_table_columns, so that
     * list needs at least three items.
     */
    private void bindDiscounts() {
        discountsCard = findViewById(R.id.productPageDiscountsCardView);
        discountsTable = findViewById(R.id.productPageTableDiscounts);

        TextView productPageLabelDiscountsHeading = findViewById(R.id.productPageLabelDiscountsHeading);
        TextView columnQuantity = findViewById(R.id.productPageLabelDiscountTableColumn0);
        TextView columnDiscount = findViewById(R.id.productPageLabelDiscountTableColumn1);
        TextView columnSavings = findViewById(R.id.productPageLabelDiscountTableColumn2);
        productPageLabelDiscountsHeading.setText(product.discounts_heading_text);
        columnQuantity.setText(product.discount_table_columns.get(0));
        columnDiscount.setText(product.discount_table_columns.get(1));
        columnSavings.setText(product.discount_table_columns.get(2));

        // Rows are appended in list order, and highlightDiscountRows relies on this by reading the
        // row for quantity_discounts[i] at table child i + 1.
        for (SpecificPriceCore.QuantityDiscount quantityDiscount : product.quantity_discounts) {
            final TableRow r = (TableRow) getLayoutInflater().inflate(R.layout.quantity_discount_row, discountsTable, false);
            TextView c0 = (TextView) r.getChildAt(0);
            TextView c1 = (TextView) r.getChildAt(1);
            TextView c2 = (TextView) r.getChildAt(2);
            c0.setText(String.valueOf(quantityDiscount.quantity));
            c1.setText(quantityDiscount.display);
            c2.setText(quantityDiscount.save);
            discountsTable.addView(r);
        }
        discountsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Type 0 fields get a picture button and type 1 fields a one-line text box, and other types
     * get no row. The widget is stored in field.input, which buildCustomization and
     * refreshCartBadge read back later.
     */
    private void bindCustomizationFields() {
        boolean first = true;
        for (CustomizationCore.CustomizationField customizationField : product.customization_fields) {
            View inputView = null;

            if (customizationField.type == 0) { // picture field
                Button button = new Button(ProductPageActivity.this);
                button.setText(Tr.trans("Choose picture..."));
                button.setTypeface(fontTypeface);
                TypedValue outValue = new TypedValue();
                // Resolves the theme's selectableItemBackground so the button gets the standard
                // touch feedback instead of a raised button background.
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                button.setBackgroundResource(outValue.resourceId);

                customizationField.input = button;
                inputView = button;
                // onChoosePictureClick remembers this button as pictureTarget before the
                // permission check and the picker run.
                button.setOnClickListener(this::onChoosePictureClick);
            } else if (customizationField.type == 1) { // text field
                EditText editText = new EditText(ProductPageActivity.this);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                editText.setMaxLines(1);
                editText.setTypeface(fontTypeface);

                customizationField.input = editText;
                inputView = editText;
            }

            if (inputView == null)
                continue;

            TextView label = new TextView(ProductPageActivity.this);
            label.setTypeface(fontTypeface);
            // Tags are stripped from the field name, and required fields get a trailing "*".
            label.setText(ToolsCore.stripTags(customizationField.name) + (customizationField.required == 1 ? "*" : ""));

            customizationContainer.addView(label);
            customizationContainer.addView(inputView);

            // Only labels after the first one get a top margin of spacing, so the first field sits
            // flush with the card.
            if (first == false) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, spacing, 0, 0);
                label.setLayoutParams(params);
            }
            first = false;
        }
    }

    /**
     * Pack items become a product slider only when their layout has at least one product.
     */
    private void bindPackItems() {
        if (product.pack_items == null || product.pack_items.products == null || product.pack_items.products.size() == 0)
            return;

        addLayoutSlider(product.pack_items);
    }

    /**
     * Tags go into a horizontal list with spacing above and below, appended to bottomContainer
     * after any earlier slider.
     */
    private void bindTags() {
        if (product.tags == null || product.tags.size() == 0)
            return;

        RecyclerView tagView = new RecyclerView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, spacing, 0, spacing);
        tagView.setAdapter(new TagAdapter(this, product.tags, true));
        tagView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        bottomContainer.addView(tagView, params);
    }

    private void bindAccessories() {
        if (product.accessories == null || product.accessories.products == null || product.accessories.products.size() == 0)
            return;

        addLayoutSlider(product.accessories);
    }

    private View createAttributeGroupView(ViewGroup parent, CombinationCore.AttributeGroup group) {
        View layout = getLayoutInflater().inflate(R.layout.attribute_group, parent, false);
        TextView labelName = layout.findViewById(R.id.attributeGroupLabelName);
        TextView labelCount = layout.findViewById(R.id.attributeGroupLabelCount);
        HomeLayoutRenderer.setTextAndStyle(labelName, group.public_name);
        // The count label is hidden when attributes_count is empty.
        if (ToolsCore.isNullOrEmpty(group.attributes_count)) {
            labelCount.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(labelCount, group.attributes_count);
        }

        return layout;
    }

    /**
     * The spinner is registered under its group id, and the group's id_attribute-to-position map
     * lets applyCombinationSelection and findSelectedCombination convert between attribute ids and
     * spinner positions.
     */
    private View createSelectView(CombinationCore.AttributeGroup group) {
        LinearLayout container = new LinearLayout(ProductPageActivity.this);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);
        container.setBackgroundResource(R.drawable.spinner_container_bg);

        Spinner spinnerAttributes = new Spinner(ProductPageActivity.this);
        spinnerAttributes.setLayoutParams(containerParams);
        attributeSpinners.put(group.id_attribute_group, spinnerAttributes);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(ProductPageActivity.this, R.layout.simple_spinner_dropdown_item);
        spinnerAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
        int position = 0, defaultValue = 0;

        SparseIntArray attributePosition = new SparseIntArray();
        for (CombinationCore.Attribute attribute : group.attributes) {
            // The last attribute with default_on "1" becomes the default; when there is none, the
            // first entry is selected.
            if (attribute.default_on != null && attribute.default_on.equals("1"))
                defaultValue = position;

            // For attribute ids 12, 15 and 19 in that order, the map is 12→0, 15→1 and 19→2.
            attributePosition.put(attribute.id_attribute, position);
            spinnerAdapter.add(attribute.name);

            position++;
        }
        attributePositions.put(group.id_attribute_group, attributePosition);

        spinnerAttributes.setAdapter(spinnerAdapter);
        // Passing false selects without animation; the listener is attached afterwards.
        spinnerAttributes.setSelection(defaultValue, false);
        spinnerAttributes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Every selection rebinds the page for the matching combination, including its
                // images.
                findSelectedCombination(false, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                findSelectedCombination(false, true);
            }
        });

        if (G.getLocalization().is_rtl == 1)
            spinnerAttributes.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        container.addView(spinnerAttributes);

        return container;
    }

    /**
     * Each attribute is packed into a ResponseStatus for AttributeAdapter: code carries the
     * attribute id, title the name, message the color, link the pattern and hasError the default
     * flag. findSelectedCombination later reads code from the adapter's selected value as the
     * attribute id.
     */
    private View createColorView(CombinationCore.AttributeGroup group, boolean circle) {
        ArrayList<ResponseStatus> list = new ArrayList<>();
        int position = 0, defaultValue = 0;
        SparseIntArray attributePosition = new SparseIntArray();

        for (CombinationCore.Attribute attribute : group.attributes) {
            ResponseStatus status = new ResponseStatus();
            status.code = attribute.id_attribute;
            status.title = attribute.name;
            status.message = attribute.color;
            status.link = attribute.pattern;
            if (attribute.default_on != null && attribute.default_on.equals("1")) {
                defaultValue = position;
                status.hasError = true;
            } else
                status.hasError = false;

            list.add(status);
            attributePosition.put(attribute.id_attribute, position);
            position++;
        }

        RecyclerView recyclerView = new RecyclerView(ProductPageActivity.this);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        AttributeAdapter adapter = new AttributeAdapter(ProductPageActivity.this, list, circle);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(ProductPageActivity.this, LinearLayout.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        // Scrolls the strip so the default value is in view.
        recyclerView.scrollToPosition(defaultValue);

        colorAdapters.put(group.id_attribute_group, adapter);
        attributePositions.put(group.id_attribute_group, attributePosition);

        return recyclerView;
    }

    /**
     * میزان موجودی محصول انتخاب شده را نمایش می‌دهد.
     *
     * @param quantity میزان موجودی محصول انتخاب شده
     */
    private void bindStock(int quantity, int minimal_quantity) {

        // The two flags decide whether the shared quantity-and-availability container is shown at
        // all.
        boolean hasQuantity = true, hasAvailability = true;

        // The count is shown only when the product allows it and the quantity is positive.
        if (product.can_display_quantity != 1 || quantity <= 0) {
            hasQuantity = false;
            quantityLabel.setVisibility(View.GONE);
        } else {
            // A quantity of 1 uses the single-item text, and 5 fills the items format with 5; when
            // a quantity_available_label exists, it is placed in front, separated by ": ".
            quantityLabel.setText(ToolsCore.isNullOrWhiteSpace(product.quantity_available_label) ? (quantity == 1 ? Tr.trans("one item") : String.format(Tr.trans("%d items"), quantity)) : String.format("%s: %s", product.quantity_available_label, (quantity == 1 ? Tr.trans("one item") : String.format(Tr.trans("%d items"), quantity))));
            quantityLabel.setVisibility(View.VISIBLE);
        }

        if (lastQuantitiesLabel != null) {
            // Shown only when 0 < quantity ≤ last_quantities: with a threshold of 3, a quantity of
            // 2 shows it and 4 hides it.
            if (product.can_display_last_quantities == 1 && quantity > 0 && quantity <= product.last_quantities && ToolsCore.isNullOrEmpty(product.last_quantities_label) == false) {
                lastQuantitiesLabel.setVisibility(View.VISIBLE);
            } else {
                lastQuantitiesLabel.setVisibility(View.GONE);
            }
        }

        // detectAvailabilityStatus returns the text to show at index 0 and a status code at index
        // 1.
        String[] data = ProductCore.detectAvailabilityStatus(product, quantity);
        String availabilityLabelText = data[0];
        String availabilityLabelValue = data[1];

        boolean enableAddToCartButton = false;

        // "in" and "oos" enable the cart button, while "out" and "other" leave it disabled, and
        // each code sets its own colors; an empty or unknown code keeps the button disabled and
        // the label's current colors.
        if (ToolsCore.isNullOrEmpty(availabilityLabelValue) == false) {
            switch (availabilityLabelValue) {
                case "oos":
                    enableAddToCartButton = true;
                    availabilityLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.prebuy_bg));
                    availabilityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;

                case "out":
                    availabilityLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.danger_bg));
                    availabilityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.danger_fg));
                    break;

                case "other":
                    availabilityLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.warning_bg));
                    availabilityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_fg));
                    break;

                case "in":
                    enableAddToCartButton = true;
                    availabilityLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.success_bg));
                    availabilityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.success_fg));
                    break;
            }
        }

        if (product.can_display_availability == 0 || ToolsCore.isNullOrEmpty(availabilityLabelText)) {
            hasAvailability = false;
            availabilityLabel.setVisibility(View.GONE);
        } else {
            availabilityLabel.setText(availabilityLabelText);
            availabilityLabel.setVisibility(View.VISIBLE);
        }

        if (hasQuantity || hasAvailability) {
            quantityAndAvailabilityContainer.setVisibility(View.VISIBLE);
        } else {
            quantityAndAvailabilityContainer.setVisibility(View.GONE);
        }

        if (enableAddToCartButton == true) {
            addToCartButton.setEnabled(true);
            addToCartButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_bg));
            addToCartButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
        } else {
            addToCartButton.setEnabled(false);
            addToCartButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_disabled_bg));
            addToCartButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_disabled_fg));
        }


        // The minimum is added to the caption only when buying is possible and more than one item
        // is required.
        String buttonText = minimal_quantity <= 1 || !enableAddToCartButton ? product.add_to_cart_text : String.format(Locale.getDefault(), "%s (%d)", product.add_to_cart_text, minimal_quantity);
        addToCartButton.setTexts(buttonText, "\uf217");
    }

    /**
     * Static so it can be passed as a method reference for the dialog's negative button.
     */
    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    private void addToCartWithoutQuantity(android.support.v7.app.AlertDialog dialog, View view) {
        dialog.dismiss();
        submitAddToCart(null);
    }

    /**
     * The dialog closes first. Zero, negative and non-numeric input is dropped without a message,
     * and "04" is parsed to 4 and sent as "4".
     */
    private void addToCartWithQuantity(android.support.v7.app.AlertDialog dialog, EditText quantityInput) {
        dialog.dismiss();
        String qty = quantityInput.getText().toString();

        try {
            int q = Integer.parseInt(qty);

            if (q > 0)
                submitAddToCart(String.valueOf(q));
        } catch (NumberFormatException ignored) {
        }
    }

    private void onQuantityConfirm(android.support.v7.app.AlertDialog dialog, EditText quantityInput, View view) {
        addToCartWithQuantity(dialog, quantityInput);
    }

    private void onChoosePictureClick(View view) {
        this.pictureTarget = view;
        checkStoragePermission();
    }

    /**
     * Blank input is ignored; the dialog's positive button closes it either way.
     */
    private void submitIdentity(EditText editText, DialogInterface alertDialog, int i) {
        String email_or_mobile = editText.getText().toString();
        if (ToolsCore.isNullOrWhiteSpace(email_or_mobile) == false) {
            switchAlert(email_or_mobile);
        }
    }

    /**
     * Each slider is a bold heading plus a product slider appended to bottomContainer, so the call
     * order sets the vertical order; the slider uses screenSize and the width measured in
     * onLayoutReady.
     */
    private void addLayoutSlider(LayoutCore.Layout slider) {
        TextView title = new TextView(this);
        HomeLayoutRenderer.setHeadingText(title, slider.name);
        title.setTypeface(HomeLayoutRenderer.loadTypeface(this), Typeface.BOLD);
        title.setPadding(spacing, spacing, spacing, 0);
        bottomContainer.addView(title);

        HomeLayoutRenderer.addProductSlider(this, bottomContainer, slider, screenSize, containerWidth);
    }

    /**
     * The call order matters. bindProductInfo looks up the stock labels that bindStock and
     * bindAvailabilityDate write to, setupImageViews creates the pager before any combination
     * rebinds images, and bindDiscounts fills discountsTable before highlightDiscountRows hides
     * rows in it.
     */
    private void bindProduct(ProductCore.FullyLoadedProduct productDetails) {
        product = productDetails;
        bindActionButtons();
        bindProductInfo();
        bindDescriptions();
        setupImageViews();
        bindCountDown();
        if (productDetails.hasQuantityDiscount())
            bindDiscounts();

        int combinations = productDetails.attribute_groups == null ? 0 : productDetails.attribute_groups.size();
        if (combinations > 0) {
            bindAttributeGroups();
            // The combination named in the server reply is first pushed into the widgets and then
            // read back by findSelectedCombination.
            applyCombinationSelection(productDetails.id_product_attribute);
            // With display_all_images 1, the combination's data is bound without its images, and
            // then every image is shown.
            if (productDetails.display_all_images == 1) {
                findSelectedCombination(false, false);
                showAllImages();
            } else {
                // simply bind selected combination
                findSelectedCombination(false, true);
            }
        } else {
            // Products without attribute groups are bound from their own product-level fields.
            bindStock(productDetails.quantity, productDetails.minimal_quantity);
            bindAvailabilityDate(productDetails);
            bindLoyalty(productDetails.loyalty);
            // wish_type 0 hides the wish button; any other type shows the product-level liked
            // state, which is stored under combination 0.
            if (productDetails.wish_type == 0)
                setWishButton(false, false);
            else
                setWishButton(productDetails.isLiked(0), true);

            // The alert button is hidden when alerts are off, or when they need a login and the
            // user is not logged in. Otherwise it is shown only for an out-of-stock product that
            // is available for order but may not be ordered while out of stock.
            if (productDetails.alert_type == 0 || (productDetails.alert_type == 1 && !G.isLoggedIn()))
                setAlertButton(false, false);
            else
                setAlertButton(productDetails.isAlerted(0), productDetails.quantity < 1 && productDetails.allow_oosp == 0 && productDetails.available_for_order == 1);
        }

        if (productDetails.customizable > 0 && productDetails.customization_fields != null && productDetails.customization_fields.size() > 0) {
            customizationContainer = findViewById(R.id.productPageCustomizationContainer);
            bindCustomizationFields();
            customizationCard = findViewById(R.id.productPageCustomizationCardView);
            customizationCard.setVisibility(View.VISIBLE);
        }

        // bind pack items
        bindPackItems();
        // bindPpbSliders(n) adds the extra sliders only when ppb_position equals n, so position 3,
        // for example, places them after accessories and before the category products.
        bindPpbSliders(1);

        // bind tags
        bindTags();
        bindPpbSliders(2);

        // bind accessories
        bindAccessories();
        bindPpbSliders(3);

        // bind categories sliders
        bindCategoryProducts();
        bindPpbSliders(4);

        // bind cross selling
        bindCrossSelling();
        bindPpbSliders(5);

        // bind product rating
        bindRating();
        bindDmtStock();
        // Swiping keeps the thumbnail strip in step and remembers the image id, so later rebinds
        // and the full-screen view start from that image.
        imagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (thumbnailsList != null)
                    thumbnailsList.scrollToPosition(position);
                rememberImage(position);
            }
        });
        // The helper gets the pager and its adapter so it can share the image currently shown.
        shareImageHelper = new ShareImageHelper(this, imagePager, imagePagerAdapter, productDetails.name, productDetails.link);
    }

    /**
     * Price, old price, reduction, eco tax and unit price come from core, which is the product or
     * its selected combination, while the display flag and the pack price always come from the
     * product; each label is hidden when its text is empty.
     */
    private void bindPrices(ProductionCore core) {
        if (product.can_display_price == 0) {
            hidePrices();
            return;
        }
        // bind prices ui
        if (ToolsCore.isNullOrEmpty(core.price_display)) {
            priceLabel.setVisibility(View.GONE);
        } else {
            priceLabel.setText(core.price_display);
            priceLabel.setVisibility(View.VISIBLE);
        }

        if (ToolsCore.isNullOrEmpty(core.old_price_display)) {
            oldPriceLabel.setVisibility(View.GONE);
        } else {
            oldPriceLabel.setText(core.old_price_display);
            oldPriceLabel.setVisibility(View.VISIBLE);
        }

        if (ToolsCore.isNullOrEmpty(core.reduction_display)) {
            reductionLabel.setVisibility(View.GONE);
        } else {
            reductionLabel.setText(core.reduction_display);
            reductionLabel.setVisibility(View.VISIBLE);
        }

        if (ToolsCore.isNullOrEmpty(product.pack_price_display)) {
            if (packPriceLabel != null)
                packPriceLabel.setVisibility(View.GONE);
        } else {
            if (packPriceLabel == null)
                packPriceLabel = findViewById(R.id.productPageLabelPackPrice);
            packPriceLabel.setPaintFlags(packPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            HomeLayoutRenderer.setTextAndStyle(packPriceLabel, product.pack_price_display);
            packPriceLabel.setVisibility(View.VISIBLE);
        }

        if (ToolsCore.isNullOrEmpty(core.ecotax_price_display)) {
            if (ecoTaxPriceLabel != null)
                ecoTaxPriceLabel.setVisibility(View.GONE);
        } else {
            if (ecoTaxPriceLabel == null)
                ecoTaxPriceLabel = findViewById(R.id.productPageLabelEcoTaxPrice);
            HomeLayoutRenderer.setTextAndStyle(ecoTaxPriceLabel, core.ecotax_price_display);
            ecoTaxPriceLabel.setVisibility(View.VISIBLE);
        }

        if (ToolsCore.isNullOrEmpty(core.unit_price_display)) {
            if (unitPriceLabel != null)
                unitPriceLabel.setVisibility(View.GONE);
        } else {
            if (unitPriceLabel == null)
                unitPriceLabel = findViewById(R.id.productPageLabelUnitPrice);
            HomeLayoutRenderer.setTextAndStyle(unitPriceLabel, core.unit_price_display);
            unitPriceLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Worked case: image_orders 5, 7, 9 filtered to 7 and 9, with nothing remembered and a default
     * image of 9, gives imageIds 7, 9, isFiltered true and page 1, and rememberImage then stores
     * 9. For right-to-left languages the lists become 9, 7 and the page becomes 2 - 1 - 1 = 0,
     * which still shows image 9.
     */
    private void bindImages(ArrayList<Integer> selectedImages, int combinationId) {
        // A fresh list is built on each call; the page listener and rememberImage index into it.
        imageIds = new ArrayList<>();
        ArrayList<String> smallImages = new ArrayList<>(), bigImages = new ArrayList<>();
        int selectedImagePosition = -1, defaultImagePosition = -1;
        String imageTypeSmall = G.getConfiguration().image_types.get("cart"), imageTypeBig = G.getConfiguration().image_types.get("large");
        ImageCore.Image defaultImage = product.getProductImage(combinationId, imageTypeSmall);
        int defaultImageId = defaultImage == null ? 0 : defaultImage.id_image;
        boolean isFiltered = false;
        for (int imageId : product.image_orders) {

            HashMap<String, ImageCore.Image> imageMap = product.images.get(imageId);
            // An image lacking either the small or the large size is left out of all the lists, so
            // the pager and the thumbnails stay aligned.
            if (imageMap == null || imageMap.containsKey(imageTypeSmall) == false || imageMap.containsKey(imageTypeBig) == false)
                continue;

            ImageCore.Image imageSmall = imageMap.get(imageTypeSmall);
            ImageCore.Image imageBig = imageMap.get(imageTypeBig);
            if (imageSmall == null || imageBig == null)
                continue;

            // A null or empty filter keeps every image; an image removed by a filter only sets
            // isFiltered.
            if (selectedImages == null || selectedImages.size() == 0 || selectedImages.contains(imageId)) {
                smallImages.add(imageSmall.url);
                bigImages.add(imageBig.url);
                imageIds.add(imageId);
            } else {
                isFiltered = true;
            }

            // The remembered image wins if it survived the filter; the combination's default image
            // is the fallback, and after that the first page.
            if (imageIds.contains(selectedImageId) && imageId == selectedImageId)
                selectedImagePosition = imageIds.size() - 1;
            if (defaultImageId > 0 && imageId == defaultImageId && imageIds.contains(imageId))
                defaultImagePosition = imageIds.size() - 1;
        }

        if (selectedImagePosition <= -1) {
            if (defaultImagePosition > -1) {
                selectedImagePosition = defaultImagePosition;
                // Called before the reversal, so the position still indexes imageIds in its
                // unreversed order.
                rememberImage(selectedImagePosition);
            } else {
                selectedImagePosition = 0;
            }
        }

        // All three lists are reversed together and the position is mirrored, so index i still
        // refers to the same image in each list.
        if (G.getLocalization().is_rtl == 1) {
            Collections.reverse(smallImages);
            Collections.reverse(bigImages);
            Collections.reverse(imageIds);
            selectedImagePosition = imageIds.size() - 1 - selectedImagePosition;
        }

        imagePagerAdapter.setImages(bigImages);
        // Setting the adapter again makes the pager reload the new list.
        imagePager.setAdapter(imagePagerAdapter);
        imagePager.setCurrentItem(selectedImagePosition, false);

        if (product.album_type == 2) { // line
            thumbnailAdapter.setImages(smallImages);
            thumbnailsList.scrollToPosition(selectedImagePosition);
        } else { // circle
            imageIndicator.setViewPager(imagePager);
        }

        // A single-image product hides the block. A filter that leaves fewer than two images makes
        // it INVISIBLE, which keeps its space so the layout does not jump.
        if (product.singleImage()) {
            viewsBlock.setVisibility(View.GONE);
        } else if (bigImages.size() < 2) {
            viewsBlock.setVisibility(View.INVISIBLE);
        } else {
            viewsBlock.setVisibility(View.VISIBLE);
        }

        // The reset button appears only while a filter hides some images; it calls showAllImages.
        if (isFiltered)
            resetImagesButton.setVisibility(View.VISIBLE);
        else
            resetImagesButton.setVisibility(View.GONE);
    }

    private boolean onQuantityEditorAction(android.support.v7.app.AlertDialog dialog, EditText quantityInput, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            addToCartWithQuantity(dialog, quantityInput);
            return true;
        }

        return false;
    }

    private void bindCategoryProducts() {
        if (product.products_category == null || product.products_category.products == null || product.products_category.products.size() == 0)
            return;

        addLayoutSlider(product.products_category);
    }

    private void bindCrossSelling() {
        if (product.cross_selling == null || product.cross_selling.products == null || product.cross_selling.products.size() == 0)
            return;

        addLayoutSlider(product.cross_selling);
    }

    private void bindRating() {
        if (product.can_display_rating == 1) {
            ratingBar = findViewById(R.id.productPageRatingAverage);
            ratingBar.setStarBackgroundColor(ToolsCore.fromHtml(product.rating_empty_color));
            ratingBar.setFillColor(ToolsCore.fromHtml(product.rating_fill_color));
            if (G.getLocalization().is_rtl == 1)
                ratingBar.setGravity(SimpleRatingBar.Gravity.Right);
            ratingBar.setRating(product.rating_average);
            ratingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of the two optional states shows its text with the checked or unchecked color and
     * symbol; the method stops early when both texts are empty.
     */
    private void bindDmtStock() {
        if (ToolsCore.isNullOrEmpty(product.dmt_stock_state1) && ToolsCore.isNullOrEmpty(product.dmt_stock_state2))
            return;

        ViewGroup cont1 = findViewById(R.id.productPageLabelDmtStock1Container);
        ViewGroup cont2 = findViewById(R.id.productPageLabelDmtStock2Container);
        TextView label1 = findViewById(R.id.productPageLabelDmtStockState1);
        TextView symbol1 = findViewById(R.id.productPageLabelDmtStockSymbol1);
        TextView label2 = findViewById(R.id.productPageLabelDmtStockState2);
        TextView symbol2 = findViewById(R.id.productPageLabelDmtStockSymbol2);

        Integer checkedColor = ToolsCore.fromHtml(product.dmt_stock_color_checked);
        Integer uncheckedColor = ToolsCore.fromHtml(product.dmt_stock_color_unchecked);

        if (ToolsCore.isNullOrEmpty(product.dmt_stock_state1) == false) {
            label1.setText(product.dmt_stock_state1);
            if (product.dmt_stock_checked1 == 0) {
                label1.setTextColor(uncheckedColor);
                symbol1.setTextColor(uncheckedColor);
                symbol1.setText("\uf096");
            } else {
                label1.setTextColor(checkedColor);
                symbol1.setTextColor(checkedColor);
                symbol1.setText("\ue826");
            }
            cont1.setVisibility(View.VISIBLE);
        }

        if (ToolsCore.isNullOrEmpty(product.dmt_stock_state2) == false) {
            label2.setText(product.dmt_stock_state2);
            if (product.dmt_stock_checked2 == 0) {
                label2.setTextColor(uncheckedColor);
                symbol2.setTextColor(uncheckedColor);
                symbol2.setText("\uf096");
            } else {
                label2.setTextColor(checkedColor);
                symbol2.setTextColor(checkedColor);
                symbol2.setText("\ue826");
            }
            cont2.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoyalty() {
        loyaltyCard.setVisibility(View.GONE);
    }

    /**
     * wish_type 2 likes the selected combination, wish_type 1 likes the product as a whole with
     * combination id 0, and any other type does nothing; with type 2 and a selection that matches
     * no combination, nothing is sent.
     */
    private void toggleWish() {

        int combId = 0;

        if (product.wish_type == 2) {

            if (product.combinations != null && product.combinations.size() > 0) {
                CombinationCore.Combination combination = findSelectedCombination(true, true);
                if (combination == null)
                    return;
                combId = combination.id_product_attribute;
            }
        } else if (product.wish_type != 1) {
            return;
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("id_product", String.valueOf(product.id_product));
        data.put("id_product_attribute", String.valueOf(combId));

        // The current icon is the state: the not-liked icon set by setWishButton means add, and
        // anything else means remove. onWishListUpdateResponse receives the method name as callId.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, wishButton.getIcon().equals("\ue813") ? "add_wish_product" : "remove_wish_product", data);
    }

    /**
     * A guest who has not set an alert is asked for an email or mobile number, unless alerts need
     * a login (alert_type 1), in which case nothing happens. Logged-in users, and any button
     * already showing the set-alert state, go straight to switchAlert without an identity.
     */
    private void toggleAlert() {
        if (!G.isLoggedIn() && !alertButton.getIcon().equals("\uf0f3")) {
            if (product.alert_type == 1)
                return;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ProductPageActivity.this);
            View dialogView = getLayoutInflater().inflate(R.layout.get_identity, null);
            TextView labelAlertCreate = dialogView.findViewById(R.id.getIdentityLabel);
            HomeLayoutRenderer.setTextAndStyle(labelAlertCreate, G.getConfiguration().registration_settings.email_or_mobile_label);
            EditText editTextValue = dialogView.findViewById(R.id.getIdentityEditText);

            builder.setView(dialogView);
            builder.setPositiveButton(Tr.trans("OK"), (alertDialog, i) -> submitIdentity(editTextValue, alertDialog, i));
            builder.setNegativeButton(Tr.trans("Cancel"), ProductPageActivity::cancelDialog);

            android.support.v7.app.AlertDialog alertDialog = builder.create();

            Window dialogWindow = alertDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawableResource(android.R.color.white);
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            alertDialog.show();
        } else {
            switchAlert(null);
        }
    }

    /**
     * The subject and text are added only when they are configured; {product_name} and
     * {product_link} are replaced, with an empty string when the product's value is empty.
     */
    private void shareLink() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        if (!ToolsCore.isNullOrEmpty(G.getConfiguration().share_link_subject)) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, G.getConfiguration().share_link_subject.replace("{product_name}", ToolsCore.isNullOrEmpty(product.name) ? "" : product.name));
        }
        if (!ToolsCore.isNullOrEmpty(G.getConfiguration().share_link_text)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, G.getConfiguration().share_link_text.replace("{product_name}", ToolsCore.isNullOrEmpty(product.name) ? "" : product.name).replace("{product_link}", ToolsCore.isNullOrEmpty(product.link) ? "" : product.link));
        }

        startActivity(Intent.createChooser(shareIntent, Tr.trans("Share using...")));
    }

    /**
     * Runs after layout, so the width passed to the sliders is the measured container width.
     */
    private void onLayoutReady() {
        containerWidth = productContainer.getWidth();
        bindProduct(productResponse.data);
    }

    private void onShareChoice(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            shareLink();
        } else {
            shareImage();
        }
    }

    /**
     * bindDescriptions leaves the container GONE, so the first tap expands it.
     */
    private void onDescriptionToggle(View view) {
        if (descriptionContainer.getVisibility() == View.GONE) {
            expandDescription();
        } else {
            collapseDescription();
        }
    }

    /**
     * Depends on the availabilityDateLabel found by bindProductInfo. A coming-soon date is shown
     * with the product's optional label in front, in the localization's text direction; otherwise
     * the label is hidden.
     */
    private void bindAvailabilityDate(ProductionCore core) {
        if (core.can_display_availability_date == 0)
            return;

        if (core.isComingSoon()) {
            if (ToolsCore.isNullOrEmpty(product.availability_date_label) == false)
                availabilityDateLabel.setText(String.format("%s %s", product.availability_date_label, core.availability_date_display));
            else
                availabilityDateLabel.setText(core.availability_date_display);
            availabilityDateLabel.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            availabilityDateLabel.setVisibility(View.VISIBLE);
        } else {
            availabilityDateLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The icon written here is also the wish state that toggleWish reads back.
     */
    private void setWishButton(boolean liked, boolean visible) {
        if (visible) {
            if (liked) {
                wishButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_wish_fill_f));
                wishButton.setTexts(null, "\ue812");
            } else {
                wishButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_wish_empty_f));
                wishButton.setTexts(null, "\ue813");
            }
            wishButton.setVisibility(View.VISIBLE);
        } else {
            wishButton.setVisibility(View.GONE);
        }
    }

    /**
     * Code 1 is the code that onRequestPermissionsResult checks before opening the picker.
     */
    private void onPermissionDialogOk(DialogInterface dialog, int which) {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    private void onAttachmentsClick(View view) {
        openAttachments();
    }

    /**
     * The icon written here is also the alert state that toggleAlert and switchAlert read back.
     */
    private void setAlertButton(boolean alerted, boolean visible) {
        if (visible) {
            if (alerted) {
                alertButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_alert_fill_f));
                alertButton.setTexts(null, "\uf0f3");
            } else {
                alertButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_alert_empty_f));
                alertButton.setTexts(null, "\ue815");
            }
            alertButton.setVisibility(View.VISIBLE);
        } else {
            alertButton.setVisibility(View.GONE);
        }
    }

    /**
     * For every detail row of the given combination, looks up the attribute's position in its
     * group and selects it in the spinner or adapter; an id missing from the group's map gives -1
     * and is skipped. Combination 0, or a product without combinations, leaves the defaults.
     */
    private void applyCombinationSelection(int combinationId) {
        // select the attribute values of the given combination without re-evaluating it
        if (combinationId != 0 && product.combinations != null) {
            loadingCombination = true;
            for (CombinationCore.CombinationDetail combinationDetail : product.combinations_detail) {
                if (combinationDetail.id_product_attribute == combinationId) {
                    int attributePosition = attributePositions.get(combinationDetail.id_attribute_group).get(combinationDetail.id_attribute, -1);
                    if (attributePosition == -1)
                        continue;

                    switch (combinationDetail.group_type) {
                        case "select":
                            attributeSpinners.get(combinationDetail.id_attribute_group).setSelection(attributePosition, false);
                            break;

                        case "color":
                        case "radio":
                            colorAdapters.get(combinationDetail.id_attribute_group).selectValue(attributePosition);
                            break;
                    }
                }
            }
            loadingCombination = false;
        }
    }

    private void onCommentsClick(View view) {
        openComments();
    }

    private void onCallClick(View view) {
        ToolsCore.makePhoneCall(this, product.shop_phone);
    }

    /**
     * Discount rows tied to another combination are hidden, while rows with id_product_attribute 0
     * apply to every combination. For rows tied to 0, 4 and 6 and combination 4, the first two
     * stay and the card shows; if no rows remain, the card is hidden.
     */
    private void highlightDiscountRows(int combinationId) {
        if (!product.hasQuantityDiscount())
            return;

        int availableDiscounts = 0;
        boolean isRowVisible;
        for (int i = 0; i < product.quantity_discounts.size(); i++) {
            if (product.quantity_discounts.get(i).id_product_attribute > 0 && product.quantity_discounts.get(i).id_product_attribute != combinationId)
                isRowVisible = false;
            else {
                isRowVisible = true;
                ++availableDiscounts;
            }
            discountsTable.getChildAt(i + 1).setVisibility(isRowVisible ? View.VISIBLE : View.GONE);
        }

        discountsCard.setVisibility(availableDiscounts == 0 ? View.GONE : View.VISIBLE);
    }

    private void onShareClick(View view) {
        showShareDialog();
    }

    /**
     * Falls back to all images when the product has no image or only one, has no image list for
     * this combination, or that list is empty.
     */
    private void bindCombinationImages(int combinationId) {
        if (product.hasNotImage() || product.singleImage() || product.combination_images == null || !product.combination_images.containsKey(combinationId)) {
            showAllImages();
            return;
        }

        ArrayList<Integer> imageIds = product.combination_images.get(combinationId);
        if (imageIds == null || imageIds.size() == 0) {
            showAllImages();
            return;
        }

        bindImages(imageIds, combinationId);
    }

    private void onShareLinkClick(View view) {
        shareLink();
    }

    /**
     * Called once for each position 1 to 5 by bindProduct; only the call matching ppb_position
     * adds sliders, and layouts without products are skipped.
     */
    private void bindPpbSliders(int position) {
        if (product.ppb_position != position || product.ppb_sliders == null || product.ppb_sliders.size() == 0)
            return;

        for (LayoutCore.Layout layout : product.ppb_sliders) {
            if (layout.products == null || layout.products.size() <= 0)
                continue;

            addLayoutSlider(layout);
        }
    }

    private void onShareImageClick(View view) {
        shareImage();
    }

    /**
     * Positions map to ids through imageIds, so the position must come from the current pager; an
     * id of 0 or below keeps the previous choice.
     */
    private void rememberImage(int imagePosition) {
        int iid = imageIds.get(imagePosition);
        if (iid > 0)
            selectedImageId = iid;
    }

    private void onResetImagesClick(View view) {
        showAllImages();
    }

    private void onAlertClick(View view) {
        toggleAlert();
    }

    private void onWishClick(View view) {
        toggleWish();
    }

    /**
     * viewState 0 closes the screen and 1 retries loadProduct; any other value does nothing.
     */
    private void onBackClick(View view) {
        if (this.viewState == 0)
            this.finish();
        else if (this.viewState == 1)
            loadProduct();
    }

    /**
     * Feature groups are handed over through a static field rather than the Intent, so it must be
     * set before startActivity.
     */
    private void onFeaturesClick(View view) {
        FeaturesActivity.featureGroups = product.feature_groups;
        Intent intent = new Intent(this, FeaturesActivity.class);
        intent.putExtra("title", product.features_text);
        startActivity(intent);
    }

    /**
     * Quantity entry takes precedence over the stock warning; with neither, the minimum quantity
     * is added straight away.
     */
    private void onAddToCartClick(View view) {
        if (product.quantity_wanted_enabled == 1) {
            showQuantityDialog();
        } else {
            if (!ToolsCore.isNullOrEmpty(product.dmt_stock_warning))
                showStockWarningDialog();
            else
                submitAddToCart(null);
        }
    }

    /**
     * Missing extras leave both ids at 0; the passed name titles the toolbar until
     * setupProductViews replaces it with the loaded name.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null)
            return;

        productId = intent.getIntExtra("id_product", 0);
        productAttributeId = intent.getIntExtra("id_product_attribute", 0);

        String title = intent.getStringExtra("name");
        HomeLayoutRenderer.setupToolbar(this, title);
    }

    /**
     * The caller picks the reference, either a combination's own or the product's;
     * reference_label, when present, is put in front with ": ".
     */
    private void bindReference(String reference) {
        if (product.can_display_reference == 0 || ToolsCore.isNullOrEmpty(reference)) {
            referenceLabel.setVisibility(View.GONE);
        } else {
            referenceLabel.setText(ToolsCore.isNullOrEmpty(product.reference_label) ? reference : String.format("%s: %s", product.reference_label, reference));
            referenceLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blank text hides the card; the text view is looked up and colored once, on the first call
     * with non-blank text.
     */
    private void bindLoyalty(String loyaltyText) {
        if (ToolsCore.isNullOrWhiteSpace(loyaltyText)) {
            hideLoyalty();
            return;
        }

        if (loyaltyTextView == null) {
            loyaltyTextView = findViewById(R.id.loyaltyText);
            loyaltyTextView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.product_loyalty_text_fg));
            TextView loyaltySymbol = findViewById(R.id.loyaltySymbol);
            loyaltySymbol.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.product_loyalty_symbol_fg));
        }

        loyaltyTextView.setText(loyaltyText);
        loyaltyCard.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the selected combination's id, or 0 when there are no combinations or no match,
     * together with the Pushe id and, for guests, the entered identity. The not-alerted icon means
     * add_alert, and anything else means remove_alert.
     */
    private void switchAlert(String identity) {
        int combId = 0;

        if (product.combinations != null && product.combinations.size() > 0) {
            CombinationCore.Combination combination = findSelectedCombination(true, true);
            if (combination != null)
                combId = combination.id_product_attribute;
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("pushe_id", Pushe.getPusheId(this));
        data.put("id_product", String.valueOf(product.id_product));
        data.put("id_product_attribute", String.valueOf(combId));
        if (ToolsCore.isNullOrEmpty(identity) == false) {
            data.put("email_or_mobile", identity);
        }

        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, alertButton.getIcon().equals("\ue815") ? "add_alert" : "remove_alert", data);
    }

    /**
     * INVISIBLE rather than GONE keeps the container in the layout while loading. Without a
     * network, the error is shown and no request is sent; otherwise the reply comes back through
     * onWebServiceResponse.
     */
    private void loadProduct() {
        productContainer.setVisibility(View.INVISIBLE);

        if (WebRequestHelper.isNetworkAvailable(this) == false) {
            showErrorMessage(Tr.trans("Please check your internet connection."));
            return;
        }

        hideEmptyView();
        showProgress();

        HashMap<String, String> data = new HashMap<>();
        data.put("id_product", String.valueOf(productId));
        data.put("id_product_attribute", String.valueOf(productAttributeId));

        pendingRequest = WebRequestHelper.sendRequest(this, "get_product_by_id", data);
    }

    /**
     * Reads every group's widget and finds the combination whose attribute set equals the
     * selection. Unless nosideeffects is true, it rebinds stock, prices, loyalty, date, discounts,
     * reference, wish and alert, plus images when bindimages is true. Returns null while
     * selections are being applied, before the product is bound, for products without attribute
     * groups, and when nothing matches.
     */
    public CombinationCore.Combination findSelectedCombination(boolean nosideeffects, boolean bindimages) {
        if (loadingCombination || product == null || product.attribute_groups == null || product.attribute_groups.size() == 0)
            return null;

        // group combinations by item
        SparseArray<SparseIntArray> combinations = new SparseArray<>();
        for (CombinationCore.CombinationDetail combinationDetail : product.combinations_detail) {
            SparseIntArray combination = combinations.get(combinationDetail.id_product_attribute, null);
            if (combination == null) {
                combinations.put(combinationDetail.id_product_attribute, new SparseIntArray());
                combination = combinations.get(combinationDetail.id_product_attribute);
            }
            combination.put(combinationDetail.id_attribute_group, combinationDetail.id_attribute);
        }

        SparseIntArray selectedCombination = new SparseIntArray();
        int selectedValue;
        for (CombinationCore.AttributeGroup attributeGroup : product.attribute_groups) {
            selectedValue = 0;
            switch (attributeGroup.group_type) {
                case "select":
                    Spinner spinner = attributeSpinners.get(attributeGroup.id_attribute_group);
                    int spinnerPosition = spinner.getSelectedItemPosition();

                    SparseIntArray spinnerPositions = attributePositions.get(attributeGroup.id_attribute_group);
                    // The spinner gives a position; indexOfValue finds it in the group's
                    // id-to-position map and keyAt returns the attribute id, while an unknown
                    // position leaves 0.
                    int position = spinnerPositions.indexOfValue(spinnerPosition);
                    if (position > -1)
                        selectedValue = spinnerPositions.keyAt(position);
                    break;

                case "radio":
                case "color":
                    AttributeAdapter colorAdapter = colorAdapters.get(attributeGroup.id_attribute_group);
                    ResponseStatus selectedStatus = colorAdapter.getSelectedValue();

                    if (selectedStatus != null)
                        selectedValue = selectedStatus.code;

                    break;
            }
            selectedCombination.put(attributeGroup.id_attribute_group, selectedValue);
        }

        // find matching combination in combinations list
        int activeCombination = 0;
        for (int i = 0; i < combinations.size(); i++) {
            SparseIntArray combination = combinations.valueAt(i);
            // A match needs the same number of groups and the same attribute in each group; in the
            // example above, a selection of {1:4, 2:7} picks combination 11. The first match wins.
            if (combination.size() != selectedCombination.size())
                continue;

            boolean equal = true;
            for (int j = 0; j < selectedCombination.size(); j++) {
                int key = selectedCombination.keyAt(j), value = selectedCombination.valueAt(j);
                if (combination.get(key, -1) != value) {
                    equal = false;
                    break;
                }
            }

            if (equal) {
                activeCombination = combinations.keyAt(i);
                break;
            }
        }

        // found the combination?
        CombinationCore.Combination avComb = null;
        // With no match, activeCombination stays 0, and 0 is then searched for here as a
        // combination id.
        for (int i = 0; i < product.combinations.size(); i++) {
            if (product.combinations.get(i).id_product_attribute == activeCombination) {
                avComb = product.combinations.get(i);
                break;
            }
        }

        // Used by add to cart, wish, alert and the quantity dialog, which need the combination but
        // must not repaint the page.
        if (nosideeffects)
            return avComb;

        // The wish button is left as it is for wish_type 2; for the other types it is hidden along
        // with the alert button.
        if (avComb == null) {
            if (product.wish_type == 0 || product.wish_type == 1)
                setWishButton(false, false);
            setAlertButton(false, false);
            showUnavailableCombination();
            return null;
        }

        bindStock(avComb.quantity, avComb.minimal_quantity);
        bindPrices(avComb);
        bindLoyalty(avComb.loyalty);
        bindAvailabilityDate(avComb);
        highlightDiscountRows(avComb.id_product_attribute);
        if (bindimages)
            bindCombinationImages(avComb.id_product_attribute);
        // A combination without its own reference shows the product's reference.
        bindReference(ToolsCore.isNullOrEmpty(avComb.reference) ? product.reference : avComb.reference);
        if (product.wish_type == 2)
            setWishButton(product.isLiked(avComb.id_product_attribute), true);
        else if (product.wish_type == 1)
            setWishButton(product.isLiked(0), true);
        else
            setWishButton(false, false);
        // The same rule as the product-level alert in bindProduct, but using the combination's
        // quantity and alerted state.
        if (product.alert_type == 0 || (product.alert_type == 1 && !G.isLoggedIn()))
            setAlertButton(false, false);
        else
            setAlertButton(product.isAlerted(avComb.id_product_attribute), avComb.quantity < 1 && product.allow_oosp == 0 && product.available_for_order == 1);

        return avComb;
    }

    /**
     * Builds the request key for a customization field: text fields give "textField" plus the id
     * (id 5 gives "textField5"), pictures give "file" plus the id, and other types return null.
     */
    String buildFieldKey(int id, byte type) {
        switch (type) {
            case 1:
                return String.format(Locale.getDefault(), "textField%d", id);
            case 0:
                return String.format(Locale.getDefault(), "file%d", id);
        }

        return null;
    }

    /**
     * The reply is checked at the outer level and again inside data; a failed decode or null data
     * shows a generic failure, and any error list is displayed. On success, the combination id
     * from the reply updates the product's alerted set and the button, and methodName tells add
     * from remove.
     */
    @Override
    public void onAlertUpdateResponse(String responseText, String methodName) {
        ProductAlert.SwitchAlertResponse info = ToolsCore.jsonDecode(responseText, ProductAlert.SwitchAlertResponse.class);
        if (info == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (info.hasError) {
            ToolsCore.displayErrors(this, info.errors);
            return;
        }

        if (info.data == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (info.data.hasError) {
            ToolsCore.displayErrors(this, info.data.errors);
            return;
        }

        if (methodName.equals("add_alert")) {
            product.addAlerted(info.data.id_product_attribute);
            setAlertButton(true, true);
        } else {
            product.removeAlerted(info.data.id_product_attribute);
            setAlertButton(false, true);
        }

        ToolsCore.displayInfo(info.data.message);
    }

    /**
     * The base class sees the reply first; when it rejects it, only a failed product load shows a
     * message here. Only "get_product_by_id" replies are parsed in this method.
     */
    @Override
    public boolean onWebServiceResponse(boolean success, String token, String webMethodName, String responseText) {
        if (super.onWebServiceResponse(success, token, webMethodName, responseText) == false) {
            if (webMethodName.equals("get_product_by_id"))
                showErrorMessage(Tr.trans("Operation failed."));
            return false;
        }

        if ("get_product_by_id".equals(webMethodName))
            handleProductResponse(responseText);

        return true;
    }

    /**
     * The pager is moved only when it is on another page; then the id at that index is remembered.
     */
    @Override
    public void onImageIndexChanged(int index) {
        if (imagePager.getCurrentItem() != index)
            imagePager.setCurrentItem(index);
        rememberImage(index);
    }

    /**
     * Mirrors onAlertUpdateResponse for the wish list, with callId naming the method that was
     * sent.
     */
    @Override
    public void onWishListUpdateResponse(String responseText, String callId) {
        WishProduct.SwitchWishProductResponse info = ToolsCore.jsonDecode(responseText, WishProduct.SwitchWishProductResponse.class);

        if (info == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (info.hasError) {
            ToolsCore.displayErrors(this, info.errors);
            return;
        }

        if (info.data == null) {
            ToolsCore.operationFailed();
            return;
        }

        if (info.data.hasError) {
            ToolsCore.displayErrors(this, info.data.errors);
            return;
        }

        if (callId.equals("add_wish_product")) {
            product.addLiked(info.data.id_product_attribute);
            setWishButton(true, true);
        } else {
            product.removeLiked(info.data.id_product_attribute);
            setWishButton(false, true);
        }

        ToolsCore.displayInfo(info.data.message);
    }

    /**
     * A product with combinations needs a selection that matches one, and invalid customizations
     * stop the request after buildCustomization shows its errors. Text values become form fields
     * and picture paths become uploads, both keyed by buildFieldKey.
     */
    public void submitAddToCart(String quantity) {
        int combinationId = 0;

        if (product.combinations != null && product.combinations.size() > 0) {
            CombinationCore.Combination combination = findSelectedCombination(true, true);
            if (combination == null) {
                ToolsCore.displayWarning(Tr.trans("Attributes not selected!"));
                return;
            }
            combinationId = combination.id_product_attribute;
        }

        CustomizationCore.CartCustomization cartCustomization = buildCustomization();
        if (cartCustomization == null)
            return;

        HashMap<String, String> parameters = new HashMap<>();
        HashMap<String, String> filesToUpload = new HashMap<>();

        if (cartCustomization.HasText()) {
            for (CustomizationCore.CustomizationField customizationField : cartCustomization.text) {
                if (ToolsCore.isNullOrEmpty(customizationField.value))
                    continue;
                parameters.put(buildFieldKey(customizationField.id_customization_field, (byte) 1), customizationField.value);
            }
        }

        if (cartCustomization.HasPicture()) {
            for (CustomizationCore.CustomizationField customizationField : cartCustomization.picture) {
                if (ToolsCore.isNullOrEmpty(customizationField.value))
                    continue;
                filesToUpload.put(buildFieldKey(customizationField.id_customization_field, (byte) 0), customizationField.value);
            }
        }

        if (cartCustomization.HasText() || cartCustomization.HasPicture())
            parameters.put("submitCustomizedDatas", "1");

        // A null quantity asks the server for the minimal quantity instead of sending qty.
        if (quantity == null) {
            parameters.put("force_minimal_quantity", "1");
        } else {
            parameters.put("qty", quantity);
        }

        super.addToCart(product.id_product, combinationId, parameters, filesToUpload);
    }

    /**
     * A reply that fails to decode or has no data shows an error message; server errors at either
     * level are joined into the empty view with a back button. Only a reply with no errors is
     * stored and shown.
     */
    public void handleProductResponse(String responseText) {
        ProductCore.FullyLoadedProductResponse info = ToolsCore.jsonDecode(responseText, ProductCore.FullyLoadedProductResponse.class);
        if (info == null) {
            showErrorMessage(Tr.trans("Operation failed."));
            return;
        }

        if (info.hasError) {
            showEmptyMessage(ToolsCore.joinLines(info.errors), Tr.trans("Back"), null);
            return;
        }

        if (info.data == null) {
            showErrorMessage(Tr.trans("Retry"));
            return;
        }

        if (info.data.hasError) {
            showEmptyMessage(ToolsCore.joinLines(info.data.errors), Tr.trans("Back"), null);
            return;
        }

        productResponse = info;
        setupProductViews();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Lists the "thickbox" and "cart" sizes of the images now in the pager, in image_orders order,
     * and opens the viewer at the remembered image, or at position 0 when that image is not among
     * them. Nothing opens when no image has both sizes.
     */
    public void openFullScreenImages() {
        if (product == null || product.hasNotImage())
            return;

        final String imageTypeFS = G.getConfiguration().image_types.get("thickbox"), imageTypeSmall = G.getConfiguration().image_types.get("cart");

        StringLists imageHolder = new StringLists();
        int selectedPosition = 0, imagePosition = 0;
        for (int imageId : product.image_orders) {

            HashMap<String, ImageCore.Image> imageMap = product.images.get(imageId);

            if (imageIds != null && imageIds.contains(imageId) == false)
                continue;
            if (imageMap == null || imageMap.containsKey(imageTypeFS) == false || imageMap.containsKey(imageTypeSmall) == false)
                continue;

            ImageCore.Image imageSmall = imageMap.get(imageTypeSmall);
            ImageCore.Image imageBig = imageMap.get(imageTypeFS);

            if (imageSmall == null || imageBig == null)
                continue;

            imageHolder.firstStrings.add(imageSmall.url);
            imageHolder.secondStrings.add(imageBig.url);

            if (imageId == selectedImageId) {
                selectedPosition = imagePosition;
            }

            imagePosition++;
        }

        if (imageHolder.firstStrings.size() == 0)
            return;

        Intent intent = new Intent(this, FullScreenImageActivity.class);
        intent.putExtra("jsonImageData", ToolsCore.jsonEncode(imageHolder));
        intent.putExtra("canShare", product.can_share_image_fs == 1);
        intent.putExtra("productName", product.name);
        intent.putExtra("productLink", product.link);
        intent.putExtra("position", selectedPosition);
        startActivity(intent);
    }

    /**
     * Returns an empty customization when the product has no fields, and returns null after
     * showing the errors when any required field is blank. Text fields keep their non-empty text;
     * picture fields keep the absolute path of the file named in the button's tag, if that file
     * exists.
     */
    CustomizationCore.CartCustomization buildCustomization() {
        CustomizationCore parentCustomization = new CustomizationCore();
        CustomizationCore.CartCustomization cartCustomization = parentCustomization.new CartCustomization();
        cartCustomization.text = new ArrayList<>();
        cartCustomization.picture = new ArrayList<>();

        if (product.customization_fields == null)
            return cartCustomization;

        String value;
        CustomizationCore.CustomizationField customizationField;
        ArrayList<String> errors = new ArrayList<>();

        for (CustomizationCore.CustomizationField field : product.customization_fields) {
            if (field.type == 1) {
                value = ((TextView) field.input).getText().toString();
                if (ToolsCore.isNullOrEmpty(value) == false) {
                    customizationField = parentCustomization.new CustomizationField();
                    customizationField.id_customization_field = field.id_customization_field;
                    customizationField.name = field.name;
                    customizationField.value = value;
                    cartCustomization.text.add(customizationField);
                }
            } else {
                value = null;
                // The tag holds the path written by onActivityResult and cleared by
                // refreshCartBadge.
                Object tagValue = ((Button) field.input).getTag();
                if (tagValue != null && tagValue.toString().length() > 0) {
                    value = tagValue.toString();
                    File file = new File(value);
                    if (file.isFile() && file.exists()) {
                        customizationField = parentCustomization.new CustomizationField();
                        customizationField.id_customization_field = field.id_customization_field;
                        customizationField.name = field.name;
                        customizationField.value = file.getAbsolutePath();
                        cartCustomization.picture.add(customizationField);
                    }
                }
            }

            if (field.required == 1 && ToolsCore.isNullOrWhiteSpace(value)) {
                errors.add(String.format(Tr.trans("Field \"%s\" is required."), ToolsCore.stripTags(field.name)));
                continue;
            }
        }

        if (errors.size() > 0) {
            ToolsCore.displayErrors(this, errors);
            return null;
        }

        return cartCustomization;
    }

    /**
     * Request code 2 carries the new average rating from the reviews screen, and request code 1
     * carries the picked image; cancelled results and missing data are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK || data == null)
            return;

        if (requestCode == 2) {
            if (product.can_display_rating == 0)
                return;
            try {
                // Parse failures are swallowed, and the current rating stays.
                int average = Integer.parseInt(data.getStringExtra("averageTotal"));
                ratingBar.setRating(average);
            } catch (Exception ignored) {
            }

        } else if (requestCode == 1) {
            if (pictureTarget == null)
                return;

            // the picked image is returned as a content uri
            Uri uri = data.getData();
            if (uri == null) {
                ToolsCore.operationFailed();
                return;
            }

            // The path is read from the MediaStore DATA column for the returned content uri; a
            // missing cursor or path shows a generic failure.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor == null) {
                ToolsCore.operationFailed();
                return;
            }
            cursor.moveToFirst();

            String imgDecodableString = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            cursor.close();
            if (imgDecodableString == null) {
                ToolsCore.operationFailed();
                return;
            }

            // The button shows only the file name after the last "/", so ".../photos/cake.jpg"
            // shows "cake.jpg", while the tag keeps the full path for buildCustomization.
            String fileName = imgDecodableString.substring(imgDecodableString.lastIndexOf("/") + 1);
            ((Button) pictureTarget).setText(fileName);
            pictureTarget.setTag(imgDecodableString);
        }
    }

    /**
     * The layout direction is applied before the content view is set, and the views are bound
     * before loadProduct, which uses productContainer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);

        // drawer_menu_in_product_page 1 selects the layout with a navigation drawer.
        if (G.getConfiguration().drawer_menu_in_product_page == 1) {
            setContentView(R.layout.activity_product_page_drawer);
            NavigationDrawerHelper.setupDrawer(this, false);
        } else {
            setContentView(R.layout.activity_product_page);
        }

        screenSize = ToolsCore.detectScreenSize(this);
        fontTypeface = HomeLayoutRenderer.loadTypeface(this);

        readIntentExtras();

        bindViews();

        loadProduct();

        BottomRibbonCore.initBottomRibbon(this, "product");
    }

    /**
     * The share helper sees every result first; code 1 belongs to the picture picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (shareImageHelper != null) shareImageHelper.onRequestPermissionsResult(requestCode, grantResults);

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    pickImage();
                else
                    ToolsCore.displayInfo(Tr.trans("Permission was not granted."));
        }
    }

    /**
     * After the base refresh, every customization input is reset, so the next add to cart starts
     * from empty fields.
     */
    @Override
    public void refreshCartBadge() {
        super.refreshCartBadge();

        if (product.customization_fields == null)
            return;
        for (CustomizationCore.CustomizationField field : product.customization_fields) {
            if (field.type == 1) {
                ((TextView) field.input).setText("");
            } else {
                ((Button) field.input).setTag(null);
                ((Button) field.input).setText(Tr.trans("Choose picture..."));
            }
        }
    }
}
