/*
 * Order detail types: GetOrderDetailData carries one order's header, totals as label and display
 * string pairs, status history, products, shipments, discounts, messages, address blocks and
 * optional PaymentCore.GetPaymentMethodsData, and GetOrderDetailResponse wraps it. AddMessageData
 * returns a single Message with a confirmation string. HistoryProduct tells a customized line from
 * a plain product by looking at customizedDatas. Customization groups CustomizationCore fields
 * with a quantity.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.PaymentCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderDetailCore
{

    public class GetOrderDetailData extends DataCore
    {
        public String history_title;
        public int id_order;
        public String date_add_display;
        public String reference;
        public String carrier;
        public String payment;
        public String total_products_label;
        public String total_products_display;
        public String total_products_no_tax_label;
        public String total_products_no_tax_display;
        public String total_wrapping_label;
        public String total_wrapping_display;
        public String total_discounts_label;
        public String total_discounts_display;
        public String total_price_label;
        public String total_price_display;
        /**
         * has_invoice is a byte with no initializer, so it is 0 until set, while invoice_url stays
         * null.
         */
        public byte  has_invoice;
        public String invoice_url;
        public String followup_url;
        public String followup_text;
        public ArrayList<History> history = null;
        public byte reorderingAllowed = 0;
        public byte has_return = 0;
        /**
         * Reuses the payment-method payload type from PaymentCore; it is null unless the response
         * sets it.
         */
        public PaymentCore.GetPaymentMethodsData checkout_data = null;
        public String address_invoice_title;
        public String address_invoice_display;
        public String address_delivery_title;
        public String address_delivery_display;

        public ArrayList<HistoryProduct> products = null;
        public ArrayList<ShippingHistory> carriers = null;
        public String total_shipping_label;
        public String total_shipping_display;
        /**
         * recyclable and gift are Strings here, unlike the byte flags of the same names in
         * AddressCore.SetAddressesData.
         */
        public String recyclable;
        public String gift;
        public String gift_message;
        public ArrayList<Discount> discounts = null;
        public ArrayList<Message> messages = null;
    }
    public class GetOrderDetailResponse extends ResponseCore
    {
        public GetOrderDetailData data = null;
    }
    public class AddMessageResponse extends ResponseCore
    {
        public AddMessageData data = null;
    }
    public class AddMessageData extends DataCore
    {
        public Message message = null;
        public String confirmation;
    }
    public class History
    {
        public String date_add_display;
        public String state;
        public String state_color_bg;
        public String state_color_fg;
    }
    public class HistoryProduct
    {
        public int id_product;
        public String name;
        public String reference;
        /**
         * True only when customizedDatas is non-null and holds at least one map.
         */
        public boolean isCustomization()
        {
            return customizedDatas != null && customizedDatas.size() > 0;
        }
        /**
         * customizationQuantityTotal, product_quantity and qty_returned start at 0.
         */
        public int customizationQuantityTotal = 0;
        public int product_quantity = 0;
        public int qty_returned = 0;
        public String price_display = null;
        public String total_display = null;
        public String customization_total_display = null;
        /**
         * Each list entry maps Integer keys to a Customization; an empty list counts as no
         * customization.
         */
        public ArrayList<HashMap<Integer, Customization>> customizedDatas = null;
        public String download_url;
        /**
         * The exact negation of isCustomization, so each line is one or the other; a null
         * customizedDatas makes the line a product.
         */
        public boolean isProduct()
        {
            return !isCustomization();
        }
    }
    public class ShippingHistory
    {
        public String carrier_name;
        public String date_add_display;
        public String shipping_cost_display;
        public String weight_display;
        public String tracking_number;
        public String tracking_url;
    }
    public class Discount
    {
        public String name;
        public String value;
    }
    public class Message
    {
        public String name;
        public String message;
        public String date_add_display;
    }
    /**
     * Text and picture fields of one customization, with an int quantity that starts at 0.
     */
    public class Customization
    {
        public ArrayList<CustomizationCore.CustomizationField> text = null;
        public ArrayList<CustomizationCore.CustomizationField> picture = null;
        public int quantity = 0;
    }


}
