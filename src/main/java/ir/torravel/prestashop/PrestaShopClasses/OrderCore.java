/*
 * Cart view types: GetCartData carries products, gifts, the chosen carrier, applied and offered
 * cart rules, warnings, an optional restriction, and every total as a label and display string
 * pair, and GetCartResponse wraps it. It extends CartCore.CommonGetCartData, so it also carries
 * the saved-cart fields. hasProduct and hasDiscount are the only logic. Restriction pairs text and
 * a url with an action string, and RestrictionActions gives names to the action strings.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class OrderCore
{
    /**
     * Static holder of action string codes; Restriction.action is a plain String, so compare it
     * with equals.
     */
    public static class RestrictionActions
    {
        public final static String CART_RESTRICTION_ACTION_NOTHING = "";
        public final static String CART_RESTRICTION_ACTION_URL_APPLICATION = "url_app";
        public final static String CART_RESTRICTION_ACTION_URL_BROWSER = "url_browser";
    }
    public class Restriction
    {
        public String text;
        public String url;
        public byte customer_centric;
        public String action;
    }
    public class GetCartData extends  CartCore.CommonGetCartData
    {
        public ArrayList<String> warnings = null;
        public ArrayList<ProductCore.CartProduct> products = null;
        public ArrayList<ProductCore.CartProduct> gifts = null;
        public CarrierCore.Carrier carrier = null;
        public Restriction restriction = null;
        public byte voucher_position = 0;
        /**
         * hasWarning is stored apart from warnings, and nothing here keeps the two in step.
         */
        public boolean hasWarning = false;

        public byte PS_CATALOG_MODE = 0;
        public byte voucherAllowed = 0;
        /**
         * Both lists hold OrderCore.CartRule, not CartRuleCore.CartRule.
         */
        public ArrayList<CartRule> displayVouchers = null;
        public ArrayList<CartRule> discounts = null;
        public String total_products_label = null;
        public String total_products_display = null;
        public String total_wrapping_label = null;
        public String total_wrapping_display = null;
        public String total_shipping_label = null;
        public String total_shipping_display = null;
        public String total_discounts_label = null;
        public String total_discounts_display = null;
        public String total_profit_label = null;
        public String total_profit_display = null;
        public String sub_total_label = null;
        public String sub_total_display = null;
        public String total_tax_label = null;
        public String total_tax_display = null;
        public String total_price_label = null;
        public String total_price_display = null;
        public byte show_option_allow_separate_package = 0;
        public String allow_seperated_package_label = null;
        public byte allow_seperated_package = 0;
        public byte remove_invoice_address = 0;
        public byte use_delete_text = 0;
        public byte cover_clickable = 0;
        public String delivery_title = null;
        public String delivery_display = null;
        public String invoice_title = null;
        public String invoice_display = null;
        public String static_top_1 = null;
        public String static_bottom_1 = null;
        public String static_top_45 = null;
        public String static_bottom_45 = null;
        public String loyalty = null;

        /**
         * True only for a non-null, non-empty products list; gifts are not counted, so a cart that
         * holds only gifts returns false.
         */
        public boolean hasProduct()
        {
            return products != null && products.size() > 0;
        }
        /**
         * Checks only discounts: a non-empty displayVouchers list with null or empty discounts
         * still returns false.
         */
        public boolean hasDiscount()
        {
            return discounts != null && discounts.size() > 0;
        }
    }
    /**
     * Separate from CartRuleCore.CartRule; this one adds an id, a price display string and a
     * deletable byte flag.
     */
    public class CartRule
    {
        public int id_cart_rule = 0;
        public String code = null;
        public String name = null;
        public String price_display = null;
        public byte deletable = 0;
    }
    public class GetCartResponse extends ResponseCore
    {
        public GetCartData data = null;
    }
}
