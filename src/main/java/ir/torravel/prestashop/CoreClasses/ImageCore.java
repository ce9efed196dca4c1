/*
 * Image metadata model plus named keys for the image types.
 */
package ir.torravel.prestashop.CoreClasses;

public class ImageCore {

    public class Image {

        /**
         * A boxed Integer that starts as null, while size starts at 0.
         */
        public Integer id_image;

        public String url = null;

        public int height;

        public int width;

        public byte cover = 0;

        public Integer size = 0;

        public String time = null;

        public String type = null;

        /**
         * String keys for the image types; Configuration.image_types is a String-to-String map.
         */
        public class ImageTypesKeys {
            public static final String Cart = "cart";
            public static final String Home = "home";
            public static final String Large = "large";
            public static final String Small = "small";
            public static final String ThickBox = "thickbox";
        }
    }
}
