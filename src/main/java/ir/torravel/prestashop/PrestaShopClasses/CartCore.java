/*
 * Holds the saved-cart fields that several cart and address payloads share, plus the add-to-cart
 * response and its payload.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.HashMap;

public class CartCore
{
    /**
     * Static, unlike the other nested types here, so payload classes in AddressCore and OrderCore
     * can extend it without an enclosing CartCore instance.
     */
    public static class CommonGetCartData extends DataCore
    {
        public byte keyuppsavedcarts_can_add = 0;
        public String keyuppsavedcarts_add_text = null;
        public String keyuppsavedcarts_add_prompt = null;
    }
    public class AddToCartResponse extends ResponseCore
    {
        public AddToCartData data = null;
    }
    public class AddToCartData extends DataCore
    {
        public byte action = 0;
        /**
         * Maps string keys to ImageCore.Image; it is null until set.
         */
        public HashMap<String, ImageCore.Image> cover = null;
        public String message = null;
        public String primary_title = null;
        public String primary_display = null;
        public String secondary_title = null;
        public String secondary_display = null;
    }
}
