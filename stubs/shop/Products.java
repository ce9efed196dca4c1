// Stand-in for the shop's mobile web service: the Products methods (see ShopServer): the product page, adding to
// the cart, the wish list, stock alerts and product comments. Settings live in shop.json under "product_page" and
// "product_comments"; attachments and quantity discounts are fields of the products.
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import static shop.Shop.error;
import static shop.Shop.id;
import static shop.Shop.str;

public class Products {
    /** The state this class keeps for one shop: wish lists, alerts and comments. */
    public static class State {
        /** {id_customer, id_guest, id_product, id_product_attribute} */
        public final List<JsonObject> wishes = new ArrayList<>();
        /** {id_customer, id_guest, email_or_mobile, pushe_id, id_product, id_product_attribute} */
        public final List<JsonObject> alerts = new ArrayList<>();
        /** {id_product_comment, id_product, id_parent, id_customer, id_guest, customer_name, title, content, grades{criterion: grade},
         *  grade, reply, date_add, validated, votes{viewer: 1|0}, reports[viewer]} */
        public final List<JsonObject> comments = new ArrayList<>();
        int nextComment = 1;
    }

    private static final Map<Shop, State> states = new WeakHashMap<>();

    public static synchronized State state(Shop shop) {
        State s = states.get(shop);
        if (s == null) {
            s = new State();
            states.put(shop, s);
            JsonObject pc = shop.data.getAsJsonObject("product_comments");
            if (pc != null && pc.has("comments"))
                for (JsonElement e : pc.getAsJsonArray("comments")) {
                    JsonObject c = e.getAsJsonObject().deepCopy();
                    if (!c.has("votes")) c.add("votes", new JsonObject());
                    if (!c.has("reports")) c.add("reports", new JsonArray());
                    c.addProperty("grade", average(c.getAsJsonObject("grades")));
                    s.comments.add(c);
                    s.nextComment = Math.max(s.nextComment, id(c, "id_product_comment") + 1);
                }
        }
        return s;
    }

    static void register(Shop shop) {
        shop.methods.put("get_product_by_id", r -> productPage(shop, r));
        shop.methods.put("add_to_cart", r -> addToCart(shop, r));
        shop.methods.put("add_wish_product", r -> switchWish(shop, r, true));
        shop.methods.put("remove_wish_product", r -> switchWish(shop, r, false));
        shop.methods.put("get_wish_products", r -> ownList(shop, r, state(shop).wishes, "Your wish list is empty."));
        shop.methods.put("add_alert", r -> switchAlert(shop, r, true));
        shop.methods.put("remove_alert", r -> switchAlert(shop, r, false));
        shop.methods.put("get_alerts", r -> ownList(shop, r, state(shop).alerts, "You have no stock alerts."));
        shop.methods.put("get_product_comments", r -> comments(shop, r));
        shop.methods.put("add_product_comments", r -> addComment(shop, r));
        shop.methods.put("vote_product_comments", r -> vote(shop, r));
        shop.methods.put("report_product_comments", r -> report(shop, r));
    }

    static JsonObject page(Shop shop) {
        return shop.data.has("product_page") ? shop.data.getAsJsonObject("product_page") : new JsonObject();
    }

    static JsonObject commentSettings(Shop shop) {
        JsonObject pc = shop.data.getAsJsonObject("product_comments");
        return pc != null && pc.has("settings") ? pc.getAsJsonObject("settings") : new JsonObject();
    }

    static JsonObject product(Shop shop, Shop.Request r) {
        JsonObject p = shop.products.get(r.num("id_product"));
        if (p == null) throw error("This product is no longer available.");
        return p;
    }

    // ---------------------------------------------------------------- product page

