/*
 * Data shapes for user-account menu entries. AccountOption holds an action key, title and icon,
 * and AccountActions collects the string keys for account actions.
 */
package ir.torravel.prestashop.CoreClasses;

public class AccountOptionCore {

    /**
     * Inner (non-static) class, used as the element type of Configuration.account_options and
     * user_shortcuts in ConfigurationCore.
     */
    public class AccountOption {
        public String action = null;
        public String title = null;
        public String icon = null;
    }

    /**
     * String constants are allowed inside this inner class because they are compile-time
     * constants.
     */
    public class AccountActions {
        public static final String ALERTS = "alerts";
        public static final String IDENTITY = "identity";
        public static final String PASSWORD = "password";
        public static final String ADDRESSES = "addresses";
        public static final String ORDER_HISTORY = "order-history";
        public static final String DISCOUNT = "discount";
        public static final String WISHLIST = "wishlist";
        public static final String ACCOUNT = "account";
        public static final String LOGOUT = "logout";
        public static final String NOTIFICATION_CHANNELS = "notification_channels";
        public static final String MODULE_LOYALTY = "module-loyalty";
        public static final String MODULE_REFERRALBYPHONE = "module-referralbyphone";
        public static final String MODULE_KEYUPPSAVEDCARTS = "module-keyuppsavedcarts";
        public static final String MODULE_PREPAYMENT = "module-prepayment";
        public static final String IPRESTAPAYMENT_ORDERS = "iprestapayment-orders";
    }
}
