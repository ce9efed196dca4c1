/*
 * Groups the product data holders used for product listings, cart lines and the full product page,
 * plus one static helper that turns stock flags and a quantity into an availability status and
 * message. Product builds on ProductionCore's price and quantity fields and adds images keyed
 * first by image id and then by size name. ProductItem and FullyLoadedProduct extend Product, and
 * each response class wraps its data object in a ResponseCore subclass. FullyLoadedProduct picks
 * which image to show for a combination and keeps the wish and alert attribute lists that its like
 * and alert methods read and edit in place. Every nested class here is a non-static inner class,
 * so creating one needs an enclosing ProductCore instance, and byte fields act as flags where the
 * code compares them with 1.
 */
package ir.torravel.prestashop.PrestaShopClasses;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.Blocklayered;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container for the product related classes.
 */
public class ProductCore {

    public class Product extends ProductionCore{
        public int id_product                           = 0;
        /**
         * The outer key is the image id that the lists in combination_images refer to, and the
         * inner key is the size name that getProductImage is asked for.
         */
        public HashMap<Integer,HashMap<String,ImageCore.Image>> images = null; // each image in each size
        public ArrayList<Integer> image_orders          = null;

        /**
         * for product with attribute has images
         */
        public HashMap<Integer,ArrayList<Integer>> combination_images;

        public byte on_sale                             = 0;
        public String on_sale_label                     = null;
        public String reduced_price_label               = null;

        public byte online_only                         = 0;
        public String online_only_label                 = null;

        public byte is_new                              = 0;
        public String new_label                         = null;

        public byte can_display_price                   = 0;

        public String name                              = null;
        public String description_short                 = null;

        /**
         * The status codes that detectAvailabilityStatus chooses between; being compile-time
         * string constants, they can be read from the static helper without any Product instance.
         */
        public class AvailabilityStatuses{
            public static final String IN_STOCK = "in";
            public static final String OUT_OF_STOCK = "out";
            public static final String ALLOW_OUT_OF_STOCK_ORDER = "oos";
            public static final String OTHER_COMBINATIONS_IN_STOCK = "other";
        }

        public String availability_status               = null;
        public String availability_display              = null;

        public static final byte CUSTOMIZE_FILE         = 0;
        public static final byte CUSTOMIZE_TEXT         = 1;

        /**
         * A null map and an empty map both count as having no image, so this and hasNotImage
         * always give opposite answers.
         */
        boolean hasImage(){
            return images != null && images.size() > 0;
        }

        public boolean hasNotImage(){
            return images == null || images.size() == 0;
        }

        /**
         * Counts image ids, not sizes, so one image stored in several sizes still gives true.
         */
        public boolean singleImage(){
            return images != null && images.size() == 1 ;
        }
    }

    public class ProductColor{
        public String color;
        public String pattern;
    }

    public class ProductItem extends Product{
        public ArrayList<ProductColor> colors;
        public HashMap<String,ImageCore.Image> cover    = null;

        public String colors_info                       = null;

        public SpecificPriceCore.SpecificPrice specific_price = null;

        public int id_product_attribute = 0;
        public String button            = null;
        public String  button_label     = null;
        public String pack_info         = null;

        public int quantity_box_value = 0;

        public class Buttons{
            public static final String CUSTOMIZE = "customize";
            public static final String ADD_TO_CART = "add_to_cart";
            public static final String MORE = "more";
        }
    }

    public class GetProductListData extends DataCore{

        public byte subcategories_type = 0;
        public String categories_heading   = null;
        public ArrayList<CategoryCore.Category> categories = null;

        public int no_sort                 = 0;
        public int total                   = 0;
        public String message              = null;
        public String name                 = null;
        public String description          = null;
        public String border_color         = null;
        public LayoutCore.Layout layout          = null;

        public byte display_name           = 0;

        public byte item_size              = 0;
        public byte corner_radius          = 0;

        public byte subcategories_extra_lines = 0;

        public Blocklayered.FilterBlock filter_block  = null;

        public int items_in_mobile         = 0;
        public int items_in_tablet         = 0;
        public int items_in_phablet        = 0;
    }

    public class GetProductListResponse extends ResponseCore {
        public GetProductListData data = null;
    }

    public class CartProduct {
        public int id_product                           = 0;
        public int id_product_attribute                 = 0;
        public int id_customization                     = 0;
        public int id_address_delivery                  = 0;

