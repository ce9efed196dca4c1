/*
 * Common base for server responses, extended by LoginResponse, GetPaymentMethodsResponse and
 * SimpleResponse, which each add a data field. It carries an error state, a byte flag and context
 * fields, most of them package-private and so visible only inside this package.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.PrestaShopClasses.CustomerCore;

import java.util.ArrayList;

public class ResponseCore {
    public boolean hasError = false;
    public ArrayList<String> errors = null;

    public class Flags
    {
        public static final byte GOTO_ORDER_STEP_4 = 0;
        public static final byte GOTO_ORDER_STEP_45 = 1;
        public static final byte GOTO_ORDER_STEP_5 = 2;
    }

    /**
     * Defaults to 0, which equals Flags.GOTO_ORDER_STEP_4, so an unset flag cannot be told apart
     * from that step.
     */
    public byte flag = 0;

    int context_id_shop = 0;
    int context_id_lang = 0;
    int context_id_cart = 0;
    int context_nb_products = 0;
    public int context_id_guest = 0;
    int context_id_customer = 0;
    String context_customer_display = null;
    String context_customer_identity = null;
    CustomerCore.Customer customer = null;

}
