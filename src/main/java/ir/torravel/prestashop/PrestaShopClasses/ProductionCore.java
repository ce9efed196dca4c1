/*
 * Holds the price display strings, quantity limits and availability date that Product inherits,
 * with isComingSoon checking whether that date still lies ahead.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.Date;

public class ProductionCore {
    public String price_display                     = null;

    public String old_price_display                 = null;
    public String reduction_display                 = null;
    public String ecotax_price_display              = null;

    public String unit_price_display                = null;

    public int quantity                             = 0;
    public int minimal_quantity                     = 0;
    public int maximum_quantity                     = 0;

    public byte can_display_availability_date       = 0;
    private String availability_date                = null;
    public String availability_date_display         = null;

    public String loyalty                           = null;

    /**
     * is coming soon  for product have exact date for coming soon
     * @return boolean
     */
    public boolean isComingSoon(){
        // If ToolsCore.fromPhpDate gives null, the product is not coming soon; otherwise the date
        // must be strictly later than now, so a date equal to now gives false.
        Date date = ToolsCore.fromPhpDate(availability_date);
        Date now = new Date();
        return (date != null && date.compareTo(now) > 0);
    }
}
