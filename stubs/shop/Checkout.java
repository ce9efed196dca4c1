// Stand-in for the shop's mobile web service: the Checkout methods (see ShopServer): the cart with its vouchers, the
// addresses and carriers steps, the summary, payment and orders, order history and detail, the customer's vouchers
// and the contact form. Data: shop.json "checkout" (settings), "carriers", "payment_modules", "order_states",
// "cart_rules" (in shop.cartRules), "contacts". Orders go into shop.orders; other state per Shop: Checkout.of(shop).
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import static shop.Shop.id;
import static shop.Shop.round;
import static shop.Shop.str;

public class Checkout {
    private static final Map<Shop, Checkout> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    final Shop shop;
    final JsonObject settings;
    /** Messages sent with the contact form: id_contact, id_customer, email_or_mobile, id_order, id_product, message, date_add. */
    public final List<JsonObject> contactMessages = new ArrayList<>();

    Checkout(Shop shop) {
        this.shop = shop;
        settings = shop.data.has("checkout") ? shop.data.getAsJsonObject("checkout") : new JsonObject();
    }

    public static Checkout of(Shop shop) {
        return ALL.get(shop);
    }

    static void register(Shop shop) {
        Checkout c = new Checkout(shop);
        ALL.put(shop, c);
        shop.methods.put("get_cart", r -> c.cartData(c.claim(r), false));
        shop.methods.put("delete_from_cart", c::deleteFromCart);
        shop.methods.put("add_discount", c::addDiscount);
        shop.methods.put("delete_discount", c::deleteDiscount);
        shop.methods.put("get_addresses", c::getAddresses);
        shop.methods.put("set_addresses", c::setAddresses);
        shop.methods.put("set_location", c::setLocation);
        shop.methods.put("get_cart_summary", c::getCartSummary);
        shop.methods.put("get_payment_methods", c::getPaymentMethods);
        shop.methods.put("check_free_order", c::checkFreeOrder);
        shop.methods.put("internal_payment", c::internalPayment);
        shop.methods.put("check_order_exists", c::checkOrderExists);
        shop.methods.put("get_customer_orders", r -> c.customerOrders(r, false));
        shop.methods.put("get_iprestapayment_orders", r -> c.customerOrders(r, true));
        shop.methods.put("get_order_detail", c::orderDetail);
        shop.methods.put("reorder", c::reorder);
        shop.methods.put("add_message_to_order", c::addMessageToOrder);
        shop.methods.put("get_customer_cart_rules", c::customerCartRules);
        shop.methods.put("get_contact", c::getContact);
        shop.methods.put("add_contact", c::addContact);
    }

    // ---------------------------------------------------------------- helpers

