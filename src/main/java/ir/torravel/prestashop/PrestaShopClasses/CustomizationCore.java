/*
 * Customization fields of a cart line, split into picture and text lists. HasPicture and HasText
 * report whether each list exists and has entries.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import java.util.ArrayList;

public class CustomizationCore
{
    public class CartCustomization
    {

        public ArrayList<CustomizationField> picture;
        public ArrayList<CustomizationField> text;

        /**
         * False for both a null and an empty list, so callers need no separate null check.
         */
        public boolean HasPicture()
        {
            return picture != null && picture.size() > 0;
        }
        public boolean HasText()
        {
            return text != null && text.size() > 0;
        }
    }
    public class CustomizationField
    {
        public int id_customization_field=0;
        public int type = 0;
        public byte required=0;
        public String name=null;
        public String value=null;
        public String url=null;
        /**
         * input is typed Object, so any code that reads it must cast it.
         */
        public Object input = null;
    }


}
