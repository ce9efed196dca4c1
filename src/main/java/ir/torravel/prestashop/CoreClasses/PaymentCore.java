/*
 * Payment methods response: a ResponseCore whose data holds a Payment list plus a payment type, a
 * message and extra strings.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;

public class PaymentCore {

    public class Payment
    {
        public String module;
        public String description;
        /**
         * free and internal are 0/1 byte flags, 0 by default; url, text and img start as null.
         */
        public byte free = 0;
        public String url = null;
        public String text = null;
        public String img = null;
        public String button;
        public byte internal = 0;
    }

    public class GetPaymentMethodsResponse extends ResponseCore
    {
        public GetPaymentMethodsData data = null;
    }

    public class GetPaymentMethodsData extends DataCore{
        public ArrayList<Payment> payments = null;
        public int payment_type = 0;
        public String message = null;
        public String payment_top = null;
        public String static_top_5 = null;
        public String static_bottom_5 = null;
    }

}
