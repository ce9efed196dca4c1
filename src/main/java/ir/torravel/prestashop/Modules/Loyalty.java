/*
 * Loyalty payload: the customer's orders with points, their discounts, and text fields for the
 * page; GetLoyaltyResponse wraps it in data.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class Loyalty
{
    public class Order
    {
        public String order = null;
        public String date_display = null;
        public int points = 0;
        public String state = null;
    }
    public class Discount
    {
        public String date_add_display = null;
        public String value = null;
        public String code = null;
        public String date_from_display = null;
        public String date_to_display = null;
        public String state = null;
        public String details = null;
    }
    public class GetLoyaltyData extends DataCore
    {
        public ArrayList<Order> orders = null;
        public ArrayList<Discount> discounts = null;
        public String no_discounts_text = null;
        public String message = null;
        public String categories = null;
        public String minimal_loyalty_text = null;
        /**
         * The points total is a String here, while Order.points is an int.
         */
        public String total_points = null;
        /**
         * A byte flag, 0 by default, that sits next to the text and question fields for
         * transformation.
         */
        public byte transformation_allowed = 0;
        public String transformation_text = null;
        public String transformation_question = null;
    }
    public class GetLoyaltyResponse extends ResponseCore
    {
        public GetLoyaltyData data = null;
    }
}
