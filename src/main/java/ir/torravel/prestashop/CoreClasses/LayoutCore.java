/*
 * Plain data holders for a screen layout: image links, banners, slide and banner groups, section
 * layouts, a floating button and menu items. All members are public fields with defaults, and the
 * only logic is ImageBase.openLink, which hands an item's url, name and flags to
 * ToolsCore.openLink. Banner extends ImageBase with per-device sizes, and SlideGroup and
 * BannerGroup extend FrameBase for a name and padding. Layout can reference categories,
 * manufacturers, a slide group, a banner group and products. Type and action fields are matched
 * against the constants in the nested constant classes.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;

import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.PrestaShopClasses.ManufacturerCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

public class LayoutCore {

    /**
     * Base for a clickable image, and a non-static inner class, so plain Java code can only create
     * one through an enclosing LayoutCore instance.
     */
    public class ImageBase
    {
        /**
         * Int codes for action. In this file only URL_APP is tested, by openLink, and every other
         * value is treated there as a browser link.
         */
        public static final int CATEGORY = 1;
        public static final int PRODUCT = 2;
        public static final int URL_APP = 3;
        public static final int URL_BROWSER = 4;
        public static final int MANUFACTURER = 5;
        public static final int SPECIAL_PRODUCTS = 6;
        public static final int BEST_SELLER_PRODUCTS = 7;
        public static final int NEW_PRODUCTS = 8;

        /**
         * @see ImageBase#CATEGORY
         * @see ImageBase#PRODUCT
         * @see ImageBase#URL_APP
         * @see ImageBase#URL_BROWSER
         * @see ImageBase#MANUFACTURER
         * @see ImageBase#SPECIAL_PRODUCTS
         * @see ImageBase#BEST_SELLER_PRODUCTS
         * @see ImageBase#NEW_PRODUCTS
         */
        public byte action = 0;

        public int id_object = 0;
        public String name = null;
        public String url = null;
        public ImageCore.Image image = null;
        /**
         * A 0/1 byte flag; openLink passes true only when it is exactly 1.
         */
        public byte customer_centric = 0;
        public int corner_radius;
        public int scale_type;
        public String color_bg;

        public void openLink(Activity context)
        {
            // Maps the byte fields to ToolsCore.openLink's arguments: action 3 (URL_APP) gives
            // LinkTargets.Application, while 4, 0 or any other value gives LinkTargets.Browser;
            // customer_centric 1 gives true, and 0 or 2 gives false. url and name pass through
            // unchanged, null included.
            ToolsCore.openLink(
                context,
                url,
                action == ImageBase.URL_APP ? LinkTargets.Application : LinkTargets.Browser,
                name,
                customer_centric == 1
            );
        }
    }

    /**
     * Adds a width and height pair for each device class (mobile, phablet, tablet); nothing here
     * chooses which pair applies.
     */
    public class Banner extends ImageBase
    {
        public int width_in_mobile;
        public int height_in_mobile;
        public int width_in_phablet;
        public int height_in_phablet;
        public int width_in_tablet;
        public int height_in_tablet;
    }

    /**
     * Shared base for SlideGroup and BannerGroup: a name plus four paddings, each 0 unless set.
     */
    public class FrameBase
    {
        public String name = null;
        public int padding_start = 0;
        public int padding_end = 0;
        public int padding_top = 0;
        public int padding_bottom = 0;
    }

    public class SlideGroup extends FrameBase
    {
        /**
         * Null by default, which is distinct from an empty list, so readers must check for null
         * before iterating.
         */
        public ArrayList<ImageBase> slides = null;

        public int height_in_mobile;
        public int height_in_phablet;
        public int height_in_tablet;

        /**
         * Int flags that stay 0 unless set.
         */
        public int show_indicator = 0;
        public int show_indicator_background = 0;
    }

    /**
     * Int codes named after image scale modes, numbered 0 to 2.
     */
    public class ImageScaleTypes
    {
        public static final int FIT_CENTER = 0;
        public static final int CENTER_CROP = 1;
        public static final int FIT_XY = 2;
    }

    public class BannerGroup extends FrameBase
    {
        public class BannerCell
        {
            public int widthInPercent;
            public int height;
        }
        /**
         * Null until filled; horizontal_spacing and vertical_spacing are plain ints with no
         * default given.
         */
        public ArrayList<Banner> banners = null;
        public int horizontal_spacing;
        public int vertical_spacing;
    }

    /**
     * One section of a layout, whose kind is named by the string layout_type.
     */
    public class Layout
    {
        /**
         * BOTTOM is 0, the same value name_position holds by default.
         */
        public class NamePositions
        {
            public static final byte BOTTOM = 0;
        }

        /**
         * Compare layout_type against these constants rather than their names, since
         * PRODUCT_SLIDER is the string "slider" and IMAGE_SLIDER is "slide".
         */
        public class LayoutTypes
        {
            public static final String MANUFACTURER_SLIDER = "manufacturer_slider";
            public static final String CATEGORY_SLIDER = "category_slider";
            public static final String PRODUCT_SLIDER = "slider";
            public static final String BANNER_GROUP = "banner";
            public static final String IMAGE_SLIDER = "slide";
        }

        /**
         * String values for product_slider_type.
         */
        public class ProductSliderTypes
        {
            public static final String NEWS = "news";
            public static final String BEST_SELLERS = "best_sellers";
            public static final String SPECIAL_OFFER = "special_offer";
            public static final String SPECIALS = "specials";
            public static final String CATEGORY = "";
        }

        public int layout_id;
        public String layout_type = null;
        /**
         * One field for each kind of content, all null by default; nothing in this class links
         * layout_type to which of them is filled.
         */
        public ArrayList<CategoryCore.Category> categories = null;
        public ArrayList<ManufacturerCore.Manufacturer> manufacturers = null;
        public SlideGroup slide_group = null;
        public BannerGroup banner_group = null;
        public ArrayList<ProductCore.ProductItem> products = null;

        public String color_fg;
        public String color_bg;
        public String border_color;

        public String name = null;
        public int id_category = 0;

        public String product_slider_type = null;
        /**
         * Item counts and heights for each device class, kept apart from the product_slider,
         * product_grid and product_list sets below.
         */
        public int items_in_mobile;
        public int height_in_mobile;
        public int items_in_phablet;
        public int height_in_phablet;
        public int items_in_tablet;
        public int height_in_tablet;
        /**
         * Byte flags that stay 0 unless set, like the byte group at the end of this class.
         */
        public byte product_display_button = 0;
        public byte product_display_more = 0;
        public String product_more_text = null;
        public String product_more_bg = null;
        public String product_more_fg = null;
        public byte product_no_stickers = 0;

        /**
         * Three separate sets, for slider, grid and list display, each holding a height and an
         * item count per device class.
         */
        public int product_slider_height_in_mobile;
        public int product_slider_items_in_mobile;

        public int product_slider_height_in_phablet;
        public int product_slider_items_in_phablet;

        public int product_slider_height_in_tablet;
        public int product_slider_items_in_tablet;

        public int product_grid_height_in_mobile;
        public int product_grid_items_in_mobile;

        public int product_grid_height_in_phablet;
        public int product_grid_items_in_phablet;

        public int product_grid_height_in_tablet;
        public int product_grid_items_in_tablet;


        public int product_list_height_in_mobile;
        public int product_list_items_in_mobile;

        public int product_list_height_in_phablet;
        public int product_list_items_in_phablet;

        public int product_list_height_in_tablet;
        public int product_list_items_in_tablet;

        public byte display_name = 0;
        public byte name_position = 0;
        public byte item_size = 0;
        public byte corner_radius = 0;
        public byte no_header = 0;
        public byte no_click = 0;
        public byte display_quantity_box = 0;
        public byte stretch_image = 0;
        public byte grid_stretch_image = 0;
        public byte list_stretch_image = 0;
    }


    /**
     * A floating action button whose string action is matched against Fab.Actions.
     */
    public class Fab
    {
        public class Actions
        {
            public static final String URL_APP = "url_app";
            public static final String URL_BROWSER = "url_browser";
            public static final String CONTACT = "contact";
            public static final String CALL = "call";
            public static final String URL_SHARE = "url_share";

        }
        /**
         * Null by default; size is 0 and customer_centric is a 0/1 byte flag.
         */
        public String action = null;
        public ImageCore.Image image = null;
        public String icon = null;
        public String name = null;
        public String link = null;
        public String share_subject = null;
        public String share_body = null;
        public String content = null;
        public String color_fg = null;
        public String color_bg = null;
        public int size = 0;
        public byte customer_centric = 0;
    }


    /**
     * A menu entry whose string action is matched against Menu.Actions.
     */
    public class Menu
    {
        /**
         * URL_SHARE, URL_BROWSER and URL_APP use the same strings as in Fab.Actions, so one value
         * matches in both.
         */
        public class Actions
        {
            public static final String URL_SHARE = "url_share";
            public static final String URL_BROWSER = "url_browser";
            public static final String URL_APP = "url_app";
            public static final String PREDEFINED = "predefined";
            public static final String CONTENT = "content";
        }
        /**
         * Fixed string keys grouped under the predefined action.
         */
        public class PredefinedKeys
        {
            public static final String CART = "cart";
            public static final String WISH_LIST = "wishlist";
            public static final String CATEGORIES = "categories";
            public static final String ACCOUNT = "account";
            public static final String ORDERS = "orders";
            public static final String CONTACT = "contact";
            public static final String VERSION = "version";
            public static final String SHARE_APPLICATION = "share_application";
            public static final String ALERTS = "alerts";
            public static final String SPECIAL_PRODUCTS = "special_products";
            public static final String BEST_SELLER_PRODUCTS = "best_seller_products";
            public static final String NEW_PRODUCTS = "new_products";
        }
        public String action = null;
        public String predefined_key = null;
        public String link = null;
        public ImageCore.Image image = null;
        public String name = null;
        public String share_subject = null;
        public String share_body = null;
        public String content = null;
        public String color_fg = null;
        public String color_bg = null;
        /**
         * Byte flags that stay 0 unless set.
         */
        public byte separator = 0;
        public byte bold = 0;
        public byte customer_centric = 0;

    }

}