        public String name                     = null;
        public String reference               = null;
        public String attributes              = null;

        public String availability_status        = null;
        public String availability_display       = null;

        public String price_display               = null;
        public byte price_display_is_special      = 0;
        public String reduction_display                 = null;
        public String old_price_display = null;

        public String total_display                     = null;

        public int quantity              = 0;
        public int minimal_quantity      = 0;
        public byte quantity_reducible   = 0;

        public byte deletable               = 0;

        public HashMap<String,ImageCore.Image> cover = null;
        public ArrayList<CustomizationCore.CustomizationField> text = null;
        public ArrayList<CustomizationCore.CustomizationField> picture = null;

        /**
         * True when either the text or the picture list has at least one field; a null list and an
         * empty list are treated alike.
         */
        boolean isCustomization(){
            return (text != null && text.size() > 0) || (picture!=null && picture.size() > 0);
        }

        /**
         * Being the exact negation of isCustomization, every cart line is either a plain product
         * or a customization, never both.
         */
        public boolean isProduct(){
            return !isCustomization();
        }
    }

    public class FullyLoadedProductResponse extends ResponseCore {
        public FullyLoadedProduct data              = null;
    }

    /**
     * Product data for the full product page, including combinations, the wish and alert attribute
     * lists, and the flags and labels that the page reads.
     */
    public class FullyLoadedProduct extends Product {

        public boolean hasError                  = false;
        public ArrayList<String> errors          = null;

        /**
         * Package-private lists of attribute ids, created lazily by addLiked and addAlerted; an id
         * of 0 stands for the product without attributes in isLiked and isAlerted.
         */
        ArrayList<Integer> wish_attributes       = null;
        ArrayList<Integer> alert_attributes      = null;

        public ArrayList<CustomizationCore.CustomizationField> customization_fields = null;

        public ArrayList<CombinationCore.Combination> combinations        = null;
        public ArrayList<CombinationCore.CombinationDetail> combinations_detail = null;
        public ArrayList<CombinationCore.AttributeGroup> attribute_groups  = null;

        public ArrayList<SpecificPriceCore.QuantityDiscount> quantity_discounts  = null;

        public ArrayList<FeatureCore.FeatureGroup> feature_groups      = null;

        public ArrayList<AttachmentCore.Attachment> attachments           = null;

        public ArrayList<String> tags                      = null;

        public ArrayList<String> discount_table_columns = null;

        public LayoutCore.Layout pack_items               = null;
        public LayoutCore.Layout accessories              = null;
        public ArrayList<LayoutCore.Layout> ppb_sliders         = null;
        public LayoutCore.Layout products_category        = null;
        public LayoutCore.Layout cross_selling            = null;

        public byte ppb_position                          = 0;

        public byte wish_type                             = 0;
        public byte alert_type                            = 0;

        public byte can_share                             = 0;
        public byte can_share_image                       = 0;
        public byte can_share_image_fs                    = 0;

        public byte display_all_images                    = 0;
        public byte album_type                            = 0;

        public byte quantity_wanted_enabled               = 0;
        public byte show_fabs                             = 0;

        public byte hide_attribute_groups                 = 0;

        public int id_product_attribute                   = 0;

        public int last_quantities                        = 0;
        public String last_quantities_label               = null;

        public byte can_display_last_quantities     = 0;
        public byte can_display_availability        = 0;
        public byte can_display_quantity            = 0;

        public byte is_virtual = 0;
        public byte customizable = 0;

        public byte allow_oosp                            = 0;
        public byte available_for_order                   = 0;

        public byte can_add_to_cart                       = 0;
        /**
         * Read by detectAvailabilityStatus as the message for the out-of-stock-but-orderable case
         * and the in-stock case respectively.
         */
        String available_later = null;
        String available_now = null;

        public String pack_price_display                  = null;

        public byte show_condition           = 0;
        public String quantity_available_label            = null;
        public String availability_date_label             = null;
        public String condition_label                     = null;
        public String condition_display                   = null;
        public String reference                         = null;
        public String reference_label                   = null;
        public byte can_display_reference               = 0;

        public byte can_display_countdown               = 0;
        public SpecificPriceCore.SpecificPrice specificPrice = null;

        public String discounts_heading_text              = null;
        public String add_to_cart_text                    = null;
        public String shop_phone                          = null;
        public String shop_phone_text                     = null;
        public String features_text                       = null;
        public String reviews_text                        = null;
        public String attachments_text                    = null;

