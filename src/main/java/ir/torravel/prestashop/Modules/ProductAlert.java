/*
 * Product alert payloads: the list of products under alert, and the reply to switching an alert
 * for one product attribute, each wrapped in a data field.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

public class ProductAlert
{
    public class GetAlertsData extends DataCore
    {
        public ArrayList<ProductCore.CartProduct> products = null;
    }
    public class GetAlertsResponse extends ResponseCore
    {
        public GetAlertsData data = null;
    }
    public class SwitchAlertData extends DataCore
    {
        public int id_product_attribute = 0;
        public String message = null;
    }
    public class SwitchAlertResponse extends ResponseCore
    {
        public SwitchAlertData data = null;
    }
}
