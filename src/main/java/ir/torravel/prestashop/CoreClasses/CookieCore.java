/*
 * Keeps per-session state in a Cookie object obtained from G.getCookie. logout clears the identity
 * and cart fields. update copies context values from a ResponseCore. Both then call write, which
 * hands the object back through G.setCookie.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;

public class CookieCore {
    /**
     * Leaves id_shop, id_lang and user_preferences untouched, so the shop, the language and the
     * stored preferences survive a logout.
     */
    public static void logout() {
        Cookie cookie = G.getCookie();
        cookie.email = null;
        cookie.password = null;
        cookie.context_customer_display = null;
        cookie.context_customer_identity = null;
        cookie.id_cart = 0;
        cookie.nb_products = 0;
        cookie.id_guest = 0;
        cookie.id_customer = 0;
        cookie.customer = null;
        cookie.write();
    }

    /**
     * Overwrites the shop, language, cart, product count, customer, guest and display fields from
     * the response; email, password and user_preferences are kept.
     */
    public static void update(ResponseCore response) {
        Cookie cookie = G.getCookie();
        cookie.id_shop = response.context_id_shop;
        cookie.id_lang = response.context_id_lang;
        cookie.id_cart = response.context_id_cart;
        cookie.nb_products = response.context_nb_products;
        cookie.id_customer = response.context_id_customer;
        cookie.id_guest = response.context_id_guest;
        cookie.customer = response.customer;
        cookie.context_customer_display = response.context_customer_display;
        cookie.context_customer_identity = response.context_customer_identity;
        cookie.write();
    }

    public class Cookie {
        /**
         * Private and changed only by update, so code outside the class cannot assign them
         * directly.
         */
        private int id_shop = 0;
        private int id_lang = 0;
        public int id_cart = 0;
        public int nb_products = 0;
        public int id_customer = 0;
        public int id_guest = 0;
        public String email = null;
        public String password = null;
        public String context_customer_display = null;
        public String context_customer_identity = null;
        public CustomerCore.Customer customer = null;
        /**
         * Created along with the cookie, so a fresh cookie never has null preferences.
         */
        public UserPreferences user_preferences = new UserPreferences();

        public void write() {
            G.setCookie(this);
        }
    }

    public class UserPreferences {
        public boolean first_use_passed = false;
        public boolean same = false;
        public boolean checkedTOS = false;
        public int id_address_delivery = 0;
        public int id_address_invoice = 0;
        public int product_list_view_type = 0;
        public String sort_option = null;
        public String last_search = null;
        /**
         * No access modifier and no initializer, so it starts null and is visible only within the
         * package.
         */
        ArrayList<String> subscribed_notification_channels;
    }
}
