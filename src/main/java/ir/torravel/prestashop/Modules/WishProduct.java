/*
 * Wish-list payloads with the same shape as product alerts: a product list, and the reply to
 * switching one product attribute with a message, each wrapped in data.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

public class WishProduct
{
    public class GetWishProductsData extends DataCore
    {
        public ArrayList<ProductCore.CartProduct> products = null;
    }
    public class GetWishProductsResponse extends ResponseCore
    {
        public GetWishProductsData data = null;
    }
    public class SwitchWishProductData extends DataCore
    {
        public int id_product_attribute = 0;
        public String message = null;
    }
    public class SwitchWishProductResponse extends ResponseCore
    {
        public SwitchWishProductData data = null;
    }
}
