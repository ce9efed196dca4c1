/*
 * Holds the layered-navigation filter model: a FilterBlock with a list of Filter entries, each
 * carrying its range fields and a map of FilterValue options.
 */
package ir.torravel.prestashop.Modules;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Blocklayered
{
    public class FilterBlock
    {
        public ArrayList<Filter> filters = null;
        public int hide_0_values = 0;
        public int show_qties = 0;
    }
    public class Filter
    {
        public String name = null;
        public String type_lite = null;
        public String id_key = null;
        public String slider = null;
        public int filter_type = 0;
        public String min = null;
        public String max = null;
        public String unit = null;
        public float step = 0;
        /**
         * A LinkedHashMap keeps its values in insertion order.
         */
        public LinkedHashMap<String, FilterValue> values = null;
        public ArrayList<String> values_order = null;
        public ArrayList<ArrayList<Integer>> list_of_values = null;

        /**
         * Marked transient, so serialization that honors the modifier skips these view-side
         * objects.
         */
        public transient Object panel = null;
        public transient Object adapter = null;

        /**
         * FilterValue is an inner class of Blocklayered, so creating it here uses this Filter's
         * enclosing instance.
         */
        public FilterValue newFilterValue()
        {
            return new FilterValue();
        }
    }
    public class FilterValue
    {
        public String name = null;
        public int nbr = 0;
        public String checked = null;
        public int value = 0;

        public int position = 0;
    }
}
