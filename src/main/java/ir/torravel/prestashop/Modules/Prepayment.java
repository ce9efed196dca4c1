/*
 * Prepayment payloads: a balance with a list of LastActivity rows, and a cancel reply; each
 * Response class wraps its payload in data.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class Prepayment
{
    public class LastActivity
    {
        public int id_prepayment_last_activities = 0;
        public int id_partial = 0;
        /**
         * A byte flag that defaults to 0, alongside id_partial.
         */
        public byte is_partial = 0;
        public String operation = null;
        public String reference = null;
        public String date_add_display = null;
        public String price_display = null;
        public String credits_display = null;
        public String status = null;
        public String pay = null;
    }
    public class PrepaymentData extends DataCore
    {
        public String balance = null;
        public int id_category = 0;
        public String name_category = null;
        public ArrayList<LastActivity> activities = null;
    }
    public class PrepaymentResponse extends ResponseCore
    {
        public PrepaymentData data = null;
    }
    public class PrepaymentCancelData extends DataCore
    {
        /**
         * A cancel reply returns the affected activity id, with the balance as a String.
         */
        public int id_prepayment_last_activities = 0;
        public String balance = null;
        public String message = null;
    }
    public class PrepaymentCancelResponse extends ResponseCore
    {
        public PrepaymentCancelData data = null;
    }
}
