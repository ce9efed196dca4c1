/*
 * Product feature groups that hold features, each feature with a list of values. Each value has an
 * int value_type, and FeatureValueTypes names -1, 0 and 1.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import java.util.ArrayList;

public class FeatureCore
{
    public class FeatureGroup
    {
        public String name = null;
        /**
         * hide_group_name is an int flag that starts at 0.
         */
        public int hide_group_name = 0;
        public ArrayList<Feature> features;
    }
    public class Feature
    {
        public String name = null;
        public ArrayList<FeatureValue> values = null;
    }
    public class FeatureValue
    {
        public String value = null;
        public int value_type = 0;
    }
    public class FeatureValueTypes
    {
        public final static int No = -1;
        public final static int Normal = 0;
        public final static int Yes = 1;
    }
}
