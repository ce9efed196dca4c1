/*
 * Extends the web-activity base with cart handling. Products are added either as a plain request
 * or, when files are attached, as a multipart request behind the wait dialog. add_to_cart and
 * get_cart replies are turned into a cart layer dialog, a message or the checkout, and a toolbar
 * badge follows the cookie's product count. Its onWebServiceResponse runs the base routing first
 * and handles cart, alert and wish-list tags only when the base accepted the reply. The alert,
 * wish-list and delete hooks are empty here for subclasses to fill.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CartCore;
import ir.torravel.prestashop.PrestaShopClasses.OrderCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("Registered")
public class CartBaseActivity extends BaseWebActivity {
    /**
     * Stays null until initCartButton binds it, which keeps updateCartBadge a no-op on screens
     * without the toolbar cart.
     */
    private TextView cartBadgeView = null;
    /**
     * Checkout button handler for the layer: the dialog is closed first, then openCheckout starts
     * OrderStep1Activity with no cart attached.
     */
    private void dismissLayerAndCheckout(Dialog layerCart, View view) {
        layerCart.dismiss();
        openCheckout();
    }
    /**
     * Cart icon handler; opens the checkout the same way, with no cart data.
     */
    private void openCheckoutFromCart(View view) {
        openCheckout();
    }
    /**
     * Builds and shows the added-to-cart dialog, expecting response.data to be non-null, which
     * handleAddToCartResponse has checked. Texts come from the reply, and colours and fonts from
     * the configuration. The cover image is only loaded when the cover map holds an entry for the
     * configured "home" image type.
     */
    private void showCartLayer(CartCore.AddToCartResponse response) {
        final Dialog layerCart = new Dialog(CartBaseActivity.this);
        layerCart.setContentView(R.layout.layer_cart);

        TextView layerCartPrimaryTitle = layerCart.findViewById(R.id.layerCartPrimaryTitle);
        TextView layerCartPrimaryDisplay = layerCart.findViewById(R.id.layerCartPrimaryDisplay);
        TextView layerCartSecondaryTitle = layerCart.findViewById(R.id.layerCartSecondaryTitle);
        TextView layerCartSecondaryDisplay = layerCart.findViewById(R.id.layerCartSecondaryDisplay);
        Button layerCartReturn = layerCart.findViewById(R.id.layerCartButtonReturn);
        Button layerCartCheckout = layerCart.findViewById(R.id.layerCartButtonCheckout);
        ImageView layerCartCover = layerCart.findViewById(R.id.layerCartCover);
        layerCartPrimaryTitle.setText(response.data.primary_title);
        layerCartPrimaryDisplay.setText(response.data.primary_display);
        layerCartSecondaryTitle.setText(response.data.secondary_title);
        layerCartSecondaryDisplay.setText(response.data.secondary_display);
        layerCartReturn.setText(Tr.trans("Return"));
        layerCartCheckout.setText(Tr.trans("Checkout"));
        //Set fonts
        layerCartPrimaryTitle.setTypeface(HomeLayoutRenderer.loadTypeface(this));
        layerCartPrimaryDisplay.setTypeface(HomeLayoutRenderer.loadTypeface(this));
        layerCartSecondaryTitle.setTypeface(HomeLayoutRenderer.loadTypeface(this));
        layerCartSecondaryDisplay.setTypeface(HomeLayoutRenderer.loadTypeface(this));
        layerCartReturn.setTypeface(HomeLayoutRenderer.loadTypeface(this));
        layerCartCheckout.setTypeface(HomeLayoutRenderer.loadTypeface(this));
        //Padding
        int topPadding = ToolsCore.dpToPx(12);
        int bottomPadding = ToolsCore.dpToPx(8);
        layerCartPrimaryTitle.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_title_bg));
        layerCartPrimaryTitle.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_title_fg));
        layerCartPrimaryDisplay.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_display_bg));
        layerCartPrimaryDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_primary_display_fg));
        layerCartSecondaryTitle.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_title_bg));
        layerCartSecondaryTitle.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_title_fg));
        layerCartSecondaryDisplay.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_display_bg));
        layerCartSecondaryDisplay.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_secondary_display_fg));
        layerCartReturn.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_return_bg));
        layerCartReturn.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_return_fg));
        layerCartReturn.setPadding(0, topPadding, 0, bottomPadding);
        layerCartCheckout.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_checkout_bg));
        layerCartCheckout.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.layer_cart_checkout_fg));
        layerCartCheckout.setPadding(0, topPadding, 0, bottomPadding);
        layerCartReturn.setOnClickListener((v)->dismissLayer(layerCart, v));
        layerCartCheckout.setOnClickListener((v)->dismissLayerAndCheckout(layerCart, v));
        if(response.data.cover != null) {
            String type = G.getConfiguration().image_types.get("home");
            ImageCore.Image cover = response.data.cover.get(type);
            if (cover != null)
                ImageLoader.loadWithPlaceholder(this, cover.url, layerCartCover, R.drawable.placeholder);
        }
        layerCart.show();
        if(layerCart.getWindow() != null)
            layerCart.getWindow().setBackgroundDrawableResource(android.R.color.white);
    }

    private static void dismissLayer(Dialog layerCart, View view) {
        layerCart.dismiss();
    }

    /**
     * Empty hook for subclasses that list cart items.
     */
    public void confirmDelete(int idProduct, int idProductAttribute, String productName, int position) {

    }

    /**
     * Builds params from the two ids, then copies attrs over them, so an attrs key such as
     * id_product replaces the value set above. Null or empty files send a normal request with
     * progress; otherwise the wait dialog is shown and the request goes out as multipart. Either
     * way the returned tag becomes pendingRequest.
     */
    public void addToCart(int idProduct, int idProductAttribute, HashMap<String, String> attrs, HashMap<String, String> files) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id_product", String.valueOf(idProduct));
        params.put("id_product_attribute", String.valueOf(idProductAttribute));
        if (attrs != null)
            for (Map.Entry<String, String> entry : attrs.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        if (files == null || files.size() == 0)
            pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "add_to_cart", params);
        else {
            showWaitDialog();
            pendingRequest = WebRequestHelper.postMultipartAsync(this, "add_to_cart", params, files);
        }
    }

    /**
     * Empty hook for add_alert and remove_alert replies.
     */
    protected void onAlertUpdateResponse(final String json, String requestTag) {

    }

    /**
     * The base call returns false for a reply to another request or for a failed call, and then
     * nothing here runs. The base switch has no cases for these tags, so each reply is handled
     * once.
     */
    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String responseTag, String json) {
        if (!super.onWebServiceResponse(success, requestTag, responseTag, json))
            return false;
        switch (responseTag) {
            case "add_alert":
            case "remove_alert":
                onAlertUpdateResponse(json, responseTag);
                break;
            case "add_wish_product":
            case "remove_wish_product":
                onWishListUpdateResponse(json, responseTag);
                break;
            case "get_cart":
                handleGetCartResponse(json);
                break;
            case "add_to_cart":
                handleAddToCartResponse(json);
                break;
        }
        return true;
    }

    /**
     * Handles add_to_cart. Errors are reported at either level; on success the cookie is updated
     * and the badge refreshed before the action decides what follows. For example, action 3 hits
     * default, shows the message, breaks and reaches openCheckout; action 0 shows the layer and
     * returns without checkout.
     */
    private void handleAddToCartResponse(final String json) {
        CartCore.AddToCartResponse response = ToolsCore.jsonDecode(json, CartCore.AddToCartResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
                return;
            } else if (response.data != null) {
                if (response.data.hasError) {
                    ToolsCore.displayErrors(this, response.data.errors);
                    return;
                }
                CookieCore.update(response);
                refreshCartBadge();
                // 0 shows the cart layer, 1 only shows the message, 2 opens the checkout, anything else does both
                switch (response.data.action) {
                    case 0:
                        showCartLayer(response);
                        return;
                    case 1:
                        ToolsCore.displayInfo(response.data.message);
                        return;
                    case 2:
                        break;
                    default:
                        ToolsCore.displayInfo(response.data.message);
                        break;
                }
                openCheckout();
                return;
            }
        }
        // Reached only when decoding failed or data was null.
        ToolsCore.operationFailed();
    }


    /**
     * Empty hook for add_wish_product and remove_wish_product replies.
     */
    protected void onWishListUpdateResponse(final String json, String requestTag) {

    }

    /**
     * Sends only id_product, with no attribute id, unlike addToCart.
     */
    public void addProductToCart(int idProduct) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product", String.valueOf(idProduct));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "add_to_cart", params);
    }

    /**
     * Handles get_cart; error-free data goes to openOrderStep1, which updates the cookie and
     * passes the cart on.
     */
    private void handleGetCartResponse(final String json) {
        OrderCore.GetCartResponse cartResponse = ToolsCore.jsonDecode(json, OrderCore.GetCartResponse.class);
        if (cartResponse != null) {
            if (cartResponse.hasError) {
                ToolsCore.displayErrors(this, cartResponse.errors);
                return;
            } else if (cartResponse.data != null) {
                if (cartResponse.data.hasError) {
                    ToolsCore.displayErrors(this, cartResponse.data.errors);
                    return;
                }
                openOrderStep1(cartResponse);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Refreshing on resume picks up count changes made on other screens through the shared cookie.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateCartBadge();
    }

    /**
     * Public entry for other code to request a badge update; it does the same as updateCartBadge.
     */
    public void refreshCartBadge() {
        updateCartBadge();
    }

    /**
     * Catalog mode 1 hides the cart container, yet the button and badge are still bound, so both
     * views must exist in the layout.
     */
    protected void initCartButton() {
        if(G.getConfiguration().catalog_mode == 1)
            this.findViewById(R.id.toolbarButtonCartContainer).setVisibility(View.GONE);
        else this.findViewById(R.id.toolbarButtonCartContainer).setVisibility(View.VISIBLE);
        CustomButton cartBtn = findViewById(R.id.cartIconButton);
        cartBtn.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        cartBtn.setOnClickListener(this::openCheckoutFromCart);
        cartBadgeView = findViewById(R.id.cartIconNumber);
        updateCartBadge();
    }

    /**
     * A count of 0 hides the badge. Any other count shows it on a rounded rectangle with a 10dp
     * radius, filled with the header icon colour and ringed by a 2dp stroke in the primary colour,
     * with the number also in the primary colour. The drawable is rebuilt on every call.
     */
    protected void updateCartBadge() {
        if(cartBadgeView == null)
            return;
        if(G.getCookie().nb_products == 0)
            cartBadgeView.setVisibility(View.GONE);
        else {
            GradientDrawable shape = new GradientDrawable();
            shape .setShape(GradientDrawable.RECTANGLE);
            shape .setCornerRadius(ToolsCore.dpToPx(10));
            shape .setColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            shape .setStroke(ToolsCore.dpToPx(2), ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            cartBadgeView.setText(String.valueOf(G.getCookie().nb_products));
            cartBadgeView.setBackground(shape);
            cartBadgeView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            cartBadgeView.setVisibility(View.VISIBLE);
        }
    }

}