        public byte reviews_enabled                       = 0;

        public String description                         = null;
        public String description_preview                 = null;

        public String link                              = null;

        public byte description_short_allow_html          = 0;
        public String description_short_css               = null;

        public byte description_allow_html                = 0;
        public String description_css                     = null;

        public byte can_display_rating                    = 0;
        public float rating_average                       = 0;
        public String rating_fill_color                   = null;
        public String rating_empty_color                  = null;

        public String dmt_stock_state1 = null;
        public String dmt_stock_state2 = null;
        public String dmt_stock_warning = null;
        public String dmt_stock_color_checked = null;
        public String dmt_stock_color_unchecked = null;
        public String dmt_stock_color_warning = null;
        public byte dmt_stock_checked1 = 0;
        public byte dmt_stock_checked2 = 1;

        /**
         * Numbered positions, 1 to 5, named after the block each one follows.
         */
        public class PPBPositions{
            public static final int PPB_POSITION_AFTER_PACK = 1;
            public static final int PPB_POSITION_AFTER_TAGS = 2;
            public static final int PPB_POSITION_AFTER_ACCESSORIES = 3;
            public static final int PPB_POSITION_AFTER_PRODUCTS_CATEGORY = 4;
            public static final int PPB_POSITION_AFTER_CROSS_SELLING = 5;
        }

        /**
         * Resolves in two stages. If an attribute id above 0 is given and combinations exist, it
         * finds the matching combination, takes the first image id listed for it in
         * combination_images and returns that image in the asked size if present. For example,
         * with id 12, combination_images {12: [7, 9]} and images {7: {"large": A}}, asking for
         * "large" returns A. If no combination matches the id, null is returned at once, skipping
         * the general search. Otherwise, including when image 7 has no "large" entry, it searches
         * all images for that size, preferring one flagged as cover.
         */
        public  ImageCore.Image getProductImage(int id_product_attrib,String imageSize){
            ImageCore.Image image = null ;
            /** if there is product attribute  */
            if(id_product_attrib>0  && combinations!=null && combinations.size() > 0){
                CombinationCore.Combination combination = null;

                //  find combination push it to combination var
                for (int i = 0; i < combinations.size(); i++) {
                    if (combinations.get(i).id_product_attribute == id_product_attrib) {
                        combination = combinations.get(i);
                        break;
                    }
                }

                // return null
                if(combination == null)return image;

                if(combination_images != null && combination_images.containsKey(id_product_attrib)){
                    ArrayList<Integer> combination_image_ids = combination_images.get(id_product_attrib);

                    //if combination has image
                    if(combination_image_ids != null && combination_image_ids.size() > 0){
                        // get first image of the combination
                        Integer id_image = combination_image_ids.get(0);

                        if(images != null && images.containsKey(id_image)){
                            HashMap<String, ImageCore.Image> img = images.get(id_image);
                            if(img != null && img.containsKey(imageSize)){
                                ImageCore.Image combinationImage = img.get(imageSize);
                                if(combinationImage != null){
                                    return combinationImage;// has image so can return it
                                }
                            }
                        }
                    }

                }
            }
            // if has image
            if(hasImage()){
                // HashMap gives no fixed iteration order, so when no image is flagged as cover the
                // fallback is whichever matching image the map yields first, not necessarily the
                // lowest id.
                for (HashMap<String,ImageCore.Image> imageHashMap: images.values()) {
                    if(! imageHashMap.containsKey(imageSize))continue;
                    ImageCore.Image designatedSizeImage = imageHashMap.get(imageSize);

                    if(designatedSizeImage == null)continue;

                    // prefer the cover, otherwise keep the first image found
                    if(designatedSizeImage.cover == 1){
                        return designatedSizeImage;
                    }else if(image == null ){
                        image = designatedSizeImage;
                    }
                }
            }
            return  image;
        }

        public boolean hasQuantityDiscount(){
            return quantity_discounts != null && quantity_discounts.size() > 0;
        }

        /**
         * Returns false for a null or empty list before checking the id, so asking with 0 means
         * "is any attribute liked" and gives true as soon as the list has an entry.
         */
        public boolean isLiked(int id_product_attrib){
            if(wish_attributes == null || wish_attributes.size() == 0)return false;
            //if attribute = 0 mean check main product (has not any attribute)
            if(id_product_attrib == 0)return true;

            for (int i = 0; i < wish_attributes.size(); i++) {
                // The Integer element is unboxed here, so the ids are compared by value rather
                // than by reference.
                if(wish_attributes.get(i) == id_product_attrib){
                    return true;
                }
            }

            return false;
        }