    private double num(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private JsonArray array(String key) {
        return shop.data.has(key) ? shop.data.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject data(String emptyMessage) {
        JsonObject d = new JsonObject();
        d.addProperty("empty_message", emptyMessage);
        d.add("translations", new JsonObject());
        return d;
    }

    private String nowText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(shop.now());
    }

    private static String dateDisplay(String value) {
        Date d = Shop.parseDate(value);
        return d == null ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(d);
    }

    private static JsonObject customer(Shop.Request r) {
        if (r.customer == null) throw Shop.error("You must be logged in.");
        return r.customer;
    }

    /** The request's cart, given to its customer when a guest's cart meets a login; the customer's last open cart
     *  when the request names none. */
    Shop.Request claim(Shop.Request r) {
        if (r.customer != null && r.cart != null && r.cart.id_customer == 0) r.cart.id_customer = r.customerId();
        if (r.customer != null && r.cart == null)
            for (Shop.Cart k : shop.carts.values())
                if (k.id_customer == r.customerId() && !k.ordered && !k.lines.isEmpty() && (r.cart == null || k.id > r.cart.id)) r.cart = k;
        return r;
    }

    private Shop.Cart nonEmptyCart(Shop.Request r) {
        claim(r);
        if (r.cart == null || r.cart.lines.isEmpty()) throw Shop.error(str(settings, "empty_cart"));
        return r.cart;
    }

    private JsonObject cartReply(Shop.Request r) {
        return shop.call("get_cart", r);
    }

    JsonObject product(Shop.Line l) {
        return shop.products.get(l.id_product);
    }

    int minimalQuantity(JsonObject p, int ipa) {
        JsonObject c = shop.combination(p, ipa);
        return c != null && c.has("minimal_quantity") ? id(c, "minimal_quantity") : Math.max(1, id(p, "minimal_quantity"));
    }

    /** "Size: S, Color: White" for a combination. */
    String attributes(JsonObject p, int ipa) {
        JsonObject c = shop.combination(p, ipa);
        if (c == null) return "";
        List<String> parts = new ArrayList<>();
        for (JsonElement a : c.getAsJsonArray("attributes"))
            for (JsonElement g : shop.data.getAsJsonArray("attribute_groups"))
                for (JsonElement v : g.getAsJsonObject().getAsJsonArray("attributes"))
                    if (id(v, "id_attribute") == a.getAsInt())
                        parts.add(str(g.getAsJsonObject(), "public_name") + ": " + str(v.getAsJsonObject(), "name"));
        return String.join(", ", parts);
    }

    JsonObject coverOf(JsonObject p, int ipa, String type) {
        JsonObject c = shop.combination(p, ipa);
        JsonArray images = c != null && c.has("images") && c.getAsJsonArray("images").size() > 0 ? c.getAsJsonArray("images") : p.getAsJsonArray("images");
        JsonObject cover = new JsonObject();
        cover.add(type, shop.image("p", images.get(0).getAsInt(), type));
        return cover;
    }

    boolean isVirtual(Shop.Cart cart) {
        for (Shop.Line l : cart.lines)
            if (id(product(l), "is_virtual") != 1) return false;
        return !cart.lines.isEmpty();
    }

    // ---------------------------------------------------------------- vouchers

    public JsonObject rule(String code) {
        for (JsonObject c : shop.cartRules)
            if (str(c, "code").equalsIgnoreCase(code)) return c;
        return null;
    }

    private int timesUsed(int idCustomer, String code) {
        int n = 0;
        for (JsonObject o : shop.orders)
            if (id(o, "id_customer") == idCustomer && o.has("cart_rules") && o.getAsJsonArray("cart_rules").toString().contains("\"" + code + "\""))
                n++;
        return n;
    }

    private boolean current(JsonObject rule) {
        Date from = Shop.parseDate(str(rule, "date_from")), to = Shop.parseDate(str(rule, "date_to")), now = shop.now();
        return (from == null || !now.before(from)) && (to == null || !now.after(to));
    }

    private double productsTotal(Shop.Cart cart) {
        double t = 0;
        for (Shop.Line l : cart.lines) t += round(Products.unitPrice(shop, product(l), l.id_product_attribute, l.qty) * l.qty);
        return round(t);
    }

    /** Why the voucher cannot go into this cart of this customer, or null when it can. */
    String refusal(JsonObject rule, Shop.Cart cart, int idCustomer) {
        if (rule == null) return "This voucher does not exist.";
        String code = str(rule, "code");
        if (id(rule, "id_customer") != 0 && id(rule, "id_customer") != idCustomer) return "You cannot use this voucher.";
        Date from = Shop.parseDate(str(rule, "date_from"));
        if (from != null && shop.now().before(from)) return "This voucher is not valid yet.";
        if (!current(rule)) return "This voucher has expired.";
        if (id(rule, "quantity") <= 0) return "This voucher has already been used.";
        if (cart.cartRules.contains(code)) return "This voucher is already in your cart.";
        if (idCustomer > 0 && id(rule, "quantity_per_user") > 0 && timesUsed(idCustomer, code) >= id(rule, "quantity_per_user"))
            return "You have already used this voucher.";
        if (productsTotal(cart) < num(rule, "minimum_amount"))
            return "The minimum amount to benefit from this voucher is " + shop.money(num(rule, "minimum_amount")) + ".";
        return null;
    }

    /** Takes out of the cart the vouchers that no longer apply to it (e.g. the total fell below their minimum). */
    private void dropInvalidRules(Shop.Cart cart, JsonArray warnings) {
        for (int i = cart.cartRules.size() - 1; i >= 0; i--) {
            String code = cart.cartRules.remove(i);
            String why = refusal(rule(code), cart, cart.id_customer);
            if (why == null) cart.cartRules.add(i, code);
            else warnings.add("The voucher " + code + " has been removed from your cart: " + why);
        }
    }

    JsonObject addDiscount(Shop.Request r) {
        claim(r);
        Shop.Cart cart = r.cart == null || r.cart.lines.isEmpty() ? null : r.cart;
        String code = r.str("discount_name").trim();
        if (code.isEmpty()) throw Shop.error("You must enter a voucher code.");
        if (cart == null) throw Shop.error("Your cart is empty: add a product before using a voucher.");
        JsonObject rule = rule(code);
        String why = refusal(rule, cart, r.customerId());
        if (why != null) throw Shop.error(why);
        cart.cartRules.add(str(rule, "code"));
        return cartReply(r);
    }

    JsonObject deleteDiscount(Shop.Request r) {
        claim(r);
        int idRule = r.num("deleteDiscount");
        if (r.cart != null)
            for (String code : new ArrayList<>(r.cart.cartRules)) {
                JsonObject rule = rule(code);
                if (rule != null && id(rule, "id_cart_rule") == idRule) r.cart.cartRules.remove(code);
            }
        return cartReply(r);
    }

    JsonObject deleteFromCart(Shop.Request r) {
        claim(r);
        if (r.cart != null)
            r.cart.lines.removeIf(l -> l.id_product == r.num("id_product") && l.id_product_attribute == r.num("id_product_attribute")
                    && l.id_customization == r.num("id_customization"));
        return cartReply(r);
    }

    // ---------------------------------------------------------------- carriers

    JsonObject carrier(int idCarrier) {
        for (JsonElement e : array("carriers"))
            if (id(e, "id_carrier") == idCarrier) return e.getAsJsonObject();
        return null;
    }

    boolean serves(JsonObject carrier, JsonObject address) {
        JsonArray states = carrier.getAsJsonArray("id_states");
        if (states == null || states.size() == 0) return true;
        for (JsonElement s : states)
            if (address != null && s.getAsInt() == id(address, "id_state")) return true;
        return false;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A carrier's price for the cart sent to the address: {price} or {error} (a location still to pick, too far). */
    JsonObject shipping(Shop.Cart cart, JsonObject carrier, JsonObject address, Totals t) {
        JsonObject s = new JsonObject();
        double km = 0;
        if (id(carrier, "need_location") == 1) {
            JsonObject loc = cart.extra.has("location_" + id(carrier, "id_carrier")) ? cart.extra.getAsJsonObject("location_" + id(carrier, "id_carrier")) : null;
            if (loc == null) {
                s.addProperty("error", "Please pick the delivery point on the map first.");
                return s;
            }
            JsonObject origin = carrier.getAsJsonObject("origin");
            km = distanceKm(num(origin, "lat"), num(origin, "lng"), num(loc, "lat"), num(loc, "lng"));
            if (km > num(carrier, "max_km")) {
                s.addProperty("error", String.format(Locale.US, "The delivery point is %.1f km away: %s delivers up to %d km.", km, str(carrier, "name"), id(carrier, "max_km")));
                return s;
            }
        }
        double freeOver = num(settings, "free_shipping_over");
        if (t.freeShipping || freeOver > 0 && t.products - t.discounts >= freeOver) {
            s.addProperty("price", 0.0);
            return s;
        }
        JsonObject statePrices = carrier.getAsJsonObject("state_prices");
        String state = address == null ? "" : String.valueOf(id(address, "id_state"));
        double price = statePrices != null && statePrices.has(state) ? num(statePrices, state) : num(carrier, "price");
        s.addProperty("price", round(price + num(carrier, "per_kg") * t.weight + num(carrier, "per_km") * km));
        return s;
    }

    String priceDisplay(JsonObject ship, JsonObject carrier) {
        if (!ship.has("price")) return str(carrier, "uncalculated_price_text");
        return ship.get("price").getAsDouble() == 0 ? "Free shipping" : shop.money(ship.get("price").getAsDouble());
    }

    /** A carrier as the app reads it (CarrierCore.Carrier). */
    JsonObject carrierRow(Shop.Cart cart, JsonObject carrier, JsonObject address, Totals t, boolean selected) {
        JsonObject ship = shipping(cart, carrier, address, t);
        JsonObject o = new JsonObject();
        int idCarrier = id(carrier, "id_carrier");
        o.addProperty("id_carrier", idCarrier);
        o.addProperty("key", idCarrier + ",");
        for (String k : new String[]{"name", "delay", "description", "need_location", "pick_location_text", "uncalculated_price_text"})
            if (carrier.has(k)) o.add(k, carrier.get(k));
        o.addProperty("img", shop.baseUrl() + "/img/s/" + idCarrier + ".png");
        o.addProperty("shipping_display", priceDisplay(ship, carrier));
        if (ship.has("error")) o.add("error", ship.get("error"));
        o.addProperty("is_selected", selected ? 1 : 0);
        return o;
    }

    List<JsonObject> carriersFor(JsonObject address) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array("carriers"))
            if (serves(e.getAsJsonObject(), address)) list.add(e.getAsJsonObject());
        return list;
    }

    // ---------------------------------------------------------------- totals

    /** The figures of a cart. */
    class Totals {
        double products, saved, weight, discounts, shipping, wrapping, total, tax;
        boolean freeShipping;
        /** The vouchers that apply: rule and the amount it takes off. */
        final Map<JsonObject, Double> rules = new LinkedHashMap<>();
        JsonObject carrier, ship;
    }

