// Stand-in for the shop's mobile web service: the shop's state and its methods (see ShopServer).
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Loads a shop's catalogue, customers and vouchers from one JSON object into id-keyed maps and
 * lists, and answers named methods through a table filled when the shop is built. A Request reads
 * its guest, customer and cart from the posted fields when it is made, and adds a new guest
 * whenever id_guest matches none. envelope then copies that context into a reply. Product prices
 * are the base price times one plus tax_rate, reduced by the first specific price whose dates
 * include now(), and rounded to cents.
 */
public class Shop {
    public interface Method {
        JsonObject call(Request r);
    }

    /** An error the shop answers with: at the reply's top level, or in its data. */
    public static class ShopError extends RuntimeException {
        final boolean topLevel;

        ShopError(String message, boolean topLevel) {
            super(message);
            this.topLevel = topLevel;
        }
    }

    public final JsonObject data;
    public final JsonObject settings;
    public final JsonObject configuration;
    final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    final Map<Integer, JsonObject> manufacturers = new LinkedHashMap<>();
    final Map<String, Method> methods = new HashMap<>();

    final Map<Integer, JsonObject> guests = new HashMap<>();
    public final Map<Integer, JsonObject> customers = new LinkedHashMap<>();
    public final Map<Integer, Cart> carts = new HashMap<>();
    /** Orders: id_order, reference, id_customer, id_cart, date_add, state, payment, module, id_carrier,
     *  id_address_delivery, id_address_invoice, total_products, total_shipping, total_discounts, total_paid,
     *  lines [{id_product, id_product_attribute, name, attributes, qty, unit_price, total}], cart_rules [codes]. */
    public final List<JsonObject> orders = new ArrayList<>();
    /** Vouchers (shop.json "cart_rules", and those the modules make): id_cart_rule, code, name, description,
     *  id_customer (0: anyone), reduction_percent, reduction_amount, free_shipping, minimum_amount, date_from,
     *  date_to, quantity, quantity_per_user, highlight. */
    public final List<JsonObject> cartRules = new ArrayList<>();
    public int nextGuest = 1, nextCart = 1, nextCustomer = 1, nextOrder = 1, nextCartRule = 1;

