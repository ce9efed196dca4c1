/*
 * Product variant types: attribute groups with their attributes, detail rows that tie a product
 * attribute id to a group id and an attribute id, and Combination, which extends ProductionCore
 * with its own id and reference.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import java.util.List;

public class CombinationCore
{
    public class AttributeGroup
    {
        public int id_attribute_group = 0;
        public String name = null;
        public String group_type = null;
        public String public_name = null;
        /**
         * attributes_count is a String, not an int, so parse it before comparing or counting.
         */
        public String attributes_count = null;
        /**
         * attributes has no initializer, so it is null until assigned, like the fields that set
         * null explicitly.
         */
        public List<Attribute> attributes;

    }
    public class Attribute
    {
        public int id_attribute = 0;
        public int position = 0;
        public String name = null;
        public String color = null;
        public String pattern = null;
        public String default_on = null;

    }
    public class CombinationDetail
    {
        public int id_product_attribute = 0;
        public int id_attribute_group = 0;
        public int id_attribute = 0;
        public String reference = null;
        public String group_type = null;
        public String attribute_color = null;

    }
    public class Combination extends ProductionCore
    {
        public int id_product_attribute;
        public String reference = null;
    }
}