    Totals totals(Shop.Cart cart, JsonObject customer) {
        Totals t = new Totals();
        for (Shop.Line l : cart.lines) {
            JsonObject p = product(l);
            double price = Products.unitPrice(shop, p, l.id_product_attribute, l.qty);
            t.products += round(price * l.qty);
            t.saved += round((shop.basePrice(p, l.id_product_attribute) - price) * l.qty);
            t.weight += num(p, "weight") * l.qty;
        }
        t.products = round(t.products);
        double left = t.products;
        for (String code : cart.cartRules) {
            JsonObject rule = rule(code);
            if (rule == null) continue;
            double amount = round(t.products * num(rule, "reduction_percent") / 100) + num(rule, "reduction_amount");
            amount = round(Math.min(amount, left));
            left -= amount;
            t.freeShipping |= id(rule, "free_shipping") == 1;
            t.rules.put(rule, amount);
        }
        t.discounts = round(t.products - left);
        if (cart.id_carrier > 0 && !isVirtual(cart)) {
            t.carrier = carrier(cart.id_carrier);
            JsonObject address = customer == null ? null : Account.address(customer, cart.id_address_delivery);
            t.ship = shipping(cart, t.carrier, address, t);
            t.shipping = t.ship.has("price") ? t.ship.get("price").getAsDouble() : 0;
        }
        t.wrapping = cart.gift ? num(settings, "gift_wrapping_price") : 0;
        t.total = round(left + t.shipping + t.wrapping);
        t.tax = round(t.total - t.total / (1 + shop.settings.get("tax_rate").getAsDouble()));
        return t;
    }

    private void total(JsonObject d, String key, String label, String display) {
        d.addProperty(key + "_label", label);
        d.addProperty(key + "_display", display);
    }

    // ---------------------------------------------------------------- the cart

    /** A cart line as the app reads it (ProductCore.CartProduct), without its customization. */
    JsonObject productRow(Shop.Line l, int qty) {
        JsonObject p = product(l);
        int ipa = l.id_product_attribute;
        double price = Products.unitPrice(shop, p, ipa, qty);
        int stock = shop.stock(p, ipa), minimal = minimalQuantity(p, ipa);
        JsonObject o = new JsonObject();
        o.addProperty("id_product", l.id_product);
        o.addProperty("id_product_attribute", ipa);
        o.addProperty("id_customization", 0);
        o.addProperty("id_address_delivery", 0);
        o.add("name", p.get("name"));
        JsonObject c = shop.combination(p, ipa);
        o.addProperty("reference", c != null && c.has("reference") ? str(c, "reference") : str(p, "reference"));
        o.addProperty("attributes", attributes(p, ipa));
        o.addProperty("availability_status", stock >= qty || id(p, "allow_oosp") == 1 ? "in" : "out");
        o.addProperty("availability_display", stock >= qty || id(p, "allow_oosp") == 1 ? "In stock" : stock <= 0 ? "Out of stock" : "Only " + stock + " left");
        o.addProperty("price_display", shop.money(price));
        JsonObject sp = shop.activeSpecificPrice(p, ipa);
        if (sp != null) {
            o.addProperty("price_display_is_special", 1);
            o.addProperty("old_price_display", shop.money(shop.basePrice(p, ipa)));
            o.addProperty("reduction_display", shop.reductionDisplay(sp));
        }
        o.addProperty("total_display", shop.money(round(price * qty)));
        o.addProperty("quantity", qty);
        o.addProperty("minimal_quantity", minimal);
        o.addProperty("quantity_reducible", l.qty > minimal ? 1 : 0);
        o.addProperty("deletable", 1);
        o.add("cover", coverOf(p, ipa, shop.imageType("small")));
        return o;
    }

    /** The customization row that follows its product row: the texts and pictures of the customized units. */
    JsonObject customizationRow(Shop.Line l) {
        JsonObject o = productRow(l, l.qty);
        o.addProperty("id_customization", l.id_customization);
        JsonArray text = new JsonArray(), picture = new JsonArray();
        for (JsonElement e : product(l).getAsJsonArray("customization_fields")) {
            JsonObject field = e.getAsJsonObject();
            String fid = str(field, "id_customization_field");
            if (!l.customization.containsKey(fid)) continue;
            JsonObject f = new JsonObject();
            f.addProperty("id_customization_field", id(field, "id_customization_field"));
            f.addProperty("type", id(field, "type"));
            f.add("name", field.get("name"));
            if (id(field, "type") == 1) {
                f.addProperty("value", l.customization.get(fid));
                text.add(f);
            } else {
                f.addProperty("url", shop.baseUrl() + "/img/upload/" + l.customization.get(fid));
                picture.add(f);
            }
        }
        o.add("text", text);
        o.add("picture", picture);
        return o;
    }

    /** GetCartData of the request's cart: the cart screen (summary=false) or the summary of the checkout. */
    JsonObject cartData(Shop.Request r, boolean summary) {
        Shop.Cart cart = r.cart;
        JsonObject d = data("");
        JsonArray products = new JsonArray(), warnings = new JsonArray();
        d.add("products", products);
        d.add("warnings", warnings);
        d.addProperty("voucherAllowed", id(settings, "vouchers_enabled"));
        d.addProperty("voucher_position", id(settings, "voucher_position"));
        d.addProperty("cover_clickable", 1);
        if (cart == null || cart.lines.isEmpty()) {
            warnings.add(str(settings, "empty_cart"));
            return d;
        }
        dropInvalidRules(cart, warnings);
        boolean blocking = false;
        // plain lines in their place; the customized lines of a product after one product row
        Map<String, List<Shop.Line>> customized = new LinkedHashMap<>();
        List<Object> order = new ArrayList<>();
        for (Shop.Line l : cart.lines) {
            if (l.id_customization == 0) {
                order.add(l);
                continue;
            }
            String key = l.id_product + "-" + l.id_product_attribute;
            if (!customized.containsKey(key)) {
                customized.put(key, new ArrayList<>());
                order.add(key);
            }
            customized.get(key).add(l);
        }
        for (Object item : order) {
            if (item instanceof Shop.Line) {
                products.add(productRow((Shop.Line) item, ((Shop.Line) item).qty));
            } else {
                List<Shop.Line> lines = customized.get(item);
                int qty = 0;
                for (Shop.Line l : lines) qty += l.qty;
                JsonObject row = productRow(lines.get(0), qty);
                row.addProperty("quantity_reducible", 0);
                products.add(row);
                for (Shop.Line l : lines) products.add(customizationRow(l));
            }
        }
        for (Shop.Line l : cart.lines) {
            JsonObject p = product(l);
            int inCart = 0;
            for (Shop.Line k : cart.lines)
                if (k.id_product == l.id_product && k.id_product_attribute == l.id_product_attribute) inCart += k.qty;
            if (inCart > shop.stock(p, l.id_product_attribute) && id(p, "allow_oosp") != 1) {
                String w = "There are not enough products in stock for " + str(p, "name") + ".";
                if (!warnings.contains(new com.google.gson.JsonPrimitive(w))) warnings.add(w);
                blocking = true;
            }
        }
        Totals t = totals(cart, r.customer);
        double minimum = num(settings, "minimum_order");
        if (t.products < minimum) {
            warnings.add("A minimum shopping cart total of " + shop.money(minimum) + " (tax incl.) is required to validate your order. Current total: "
                    + shop.money(t.products) + ".");
            blocking = true;
        }
        d.addProperty("hasWarning", blocking);
        JsonArray gifts = new JsonArray(), discounts = new JsonArray(), offers = new JsonArray();
        for (Map.Entry<JsonObject, Double> e : t.rules.entrySet()) {
            JsonObject rule = e.getKey();
            JsonObject o = new JsonObject();
            o.add("id_cart_rule", rule.get("id_cart_rule"));
            o.add("code", rule.get("code"));
            o.add("name", rule.get("name"));
            o.addProperty("price_display", e.getValue() > 0 ? "-" + shop.money(e.getValue()) : id(rule, "free_shipping") == 1 ? "Free shipping" : "");
            o.addProperty("deletable", 1);
            discounts.add(o);
            JsonObject gift = id(rule, "gift_product") > 0 ? shop.products.get(id(rule, "gift_product")) : null;
            if (gift != null) {
                Shop.Line l = new Shop.Line();
                l.id_product = id(gift, "id_product");
                l.id_product_attribute = id(rule, "gift_product_attribute");
                l.qty = 1;
                JsonObject row = productRow(l, 1);
                row.addProperty("price_display", "Gift!");
                row.addProperty("total_display", "Gift!");
                row.remove("old_price_display");
                row.remove("reduction_display");
                row.addProperty("deletable", 0);
                row.addProperty("quantity_reducible", 0);
                gifts.add(row);
            }
        }
        for (JsonObject rule : shop.cartRules)
            if (id(rule, "highlight") == 1 && id(rule, "quantity") > 0 && current(rule) && !cart.cartRules.contains(str(rule, "code"))
                    && (id(rule, "id_customer") == 0 || id(rule, "id_customer") == r.customerId())) {
                JsonObject o = new JsonObject();
                o.add("id_cart_rule", rule.get("id_cart_rule"));
                o.add("code", rule.get("code"));
                o.addProperty("name", str(rule, "code") + " - " + str(rule, "name"));
                offers.add(o);
            }
        d.add("gifts", gifts);
        d.add("discounts", discounts);
        d.add("displayVouchers", offers);
        total(d, "total_products", "Total products", shop.money(t.products));
        total(d, "total_discounts", "Total vouchers", t.discounts > 0 ? "-" + shop.money(t.discounts) : "");
        total(d, "total_wrapping", "Total gift wrapping", t.wrapping > 0 ? shop.money(t.wrapping) : "");
        String shipping = "";
        if (t.carrier != null) shipping = t.ship.has("price") ? (t.shipping == 0 ? "Free shipping" : shop.money(t.shipping)) : str(t.carrier, "uncalculated_price_text");
        total(d, "total_shipping", "Total shipping", shipping);
        total(d, "total_profit", "You save", t.saved + t.discounts > 0 ? shop.money(round(t.saved + t.discounts)) : "");
        total(d, "sub_total", "Total (tax excl.)", shop.money(round(t.total - t.tax)));
        total(d, "total_tax", "Tax", shop.money(t.tax));
        total(d, "total_price", "Total", shop.money(t.total));
        if (summary) {
            JsonObject customer = customer(r);
            JsonArray titles = settings.getAsJsonArray("address_titles");
            JsonObject delivery = Account.address(customer, cart.id_address_delivery), invoice = Account.address(customer, cart.id_address_invoice);
            d.addProperty("delivery_title", titles.get(0).getAsString());
            d.addProperty("delivery_display", delivery == null ? "" : Account.display(shop, delivery));
            d.addProperty("invoice_title", titles.get(1).getAsString());
            d.addProperty("invoice_display", invoice == null ? "" : Account.display(shop, invoice));
            if (t.carrier != null) d.add("carrier", carrierRow(cart, t.carrier, delivery, t, true));
        }
        return d;
    }