        /**
         * Works like isLiked on the alert list: an empty list gives false, and id 0 gives true
         * once any alert exists.
         */
        public boolean isAlerted(int id_product_attrib){
            if(alert_attributes == null || alert_attributes.size() == 0)return false;
            //if attribute = 0 mean check main product (has not any attribute)
            if(id_product_attrib == 0)return true;

            for (int i = 0; i < alert_attributes.size(); i++) {
                if(alert_attributes.get(i) == id_product_attrib){
                    return true;
                }
            }

            return false;
        }

        /**
         * Creates the list on first use and skips ids already present, so ids added this way are
         * stored at most once, which is what lets removeLiked stop at the first match.
         */
        public void addLiked(int id_product_attrib){
            if(wish_attributes == null)wish_attributes = new ArrayList<>();

            for (int i = 0; i < wish_attributes.size(); i++) {
                if(wish_attributes.get(i) == id_product_attrib){
                    return;
                }
            }

            wish_attributes.add(id_product_attrib);

        }

        /**
         * Same lazy creation and duplicate check as addLiked, applied to the alert list.
         */
        public void addAlerted(int id_product_attrib){
            if(alert_attributes == null)alert_attributes = new ArrayList<>();

            for (int i = 0; i < alert_attributes.size(); i++) {
                if(alert_attributes.get(i) == id_product_attrib){
                    return;
                }
            }

            alert_attributes.add(id_product_attrib);

        }


        /**
         * A null or empty list is left untouched; only the first matching entry is removed.
         */
        public void removeAlerted(int id_product_attrib){
            if(alert_attributes == null || alert_attributes.size() == 0)return;

            for (int i = 0; i < alert_attributes.size(); i++) {
                if(alert_attributes.get(i) == id_product_attrib){
                    // Passing the int counter calls remove by index, which removes the entry at
                    // position i; the loop returns straight after, so the shifted indices are
                    // never walked.
                    alert_attributes.remove(i);
                    return;
                }
            }
        }

        /**
         * Mirrors removeAlerted on the wish list, removing by index and stopping after the first
         * match.
         */
        public void removeLiked(int id_product_attrib){
            if(wish_attributes == null || wish_attributes.size() == 0)return;

            for (int i = 0; i < wish_attributes.size(); i++) {
                if(wish_attributes.get(i) == id_product_attrib){
                    wish_attributes.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Returns two strings, message at index 0 and status at index 1, and both are null when
     * available_for_order is not 1. With allow_oosp 1 or a positive quantity, quantity 0 or below
     * gives ALLOW_OUT_OF_STOCK_ORDER with available_later, and quantity 3 gives IN_STOCK with
     * available_now, either message only when that text is non-empty. Otherwise the product's own
     * quantity field decides: for example, quantity 0 with product.quantity 5 gives
     * OTHER_COMBINATIONS_IN_STOCK and a translated message, while product.quantity 0 gives
     * OUT_OF_STOCK.
     */
    public static String[] detectAvailabilityStatus(FullyLoadedProduct product,int quantity){
        String status = null;
        String message = null;

        /// AVAILABLE_FOR_ORDER LINE

        // not available for order - no need more
        if(product.available_for_order != 1) return new String[]{status,message};

        /// OUT OF STOCK LINE

        if(product.allow_oosp == 1 || quantity > 0){
            // out of stock line
            if(quantity <= 0){
                status = Product.AvailabilityStatuses.ALLOW_OUT_OF_STOCK_ORDER;

                //product is not available now
                if(! ToolsCore.isNullOrEmpty(product.available_later)){
                    message = product.available_later;
                }
            }else{
                //available now
                status = Product.AvailabilityStatuses.IN_STOCK;

                //product is available now
                if(! ToolsCore.isNullOrEmpty(product.available_now)){
                    message = product.available_now;
                }
            }

        }else{
            // if any product available
            if(product.quantity > 0){
                status = Product.AvailabilityStatuses.OTHER_COMBINATIONS_IN_STOCK;
                message = Tr.trans("Product available with different options");
            }else{
                status = Product.AvailabilityStatuses.OUT_OF_STOCK;
                message = Tr.trans("Out of stock");
            }
        }

        return new String[]{message,status};
    }
}
