/*
 * Holds quantity-discount rows and a specific price's validity window, parsing the from and to
 * strings into dates on first use and using them to decide whether a countdown is running.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.Date;

public class SpecificPriceCore {
    public class QuantityDiscount{
        public int id_product_attribute                 = 0;
        public int quantity                             = 0;
        public String display                           = null;
        public String save                              = null;
    }

    public class SpecificPrice{
        public int id_product = 0;
        public int id_product_attribute = 0;
        public String from = null;
        public String to = null;
        /**
         * Only a non-null parse result is kept, so a null result is parsed again on every call,
         * and changing from or to after a successful parse does not update the cached date.
         */
        private Date _From = null; // cached result of getFrom();
        private Date _To = null; // cached result of getTo();

        public Date getFrom(){
            if(_From == null){
                _From = ToolsCore.fromPhpDate(from);
            }
            return _From;
        }

        public Date getTo(){
            if(_To == null){
                _To = ToolsCore.fromPhpDate(to);
            }
            return _To;
        }

        /**
         * Requires an end date that has not passed, and either no start date or one that has
         * begun. For example, no start and an end one hour ahead gives true, a start tomorrow
         * gives false, and a missing end always gives false.
         */
        public boolean hasActiveCountDown(){
            if(getFrom() == null && getTo() == null)return false;
            return (getFrom() == null  || isStarted()) && (getTo() != null && !isEnded());
        }

        /**
         * Both checks use strict comparison with the current time, so a start equal to now counts
         * as not started and an end equal to now counts as not ended.
         */
        boolean isStarted(){
            Date now = new Date();
            return (getFrom() != null && getFrom().compareTo(now) < 0);
        }

        boolean isEnded(){
            Date now = new Date();
            return (getTo() != null && getTo().compareTo(now) < 0);
        }
    }
}
