/*
 * Shows shop products in a RecyclerView as cards, in a narrow or wide layout, and sends cart and
 * product-page actions to the owning CartBaseActivity. onCreateViewHolder inflates and styles a
 * card once with colors from the global configuration, and onBindViewHolder fills it through a
 * fixed chain of bind methods for info, countdown, button, cover, separator, colors and quantity.
 * The quantity box and the add-to-cart button share state through each ProductItem's
 * quantity_box_value, which the plus and minus taps change and the cart request reads. A single
 * wideLayout flag picks the view type for every row, and toggleViewType flips it.
 */
package ir.torravel.prestashop.adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Transformation;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;

import ir.torravel.prestashop.Classes.CartBaseActivity;
import ir.torravel.prestashop.Classes.CountdownTextView;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.ImageCore.Image;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore.ProductColor;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore.ProductItem;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

import static ir.torravel.prestashop.CoreClasses.ToolsCore.isNullOrEmpty;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder>
{
    /**
     * Pixel sizes are computed once when the class is first loaded and are shared by all adapter
     * instances.
     */
    private static final int strokeWidth = ToolsCore.dpToPx(1);
    private static final int padding = ToolsCore.dpToPx(2);
    private static final int margin = ToolsCore.dpToPx(8);
    private static final int iconSize = ToolsCore.dpToPx(16);
    private static final int colorRadius = iconSize / 2;

    /**
     * Read from the global configuration when the class is initialised, so that configuration must
     * already be loaded before the adapter class is first used; bindCover looks up each product's
     * cover map with this key.
     */
    private static final String homeImageType = G.getConfiguration().image_types.get("home");

    private boolean cardClickable;

    private boolean fitImageNarrow;
    private boolean fitImageWide;
    private boolean applyNarrowMargins;
    private boolean applyWideMargins;
    private boolean hasFixedWidth;
    private boolean showCountDown;
    private boolean showButtons;
    private boolean showQuantity;
    private boolean showLabels;
    /**
     * Applies to every row at once; getItemViewType turns it into view type 1 (wide) or 2
     * (narrow).
     */
    private boolean wideLayout = false;
    /**
     * Heights in pixels assigned to each inflated card's layout params, chosen by view type in
     * createItemViewHolder.
     */
    private int narrowHeight;
    private int wideHeight;
    /**
     * Only read when hasFixedWidth is true, which only the second constructor sets.
     */
    private int fixedWidth;

    private CartBaseActivity cartUpdater;
    private ArrayList<ProductItem> products;

    public ProductAdapter(
            CartBaseActivity cartUpdater,
            ArrayList<ProductItem> products,
            int narrowHeight,
            int wideHeight,
            boolean fitImageNarrow,
            boolean fitImageWide,
            boolean applyNarrowMargins,
            boolean applyWideMargins,
            int viewType,
            boolean showButtons,
            boolean showQuantity,
            boolean showCountDown,
            boolean showLabels,
            boolean cardClickable)
    {
        this.cartUpdater = cartUpdater;
        this.products = products;
        this.fitImageNarrow = fitImageNarrow;
        this.fitImageWide = fitImageWide;
        this.applyNarrowMargins = applyNarrowMargins;
        this.applyWideMargins = applyWideMargins;
        this.showCountDown = showCountDown;
        this.showButtons = showButtons;
        this.showQuantity = showQuantity;
        this.showLabels = showLabels;
        // Any viewType other than 1 starts the adapter in the narrow layout.
        this.wideLayout = viewType == 1;
        this.narrowHeight = narrowHeight;
        this.wideHeight = wideHeight;
        this.cardClickable = cardClickable;
        hasFixedWidth = false;
    }

    public ProductAdapter(
            CartBaseActivity cartUpdater,
            ArrayList<ProductItem> products,
            int fixedWidth,
            int wideHeight,
            boolean fitImageWideOrNarrow,
            boolean applyMarginsWideOrNarrow,
            boolean showButtons,
            boolean showQuantity,
            boolean showCountDown,
            boolean showLabels,
            boolean cardClickable)
    {
        this.cartUpdater = cartUpdater;
        this.products = products;
        this.showCountDown = showCountDown;
        this.showButtons = showButtons;
        this.showQuantity = showQuantity;
        this.showLabels = showLabels;
        this.fixedWidth = fixedWidth;
        // One height, fit flag and margin flag serve both layouts here, so toggling the view type
        // changes the inflated layout but not the card size or image fitting; wideLayout keeps its
        // default false, so this adapter starts narrow.
        this.narrowHeight = this.wideHeight = wideHeight;
        this.fitImageWide = fitImageNarrow = fitImageWideOrNarrow;
        this.applyWideMargins = applyNarrowMargins = applyMarginsWideOrNarrow;
        this.cardClickable = cardClickable;
        hasFixedWidth = true;
    }

    @Override
    public int getItemCount()
    {
        // The adapter keeps the caller's list and does not copy it, so changes made through
        // clearProducts and addProducts are seen by whoever passed it in.
        return products.size();
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position)
    {
        bindItem(holder, position);
    }

    // 1: wide layout, 2: narrow layout
    @Override
    public int getItemViewType(int position)
    {
        // Every position gets the same type, so all rows share one layout at any time.
        return wideLayout ? 1 : 2;
    }

    public int toggleViewType()
    {
        wideLayout = !wideLayout;                                           // toggle layout
        // The value returned matches what getItemViewType reports from now on.
        return wideLayout ? 1 : 2;
    }

    public void clearProducts()
    {
        products.clear();                                                   // clear products
        // Tells the RecyclerView the whole data set changed, since no finer range is tracked.
        notifyDataSetChanged();
    }

    public void addProducts(ArrayList<ProductItem> items)
    {
        // New items are appended after the existing ones.
        products.addAll(items);                                             // add new products
        notifyDataSetChanged();
    }

    public void bindItem(ProductViewHolder holder, int position)
    {
        // Each bind step below sets the visibility of the views it owns in every branch, so a
        // recycled holder does not keep text, labels or images from the product it showed before.
        ProductItem itemModel = products.get(position);
        bindProductInfo(holder, itemModel);
        bindCountDown(holder, itemModel);
        bindButton(holder, itemModel);
        bindCover(holder, itemModel);
        bindSeparator(holder, itemModel);
        bindColors(holder, itemModel);
        bindQuantityBox(holder, itemModel);

        if (cardClickable)
            holder.cardView.setOnClickListener(v -> onCardClick(itemModel, v));
    }

    /**
     * Inflates product_item for view type 2 and product_item_wide for any other type, then applies
     * the styling that does not depend on a particular product, so binding only has to set
     * per-product content.
     */
    public ProductViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        boolean fitImage, margins;

        if (viewType == 2)
        {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.product_item, parent, false);
            // Overrides the height from the layout file with the height given to the constructor.
            view.getLayoutParams().height = narrowHeight;
            fitImage = fitImageNarrow;
            margins = applyNarrowMargins;
        } else
        {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.product_item_wide, parent, false);
            view.getLayoutParams().height = wideHeight;
            fitImage = fitImageWide;
            margins = applyWideMargins;
        }
        if (hasFixedWidth)
            view.getLayoutParams().width = fixedWidth;

        ProductViewHolder holder = new ProductViewHolder(view);

        // FIT_CENTER scales the image up or down to fill the view; CENTER_INSIDE only scales it
        // down, so small images keep their size.
        holder.imageView.setScaleType(fitImage ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);

        if (margins)
            applyItemMargins(holder);

        HomeLayoutRenderer.applyDefaultTextColor(holder.nameLabel);
        HomeLayoutRenderer.applyDefaultTextColor(holder.packQuantityLabel);

        holder.isNewLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.new_bg));
        holder.isNewLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.new_fg));
        holder.onlineOnlyLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.online_only_bg));
        holder.onlineOnlyLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.online_only_fg));

        holder.priceLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.price_bg));
        holder.priceLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.price_fg));
        holder.oldPriceLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.old_price_bg));
        holder.oldPriceLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.old_price_fg));
        // Adds the strike-through flag to the existing paint flags rather than replacing them.
        holder.oldPriceLabel.setPaintFlags(holder.oldPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.onSaleOrReducedPriceLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.on_sale_bg));
        holder.onSaleOrReducedPriceLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.on_sale_fg));
        holder.reductionLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.reduction_bg));
        holder.reductionLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.reduction_fg));

        // findViewById returns null when the inflated layout has no countdown view, so it is
        // styled only when present.
        if (holder.countDownLabel != null)
        {
            holder.countDownLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.special_offer_bg));
            holder.countDownLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.special_offer_fg));
        }

        holder.actionButton.setPadding(padding, margin, padding, margin);

        return holder;
    }

    /**
     * Fills the text labels and decides which ones are visible; empty or null strings hide their
     * label instead of showing it blank.
     */
    private void bindProductInfo(ProductViewHolder holder, ProductItem itemModel)
    {
        // name
        holder.nameLabel.setText(itemModel.name);

        if (isNullOrEmpty(itemModel.pack_info))
            holder.packQuantityLabel.setVisibility(View.GONE);
        else
        {
            holder.packQuantityLabel.setText(itemModel.pack_info);  // pack informations
            holder.packQuantityLabel.setVisibility(View.VISIBLE);
        }

        // availability
        if (isNullOrEmpty(itemModel.availability_display))
            holder.availabilityLabel.setVisibility(View.GONE);
        else
        {
            holder.availabilityLabel.setText(itemModel.availability_display);
            // Background and text colors follow the availability status; a status outside these
            // four cases leaves whatever colors the label already had.
            switch (itemModel.availability_status)
            {
                case "in":
                    holder.availabilityLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.success_bg));
                    holder.availabilityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.success_fg));
                    break;
                case "out":
                    holder.availabilityLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.danger_bg));
                    holder.availabilityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.danger_fg));
                    break;
                case "other":
                    holder.availabilityLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.warning_bg));
                    holder.availabilityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_fg));
                    break;
                case "oos":
                    holder.availabilityLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.prebuy_bg));
                    holder.availabilityLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.prebuy_fg));
                    break;
            }
            holder.availabilityLabel.setVisibility(View.VISIBLE);
        }

        // new label
        if (showLabels && itemModel.is_new == 1 && !isNullOrEmpty(itemModel.new_label))
        {
            holder.isNewLabel.setText(itemModel.new_label);
            holder.isNewLabel.setVisibility(View.VISIBLE);
        } else
            holder.isNewLabel.setVisibility(View.GONE);

        // online only label
        if (showLabels && itemModel.online_only == 1 && !isNullOrEmpty(itemModel.online_only_label))
        {
            holder.onlineOnlyLabel.setText(itemModel.online_only_label);
            holder.onlineOnlyLabel.setVisibility(View.VISIBLE);
        } else
            holder.onlineOnlyLabel.setVisibility(View.GONE);

        // When the price may not be displayed, all four price-related labels are hidden regardless
        // of their text.
        if (itemModel.can_display_price == 1)
        {
            if (isNullOrEmpty(itemModel.price_display))
                holder.priceLabel.setVisibility(View.GONE);
            else
            {
                holder.priceLabel.setText(itemModel.price_display);
                holder.priceLabel.setVisibility(View.VISIBLE);
            }
            if (isNullOrEmpty(itemModel.old_price_display))
                holder.oldPriceLabel.setVisibility(View.GONE);
            else
            {
                holder.oldPriceLabel.setText(itemModel.old_price_display);      // old price
                holder.oldPriceLabel.setVisibility(View.VISIBLE);
            }

            // The on-sale text wins over the reduced-price text, as both share one label; for
            // example, on_sale 1 with both labels set shows on_sale_label.
            if (showLabels && itemModel.on_sale == 1 && !isNullOrEmpty(itemModel.on_sale_label))
            {
                holder.onSaleOrReducedPriceLabel.setText(itemModel.on_sale_label);
                holder.onSaleOrReducedPriceLabel.setVisibility(View.VISIBLE);
            } else if (showLabels && !isNullOrEmpty(itemModel.reduced_price_label))
            {
                holder.onSaleOrReducedPriceLabel.setText(itemModel.reduced_price_label);
                holder.onSaleOrReducedPriceLabel.setVisibility(View.VISIBLE);
            } else
                holder.onSaleOrReducedPriceLabel.setVisibility(View.GONE);

            if (!showLabels || isNullOrEmpty(itemModel.reduction_display))
                holder.reductionLabel.setVisibility(View.GONE);
            else
            {
                holder.reductionLabel.setText(itemModel.reduction_display);
                holder.reductionLabel.setVisibility(View.VISIBLE);
            }
        } else
        {
            holder.reductionLabel.setVisibility(View.GONE);
            holder.priceLabel.setVisibility(View.GONE);
            holder.oldPriceLabel.setVisibility(View.GONE);
            holder.onSaleOrReducedPriceLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for layouts without a countdown view; otherwise shows the countdown only when
     * it is enabled and the product has a specific price with an active countdown.
     */
    private void bindCountDown(ProductViewHolder holder, ProductItem itemModel)
    {
        if (holder.countDownLabel == null)
            return;

        if (!showCountDown || itemModel.specific_price == null || !itemModel.specific_price.hasActiveCountDown())
            holder.countDownLabel.setVisibility(View.GONE);
        else
        {
            // A new CountdownTextView is built on every bind with the label and the specific
            // price's end time.
            new CountdownTextView(holder.countDownLabel, itemModel.specific_price.getTo()); // countdown
            holder.countDownLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lowers the quantity box value by one but never below the product's minimum; for example,
     * with minimal_quantity 1 and a stored value of 0, the clamped value is 1, minus one gives 0,
     * and it is raised back to 1.
     */
    private void decreaseQuantity(int position, TextView quantityLabel)
    {
        // The position comes from getAdapterPosition at tap time, which can be NO_POSITION while
        // the row is being removed or the data set is changing.
        if (position == RecyclerView.NO_POSITION)               // the list changed since the tap
            return;
        ProductItem productItem = products.get(position);
        int quantity = getClampedQuantity(productItem) - 1;                 // decrease quantity

        if (quantity < productItem.minimal_quantity)
            quantity = productItem.minimal_quantity;

        // Storing the value on the model keeps it when the row is recycled and rebound, and
        // addQuantityToCart reads it from here.
        productItem.quantity_box_value = quantity;
        quantityLabel.setText(String.valueOf(quantity));
    }

    /**
     * Sends the current quantity box value, raised to the minimum if it is below it, as the qty
     * query parameter; the 0 passed with the product id is the attribute id.
     */
    private void addQuantityToCart(int productId, int position)
    {
        if (position == RecyclerView.NO_POSITION)               // the list changed since the tap
            return;
        ProductItem productItem = products.get(position);
        int quantity = getClampedQuantity(productItem);

        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("qty", String.valueOf(quantity));                   // set quantity parameter
        cartUpdater.addToCart(productId, 0, queryParams, null);
    }

    private void openProductPage(int productId, int attributeId, String productName)
    {
        cartUpdater.openProductPage(productId, attributeId, productName);
    }

    /**
     * Raises the quantity box value by one; a maximum_quantity of 0 or less means no upper cap.
     * For example, value 5 with maximum 5 becomes 6 and is capped back to 5.
     */
    private void increaseQuantity(int position, TextView quantityLabel)
    {
        if (position == RecyclerView.NO_POSITION)               // the list changed since the tap
            return;
        ProductItem productItem = products.get(position);
        int quantity = getClampedQuantity(productItem) + 1;                 // increase quantity

        if (productItem.maximum_quantity > 0 && quantity > productItem.maximum_quantity)
            quantity = productItem.maximum_quantity;

        productItem.quantity_box_value = quantity;
        quantityLabel.setText(String.valueOf(quantity));
    }

    /**
     * Returns the stored quantity box value, or the minimum quantity if the stored value is lower;
     * for example, value 0 with minimal_quantity 2 gives 2.
     */
    private int getClampedQuantity(ProductItem productItem)
    {
        return productItem.quantity_box_value < productItem.minimal_quantity
                ? productItem.minimal_quantity : productItem.quantity_box_value;
    }

    private void onAddToCartClick(ProductItem itemModel, ProductViewHolder viewHolder, View clickedView)
    {
        // The position is read when tapped rather than captured at bind time, so it still points
        // to the right product after items move.
        addQuantityToCart(itemModel.id_product, viewHolder.getAdapterPosition()); // add product to cart
    }

    private void onIncreaseClick(ProductViewHolder viewHolder, View clickedView)
    {
        increaseQuantity(viewHolder.getAdapterPosition(), viewHolder.quantityValueLabel);                     // increase quantity
    }

    /**
     * The image view is cast to ConstraintLayout.LayoutParams, so the card layouts must place the
     * image inside a ConstraintLayout; this gives a stroke-width gap on both sides of the image.
     */
    private void applyItemMargins(ProductViewHolder holder)
    {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.imageView.getLayoutParams();
        layoutParams.setMarginStart(strokeWidth);                           // apply start margin
        layoutParams.setMarginEnd(strokeWidth);                             // apply end margin
        layoutParams.setMargins(strokeWidth, 0, strokeWidth, 0);            // apply general margins
    }

    private void onDecreaseClick(ProductViewHolder viewHolder, View clickedView)
    {
        decreaseQuantity(viewHolder.getAdapterPosition(), viewHolder.quantityValueLabel);                     // decrease quantity
    }

    /**
     * The plus and minus buttons only work for products whose button is add_to_cart; for other
     * products they stay visible but disabled, and the box still shows the clamped quantity.
     */
    private void bindQuantityBox(ProductViewHolder holder, ProductItem itemModel)
    {
        if (!showQuantity)
            holder.quantityBox.setVisibility(View.GONE);                              // hide quantity box
        else
        {
            if (itemModel.button.equals("add_to_cart"))
            {
                holder.quantityMinusButton.setOnClickListener(v -> onDecreaseClick(holder, v));
                holder.quantityPlusButton.setOnClickListener(v -> onIncreaseClick(holder, v));
                holder.quantityMinusButton.setEnabled(true);
                holder.quantityPlusButton.setEnabled(true);
            } else
            {
                holder.quantityMinusButton.setEnabled(false);
                holder.quantityPlusButton.setEnabled(false);
            }

            holder.quantityValueLabel.setText(String.valueOf(getClampedQuantity(itemModel)));
            holder.quantityBox.setVisibility(View.VISIBLE);
        }
    }

    private void bindSeparator(ProductViewHolder holder, ProductItem itemModel)
    {
        if (holder.separator == null)
            return;

        // && binds tighter than ||, so the price counts as hidden when it may not be displayed or
        // when both the price and old price texts are empty.
        boolean availabilityHidden = itemModel.can_display_price == 0 || isNullOrEmpty(itemModel.price_display) && isNullOrEmpty(itemModel.old_price_display);
        // The separator is hidden only when nothing would appear below it: no availability text,
        // no action button and no price.
        boolean availabilityEmpty = isNullOrEmpty(itemModel.availability_display) && !showButtons && availabilityHidden;

        if (availabilityEmpty)
            holder.separator.setVisibility(View.GONE);
        else
            holder.separator.setVisibility(View.VISIBLE);                            // show separator
    }

    private void onMoreClick(ProductItem itemModel, View clickedView)
    {
        openProductPage(itemModel.id_product, itemModel.id_product_attribute, itemModel.name);
    }

    /**
     * Color swatches appear only in the wide layout and only if the layout has a colors container.
     */
    private void bindColors(ProductViewHolder holder, ProductItem itemModel)
    {
        if (!wideLayout || holder.colorsContainer == null)
            return;

        // Holders are recycled, so swatches from the previously bound product are removed before
        // adding new ones.
        holder.colorsInnerContainer.removeAllViews();                                          // remove existing color views

        if (itemModel.colors == null || itemModel.colors.size() == 0)
            holder.colorsContainer.setVisibility(View.GONE);
        else
        {
            // One params object sizes every swatch to a square of iconSize with a margin after
            // each.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            layoutParams.setMarginEnd(margin);                              // set color layout params

            for (ProductColor colorModel : itemModel.colors)
            {
                // The activity is used as the context for the swatch views and for the image
                // loader.
                ImageView colorView = new ImageView(cartUpdater);
                holder.colorsInnerContainer.addView(colorView);                                // add color view to container
                colorView.setLayoutParams(layoutParams);

                GradientDrawable colorDrawable = new GradientDrawable();
                colorDrawable.setShape(GradientDrawable.OVAL);             // oval background
                colorDrawable.setCornerRadius(colorRadius);
                colorDrawable.setStroke(strokeWidth, Color.DKGRAY);            // border color
                colorDrawable.setColor(ToolsCore.fromHtml(colorModel.color)); // background color
                colorView.setBackground(colorDrawable);

                // When a pattern image is given, it is loaded into the swatch, cropped to an oval
                // with a light border, over the plain color background.
                if (!isNullOrEmpty(colorModel.pattern))
                {
                    Transformation transformation = new RoundedTransformationBuilder()
                            .borderColor(Color.LTGRAY)
                            .borderWidth(strokeWidth)
                            .cornerRadiusDp(margin)
                            .oval(true)
                            .build();                                            // create pattern transformation
                    ImageLoader.loadTransformed(cartUpdater, colorModel.pattern, colorView, transformation);
                }
            }

            if (isNullOrEmpty(itemModel.colors_info))
                holder.colorsInfoLabel.setVisibility(View.GONE);
            else
            {
                HomeLayoutRenderer.setTextAndStyle(holder.colorsInfoLabel, itemModel.colors_info);
                holder.colorsInfoLabel.setVisibility(View.VISIBLE);
            }

            holder.colorsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void onCustomizeClick(ProductItem itemModel, View clickedView)
    {
        openProductPage(itemModel.id_product, itemModel.id_product_attribute, itemModel.name);
    }

    private void onAddWithoutQuantityClick(ProductItem itemModel, View clickedView)
    {
        addProductToCart(itemModel.id_product);
    }

    /**
     * Sets the action button's colors, label and click handler from the product's button type; for
     * an unknown type no handler or background is set, but the label and visibility are still
     * applied.
     */
    private void bindButton(ProductViewHolder holder, ProductItem itemModel)
    {
        if (!showButtons)
        {
            holder.actionButton.setVisibility(View.GONE);
            return;
        }

        String buttonColor = null;

        switch (itemModel.button)
        {
            case "add_to_cart":                                             // add to cart button
                buttonColor = G.getConfiguration().colors.add_to_cart_bg;
                holder.actionButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.add_to_cart_fg));
                // With the quantity box shown, the chosen quantity is sent; without it, the
                // product is added through the activity's single-product call.
                if (showQuantity)
                    holder.actionButton.setOnClickListener(v -> onAddToCartClick(itemModel, holder, v));
                else
                    holder.actionButton.setOnClickListener(v -> onAddWithoutQuantityClick(itemModel, v));
                break;
            case "customize":                                               // customize button
                buttonColor = G.getConfiguration().colors.customize_button_bg;
                holder.actionButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.customize_button_fg));
                holder.actionButton.setOnClickListener(v -> onCustomizeClick(itemModel, v));
                break;
            case "more":                                                    // more button
                buttonColor = G.getConfiguration().colors.more_button_bg;
                holder.actionButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.more_button_fg));
                holder.actionButton.setOnClickListener(v -> onMoreClick(itemModel, v));
                break;
        }
        holder.actionButton.setText(itemModel.button_label);

        if (buttonColor != null)
        {
            // The wide layout gets a background built by HomeLayoutRenderer, while the narrow
            // layout gets a plain background color.
            if (wideLayout)
                holder.actionButton.setBackground(HomeLayoutRenderer.buildBackground(buttonColor));
            else
                holder.actionButton.setBackgroundColor(ToolsCore.fromHtml(buttonColor));
        }

        holder.actionButton.setVisibility(View.VISIBLE);
    }

    private void onCardClick(ProductItem itemModel, View clickedView)
    {
        openProductPage(itemModel.id_product, itemModel.id_product_attribute, itemModel.name);
    }

    private void bindCover(ProductViewHolder holder, ProductItem itemModel)
    {
        // INVISIBLE rather than GONE keeps the image's space, so cards without a cover keep the
        // same layout.
        if (itemModel.cover == null || !itemModel.cover.containsKey(homeImageType))
            holder.imageView.setVisibility(View.INVISIBLE);
        else
        {
            Image coverImage = itemModel.cover.get(homeImageType);
            if (coverImage == null)
                holder.imageView.setVisibility(View.INVISIBLE);
            else
            {
                holder.imageView.setVisibility(View.VISIBLE);
                // Loads the cover URL for the home image type, showing the placeholder drawable
                // until it arrives.
                ImageLoader.loadWithPlaceholder(cartUpdater, coverImage.url, holder.imageView, R.drawable.placeholder);
            }
        }
    }

    private void addProductToCart(int productId)
    {
        cartUpdater.addProductToCart(productId);
    }

    /**
     * Looks up every view once per inflated card; views missing from the inflated layout, such as
     * the colors container in a layout without one, stay null and the bind methods check for that.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder
    {
        TextView countDownLabel, isNewLabel, onlineOnlyLabel, onSaleOrReducedPriceLabel, reductionLabel, packQuantityLabel, nameLabel, availabilityLabel, priceLabel, oldPriceLabel;
        TextView quantityValueLabel, colorsInfoLabel;

        CustomButton actionButton, quantityMinusButton, quantityPlusButton;
        ImageView imageView;
        CardView cardView;

        HorizontalScrollView colorsContainer;
        LinearLayout colorsInnerContainer;
        View separator, quantityBox;

        ProductViewHolder(View itemView)
        {
            super(itemView);
            countDownLabel = itemView.findViewById(R.id.productItemLabelCountDown);
            isNewLabel = itemView.findViewById(R.id.productItemLabelIsNew);
            onlineOnlyLabel = itemView.findViewById(R.id.productItemLabelOnlineOnly);
            onSaleOrReducedPriceLabel = itemView.findViewById(R.id.productItemLabelOnSaleOrReducedPrice);
            reductionLabel = itemView.findViewById(R.id.productItemLabelReductionDisplay);
            packQuantityLabel = itemView.findViewById(R.id.productItemLabelPackQuantity);
            nameLabel = itemView.findViewById(R.id.productItemLabelName);
            availabilityLabel = itemView.findViewById(R.id.productItemLabelAvailabilityDisplay);
            priceLabel = itemView.findViewById(R.id.productItemLabelPriceDisplay);
            oldPriceLabel = itemView.findViewById(R.id.productItemLabelOldPriceDisplay);

            quantityValueLabel = itemView.findViewById(R.id.productItemQuantityValue);
            colorsInfoLabel = itemView.findViewById(R.id.productItemColorsInfo);

            actionButton = itemView.findViewById(R.id.productItemButton);
            quantityMinusButton = itemView.findViewById(R.id.productItemQuantityMinus);
            quantityPlusButton = itemView.findViewById(R.id.productItemQuantityPlus);

            imageView = itemView.findViewById(R.id.productItemImageView);

            cardView = itemView.findViewById(R.id.productItemCardView);

            colorsContainer = itemView.findViewById(R.id.productItemColorsContainer);
            colorsInnerContainer = itemView.findViewById(R.id.productItemColorsInnerContainer);

            separator = itemView.findViewById(R.id.productItemSeparator);

            quantityBox = itemView.findViewById(R.id.productItemQuantityBox);
        }
    }
}
