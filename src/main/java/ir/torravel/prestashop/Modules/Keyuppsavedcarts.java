/*
 * Payload types for saved carts: a cart list, an invoice for a single cart with a layout, and a
 * delete reply. Each Response class holds its payload in a data field.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class Keyuppsavedcarts
{
    public class Cart
    {
        public int id_keyuppsavedcarts = 0;
        public int id_cart = 0;
        public String name = null;
        public String total_display = null;
        public String date_add_display = null;
        public String url = null;
    }
    public class KeyuppsavedcartsData extends DataCore
    {
        public ArrayList<Cart> carts = null;
        /**
         * load_warning appears in both the list payload and the invoice payload.
         */
        public String load_warning = null;
    }
    public class KeyuppsavedcartsResponse extends ResponseCore
    {
        public KeyuppsavedcartsData data = null;
    }
    public class KeyuppsavedcartsGetInvoiceData extends DataCore
    {
        public String title = null;
        public Cart cart = null;
        public String load_warning = null;
        public LayoutCore.Layout layout = null;
    }
    public class KeyuppsavedcartsGetInvoiceResponse extends ResponseCore
    {
        public KeyuppsavedcartsGetInvoiceData data = null;
    }
    public class KeyuppsavedcartsDeleteData extends DataCore
    {
        /**
         * A delete reply names the removed entry by id, together with a message.
         */
        public int id_keyuppsavedcarts = 0;
        public String message = null;
    }
    public class KeyuppsavedcartsDeleteResponse extends ResponseCore
    {
        public KeyuppsavedcartsDeleteData data = null;
    }
}