    // ---------------------------------------------------------------- addresses and carriers steps

    JsonObject getAddresses(Shop.Request r) {
        JsonObject customer = customer(r);
        Shop.Cart cart = nonEmptyCart(r);
        if (r.fields.containsKey("allow_seperated_package")) cart.extra.addProperty("allow_seperated_package", r.num("allow_seperated_package"));
        JsonObject d = Account.addressesData(shop, customer);
        JsonArray addresses = d.getAsJsonArray("addresses");
        for (JsonElement e : addresses) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("selected_for_delivery", id(a, "id_address") == cart.id_address_delivery ? 1 : 0);
            a.addProperty("selected_for_invoice", id(a, "id_address") == cart.id_address_invoice ? 1 : 0);
        }
        d.add("address_titles", settings.get("address_titles"));
        d.addProperty("id_address_delivery_label", "Choose a delivery address:");
        d.addProperty("id_address_invoice_label", "Choose a billing address:");
        d.addProperty("can_display_same", 1);
        d.addProperty("remove_invoice_address", 0);
        d.addProperty("virtual_cart", isVirtual(cart) ? 1 : 0);
        d.addProperty("oldMessage", cart.message);
        d.addProperty("empty_message", "You have no address yet: add the address your order is to be delivered to.");
        d.add("translations", new JsonObject());
        return d;
    }

    /** SetAddressesData for the cart: the carriers that serve its delivery address and the shipping options. */
    JsonObject carriersData(Shop.Request r) {
        Shop.Cart cart = r.cart;
        JsonObject address = Account.address(r.customer, cart.id_address_delivery);
        Totals t = totals(cart, r.customer);
        List<JsonObject> list = carriersFor(address);
        boolean keep = false;
        for (JsonObject c : list) keep |= id(c, "id_carrier") == cart.id_carrier;
        if (!keep) cart.id_carrier = list.isEmpty() ? 0 : id(list.get(0), "id_carrier");
        JsonObject d = data("");
        JsonArray carriers = new JsonArray();
        for (JsonObject c : list) carriers.add(carrierRow(cart, c, address, t, id(c, "id_carrier") == cart.id_carrier));
        d.add("carriers", carriers);
        d.addProperty("virtual_cart", isVirtual(cart) ? 1 : 0);
        d.addProperty("recyclablePackAllowed", id(settings, "recyclable_pack_allowed"));
        d.addProperty("recyclable", cart.recyclable ? 1 : 0);
        d.addProperty("giftAllowed", id(settings, "gift_allowed"));
        d.addProperty("gift_price_display", "(+" + shop.money(num(settings, "gift_wrapping_price")) + ")");
        d.addProperty("gift", cart.gift ? 1 : 0);
        d.addProperty("gift_message", cart.gift_message);
        d.addProperty("can_display_cgv", 1);
        d.add("cgv_display", settings.get("cgv"));
        d.add("cgv_warning", settings.get("cgv_warning"));
        return d;
    }

    JsonObject setAddresses(Shop.Request r) {
        JsonObject customer = customer(r);
        Shop.Cart cart = nonEmptyCart(r);
        JsonObject delivery = Account.address(customer, r.num("id_address_delivery"));
        if (delivery == null || id(delivery, "deleted") == 1) throw Shop.error("Please choose a delivery address.");
        JsonObject invoice = r.num("same") == 1 ? delivery : Account.address(customer, r.num("id_address_invoice"));
        if (invoice == null || id(invoice, "deleted") == 1) throw Shop.error("Please choose a billing address.");
        if (r.str("message").length() > 1000) throw Shop.error("The message is too long.");
        cart.id_address_delivery = id(delivery, "id_address");
        cart.id_address_invoice = id(invoice, "id_address");
        cart.message = r.str("message").trim();
        if (isVirtual(cart)) {
            r.flag = 1;
            return cartData(r, true);
        }
        return carriersData(r);
    }

    JsonObject setLocation(Shop.Request r) {
        customer(r);
        Shop.Cart cart = nonEmptyCart(r);
        JsonObject carrier = carrier(r.num("id_carrier"));
        JsonObject address = Account.address(r.customer, cart.id_address_delivery);
        if (carrier == null || !serves(carrier, address) || id(carrier, "need_location") != 1)
            throw Shop.error("This carrier does not deliver to a chosen point.");
        double lat, lng;
        try {
            lat = Double.parseDouble(r.str("lat"));
            lng = Double.parseDouble(r.str("lng"));
        } catch (NumberFormatException e) {
            throw Shop.error("The chosen point is not valid.");
        }
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", lat);
        loc.addProperty("lng", lng);
        cart.extra.add("location_" + id(carrier, "id_carrier"), loc);
        JsonObject d = data("");
        JsonArray carriers = new JsonArray();
        carriers.add(carrierRow(cart, carrier, address, totals(cart, r.customer), id(carrier, "id_carrier") == cart.id_carrier));
        d.add("carriers", carriers);
        return d;
    }

    /** Checks that the cart is ready to be paid: addresses and a carrier that can deliver. */
    private void checkReady(Shop.Request r) {
        Shop.Cart cart = r.cart;
        JsonObject address = Account.address(r.customer, cart.id_address_delivery);
        if (address == null) throw Shop.error("Please choose a delivery address.");
        if (isVirtual(cart)) return;
        JsonObject carrier = carrier(cart.id_carrier);
        if (carrier == null || !serves(carrier, address)) throw Shop.error("Please choose a carrier.");
        JsonObject ship = shipping(cart, carrier, address, totals(cart, r.customer));
        if (ship.has("error")) throw Shop.error(str(ship, "error"));
    }

    JsonObject getCartSummary(Shop.Request r) {
        customer(r);
        Shop.Cart cart = nonEmptyCart(r);
        if (r.fields.containsKey("delivery_option")) cart.id_carrier = Shop.parseInt(r.str("delivery_option").replace(",", ""));
        if (r.fields.containsKey("recyclable")) cart.recyclable = r.num("recyclable") == 1;
        if (r.fields.containsKey("gift")) cart.gift = r.num("gift") == 1 && id(settings, "gift_allowed") == 1;
        cart.gift_message = cart.gift ? r.str("gift_message").trim() : "";
        checkReady(r);
        r.flag = 1;
        return cartData(r, true);
    }

    // ---------------------------------------------------------------- payment

    JsonObject module(String name) {
        for (JsonElement e : array("payment_modules"))
            if (str(e.getAsJsonObject(), "module").equals(name)) return e.getAsJsonObject();
        return null;
    }

    String paymentUrl(JsonObject module, int idCart, String back) {
        try {
            return shop.baseUrl() + "/payment/" + str(module, "module") + "?id_cart=" + idCart + "&back=" + URLEncoder.encode(back, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    JsonObject getPaymentMethods(Shop.Request r) {
        customer(r);
        Shop.Cart cart = nonEmptyCart(r);
        if (r.fields.containsKey("delivery_option")) cart.id_carrier = Shop.parseInt(r.str("delivery_option").replace(",", ""));
        checkReady(r);
        Totals t = totals(cart, r.customer);
        JsonObject d = data("");
        JsonArray payments = new JsonArray();
        if (t.total == 0) {
            JsonObject free = new JsonObject();
            free.addProperty("module", "free_order");
            free.addProperty("text", "Confirm my free order");
            free.addProperty("free", 1);
            payments.add(free);
        } else
            for (JsonElement e : array("payment_modules")) {
                JsonObject m = e.getAsJsonObject();
                if (m.has("max_amount") && t.total > num(m, "max_amount")) continue;
                JsonObject o = new JsonObject();
                for (String k : new String[]{"module", "text", "description", "button", "internal"}) if (m.has(k)) o.add(k, m.get(k));
                o.addProperty("img", shop.baseUrl() + "/img/pay/" + str(m, "module") + ".png");
                if (id(m, "internal") != 1) o.addProperty("url", paymentUrl(m, cart.id, r.str("back_to_app_action")));
                payments.add(o);
            }
        d.add("payments", payments);
        d.addProperty("payment_type", id(settings, "payment_type"));
        d.addProperty("payment_top", "Total to pay: " + shop.money(t.total));
        return d;
    }

    private static String reference(int idOrder) {
        Random random = new Random(idOrder * 7919L);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 9; i++) b.append((char) ('A' + random.nextInt(26)));
        return b.toString();
    }

    private JsonObject historyRow(String state) {
        JsonObject h = new JsonObject();
        h.addProperty("state", state);
        h.addProperty("date_add", nowText());
        return h;
    }

    /** Makes the order of the cart (paid with the module, in the state), uses up its stock and vouchers, and marks
     *  the cart ordered; returns the order. */
    JsonObject createOrder(Shop.Cart cart, String payment, String moduleName, String state) {
        JsonObject customer = shop.customers.get(cart.id_customer);
        if (customer == null) throw Shop.error("You must be logged in.");
        for (Shop.Line l : cart.lines) {
            JsonObject p = product(l);
            int inCart = 0;
            for (Shop.Line k : cart.lines)
                if (k.id_product == l.id_product && k.id_product_attribute == l.id_product_attribute) inCart += k.qty;
            if (inCart > shop.stock(p, l.id_product_attribute) && id(p, "allow_oosp") != 1)
                throw Shop.error("There are not enough products in stock for " + str(p, "name") + ".");
        }
        Totals t = totals(cart, customer);
        JsonObject o = new JsonObject();
        int idOrder = shop.nextOrder++;
        o.addProperty("id_order", idOrder);
        o.addProperty("reference", reference(idOrder));
        o.addProperty("id_customer", cart.id_customer);
        o.addProperty("id_cart", cart.id);
        o.addProperty("date_add", nowText());
        o.addProperty("state", state);
        o.addProperty("payment", payment);
        o.addProperty("module", moduleName);
        o.addProperty("id_carrier", t.carrier == null ? 0 : cart.id_carrier);
        o.addProperty("carrier", t.carrier == null ? "" : str(t.carrier, "name"));
        o.addProperty("id_address_delivery", cart.id_address_delivery);
        o.addProperty("id_address_invoice", cart.id_address_invoice);
        JsonObject delivery = Account.address(customer, cart.id_address_delivery), invoice = Account.address(customer, cart.id_address_invoice);
        o.addProperty("address_delivery", delivery == null ? "" : Account.display(shop, delivery));
        o.addProperty("address_invoice", invoice == null ? "" : Account.display(shop, invoice));
        o.addProperty("total_products", t.products);
        o.addProperty("total_shipping", t.shipping);
        o.addProperty("total_discounts", t.discounts);
        o.addProperty("total_wrapping", t.wrapping);
        o.addProperty("total_paid", t.total);
        o.addProperty("weight", round(t.weight));
        o.addProperty("gift", cart.gift ? 1 : 0);
        o.addProperty("gift_message", cart.gift_message);
        o.addProperty("recyclable", cart.recyclable ? 1 : 0);
        JsonArray lines = new JsonArray();
        for (Shop.Line l : cart.lines) {
            JsonObject p = product(l);
            double price = Products.unitPrice(shop, p, l.id_product_attribute, l.qty);
            JsonObject line = new JsonObject();
            line.addProperty("id_product", l.id_product);
            line.addProperty("id_product_attribute", l.id_product_attribute);
            line.add("name", p.get("name"));
            line.addProperty("attributes", attributes(p, l.id_product_attribute));
            line.addProperty("qty", l.qty);
            line.addProperty("unit_price", price);
            line.addProperty("total", round(price * l.qty));
            if (l.id_customization > 0) {
                JsonObject values = new JsonObject();
                for (Map.Entry<String, String> e : l.customization.entrySet()) values.addProperty(e.getKey(), e.getValue());
                line.addProperty("id_customization", l.id_customization);
                line.add("customization", values);
            }
            lines.add(line);
            JsonObject c = shop.combination(p, l.id_product_attribute);
            JsonObject stock = c == null ? p : c;
            stock.addProperty("quantity", id(stock, "quantity") - l.qty);
            p.addProperty("sales", id(p, "sales") + l.qty);
        }
        o.add("lines", lines);
        JsonArray rules = new JsonArray(), discounts = new JsonArray();
        for (Map.Entry<JsonObject, Double> e : t.rules.entrySet()) {
            JsonObject rule = e.getKey();
            rules.add(str(rule, "code"));
            rule.addProperty("quantity", id(rule, "quantity") - 1);
            JsonObject row = new JsonObject();
            row.add("name", rule.get("name"));
            row.addProperty("value", e.getValue() > 0 ? "-" + shop.money(e.getValue()) : "Free shipping");
            discounts.add(row);
        }
        o.add("cart_rules", rules);
        o.add("discounts", discounts);
        JsonArray history = new JsonArray();
        history.add(historyRow(state));
        o.add("history", history);
        JsonArray messages = new JsonArray();
        if (!cart.message.isEmpty()) messages.add(message(customer, cart.message, 0));
        o.add("messages", messages);
        shop.orders.add(o);
        cart.ordered = true;
        return o;
    }

    /** The customer's fresh cart after an order. */
    private Shop.Cart newCart(Shop.Cart old) {
        Shop.Cart c = new Shop.Cart();
        c.id = shop.nextCart++;
        c.id_customer = old.id_customer;
        c.id_guest = old.id_guest;
        shop.carts.put(c.id, c);
        return c;
    }

    private JsonObject orderPlaced(Shop.Request r, JsonObject order, String extra) {
        r.cart = newCart(r.cart);
        JsonObject d = data("");
        d.addProperty("message", "Your order on " + shop.settings.get("shop_name").getAsString() + " is complete. Reference: "
                + str(order, "reference") + ", total " + shop.money(num(order, "total_paid")) + "." + extra);
        return d;
    }

    JsonObject checkFreeOrder(Shop.Request r) {
        customer(r);
        Shop.Cart cart = nonEmptyCart(r);
        checkReady(r);
        if (totals(cart, r.customer).total != 0) throw Shop.error("This order is not free: please choose a payment method.");
        return orderPlaced(r, createOrder(cart, "Free order", "free_order", "Payment accepted"), "");
    }

    JsonObject internalPayment(Shop.Request r) {
        customer(r);
        Shop.Cart cart = nonEmptyCart(r);
        JsonObject m = module(r.str("module_name"));
        if (m == null || id(m, "internal") != 1) throw Shop.error("This payment method is not available.");
        checkReady(r);
        Totals t = totals(cart, r.customer);
        if (t.total == 0) throw Shop.error("This order is free: no payment is needed.");
        if (m.has("max_amount") && t.total > num(m, "max_amount"))
            throw Shop.error(str(m, "text") + " is only available for orders up to " + shop.money(num(m, "max_amount")) + ".");
        return orderPlaced(r, createOrder(cart, str(m, "text"), str(m, "module"), str(m, "order_state")), "");
    }

    /** Places the order of the cart (addresses and carrier chosen) paid with the module, as its payment would. */
    public JsonObject placeOrder(Shop.Cart cart, String moduleName) {
        JsonObject m = module(moduleName);
        JsonObject order = createOrder(cart, str(m, "text"), moduleName, str(m, "order_state"));
        newCart(cart);
        return order;
    }

    /** What the bank's page does once the card is paid: the order of the payment page's cart (url of
     *  get_payment_methods). Returns the order. */
    public JsonObject confirmGatewayPayment(String url) {
        Map<String, String> q = new LinkedHashMap<>();
        try {
            for (String pair : url.substring(url.indexOf('?') + 1).split("&"))
                q.put(pair.split("=")[0], pair.contains("=") ? URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8") : "");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String name = url.replaceAll("^.*/payment/([^?]+).*$", "$1");
        JsonObject m = module(name);
        Shop.Cart cart = shop.carts.get(Shop.parseInt(q.getOrDefault("id_cart", "0")));
        if (m == null || cart == null || cart.ordered) throw Shop.error("This payment is not valid.");
        synchronized (shop) {
            return placeOrder(cart, name);
        }
    }

    /** The app reads `exists` at the reply's top level (OrderStep5Activity.OrderExistsResponse): it goes in
     *  data.top_level, whose fields ShopServer is to lift there. */
    JsonObject checkOrderExists(Shop.Request r) {
        int idCart = r.num("id_cart");
        int exists = 0;
        for (JsonObject o : shop.orders)
            if (id(o, "id_cart") == idCart && id(o, "id_customer") == r.customerId()) exists = 1;
        JsonObject d = data("");
        d.addProperty("exists", exists);
        JsonObject top = new JsonObject();
        top.addProperty("exists", exists);
        d.add("top_level", top);
        return d;
    }

    // ---------------------------------------------------------------- orders

    JsonObject state(String name) {
        for (JsonElement e : array("order_states"))
            if (str(e.getAsJsonObject(), "name").equals(name)) return e.getAsJsonObject();
        JsonObject s = new JsonObject();
        s.addProperty("name", name);
        s.addProperty("color_bg", "#777777");
        s.addProperty("color_fg", "#ffffff");
        return s;
    }

    List<JsonObject> ordersOf(int idCustomer) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : shop.orders) if (id(o, "id_customer") == idCustomer) list.add(o);
        list.sort((a, b) -> {
            int c = str(b, "date_add").compareTo(str(a, "date_add"));
            return c != 0 ? c : id(b, "id_order") - id(a, "id_order");
        });
        return list;
    }

    JsonObject order(Shop.Request r) {
        JsonObject customer = customer(r);
        for (JsonObject o : shop.orders)
            if (id(o, "id_order") == r.num("id_order") && id(o, "id_customer") == id(customer, "id_customer")) return o;
        throw Shop.error("This order cannot be found.");
    }

    JsonObject customerOrders(Shop.Request r, boolean unpaidOnly) {
        JsonObject customer = customer(r);
        JsonObject d = data("");
        JsonArray orders = new JsonArray();
        for (JsonObject o : ordersOf(id(customer, "id_customer"))) {
            JsonObject s = state(str(o, "state"));
            if (unpaidOnly && id(s, "pay_online") != 1) continue;
            JsonObject row = new JsonObject();
            row.add("id_order", o.get("id_order"));
            row.add("reference", o.get("reference"));
            row.addProperty("date_add_display", dateDisplay(str(o, "date_add")));
            row.addProperty("total_paid_display", shop.money(num(o, "total_paid")));
            row.add("order_state", s.get("name"));
            row.add("order_state_color_bg", s.get("color_bg"));
            row.add("order_state_color_fg", s.get("color_fg"));
            row.add("payment", o.get("payment"));
            row.addProperty("has_download", 0);
            if (id(s, "pay_online") == 1) row.addProperty("payment_url", paymentUrl(module("zarinpal"), id(o, "id_cart"), r.str("back_to_app_action")));
            row.addProperty("has_invoice", id(s, "paid"));
            if (id(s, "paid") == 1) row.addProperty("invoice_url", shop.baseUrl() + "/invoice/" + str(o, "reference") + ".pdf");
            orders.add(row);
        }
        d.add("orders", orders);
        d.addProperty("message", unpaidOnly ? "You have no order waiting for payment." : "You have not placed any orders.");
        d.addProperty("reorderingAllowed", unpaidOnly ? 0 : id(settings, "reordering_allowed"));
        d.addProperty("payment_type", id(settings, "payment_type"));
        return d;
    }

    JsonObject message(JsonObject customer, String text, int idProduct) {
        JsonObject m = new JsonObject();
        m.addProperty("name", str(customer, "firstname") + " " + str(customer, "lastname"));
        m.addProperty("message", text);
        m.addProperty("date_add_display", dateDisplay(nowText()));
        m.addProperty("id_product", idProduct);
        return m;
    }

    JsonObject orderDetail(Shop.Request r) {
        JsonObject o = order(r);
        JsonObject s = state(str(o, "state"));
        JsonObject d = data("");
        for (String k : new String[]{"id_order", "reference", "carrier", "payment", "gift_message"}) d.add(k, o.get(k));
        d.addProperty("date_add_display", dateDisplay(str(o, "date_add")));
        d.addProperty("has_invoice", id(s, "paid"));
        if (id(s, "paid") == 1) d.addProperty("invoice_url", shop.baseUrl() + "/invoice/" + str(o, "reference") + ".pdf");
        d.addProperty("recyclable", id(o, "recyclable") == 1 ? "You have given permission to receive your order in recycled packaging." : "");
        d.addProperty("gift", id(o, "gift") == 1 ? "You have requested gift wrapping for this order." : "");
        d.addProperty("history_title", "Follow your order's status step-by-step");
        JsonArray history = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("history")) {
            JsonObject hs = state(str(e.getAsJsonObject(), "state"));
            JsonObject h = new JsonObject();
            h.addProperty("date_add_display", dateDisplay(str(e.getAsJsonObject(), "date_add")));
            h.add("state", hs.get("name"));
            h.add("state_color_bg", hs.get("color_bg"));
            h.add("state_color_fg", hs.get("color_fg"));
            history.add(h);
        }
        d.add("history", history);
        JsonArray titles = settings.getAsJsonArray("address_titles");
        d.add("address_delivery_title", titles.get(0));
        d.add("address_delivery_display", o.get("address_delivery"));
        d.add("address_invoice_title", titles.get(1));
        d.add("address_invoice_display", o.get("address_invoice"));
        if (id(s, "pay_online") == 1) {
            JsonObject checkout = data("");
            JsonArray payments = new JsonArray();
            JsonObject m = module("zarinpal"), p = new JsonObject();
            p.add("module", m.get("module"));
            p.add("text", m.get("text"));
            p.addProperty("url", paymentUrl(m, id(o, "id_cart"), r.str("back_to_app_action")));
            payments.add(p);
            checkout.add("payments", payments);
            checkout.addProperty("message", "This order is waiting for its payment: you may pay it online now.");
            checkout.addProperty("payment_type", id(settings, "payment_type"));
            d.add("checkout_data", checkout);
        }
        JsonArray products = new JsonArray();
        double taxRate = shop.settings.get("tax_rate").getAsDouble();
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject p = new JsonObject();
            p.add("id_product", l.get("id_product"));
            String attributes = str(l, "attributes");
            p.addProperty("name", str(l, "name") + (attributes.isEmpty() ? "" : " - " + attributes));
            JsonObject product = shop.products.get(id(l, "id_product"));
            p.addProperty("reference", product == null ? "" : str(product, "reference"));
            p.add("product_quantity", l.get("qty"));
            p.addProperty("price_display", shop.money(num(l, "unit_price")));
            p.addProperty("total_display", shop.money(num(l, "total")));
            if (l.has("customization")) {
                JsonObject c = new JsonObject(), texts = new JsonObject();
                JsonArray text = new JsonArray(), picture = new JsonArray();
                for (JsonElement fe : product.getAsJsonArray("customization_fields")) {
                    JsonObject field = fe.getAsJsonObject();
                    String fid = str(field, "id_customization_field");
                    if (!l.getAsJsonObject("customization").has(fid)) continue;
                    JsonObject f = new JsonObject();
                    f.add("name", field.get("name"));
                    if (id(field, "type") == 1) {
                        f.add("value", l.getAsJsonObject("customization").get(fid));
                        text.add(f);
                    } else {
                        f.addProperty("url", shop.baseUrl() + "/img/upload/" + str(l.getAsJsonObject("customization"), fid));
                        picture.add(f);
                    }
                }
                c.add("text", text);
                c.add("picture", picture);
                c.add("quantity", l.get("qty"));
                texts.add(String.valueOf(id(l, "id_customization")), c);
                JsonArray customized = new JsonArray();
                customized.add(texts);
                p.add("customizedDatas", customized);
                p.add("customizationQuantityTotal", l.get("qty"));
                p.addProperty("customization_total_display", shop.money(num(l, "total")));
            }
            products.add(p);
        }
        d.add("products", products);
        d.add("discounts", o.get("discounts"));
        total(d, "total_products_no_tax", "Total products (tax excl.)", shop.money(round(num(o, "total_products") / (1 + taxRate))));
        total(d, "total_products", "Total products (tax incl.)", shop.money(num(o, "total_products")));
        total(d, "total_discounts", "Total vouchers", num(o, "total_discounts") > 0 ? "-" + shop.money(num(o, "total_discounts")) : "");
        total(d, "total_wrapping", "Total gift wrapping", num(o, "total_wrapping") > 0 ? shop.money(num(o, "total_wrapping")) : "");
        total(d, "total_shipping", "Total shipping", shop.money(num(o, "total_shipping")));
        total(d, "total_price", "Total", shop.money(num(o, "total_paid")));
        JsonArray carriers = new JsonArray();
        if (id(o, "id_carrier") > 0) {
            JsonObject c = new JsonObject();
            c.add("carrier_name", o.get("carrier"));
            c.addProperty("date_add_display", dateDisplay(str(o, "date_add")));
            c.addProperty("weight_display", String.format(Locale.US, "%.2f kg", num(o, "weight")));
            c.addProperty("shipping_cost_display", shop.money(num(o, "total_shipping")));
            c.add("tracking_number", o.has("tracking_number") ? o.get("tracking_number") : null);
            carriers.add(c);
        }
        d.add("carriers", carriers);
        d.add("messages", o.get("messages"));
        d.addProperty("reorderingAllowed", id(settings, "reordering_allowed"));
        d.addProperty("has_return", 0);
        return d;
    }

    JsonObject reorder(Shop.Request r) {
        JsonObject o = order(r);
        if (id(settings, "reordering_allowed") != 1) throw Shop.error("Reordering is not allowed.");
        List<Shop.Line> lines = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject p = shop.products.get(id(l, "id_product"));
            if (p == null || id(p, "available_for_order") != 1 || l.has("customization")) continue;
            int stock = shop.stock(p, id(l, "id_product_attribute"));
            int qty = id(p, "allow_oosp") == 1 ? id(l, "qty") : Math.min(id(l, "qty"), stock);
            if (qty < minimalQuantity(p, id(l, "id_product_attribute"))) continue;
            Shop.Line line = new Shop.Line();
            line.id_product = id(l, "id_product");
            line.id_product_attribute = id(l, "id_product_attribute");
            line.qty = qty;
            lines.add(line);
        }
        if (lines.isEmpty()) throw Shop.error("None of the products of this order can be ordered again.");
        Shop.Cart cart = shop.cartOf(claim(r));
        for (Shop.Line line : lines) {
            Shop.Line same = null;
            for (Shop.Line l : cart.lines)
                if (l.id_product == line.id_product && l.id_product_attribute == line.id_product_attribute && l.id_customization == 0) same = l;
            if (same == null) cart.lines.add(line);
            else same.qty = Math.max(same.qty, line.qty);
        }
        return cartReply(r);
    }

    JsonObject addMessageToOrder(Shop.Request r) {
        JsonObject o = order(r);
        String text = r.str("message").trim();
        if (text.isEmpty()) throw Shop.error("The message cannot be blank.");
        if (text.length() > 1600) throw Shop.error("The message is too long.");
        int idProduct = r.num("id_product");
        if (idProduct > 0 && !o.getAsJsonArray("lines").toString().contains("\"id_product\":" + idProduct + ","))
            throw Shop.error("This product is not in the order.");
        JsonObject m = message(r.customer, text, idProduct);
        o.getAsJsonArray("messages").add(m);
        JsonObject d = data("");
        d.add("message", m);
        d.addProperty("confirmation", "Your message has been sent.");
        return d;
    }

    // ---------------------------------------------------------------- the customer's vouchers

    JsonObject customerCartRules(Shop.Request r) {
        JsonObject customer = customer(r);
        int idCustomer = id(customer, "id_customer");
        JsonObject d = data("");
        JsonArray list = new JsonArray();
        for (JsonObject rule : shop.cartRules) {
            if (id(rule, "id_customer") != idCustomer || id(rule, "quantity") <= 0 || !current(rule)) continue;
            int left = id(rule, "quantity_per_user") > 0 ? id(rule, "quantity_per_user") - timesUsed(idCustomer, str(rule, "code")) : id(rule, "quantity");
            if (left <= 0) continue;
            JsonObject o = new JsonObject();
            o.add("code", rule.get("code"));
            o.add("name", rule.get("name"));
            o.addProperty("quantity_for_user", left);
            List<String> value = new ArrayList<>();
            if (num(rule, "reduction_percent") > 0) value.add(new java.math.BigDecimal(String.valueOf(num(rule, "reduction_percent"))).stripTrailingZeros().toPlainString() + "%");
            if (num(rule, "reduction_amount") > 0) value.add(shop.money(num(rule, "reduction_amount")));
            if (id(rule, "free_shipping") == 1) value.add("Free shipping");
            JsonObject gift = id(rule, "gift_product") > 0 ? shop.products.get(id(rule, "gift_product")) : null;
            if (gift != null) value.add("Gift product");
            o.addProperty("discount_value", String.join(" + ", value));
            o.addProperty("discount_minimum", num(rule, "minimum_amount") > 0 ? shop.money(num(rule, "minimum_amount")) : "None");
            o.addProperty("date_to_display", dateDisplay(str(rule, "date_to")));
            if (gift != null) {
                o.add("gift_product_id", gift.get("id_product"));
                o.addProperty("gift_product_id_attribute", id(rule, "gift_product_attribute"));
                o.add("gift_product_name", gift.get("name"));
            }
            list.add(o);
        }
        d.add("cart_rules", list);
        d.addProperty("message", "You do not have any vouchers.");
        return d;
    }

    // ---------------------------------------------------------------- contact

    JsonObject contact(int idContact) {
        for (JsonElement e : array("contacts"))
            if (id(e, "id_contact") == idContact) return e.getAsJsonObject();
        return null;
    }

    JsonObject getContact(Shop.Request r) {
        JsonObject d = data("");
        JsonArray contacts = new JsonArray();
        for (JsonElement e : array("contacts")) {
            JsonObject c = new JsonObject();
            for (String k : new String[]{"id_contact", "name", "description"}) c.add(k, e.getAsJsonObject().get(k));
            contacts.add(c);
        }
        d.add("contacts", contacts);
        d.addProperty("identity_label", "Your e-mail address or mobile number");
        d.addProperty("can_display_reference", id(settings, "can_display_reference"));
        d.addProperty("is_logged", r.customer == null ? 0 : 1);
        JsonArray orderList = new JsonArray();
        JsonObject products = new JsonObject();
        if (r.customer != null)
            for (JsonObject o : ordersOf(r.customerId())) {
                JsonObject option = new JsonObject();
                option.add("value", o.get("id_order"));
                option.addProperty("label", str(o, "reference") + " - " + dateDisplay(str(o, "date_add")));
                orderList.add(option);
                JsonObject ofOrder = new JsonObject();
                for (JsonElement e : o.getAsJsonArray("lines")) {
                    JsonObject p = new JsonObject();
                    p.add("value", e.getAsJsonObject().get("id_product"));
                    p.add("label", e.getAsJsonObject().get("name"));
                    ofOrder.add(String.valueOf(id(e, "id_product")), p);
                }
                products.add(String.valueOf(id(o, "id_order")), ofOrder);
            }
        d.add("orderList", orderList);
        d.add("orderedProductList", products);
        return d;
    }

    JsonObject addContact(Shop.Request r) {
        JsonObject contact = contact(r.num("id_contact"));
        if (contact == null) throw Shop.error("Please select a subject from the list provided.");
        String identity = r.customer == null ? r.str("email_or_mobile").trim() : str(r.customer, "email");
        if (r.customer == null && !Account.isEmail(identity) && !Account.isMobile(identity))
            throw Shop.error("Please enter a valid e-mail address or mobile number.");
        String text = r.str("message").trim();
        if (text.isEmpty()) throw Shop.error("The message cannot be blank.");
        JsonObject order = null;
        if (r.customer != null && r.num("id_order") > 0) {
            order = order(r);
            if (r.num("id_product") > 0 && !order.getAsJsonArray("lines").toString().contains("\"id_product\":" + r.num("id_product") + ","))
                throw Shop.error("This product is not in the order.");
        } else if (r.customer == null && !r.str("id_order").trim().isEmpty()) {
            for (JsonObject o : shop.orders)
                if (str(o, "reference").equalsIgnoreCase(r.str("id_order").trim())) order = o;
            if (order == null) throw Shop.error("The order reference is not valid.");
        }
        JsonObject m = new JsonObject();
        m.add("id_contact", contact.get("id_contact"));
        m.addProperty("id_customer", r.customerId());
        m.addProperty("email_or_mobile", identity);
        m.addProperty("id_order", order == null ? 0 : id(order, "id_order"));
        m.addProperty("id_product", order == null ? 0 : r.num("id_product"));
        m.addProperty("message", text);
        m.addProperty("date_add", nowText());
        contactMessages.add(m);
        JsonObject d = data("");
        d.addProperty("message", "Your message has been sent to " + str(contact, "name") + ".");
        return d;
    }
}