    static JsonObject productPage(Shop shop, Shop.Request r) {
        JsonObject p = product(shop, r), set = page(shop);
        int idProduct = id(p, "id_product");
        int ipa = r.num("id_product_attribute");
        if (shop.combination(p, ipa) == null) ipa = shop.defaultCombination(p);
        JsonArray combos = p.getAsJsonArray("combinations");

        JsonObject d = new JsonObject();
        d.addProperty("id_product", idProduct);
        d.addProperty("id_product_attribute", ipa);
        d.add("name", p.get("name"));
        d.addProperty("link", shop.baseUrl() + "/" + idProduct + "-" + slug(str(p, "name")) + ".html");
        d.add("reference", p.get("reference"));
        d.addProperty("reference_label", "Reference");
        d.addProperty("can_display_reference", 1);
        d.addProperty("description_short", stripTags(str(p, "description_short")));
        d.addProperty("description_short_allow_html", 0);
        d.add("description", p.get("description"));
        d.addProperty("description_allow_html", 1);
        d.addProperty("description_css", "");
        String preview = stripTags(str(p, "description"));
        d.addProperty("description_preview", preview.length() > 60 ? preview.substring(0, 60) + "..." : preview);

        // stickers
        if (shop.isNew(p, shop.settings.get("new_product_days").getAsLong())) {
            d.addProperty("is_new", 1);
            d.addProperty("new_label", "New");
        }
        if (id(p, "online_only") == 1) {
            d.addProperty("online_only", 1);
            d.addProperty("online_only_label", "Online only");
        }
        d.addProperty("show_condition", 1);
        d.addProperty("condition_label", "Condition:");
        d.addProperty("condition_display", capitalize(str(p, "condition")));

        // prices and stock of the product, or of its preselected combination
        prices(shop, p, ipa, d);
        JsonObject sp = shop.activeSpecificPrice(p, ipa);
        if (sp != null) {
            d.addProperty("on_sale", 1);
            d.addProperty("on_sale_label", "On sale!");
            d.addProperty("reduced_price_label", "Reduced price");
            d.addProperty("can_display_countdown", Shop.parseDate(str(sp, "to")) != null ? 1 : 0);
            JsonObject s = new JsonObject();
            s.addProperty("id_product", idProduct);
            s.addProperty("id_product_attribute", id(sp, "id_product_attribute"));
            s.addProperty("from", str(sp, "from"));
            s.addProperty("to", str(sp, "to"));
            d.add("specificPrice", s);
        }
        int total = 0;
        for (JsonElement c : combos) total += id(c, "quantity");
        d.addProperty("quantity", combos.size() > 0 ? total : id(p, "quantity"));
        d.addProperty("minimal_quantity", minimalQuantity(p, ipa));
        d.addProperty("maximum_quantity", shop.stock(p, ipa));
        d.addProperty("can_display_quantity", 1);
        d.addProperty("quantity_available_label", "Quantity");
        d.addProperty("can_display_availability", 1);
        d.addProperty("available_for_order", id(p, "available_for_order"));
        d.addProperty("allow_oosp", id(p, "allow_oosp"));
        d.addProperty("available_now", "In stock");
        d.addProperty("available_later", "Available on back order");
        d.addProperty("last_quantities", 5);
        d.addProperty("last_quantities_label", "Last items in stock!");
        d.addProperty("can_display_last_quantities", 1);
        String status = shop.availability(p, ipa);
        d.addProperty("availability_status", status);
        d.addProperty("availability_display", shop.availabilityDisplay(status));

        // images
        JsonObject images = new JsonObject();
        JsonArray orders = new JsonArray();
        boolean first = true;
        for (JsonElement e : p.getAsJsonArray("images")) {
            JsonObject sizes = new JsonObject();
            for (String key : new String[]{"cart", "home", "large", "small", "thickbox"}) {
                JsonObject img = shop.image("p", e.getAsInt(), shop.imageType(key));
                img.addProperty("cover", first ? 1 : 0);
                sizes.add(shop.imageType(key), img);
            }
            images.add(e.getAsString(), sizes);
            orders.add(e.getAsInt());
            first = false;
        }
        d.add("images", images);
        d.add("image_orders", orders);
        JsonObject combinationImages = new JsonObject();
        for (JsonElement c : combos)
            if (c.getAsJsonObject().has("images")) combinationImages.add(str(c.getAsJsonObject(), "id_product_attribute"), c.getAsJsonObject().get("images"));
        d.add("combination_images", combinationImages);
        d.addProperty("album_type", id(set, "album_type"));
        d.addProperty("display_all_images", 0);

        // combinations
        JsonArray groups = new JsonArray(), details = new JsonArray(), combinations = new JsonArray();
        JsonObject def = shop.combination(p, shop.defaultCombination(p));
        for (JsonElement g : shop.data.getAsJsonArray("attribute_groups")) {
            JsonObject group = g.getAsJsonObject();
            JsonArray attributes = new JsonArray();
            for (JsonElement a : group.getAsJsonArray("attributes")) {
                int ida = id(a, "id_attribute");
                if (!usesAttribute(p, ida)) continue;
                JsonObject o = a.getAsJsonObject().deepCopy();
                o.addProperty("default_on", def != null && def.getAsJsonArray("attributes").contains(a.getAsJsonObject().get("id_attribute")) ? "1" : "0");
                attributes.add(o);
            }
            if (attributes.size() == 0) continue;
            JsonObject o = new JsonObject();
            o.add("id_attribute_group", group.get("id_attribute_group"));
            o.add("name", group.get("public_name"));
            o.add("public_name", group.get("public_name"));
            o.add("group_type", group.get("group_type"));
            o.add("attributes", attributes);
            groups.add(o);
        }
        for (JsonElement e : combos) {
            JsonObject c = e.getAsJsonObject();
            int cid = id(c, "id_product_attribute");
            JsonObject o = new JsonObject();
            o.addProperty("id_product_attribute", cid);
            o.add("reference", c.get("reference"));
            prices(shop, p, cid, o);
            o.addProperty("quantity", id(c, "quantity"));
            o.addProperty("minimal_quantity", minimalQuantity(p, cid));
            o.addProperty("maximum_quantity", id(c, "quantity"));
            combinations.add(o);
            for (JsonElement a : c.getAsJsonArray("attributes")) {
                JsonObject group = groupOf(shop, a.getAsInt());
                JsonObject det = new JsonObject();
                det.addProperty("id_product_attribute", cid);
                det.add("id_attribute_group", group.get("id_attribute_group"));
                det.addProperty("id_attribute", a.getAsInt());
                det.add("group_type", group.get("group_type"));
                det.add("reference", c.get("reference"));
                details.add(det);
            }
        }
        d.add("attribute_groups", groups);
        d.add("combinations", combinations);
        d.add("combinations_detail", details);
        d.addProperty("hide_attribute_groups", 0);

        // customization
        JsonArray fields = p.getAsJsonArray("customization_fields");
        d.addProperty("customizable", fields.size() > 0 ? 1 : 0);
        d.add("customization_fields", fields);

        // buttons and texts
        d.addProperty("can_add_to_cart", shop.configuration.get("catalog_mode").getAsInt() == 0 && id(p, "available_for_order") == 1 ? 1 : 0);
        d.addProperty("add_to_cart_text", "Add to cart");
        d.addProperty("quantity_wanted_enabled", id(set, "quantity_wanted_enabled"));
        d.add("shop_phone", set.get("shop_phone"));
        d.add("shop_phone_text", set.get("shop_phone_text"));
        d.addProperty("show_fabs", id(set, "show_fabs"));
        d.addProperty("can_share", 1);
        d.addProperty("can_share_image", 1);
        d.addProperty("can_share_image_fs", 1);
        d.addProperty("wish_type", id(set, "wish_type"));
        d.addProperty("alert_type", id(set, "alert_type"));
        d.add("wish_attributes", ownAttributes(r, state(shop).wishes, idProduct));
        d.add("alert_attributes", ownAttributes(r, state(shop).alerts, idProduct));

        // features, attachments, tags
        d.add("feature_groups", featureGroups(shop, p));
        d.addProperty("features_text", "Data sheet");
        JsonArray attachments = new JsonArray();
        if (p.has("attachments"))
            for (JsonElement e : p.getAsJsonArray("attachments")) {
                JsonObject a = e.getAsJsonObject(), o = new JsonObject();
                o.add("name", a.get("name"));
                o.add("description", a.get("description"));
                o.addProperty("file_size_display", String.format(Locale.US, "%.1f KB", a.get("size").getAsDouble() / 1024));
                o.addProperty("url", shop.baseUrl() + "/attachments/" + str(a, "file"));
                o.addProperty("target", 0);
                attachments.add(o);
            }
        d.add("attachments", attachments);
        d.addProperty("attachments_text", "Attachments");
        d.add("tags", p.get("tags"));

        // quantity discounts
        if (p.has("quantity_discounts")) {
            JsonArray discounts = new JsonArray();
            for (JsonElement e : p.getAsJsonArray("quantity_discounts")) {
                JsonObject q = e.getAsJsonObject(), o = new JsonObject();
                int qty = id(q, "from_quantity"), at = id(q, "id_product_attribute");
                o.addProperty("id_product_attribute", at);
                o.addProperty("quantity", qty);
                o.addProperty("display", "percentage".equals(str(q, "reduction_type")) ? "-" + Math.round(q.get("reduction").getAsDouble() * 100) + "%" : "-" + shop.money(q.get("reduction").getAsDouble()));
                double unit = shop.price(p, at == 0 ? ipa : at);
                o.addProperty("save", "Up to " + shop.money(Shop.round((unit - unitPrice(shop, p, at == 0 ? ipa : at, qty)) * qty)));
                discounts.add(o);
            }
            d.add("quantity_discounts", discounts);
            d.addProperty("discounts_heading_text", "Volume discounts");
            d.add("discount_table_columns", Shop.list("Quantity", "Discount", "You save"));
        }

        // sliders
        if (p.has("pack")) {
            List<JsonObject> items = new ArrayList<>();
            double separately = 0;
            for (JsonElement e : p.getAsJsonArray("pack")) {
                JsonObject item = shop.products.get(id(e, "id_product"));
                items.add(item);
                separately += shop.price(item, shop.defaultCombination(item)) * id(e, "quantity");
            }
            d.add("pack_items", slider(shop, "This pack contains", items));
            d.addProperty("pack_price_display", shop.money(Shop.round(separately)));
        }
        if (p.has("accessories") && p.getAsJsonArray("accessories").size() > 0) {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : p.getAsJsonArray("accessories")) items.add(shop.products.get(e.getAsInt()));
            d.add("accessories", slider(shop, "Accessories", items));
        }