    public Shop(JsonObject data) {
        this.data = data;
        settings = data.getAsJsonObject("settings");
        configuration = data.getAsJsonObject("configuration");
        for (JsonElement e : data.getAsJsonArray("products")) products.put(id(e, "id_product"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("categories")) categories.put(id(e, "id_category"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("manufacturers")) manufacturers.put(id(e, "id_manufacturer"), e.getAsJsonObject());
        if (data.has("customers"))
            for (JsonElement e : data.getAsJsonArray("customers")) {
                customers.put(id(e, "id_customer"), e.getAsJsonObject());
                nextCustomer = Math.max(nextCustomer, id(e, "id_customer") + 1);
            }
        if (data.has("cart_rules"))
            for (JsonElement e : data.getAsJsonArray("cart_rules")) {
                cartRules.add(e.getAsJsonObject().deepCopy());
                nextCartRule = Math.max(nextCartRule, id(e, "id_cart_rule") + 1);
            }
        methods.put("get_shop_info", this::getShopInfo);
        methods.put("get_home_page", this::getHomePage);
        methods.put("get_version_info", this::getShopInfo);
        Catalog.register(this);
        Products.register(this);
        Account.register(this);
        Checkout.register(this);
        Modules.register(this);
    }

    public static Shop load(File file) throws IOException {
        return new Shop(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    JsonObject call(String method, Request r) {
        Method m = methods.get(method);
        if (m == null) throw new ShopError("Unknown method: " + method, true);
        return m.call(r);
    }

    // ---------------------------------------------------------------- request context

    public class Request {
        public final Map<String, String> fields;
        public final Map<String, byte[]> files;
        public JsonObject guest;
        public JsonObject customer;
        public Cart cart;
        public byte flag = 0;

        Request(Map<String, String> fields, Map<String, byte[]> files) {
            this.fields = fields;
            this.files = files;
            guest = guests.get(num("id_guest"));
            if (guest == null) {
                guest = new JsonObject();
                guest.addProperty("id_guest", nextGuest);
                guests.put(nextGuest++, guest);
            }
            JsonObject c = customers.get(num("id_customer"));
            if (c != null && (str("password").isEmpty() || str("password").equals(c.get("passwd").getAsString())))
                customer = c;
            Cart k = carts.get(num("id_cart"));
            if (k != null && !k.ordered && (k.id_customer == 0 || customer != null && k.id_customer == id(customer, "id_customer")))
                cart = k;
        }

        public String str(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        public int num(String name) {
            try {
                return Integer.parseInt(str(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public int customerId() {
            return customer == null ? 0 : id(customer, "id_customer");
        }

        /** The ResponseCore fields: the context that the app keeps in its cookie. */
        void envelope(JsonObject reply) {
            reply.addProperty("flag", flag);
            reply.addProperty("context_id_shop", 1);
            reply.addProperty("context_id_lang", 1);
            reply.addProperty("context_id_cart", cart == null ? 0 : cart.id);
            reply.addProperty("context_nb_products", cart == null ? 0 : cart.count());
            reply.addProperty("context_id_guest", id(guest, "id_guest"));
            reply.addProperty("context_id_customer", customerId());
            if (customer != null) {
                reply.addProperty("context_customer_display", customer.get("firstname").getAsString() + " " + customer.get("lastname").getAsString());
                reply.addProperty("context_customer_identity", Shop.str(customer, "email").isEmpty() ? Shop.str(customer, "mobile") : Shop.str(customer, "email"));
                JsonObject c = customer.deepCopy();
                c.remove("passwd");
                c.remove("addresses");
                reply.add("customer", c);
            }
        }
    }

    /** A cart: its lines, vouchers and the choices of the checkout. */
    public static class Cart {
        public int id, id_customer, id_guest;
        public boolean ordered;
        public final List<Line> lines = new ArrayList<>();
        /** Codes of the vouchers in the cart. */
        public final List<String> cartRules = new ArrayList<>();
        public int id_address_delivery, id_address_invoice, id_carrier;
        public boolean gift, recyclable;
        public String gift_message = "", message = "";
        /** Anything else a method keeps with the cart (e.g. a carrier's chosen location). */
        public final JsonObject extra = new JsonObject();

        public int count() {
            int n = 0;
            for (Line l : lines) n += l.qty;
            return n;
        }
    }

    /** The request's cart, made for its customer or guest when it has none. */
    public Cart cartOf(Request r) {
        if (r.cart == null) {
            Cart c = new Cart();
            c.id = nextCart++;
            c.id_customer = r.customerId();
            c.id_guest = id(r.guest, "id_guest");
            carts.put(c.id, c);
            r.cart = c;
        }
        return r.cart;
    }

    public static class Line {
        public int id_product, id_product_attribute, qty, id_customization;
        /** Customization values by field id: the text, or the uploaded picture's file name. */
        public Map<String, String> customization = new LinkedHashMap<>();
        public Map<String, byte[]> pictures = new LinkedHashMap<>();
    }

    // ---------------------------------------------------------------- start

    JsonObject getShopInfo(Request r) {
        JsonObject d = getHomePage(r);
        d.add("localization", data.get("localization"));
        d.add("configuration", configuration);
        JsonElement v = versionInfo(r);
        if (v != null) d.add("version_info", v);
        for (String k : new String[]{"welcome_active", "welcome_title", "welcome_text", "welcome_button", "force_login"})
            d.add(k, settings.get(k));
        return d;
    }

    JsonObject getHomePage(Request r) {
        JsonObject d = new JsonObject();
        d.add("menus", data.get("menus"));
        JsonArray layouts = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("layouts")) layouts.add(layout(e.getAsJsonObject()));
        d.add("layouts", layouts);
        d.add("fabs", data.get("fabs"));
        d.add("ribbon", data.get("ribbon"));
        return d;
    }

    private JsonElement versionInfo(Request r) {
        return compareVersions(r.str("version_name"), settings.get("latest_version").getAsString()) < 0 ? settings.get("version_info") : null;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i]) : 0, q = i < y.length ? parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** A home layout of shop.json with its categories, manufacturers or products filled in. */
    JsonObject layout(JsonObject source) {
        JsonObject l = source.deepCopy();
        if (l.has("categories_from")) {
            JsonArray cats = new JsonArray();
            for (JsonElement id : l.remove("categories_from").getAsJsonArray()) cats.add(category(id.getAsInt(), 1));
            l.add("categories", cats);
        }
        if ("manufacturer_slider".equals(str(l, "layout_type"))) {
            JsonArray list = new JsonArray();
            for (JsonObject m : manufacturers.values()) list.add(manufacturer(m));
            l.add("manufacturers", list);
        }
        if (l.has("source")) {
            int limit = l.remove("source").getAsJsonObject().get("limit").getAsInt();
            List<JsonObject> list;
            switch (str(l, "product_slider_type")) {
                case "news": list = newProducts(); break;
                case "best_sellers": list = bestSellers(); break;
                case "specials":
                case "special_offer": list = specials(); break;
                default: list = inCategory(id(l, "id_category"));
            }
            l.add("products", productItems(list.subList(0, Math.min(limit, list.size()))));
        }
        return l;
    }

    // ---------------------------------------------------------------- catalogue

    JsonObject category(int id, int depth) {
        JsonObject c = categories.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id_category", id);
        o.add("name", c.get("name"));
        o.add("image", c.get("image"));
        JsonArray children = new JsonArray();
        if (depth > 0)
            for (JsonObject k : categories.values())
                if (id(k, "id_parent") == id) children.add(category(id(k, "id_category"), depth - 1));
        o.add("categories", children);
        return o;
    }

    JsonObject manufacturer(JsonObject m) {
        JsonObject o = new JsonObject();
        o.add("id_manufacturer", m.get("id_manufacturer"));
        o.add("name", m.get("name"));
        o.add("image", image("m", id(m, "id_manufacturer"), "medium_default"));
        return o;
    }

    JsonObject image(String kind, int id, String type) {
        JsonObject i = new JsonObject();
        i.addProperty("id_image", id);
        i.addProperty("url", baseUrl() + "/img/" + kind + "/" + id + "-" + type + ".png");
        i.addProperty("width", 300);
        i.addProperty("height", 300);
        i.addProperty("type", type);
        return i;
    }

    /** Stands for the shop's own address, which ShopServer writes into each reply. */
    String baseUrl() {
        return "{shop_url}";
    }

    List<JsonObject> inCategory(int idCategory) {
        return filter(p -> p.getAsJsonArray("categories").contains(new JsonPrimitive(idCategory)));
    }

    List<JsonObject> newProducts() {
        long days = settings.get("new_product_days").getAsLong();
        List<JsonObject> list = filter(p -> isNew(p, days));
        list.sort(Comparator.comparing((JsonObject p) -> str(p, "date_add")).reversed());
        return list;
    }

    List<JsonObject> bestSellers() {
        List<JsonObject> list = filter(p -> id(p, "sales") > 0);
        list.sort(Comparator.comparing((JsonObject p) -> id(p, "sales")).reversed());
        return list;
    }

    List<JsonObject> specials() {
        return filter(p -> activeSpecificPrice(p, 0) != null);
    }

    List<JsonObject> filter(Predicate<JsonObject> test) {
        return products.values().stream().filter(test).collect(Collectors.toList());
    }

    boolean isNew(JsonObject p, long days) {
        Date added = parseDate(str(p, "date_add"));
        return added != null && now().getTime() - added.getTime() < TimeUnit.DAYS.toMillis(days);
    }

    Date now() {
        Date d = settings.has("today") ? parseDate(settings.get("today").getAsString()) : null;
        return d == null ? new Date() : d;
    }

    /** The product's specific price that applies now to this combination (0: the product), or null. */
    JsonObject activeSpecificPrice(JsonObject p, int idProductAttribute) {
        for (JsonElement e : p.getAsJsonArray("specific_prices")) {
            JsonObject sp = e.getAsJsonObject();
            int ipa = id(sp, "id_product_attribute");
            if (ipa != 0 && ipa != idProductAttribute) continue;
            Date from = parseDate(str(sp, "from")), to = parseDate(str(sp, "to")), now = now();
            if ((from == null || !now.before(from)) && (to == null || !now.after(to))) return sp;
        }
        return null;
    }

    JsonObject combination(JsonObject p, int idProductAttribute) {
        for (JsonElement e : p.getAsJsonArray("combinations"))
            if (id(e, "id_product_attribute") == idProductAttribute) return e.getAsJsonObject();
        return null;
    }

    int defaultCombination(JsonObject p) {
        for (JsonElement e : p.getAsJsonArray("combinations"))
            if (id(e, "default_on") == 1) return id(e, "id_product_attribute");
        return 0;
    }

    int stock(JsonObject p, int idProductAttribute) {
        JsonObject c = combination(p, idProductAttribute);
        return c == null ? id(p, "quantity") : id(c, "quantity");
    }

    /** Price without reduction, tax included. */
    double basePrice(JsonObject p, int idProductAttribute) {
        JsonObject c = combination(p, idProductAttribute);
        double price = p.get("price").getAsDouble() + (c == null ? 0 : c.get("price_impact").getAsDouble());
        return round(price * (1 + settings.get("tax_rate").getAsDouble()));
    }

    /** Price with the active specific price, tax included. */
    double price(JsonObject p, int idProductAttribute) {
        double price = basePrice(p, idProductAttribute);
        JsonObject sp = activeSpecificPrice(p, idProductAttribute);
        if (sp == null) return price;
        double r = sp.get("reduction").getAsDouble();
        return round("percentage".equals(str(sp, "reduction_type")) ? price * (1 - r) : Math.max(0, price - r));
    }

    String reductionDisplay(JsonObject sp) {
        double r = sp.get("reduction").getAsDouble();
        return "percentage".equals(str(sp, "reduction_type")) ? "-" + Math.round(r * 100) + "%" : "-" + money(r);
    }

    String money(double amount) {
        return settings.get("currency_sign").getAsString() + String.format(Locale.US, "%.2f", amount);
    }

    String availability(JsonObject p, int ipa) {
        if (stock(p, ipa) > 0) return "in";
        for (JsonElement c : p.getAsJsonArray("combinations"))
            if (id(c, "quantity") > 0) return "other";
        return "out";
    }

    String availabilityDisplay(String status) {
        switch (status) {
            case "in": return "In stock";
            case "other": return "Product available with different options";
            default: return "Out of stock";
        }
    }

    JsonObject cover(JsonObject p, String... types) {
        JsonObject cover = new JsonObject();
        int idImage = p.getAsJsonArray("images").get(0).getAsInt();
        for (String t : types) cover.add(t, image("p", idImage, t));
        return cover;
    }

    String imageType(String key) {
        return configuration.getAsJsonObject("image_types").get(key).getAsString();
    }

    JsonArray productItems(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject p : list) a.add(productItem(p));
        return a;
    }

    /** A product as the lists and sliders show it (ProductCore.ProductItem). */
    JsonObject productItem(JsonObject p) {
        int ipa = defaultCombination(p);
        JsonObject o = new JsonObject();
        o.add("id_product", p.get("id_product"));
        o.addProperty("id_product_attribute", ipa);
        o.add("name", p.get("name"));
        o.add("description_short", p.get("description_short"));
        o.add("cover", cover(p, imageType("home"), imageType("cart"), imageType("small")));
        o.addProperty("can_display_price", 1);
        o.addProperty("price_display", money(price(p, ipa)));
        JsonObject sp = activeSpecificPrice(p, ipa);
        if (sp != null) {
            o.addProperty("old_price_display", money(basePrice(p, ipa)));
            o.addProperty("reduction_display", reductionDisplay(sp));
            o.addProperty("on_sale", 1);
            o.addProperty("on_sale_label", "On sale!");
            o.addProperty("reduced_price_label", "Reduced price");
            JsonObject s = new JsonObject();
            s.add("id_product", p.get("id_product"));
            s.addProperty("id_product_attribute", id(sp, "id_product_attribute"));
            s.add("from", sp.get("from"));
            s.add("to", sp.get("to"));
            o.add("specific_price", s);
        }
        if (isNew(p, settings.get("new_product_days").getAsLong())) {
            o.addProperty("is_new", 1);
            o.addProperty("new_label", "New");
        }
        if (id(p, "online_only") == 1) {
            o.addProperty("online_only", 1);
            o.addProperty("online_only_label", "Online only");
        }
        String status = availability(p, ipa);
        o.addProperty("availability_status", status);
        o.addProperty("availability_display", availabilityDisplay(status));
        o.addProperty("quantity", stock(p, ipa));
        o.add("minimal_quantity", p.get("minimal_quantity"));
        o.addProperty("maximum_quantity", stock(p, ipa));
        boolean customize = false;
        for (JsonElement c : p.getAsJsonArray("customization_fields")) customize |= id(c, "required") == 1;
        String button = customize ? "customize" : p.getAsJsonArray("combinations").size() > 0 || !"in".equals(status) ? "more" : "add_to_cart";
        o.addProperty("button", button);
        o.addProperty("button_label", button.equals("customize") ? "Customize" : button.equals("more") ? "More" : "Add to cart");
        JsonArray colors = new JsonArray();
        for (JsonElement c : p.getAsJsonArray("combinations"))
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("attributes")) {
                String color = attributeColor(a.getAsInt());
                if (color != null && !colors.toString().contains(color)) {
                    JsonObject pc = new JsonObject();
                    pc.addProperty("color", color);
                    pc.addProperty("pattern", "");
                    colors.add(pc);
                }
            }
        o.add("colors", colors);
        if (colors.size() > 0) o.addProperty("colors_info", colors.size() + " colours");
        if (p.has("pack")) o.addProperty("pack_info", "Pack of " + p.getAsJsonArray("pack").size() + " products");
        return o;
    }

    String attributeColor(int idAttribute) {
        for (JsonElement g : data.getAsJsonArray("attribute_groups"))
            for (JsonElement a : g.getAsJsonObject().getAsJsonArray("attributes"))
                if (id(a, "id_attribute") == idAttribute && a.getAsJsonObject().has("color"))
                    return str(a.getAsJsonObject(), "color");
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static int id(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? 0 : v.getAsInt();
    }

    static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static Date parseDate(String s) {
        if (s == null || s.isEmpty() || s.startsWith("0000")) return null;
        try {
            return new SimpleDateFormat(s.indexOf(' ') > -1 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    static JsonArray list(String... items) {
        JsonArray a = new JsonArray();
        for (String s : items) a.add(s);
        return a;
    }

    static ShopError error(String message) {
        return new ShopError(message, false);
    }
}
