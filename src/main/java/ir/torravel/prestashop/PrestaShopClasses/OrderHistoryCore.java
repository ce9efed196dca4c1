/*
 * Order list types: GetCustomerOrdersData holds one OrderHistory row per order, with preformatted
 * strings for date, total and state colours, plus list-wide flags. GetCustomerOrdersResponse wraps
 * it.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class OrderHistoryCore
{
    public class OrderHistory
    {
        public int id_order;
        public String reference;
        public String date_add_display;
        public String payment;
        public String total_paid_display;
        public String order_state;
        public String order_state_color_bg;
        public String order_state_color_fg;
        public String payment_url;
        /**
         * has_download and has_invoice are bytes without initializers, so they are 0 until set.
         */
        public byte has_download;
        public String download_display;
        public byte has_invoice;
        public String invoice_url;
    }
    public class GetCustomerOrdersData extends DataCore
    {
        public ArrayList<OrderHistory> orders = null;
        public String message = null;
        public byte reorderingAllowed = 0;
        /**
         * payment_type is a byte code that starts at 0; no constants here name its values.
         */
        public byte payment_type = 0;
    }
    public class GetCustomerOrdersResponse extends ResponseCore
    {
        public GetCustomerOrdersData data = null;
    }
}
