/*
 * Base response data with error state and a translation lookup.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;
import java.util.HashMap;

public class DataCore {
    public boolean hasError = false;
    public ArrayList<String> errors = null;
    public String empty_message = null;
    private HashMap<String, String> translations = null;

    /**
     * Returns the mapped text when present, otherwise the input. With no map, "Cart" stays "Cart".
     */
    public String translate(String s) {
        return translations != null && translations.containsKey(s) ? translations.get(s) : s;
    }
}
