/*
 * Carries a right-to-left byte flag and a package-private map of translation strings.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.HashMap;

public class LocalizationCore {

    public class Localization
    {
        public byte is_rtl = 0;
        HashMap<String, String> translations = null;
    }
}
