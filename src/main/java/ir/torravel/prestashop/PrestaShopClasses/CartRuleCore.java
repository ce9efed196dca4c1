/*
 * Response, payload and entry types for listing a customer's cart rules. Values such as
 * discount_value and discount_minimum arrive as strings, so no arithmetic happens here.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class CartRuleCore
{
    /**
     * Distinct from OrderCore.CartRule, which has the same simple name but different fields, so
     * qualify the outer class when both are in scope.
     */
    public class CartRule
    {
        public String code = null;
        public String name = null;
        public int quantity_for_user = 0;
        public String discount_value = null;
        public String discount_minimum = null;
        public String date_to_display = null;
        /**
         * gift_product_id and gift_product_id_attribute start at 0.
         */
        public int gift_product_id = 0;
        public int gift_product_id_attribute = 0;
        public String gift_product_name = null;
    }
    public class GetCustomerCartRulesData extends DataCore
    {
        public ArrayList<CartRule> cart_rules = null;
        public String message = null;
    }
    public class GetCustomerCartRulesResponse extends ResponseCore
    {
        public GetCustomerCartRulesData data = null;
    }
}