        // reviews
        JsonObject cs = commentSettings(shop);
        int count = 0;
        for (JsonObject c : state(shop).comments) if (id(c, "id_product") == idProduct && visibleReview(c)) count++;
        d.addProperty("reviews_enabled", id(cs, "enabled"));
        d.addProperty("reviews_text", "Reviews (" + count + ")");
        d.addProperty("can_display_rating", count > 0 ? 1 : 0);
        d.addProperty("rating_average", averageGrade(shop, idProduct));
        d.add("rating_fill_color", cs.get("fill_color"));
        d.add("rating_empty_color", cs.get("empty_color"));
        return d;
    }

    /** The ProductionCore price fields of the product or one of its combinations. */
    static void prices(Shop shop, JsonObject p, int ipa, JsonObject o) {
        o.addProperty("can_display_price", 1);
        o.addProperty("price_display", shop.money(shop.price(p, ipa)));
        JsonObject sp = shop.activeSpecificPrice(p, ipa);
        if (sp != null) {
            o.addProperty("old_price_display", shop.money(shop.basePrice(p, ipa)));
            o.addProperty("reduction_display", shop.reductionDisplay(sp));
        }
        o.addProperty("can_display_availability_date", 0);
        o.addProperty("availability_date", "0000-00-00");
    }

    static JsonObject slider(Shop shop, String name, List<JsonObject> items) {
        JsonObject l = new JsonObject();
        l.addProperty("layout_type", "slider");
        l.addProperty("name", name);
        l.addProperty("product_slider_type", "");
        l.add("products", shop.productItems(items));
        for (String device : new String[]{"mobile", "phablet", "tablet"}) {
            l.addProperty("product_slider_items_in_" + device, device.equals("mobile") ? 2 : 3);
            l.addProperty("product_slider_height_in_" + device, 260);
        }
        l.addProperty("product_display_button", 1);
        return l;
    }

    static JsonArray featureGroups(Shop shop, JsonObject p) {
        JsonArray features = new JsonArray();
        for (JsonElement pair : p.getAsJsonArray("features")) {
            int idFeature = pair.getAsJsonArray().get(0).getAsInt();
            String value = pair.getAsJsonArray().get(1).getAsString();
            for (JsonElement f : shop.data.getAsJsonArray("features"))
                if (id(f, "id_feature") == idFeature) {
                    JsonObject o = new JsonObject(), v = new JsonObject();
                    o.add("name", f.getAsJsonObject().get("name"));
                    v.addProperty("value", str(f.getAsJsonObject().getAsJsonObject("values"), value));
                    v.addProperty("value_type", 0);
                    JsonArray values = new JsonArray();
                    values.add(v);
                    o.add("values", values);
                    features.add(o);
                }
        }
        JsonArray groups = new JsonArray();
        if (features.size() == 0) return groups;
        JsonObject g = new JsonObject();
        g.addProperty("name", "Data sheet");
        g.addProperty("hide_group_name", 0);
        g.add("features", features);
        groups.add(g);
        return groups;
    }

    static boolean usesAttribute(JsonObject p, int idAttribute) {
        for (JsonElement c : p.getAsJsonArray("combinations"))
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("attributes"))
                if (a.getAsInt() == idAttribute) return true;
        return false;
    }

    static JsonObject groupOf(Shop shop, int idAttribute) {
        for (JsonElement g : shop.data.getAsJsonArray("attribute_groups"))
            for (JsonElement a : g.getAsJsonObject().getAsJsonArray("attributes"))
                if (id(a, "id_attribute") == idAttribute) return g.getAsJsonObject();
        throw new IllegalStateException("no group for attribute " + idAttribute);
    }

    /** "Size: S, Color: White" for a combination. */
    public static String attributesText(Shop shop, JsonObject p, int ipa) {
        JsonObject c = shop.combination(p, ipa);
        if (c == null) return "";
        StringBuilder b = new StringBuilder();
        for (JsonElement a : c.getAsJsonArray("attributes")) {
            JsonObject g = groupOf(shop, a.getAsInt());
            for (JsonElement v : g.getAsJsonArray("attributes"))
                if (id(v, "id_attribute") == a.getAsInt())
                    b.append(b.length() > 0 ? ", " : "").append(str(g, "public_name")).append(": ").append(str(v.getAsJsonObject(), "name"));
        }
        return b.toString();
    }

    public static int minimalQuantity(JsonObject p, int ipa) {
        for (JsonElement c : p.getAsJsonArray("combinations"))
            if (id(c, "id_product_attribute") == ipa && c.getAsJsonObject().has("minimal_quantity")) return id(c, "minimal_quantity");
        return Math.max(1, id(p, "minimal_quantity"));
    }

    /** The unit price, tax included, for a quantity: the product's quantity discounts apply from their quantity on. */
    public static double unitPrice(Shop shop, JsonObject p, int ipa, int qty) {
        double price = shop.price(p, ipa), best = price;
        if (p.has("quantity_discounts"))
            for (JsonElement e : p.getAsJsonArray("quantity_discounts")) {
                JsonObject q = e.getAsJsonObject();
                int at = id(q, "id_product_attribute");
                if (qty < id(q, "from_quantity") || at != 0 && at != ipa) continue;
                double r = q.get("reduction").getAsDouble();
                double v = "percentage".equals(str(q, "reduction_type")) ? price * (1 - r) : Math.max(0, price - r);
                best = Math.min(best, Shop.round(v));
            }
        return best;
    }

    // ---------------------------------------------------------------- cart

    static JsonObject addToCart(Shop shop, Shop.Request r) {
        JsonObject p = product(shop, r);
        int ipa = r.num("id_product_attribute");
        JsonArray combos = p.getAsJsonArray("combinations");
        if (ipa == 0 && combos.size() > 0) ipa = shop.defaultCombination(p);
        if (ipa != 0 && shop.combination(p, ipa) == null) throw error("This combination of the product does not exist.");
        String name = str(p, "name");
        int minimal = minimalQuantity(p, ipa), stock = shop.stock(p, ipa);
        boolean oosp = id(p, "allow_oosp") == 1;

        if ("update".equals(r.str("mod"))) {
            Shop.Cart cart = r.cart;
            Shop.Line line = null;
            if (cart != null)
                for (Shop.Line l : cart.lines)
                    if (l.id_product == id(p, "id_product") && l.id_product_attribute == ipa && l.id_customization == r.num("id_customization")) line = l;
            if (line == null) throw error("This product is not in your cart.");
            int qty = r.num("qty");
            switch (r.str("op")) {
                case "up": qty = line.qty + qty; break;
                case "down": qty = line.qty - qty; break;
            }
            if (qty <= 0) cart.lines.remove(line);
            else {
                if (qty < minimal) throw error(String.format("The minimum purchase order quantity for the product %s is %d.", name, minimal));
                if (qty > line.qty && !oosp && inCart(cart, p, ipa) - line.qty + qty > stock) throw error("There are not enough products in stock.");
                line.qty = qty;
            }
            return shop.call("get_cart", r);
        }

        if (id(p, "available_for_order") != 1) throw error("This product is no longer available.");
        int qty = r.str("force_minimal_quantity").equals("1") ? minimal : r.fields.containsKey("qty") ? r.num("qty") : 1;
        if (qty <= 0) throw error("Null quantity.");
        if (qty < minimal) throw error(String.format("The minimum purchase order quantity for the product %s is %d.", name, minimal));

        Map<String, String> values = new java.util.LinkedHashMap<>();
        Map<String, byte[]> pictures = new java.util.LinkedHashMap<>();
        for (JsonElement e : p.getAsJsonArray("customization_fields")) {
            JsonObject field = e.getAsJsonObject();
            String fid = str(field, "id_customization_field");
            if (id(field, "type") == 1 && !r.str("textField" + fid).trim().isEmpty()) values.put(fid, r.str("textField" + fid).trim());
            if (id(field, "type") == 0 && r.files.containsKey("file" + fid)) {
                values.put(fid, "customization-" + fid + "-" + r.files.get("file" + fid).length + ".jpg");
                pictures.put(fid, r.files.get("file" + fid));
            }
            if (id(field, "required") == 1 && !values.containsKey(fid)) throw error("Please fill in all the required fields before adding the product to your cart.");
        }

        Shop.Cart cart = r.cart;
        if (!oosp && (cart == null ? 0 : inCart(cart, p, ipa)) + qty > stock) throw error("There are not enough products in stock.");
        cart = shop.cartOf(r);
        Shop.Line line = null;
        if (values.isEmpty())
            for (Shop.Line l : cart.lines)
                if (l.id_product == id(p, "id_product") && l.id_product_attribute == ipa && l.id_customization == 0) line = l;
        if (line == null) {
            line = new Shop.Line();
            line.id_product = id(p, "id_product");
            line.id_product_attribute = ipa;
            if (!values.isEmpty()) {
                int max = 0;
                for (Shop.Cart c : shop.carts.values())
                    for (Shop.Line l : c.lines) max = Math.max(max, l.id_customization);
                line.id_customization = max + 1;
                line.customization.putAll(values);
                line.pictures.putAll(pictures);
            }
            cart.lines.add(line);
        }
        line.qty += qty;

        JsonObject set = page(shop), d = new JsonObject();
        d.addProperty("action", id(set, "add_to_cart_action"));
        String attributes = attributesText(shop, p, ipa);
        d.addProperty("message", "Product successfully added to your shopping cart");
        d.add("cover", cover(shop, p, ipa));
        d.addProperty("primary_title", "Product successfully added to your shopping cart");
        d.addProperty("primary_display", name + (attributes.isEmpty() ? "" : " (" + attributes + ")") + " x " + qty);
        int count = cart.count();
        double total = 0;
        for (Shop.Line l : cart.lines) {
            JsonObject lp = shop.products.get(l.id_product);
            total += unitPrice(shop, lp, l.id_product_attribute, l.qty) * l.qty;
        }
        d.addProperty("secondary_title", count == 1 ? "There is 1 item in your cart." : "There are " + count + " items in your cart.");
        d.addProperty("secondary_display", "Total products: " + shop.money(Shop.round(total)));
        return d;
    }

    static int inCart(Shop.Cart cart, JsonObject p, int ipa) {
        int n = 0;
        for (Shop.Line l : cart.lines)
            if (l.id_product == id(p, "id_product") && l.id_product_attribute == ipa) n += l.qty;
        return n;
    }

    /** The product's cover in each image type, the combination's own first image when it has one. */
    static JsonObject cover(Shop shop, JsonObject p, int ipa) {
        JsonObject c = shop.combination(p, ipa);
        int idImage = c != null && c.has("images") && c.getAsJsonArray("images").size() > 0 ? c.getAsJsonArray("images").get(0).getAsInt()
                : p.getAsJsonArray("images").get(0).getAsInt();
        JsonObject cover = new JsonObject();
        for (String key : new String[]{"cart", "home", "large", "small", "thickbox"})
            cover.add(shop.imageType(key), shop.image("p", idImage, shop.imageType(key)));
        return cover;
    }

    // ---------------------------------------------------------------- wish list and alerts

    /** Whether the entry belongs to the request's customer, or to its guest when no customer is logged in. */
    static boolean own(Shop.Request r, JsonObject e) {
        return r.customer != null ? id(e, "id_customer") == r.customerId() : id(e, "id_customer") == 0 && id(e, "id_guest") == id(r.guest, "id_guest");
    }

    static JsonArray ownAttributes(Shop.Request r, List<JsonObject> list, int idProduct) {
        JsonArray a = new JsonArray();
        for (JsonObject e : list) if (own(r, e) && id(e, "id_product") == idProduct) a.add(id(e, "id_product_attribute"));
        return a;
    }

    static JsonObject find(Shop.Request r, List<JsonObject> list, int idProduct, int ipa) {
        for (JsonObject e : list)
            if (own(r, e) && id(e, "id_product") == idProduct && id(e, "id_product_attribute") == ipa) return e;
        return null;
    }

    static JsonObject entry(Shop.Request r, JsonObject p, int ipa) {
        JsonObject e = new JsonObject();
        e.addProperty("id_customer", r.customerId());
        e.addProperty("id_guest", id(r.guest, "id_guest"));
        e.add("id_product", p.get("id_product"));
        e.addProperty("id_product_attribute", ipa);
        return e;
    }

    static int checkCombination(Shop shop, JsonObject p, int ipa) {
        if (ipa != 0 && shop.combination(p, ipa) == null) throw error("This combination of the product does not exist.");
        return ipa;
    }

    static JsonObject switchWish(Shop shop, Shop.Request r, boolean add) {
        JsonObject p = product(shop, r);
        int wishType = id(page(shop), "wish_type");
        if (wishType == 0) throw error("The wish list is not available.");
        int ipa = wishType == 1 ? 0 : checkCombination(shop, p, r.num("id_product_attribute"));
        List<JsonObject> wishes = state(shop).wishes;
        JsonObject existing = find(r, wishes, id(p, "id_product"), ipa);
        JsonObject d = new JsonObject();
        if (add) {
            if (existing != null) throw error("This product is already in your wish list.");
            wishes.add(entry(r, p, ipa));
            d.addProperty("message", "The product was added to your wish list.");
        } else {
            if (existing == null) throw error("This product is not in your wish list.");
            wishes.remove(existing);
            d.addProperty("message", "The product was removed from your wish list.");
        }
        d.addProperty("id_product_attribute", ipa);
        return d;
    }

    static JsonObject switchAlert(Shop shop, Shop.Request r, boolean add) {
        JsonObject p = product(shop, r);
        int alertType = id(page(shop), "alert_type");
        if (alertType == 0 || alertType == 1 && r.customer == null) throw error("You must be logged in to manage your alerts.");
        int ipa = checkCombination(shop, p, r.num("id_product_attribute"));
        List<JsonObject> alerts = state(shop).alerts;
        JsonObject existing = find(r, alerts, id(p, "id_product"), ipa);
        JsonObject d = new JsonObject();
        if (add) {
            if (existing != null) throw error("You already have an alert for this product.");
            if (shop.stock(p, ipa) > 0 || id(p, "allow_oosp") == 1) throw error("This product is in stock.");
            JsonObject e = entry(r, p, ipa);
            String contact = r.str("email_or_mobile").trim();
            if (r.customer == null) {
                if (contact.isEmpty()) throw error("Please enter your e-mail or mobile number.");
                if (!contact.matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}") && !contact.matches("\\+?[0-9]{8,15}")) throw error("Invalid e-mail or mobile number.");
            } else if (contact.isEmpty()) contact = str(r.customer, "email");
            e.addProperty("email_or_mobile", contact);
            e.addProperty("pushe_id", r.str("pushe_id"));
            alerts.add(e);
            d.addProperty("message", "You will be notified when this product is available.");
        } else {
            if (existing == null) throw error("You have no alert for this product.");
            alerts.remove(existing);
            d.addProperty("message", "The alert was removed.");
        }
        d.addProperty("id_product_attribute", ipa);
        return d;
    }

    /** The request's own wish list or alerts as cart products. */
    static JsonObject ownList(Shop shop, Shop.Request r, List<JsonObject> list, String empty) {
        JsonArray products = new JsonArray();
        for (JsonObject e : list) {
            if (!own(r, e)) continue;
            JsonObject p = shop.products.get(id(e, "id_product"));
            int ipa = id(e, "id_product_attribute");
            JsonObject o = new JsonObject();
            o.add("id_product", p.get("id_product"));
            o.addProperty("id_product_attribute", ipa);
            o.add("name", p.get("name"));
            JsonObject c = shop.combination(p, ipa);
            o.addProperty("reference", c != null && c.has("reference") ? str(c, "reference") : str(p, "reference"));
            o.addProperty("attributes", attributesText(shop, p, ipa));
            o.addProperty("price_display", shop.money(shop.price(p, ipa)));
            String status = shop.stock(p, ipa) > 0 ? "in" : "out";
            o.addProperty("availability_status", status);
            o.addProperty("availability_display", shop.availabilityDisplay(status));
            o.addProperty("quantity", shop.stock(p, ipa));
            o.addProperty("minimal_quantity", minimalQuantity(p, ipa));
            o.add("cover", cover(shop, p, ipa));
            products.add(o);
        }
        JsonObject d = new JsonObject();
        d.addProperty("empty_message", empty);
        d.add("products", products);
        return d;
    }

    // ---------------------------------------------------------------- comments

    static String viewer(Shop.Request r) {
        return r.customer != null ? "c" + r.customerId() : "g" + id(r.guest, "id_guest");
    }

    static boolean isAuthor(Shop.Request r, JsonObject c) {
        return r.customer != null ? id(c, "id_customer") == r.customerId() : id(c, "id_customer") == 0 && id(c, "id_guest") == id(r.guest, "id_guest");
    }

    static boolean visibleReview(JsonObject c) {
        return id(c, "id_parent") == 0 && c.get("validated").getAsBoolean();
    }

    static double average(JsonObject grades) {
        if (grades == null || grades.size() == 0) return 0;
        double sum = 0;
        for (Map.Entry<String, JsonElement> g : grades.entrySet()) sum += g.getValue().getAsDouble();
        return Shop.round(sum / grades.size());
    }

    /** Average of the graded, approved reviews of the product. */
    static float averageGrade(Shop shop, int idProduct) {
        double sum = 0;
        int n = 0;
        for (JsonObject c : state(shop).comments)
            if (id(c, "id_product") == idProduct && visibleReview(c) && c.get("grade").getAsDouble() > 0) {
                sum += c.get("grade").getAsDouble();
                n++;
            }
        return n == 0 ? 0 : (float) Shop.round(sum / n);
    }

    static JsonArray criteria(Shop shop, JsonObject p) {
        JsonArray a = new JsonArray();
        JsonObject pc = shop.data.getAsJsonObject("product_comments");
        if (pc == null || !pc.has("criteria")) return a;
        for (JsonElement e : pc.getAsJsonArray("criteria")) {
            JsonObject c = e.getAsJsonObject();
            boolean applies = !c.has("categories") || c.getAsJsonArray("categories").size() == 0;
            if (!applies)
                for (JsonElement cat : c.getAsJsonArray("categories")) applies |= p.getAsJsonArray("categories").contains(cat);
            if (!applies) continue;
            JsonObject o = new JsonObject();
            o.add("id_product_comment_criterion", c.get("id_product_comment_criterion"));
            o.add("name", c.get("name"));
            a.add(o);
        }
        return a;
    }

    /** Why the request cannot review the product, or null. */
    static String cannotReview(Shop shop, Shop.Request r, int idProduct) {
        JsonObject cs = commentSettings(shop);
        if (r.customer == null && id(cs, "allow_guests") == 0) return "You must be logged in to write a review.";
        for (JsonObject c : state(shop).comments)
            if (id(c, "id_product") == idProduct && id(c, "id_parent") == 0 && isAuthor(r, c))
                return "You have already written a review for this product.";
        return null;
    }

    static String info(Shop shop, int idProduct) {
        int n = 0;
        for (JsonObject c : state(shop).comments) if (id(c, "id_product") == idProduct && visibleReview(c) && c.get("grade").getAsDouble() > 0) n++;
        return n == 0 ? null : String.format(Locale.US, "Average grade %.1f/5 from %d review%s", averageGrade(shop, idProduct), n, n == 1 ? "" : "s");
    }

    static JsonObject commentItem(Shop.Request r, JsonObject c) {
        JsonObject o = new JsonObject();
        o.add("id_product_comment", c.get("id_product_comment"));
        o.add("id_parent", c.get("id_parent"));
        o.addProperty("level", id(c, "id_parent") == 0 ? 0 : 1);
        o.add("title", c.get("title"));
        o.add("grade", c.get("grade"));
        o.add("name", c.get("customer_name"));
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(str(c, "date_add"));
            o.addProperty("date_add_display", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date));
        } catch (java.text.ParseException e) {
            o.add("date_add_display", c.get("date_add"));
        }
        o.add("content", c.get("content"));
        o.add("reply", c.get("reply"));
        String v = viewer(r);
        int up = 0, down = 0;
        for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("votes").entrySet()) {
            if (e.getValue().getAsInt() == 1) up++;
            else down++;
        }
        boolean mine = isAuthor(r, c);
        o.addProperty("can_vote", !mine && !c.getAsJsonObject("votes").has(v) ? 1 : 0);
        o.addProperty("vote_up", up);
        o.addProperty("vote_down", down);
        o.addProperty("can_report", !mine && !c.getAsJsonArray("reports").contains(new com.google.gson.JsonPrimitive(v)) ? 1 : 0);
        o.addProperty("can_reply", id(c, "id_parent") == 0 ? 1 : 0);
        return o;
    }

    static JsonObject comments(Shop shop, Shop.Request r) {
        JsonObject p = product(shop, r), cs = commentSettings(shop);
        int idProduct = id(p, "id_product");
        if (id(cs, "enabled") == 0) throw error("Reviews are disabled.");
        String orderWay = str(cs, "order_way");
        List<JsonObject> top = new ArrayList<>();
        for (JsonObject c : state(shop).comments) if (id(c, "id_product") == idProduct && visibleReview(c)) top.add(c);
        java.util.Comparator<JsonObject> byDate = java.util.Comparator.comparing((JsonObject c) -> str(c, "date_add")).thenComparing(c -> id(c, "id_product_comment"));
        if ("desc".equalsIgnoreCase(orderWay)) byDate = byDate.reversed();
        top.sort(byDate);
        JsonArray list = new JsonArray();
        for (JsonObject t : top) {
            list.add(commentItem(r, t));
            List<JsonObject> replies = new ArrayList<>();
            for (JsonObject c : state(shop).comments)
                if (id(c, "id_parent") == id(t, "id_product_comment") && c.get("validated").getAsBoolean()) replies.add(c);
            replies.sort(byDate);
            for (JsonObject c : replies) list.add(commentItem(r, c));
        }
        JsonObject d = new JsonObject();
        d.addProperty("id_product", idProduct);
        d.add("comments", list);
        d.add("criterions", criteria(shop, p));
        for (String k : new String[]{"default_criterion_value", "button_add_style", "empty_color", "fill_color", "need_title",
                "can_display_vote_up", "can_display_vote_down", "vote_up_bg", "vote_up_fg", "vote_down_bg", "vote_down_fg",
                "report_text", "report_bg", "report_fg", "reply_text", "reply_bg", "reply_fg", "reward_message"})
            if (cs.has(k)) d.add(k, cs.get(k));
        d.addProperty("order_way", orderWay);
        d.addProperty("empty_message", "No customer reviews for the moment.");
        d.addProperty("empty_action", "Be the first to write your review!");
        d.addProperty("report_confirmation_text", "Are you sure that you want to report this comment?");
        d.addProperty("info", info(shop, idProduct));
        d.addProperty("averageTotal", averageGrade(shop, idProduct));
        String why = cannotReview(shop, r, idProduct);
        d.addProperty("can_add_comment", why == null ? 1 : 0);
        if (why != null) d.addProperty("add_warning", why);
        d.addProperty("logged", r.customer != null ? 1 : 0);
        return d;
    }

    static JsonObject addComment(Shop shop, Shop.Request r) {
        JsonObject p = product(shop, r), cs = commentSettings(shop);
        int idProduct = id(p, "id_product");
        if (id(cs, "enabled") == 0) throw error("Reviews are disabled.");
        int parent = r.num("id_product_comment");
        State s = state(shop);
        JsonObject c = new JsonObject();
        if (parent != 0) {
            JsonObject of = null;
            for (JsonObject x : s.comments) if (id(x, "id_product_comment") == parent) of = x;
            if (of == null || id(of, "id_product") != idProduct || !visibleReview(of)) throw error("The comment you reply to does not exist.");
            c.addProperty("title", "");
        } else {
            String why = cannotReview(shop, r, idProduct);
            if (why != null) throw error(why);
            if (id(cs, "need_title") == 1 && r.str("title").trim().isEmpty()) throw error("Title cannot be empty");
            c.addProperty("title", r.str("title").trim());
        }
        if (r.str("content").trim().isEmpty()) throw error("Comment cannot be empty");
        String last = r.customer != null ? str(r.customer, "lastname") : "";
        String name = r.customer != null ? str(r.customer, "firstname") + (last.isEmpty() ? "" : " " + last.charAt(0) + ".") : r.str("customer_name").trim();
        if (name.trim().isEmpty()) throw error("Customer name cannot be empty");
        JsonObject grades = new JsonObject();
        if (parent == 0 && !r.str("criterion").isEmpty()) {
            JsonArray allowed = criteria(shop, p);
            for (Map.Entry<String, JsonElement> g : JsonParser.parseString(r.str("criterion")).getAsJsonObject().entrySet()) {
                boolean known = false;
                for (JsonElement a : allowed) known |= str(a.getAsJsonObject(), "id_product_comment_criterion").equals(g.getKey());
                int grade = g.getValue().getAsInt();
                if (!known || grade < 1 || grade > 5) throw error("Invalid grade.");
                grades.addProperty(g.getKey(), grade);
            }
        }
        c.addProperty("id_product_comment", s.nextComment++);
        c.addProperty("id_product", idProduct);
        c.addProperty("id_parent", parent);
        c.addProperty("id_customer", r.customerId());
        c.addProperty("id_guest", id(r.guest, "id_guest"));
        c.addProperty("customer_name", name);
        c.addProperty("content", r.str("content").trim());
        c.add("grades", grades);
        c.addProperty("grade", average(grades));
        c.addProperty("date_add", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(shop.now()));
        boolean moderate = id(cs, "moderate") == 1;
        c.addProperty("validated", !moderate);
        c.add("votes", new JsonObject());
        c.add("reports", new JsonArray());
        s.comments.add(c);

        JsonObject d = new JsonObject();
        String why = cannotReview(shop, r, idProduct);
        d.addProperty("can_add_comment", why == null ? 1 : 0);
        if (why != null) d.addProperty("add_warning", why);
        d.addProperty("moderation_active", moderate ? 1 : 0);
        d.addProperty("info", info(shop, idProduct));
        d.addProperty("averageTotal", averageGrade(shop, idProduct));
        if (!moderate) d.add("comment", commentItem(r, c));
        d.addProperty("message", moderate ? "Your comment has been submitted and will be available once approved by a moderator." : "Your comment has been added. Thank you!");
        return d;
    }

    static JsonObject comment(Shop shop, Shop.Request r) {
        for (JsonObject c : state(shop).comments)
            if (id(c, "id_product_comment") == r.num("id_product_comment") && c.get("validated").getAsBoolean()) return c;
        throw error("This comment does not exist.");
    }

    static JsonObject vote(Shop shop, Shop.Request r) {
        JsonObject c = comment(shop, r);
        if (isAuthor(r, c)) throw error("You cannot vote for your own comment.");
        String v = viewer(r);
        if (c.getAsJsonObject("votes").has(v)) throw error("You have already voted for this comment.");
        c.getAsJsonObject("votes").addProperty(v, r.num("value") == 1 ? 1 : 0);
        JsonObject item = commentItem(r, c), d = new JsonObject();
        for (String k : new String[]{"id_product_comment", "can_vote", "vote_up", "vote_down"}) d.add(k, item.get(k));
        d.addProperty("message", "Thank you for your vote.");
        return d;
    }

    static JsonObject report(Shop shop, Shop.Request r) {
        JsonObject c = comment(shop, r);
        if (isAuthor(r, c)) throw error("You cannot report your own comment.");
        String v = viewer(r);
        JsonArray reports = c.getAsJsonArray("reports");
        if (reports.contains(new com.google.gson.JsonPrimitive(v))) throw error("You have already reported this comment.");
        reports.add(v);
        JsonObject d = new JsonObject();
        d.add("id_product_comment", c.get("id_product_comment"));
        d.addProperty("message", "Your report has been submitted. Thank you.");
        return d;
    }

    // ---------------------------------------------------------------- text

    static String stripTags(String html) {
        return html.replaceAll("<[^>]*>", "").trim();
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
