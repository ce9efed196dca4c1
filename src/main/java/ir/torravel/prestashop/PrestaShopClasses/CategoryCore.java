/*
 * Category tree types: each Category can hold child categories in its own categories list, so the
 * tree nests to any depth, and GetCategoriesData holds the top level.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class CategoryCore
{
    /**
     * Integer codes 1 to 4 for subcategory display styles; no code in this file reads them.
     */
    public class SubcategoriesType {
        public static final int SLIDER_NO_IMAGE = 1;
        public static final int SLIDER_WITH_IMAGE = 2;
        public static final int DROP_DOWN_CLOSED = 3;
        public static final int DROP_DOWN_OPENED = 4;

    }
    public class Category
    {
        public int id_category;
        public String name;
        public String image;
        /**
         * Null rather than an empty list until set, so check it before recursing into children.
         */
        public ArrayList<Category> categories = null;
    }

    public class GetCategoriesData extends DataCore
    {
        public ArrayList<Category> categories = null;
    }
    public class GetCategoriesResponse extends ResponseCore
    {
        public GetCategoriesData data = null;
    }
}
