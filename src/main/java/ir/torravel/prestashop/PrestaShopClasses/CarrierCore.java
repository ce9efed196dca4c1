/*
 * Data holder for one carrier option and the cart totals shown with it. Each total arrives as a
 * label and display string pair rather than a number, so nothing here computes or formats amounts.
 */
package ir.torravel.prestashop.PrestaShopClasses;

public class CarrierCore
{


    /**
     * Used as a list by AddressCore.SetAddressesData.carriers and as a single value by
     * OrderCore.GetCartData.carrier.
     */
    public class Carrier
    {
        public int id_carrier = 0;
        public String name = null;
        public String delay = null;
        public String key = null;
        public String description = null;
        public String total_products_label = null;
        public String total_products_display = null;
        public String total_wrapping_label = null;
        public String total_wrapping_display = null;
        public String total_shipping_label = null;
        public String total_shipping_display = null;
        public String shipping_display = null;
        public String total_discounts_label = null;
        public String total_discounts_display = null;
        public String sub_total_label = null;
        public String sub_total_display = null;
        public String total_tax_label = null;
        public String total_tax_display = null;
        public String total_price_label = null;
        public String total_price_display = null;
        public String img = null;
        /**
         * is_selected and need_location are byte flags that start at 0; the text fields and error
         * stay null unless a response sets them.
         */
        public byte is_selected = 0;
        public byte need_location = 0;
        public String pick_location_text=null;
        public String uncalculated_price_text=null;
        public String error = null;
    }

}
