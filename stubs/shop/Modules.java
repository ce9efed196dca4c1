// Stand-in for the shop's mobile web service: the Modules methods (see ShopServer): loyalty points, referral by
// phone, saved carts (keyuppsavedcarts) and the prepayment wallet. Settings and seed data: shop.json "loyalty",
// "referralbyphone", "keyuppsavedcarts", "prepayment". State per Shop: Modules.of(shop).
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Keeps in memory, per shop, the state and reply builders for loyalty points, phone or e-mail
 * referrals, named saved carts and a prepayment wallet, and nothing is persisted. register must
 * run for a shop before of can return its instance; it also adds each handler to the shop's method
 * table and wraps any of get_cart, get_addresses, set_addresses and get_cart_summary found there
 * so their replies gain the save-cart fields and a points hint. Loyalty points are recomputed from
 * the shop's orders on each call, and converting them records the orders in convertedOrders and
 * adds a new cart rule. Saved carts hold copies of the cart lines, and loading one clips each
 * quantity to current stock. Wallets start as deep copies of the seed data, and cancelling a
 * partial payment adds its credits back to the balance.
 */
public class Modules {
    private static final Map<Shop, Modules> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    final Shop shop;
    final JsonObject loyalty, referral, saved, prepayment;
    /** Loyalty: the voucher (id_cart_rule) each converted order's points went into. */
    public final Map<Integer, Integer> convertedOrders = new LinkedHashMap<>();
    /** Loyalty vouchers: id_cart_rule, id_customer, points, orders (references), date_add. */
    public final List<JsonObject> loyaltyVouchers = new ArrayList<>();
    /** Invitations: id_referralbyphone, id_sponsor, firstname, lastname, email, mobile, date_add, date_upd. */
    public final List<JsonObject> invitations = new ArrayList<>();
    /** The SMS and e-mails the shop "sent": to, text. */
    public final List<JsonObject> outbox = new ArrayList<>();
    /** Saved carts: id_keyuppsavedcarts, id_customer, name, date_add, and the saved lines in `savedLines`. */
    public final List<JsonObject> savedCarts = new ArrayList<>();
    public final Map<Integer, Shop.Cart> savedLines = new LinkedHashMap<>();
    /** Wallets by customer: balance, activities [{id_prepayment_last_activities, id_partial, is_partial, operation,
     *  reference, date_add, price, credits, status, lines}]. */
    public final Map<Integer, JsonObject> wallets = new LinkedHashMap<>();
    public int nextInvitation = 1, nextSavedCart = 1;

    Modules(Shop shop) {
        this.shop = shop;
        loyalty = section("loyalty");
        referral = section("referralbyphone");
        saved = section("keyuppsavedcarts");
        prepayment = section("prepayment");
        if (prepayment.has("wallets"))
            for (JsonElement e : prepayment.getAsJsonArray("wallets"))
                wallets.put(Shop.id(e, "id_customer"), e.getAsJsonObject().deepCopy());
    }

    public static Modules of(Shop shop) {
        return ALL.get(shop);
    }

    static void register(Shop shop) {
        Modules m = new Modules(shop);
        ALL.put(shop, m);
        shop.methods.put("get_loyalty", m::getLoyalty);
        shop.methods.put("transform_loyalty", m::transformLoyalty);
        shop.methods.put("get_referralbyphone", m::getReferral);
        shop.methods.put("add_referralbyphone", m::addReferral);
        shop.methods.put("resend_referralbyphone", m::resendReferral);
        shop.methods.put("add_keyuppsavedcarts", m::addSavedCart);
        shop.methods.put("get_keyuppsavedcarts", m::getSavedCarts);
        shop.methods.put("get_invoice_keyuppsavedcarts", m::getSavedCartInvoice);
        shop.methods.put("load_keyuppsavedcarts", m::loadSavedCart);
        shop.methods.put("delete_keyuppsavedcarts", m::deleteSavedCart);
        shop.methods.put("get_prepayment", m::getPrepayment);
        shop.methods.put("pay_prepayment", m::payPrepayment);
        shop.methods.put("cancel_prepayment", m::cancelPrepayment);
        // the cart's replies carry the "save cart" button and the points the cart earns
        for (String name : new String[]{"get_cart", "get_addresses", "set_addresses", "get_cart_summary"}) {
            Shop.Method inner = shop.methods.get(name);
            if (inner != null) shop.methods.put(name, r -> m.cartExtras(r, inner.call(r)));
        }
    }

    private JsonObject section(String key) {
        return shop.data.has(key) ? shop.data.getAsJsonObject(key) : new JsonObject();
    }

    private JsonObject data(JsonObject section, String emptyMessage) {
        JsonObject d = new JsonObject();
        d.addProperty("empty_message", emptyMessage);
        d.add("translations", section.has("translations") ? section.get("translations") : new JsonObject());
        return d;
    }

    private JsonObject customer(Shop.Request r) {
        if (r.customer == null) throw Shop.error("You must be logged in.");
        return r.customer;
    }

    private String date(String value) {
        Date d = Shop.parseDate(value);
        return d == null ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(d);
    }

    private String nowText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(shop.now());
    }

    private double num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsDouble() : 0;
    }

    private List<JsonObject> ordersOf(int idCustomer) {
        List<JsonObject> list = shop.orders.stream().filter(o -> Shop.id(o, "id_customer") == idCustomer).collect(Collectors.toList());
        list.sort((a, b) -> Shop.str(b, "date_add").compareTo(Shop.str(a, "date_add")));
        return list;
    }

    private static boolean listed(JsonObject section, String key, String value) {
        if (section.has(key))
            for (JsonElement e : section.getAsJsonArray(key))
                if (e.getAsString().equalsIgnoreCase(value)) return true;
        return false;
    }

    // ---------------------------------------------------------------- loyalty

    int points(double amount) {
        return (int) Math.floor(amount / num(loyalty, "point_rate") + 1e-9);
    }

    int orderPoints(JsonObject o) {
        return points(num(o, "total_products") - num(o, "total_discounts"));
    }

    /** The state of an order's points: available, awaiting validation, cancelled or already converted. */
    String pointsState(JsonObject o) {
        if (convertedOrders.containsKey(Shop.id(o, "id_order"))) return "Already converted";
        String state = Shop.str(o, "state");
        if (listed(loyalty, "cancelled_states", state)) return "Cancelled";
        if (listed(loyalty, "validated_states", state)) return "Available";
        return "Awaiting validation";
    }

    int availablePoints(int idCustomer) {
        int n = 0;
        for (JsonObject o : ordersOf(idCustomer))
            if (pointsState(o).equals("Available")) n += orderPoints(o);
        return n;
    }

    JsonObject cartRule(int id) {
        for (JsonObject c : shop.cartRules)
            if (Shop.id(c, "id_cart_rule") == id) return c;
        return null;
    }

    JsonObject getLoyalty(Shop.Request r) {
        int idCustomer = Shop.id(customer(r), "id_customer");
        JsonObject d = data(loyalty, "You have not earned any reward points yet.");
        JsonArray orders = new JsonArray();
        int pending = 0;
        for (JsonObject o : ordersOf(idCustomer)) {
            JsonObject row = new JsonObject();
            row.addProperty("order", "#" + Shop.str(o, "reference"));
            row.addProperty("date_display", date(Shop.str(o, "date_add")));
            row.addProperty("points", orderPoints(o));
            row.addProperty("state", pointsState(o));
            if (pointsState(o).equals("Awaiting validation")) pending += orderPoints(o);
            orders.add(row);
        }
        d.add("orders", orders);
        JsonArray discounts = new JsonArray();
        for (JsonObject v : loyaltyVouchers) {
            if (Shop.id(v, "id_customer") != idCustomer) continue;
            JsonObject c = cartRule(Shop.id(v, "id_cart_rule"));
            if (c == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("date_add_display", date(Shop.str(v, "date_add")));
            row.addProperty("value", shop.money(num(c, "reduction_amount")));
            row.addProperty("code", Shop.str(c, "code"));
            row.addProperty("date_from_display", date(Shop.str(c, "date_from")));
            row.addProperty("date_to_display", date(Shop.str(c, "date_to")));
            row.addProperty("state", voucherState(c, idCustomer));
            row.addProperty("details", String.format(Locale.US, "Made from %d points of the orders %s.", Shop.id(v, "points"), Shop.str(v, "orders")));
            discounts.add(row);
        }
        d.add("discounts", discounts);
        d.addProperty("no_discounts_text", discounts.size() == 0 ? "You have not made any vouchers from your points yet." : "");
        double value = num(loyalty, "point_value");
        int minimum = Shop.id(loyalty, "minimum_points");
        d.addProperty("message", "Earn 1 point for each " + shop.money(num(loyalty, "point_rate")) + " you spend. Each point is worth " + shop.money(value) + "."
                + (pending > 0 ? " " + pending + " points are awaiting the validation of your orders." : ""));
        d.addProperty("categories", Shop.str(loyalty, "categories_text"));
        d.addProperty("minimal_loyalty_text", "A voucher can be made from " + minimum + " points or more.");
        int available = availablePoints(idCustomer);
        d.addProperty("total_points", "Points available: " + available + " = " + shop.money(Shop.round(available * value)));
        d.addProperty("transformation_allowed", available > 0 && available >= minimum ? 1 : 0);
        d.addProperty("transformation_text", "Transform my points into a voucher of " + shop.money(Shop.round(available * value)));
        d.addProperty("transformation_question", "Transform " + available + " points into a voucher of " + shop.money(Shop.round(available * value)) + "?");
        return d;
    }

    String voucherState(JsonObject c, int idCustomer) {
        for (JsonObject o : ordersOf(idCustomer))
            if (o.has("cart_rules") && o.getAsJsonArray("cart_rules").toString().contains("\"" + Shop.str(c, "code") + "\"")) return "Used";
        if (Shop.id(c, "quantity") <= 0) return "Used";
        Date to = Shop.parseDate(Shop.str(c, "date_to"));
        if (to != null && to.before(shop.now())) return "Expired";
        return "Ready to use";
    }

    JsonObject transformLoyalty(Shop.Request r) {
        int idCustomer = Shop.id(customer(r), "id_customer");
        int available = availablePoints(idCustomer), minimum = Shop.id(loyalty, "minimum_points");
        if (available <= 0 || available < minimum)
            throw Shop.error("You need at least " + minimum + " available points to make a voucher; you have " + available + ".");
        JsonObject c = new JsonObject();
        int id = shop.nextCartRule++;
        c.addProperty("id_cart_rule", id);
        c.addProperty("code", "FID" + String.format(Locale.US, "%05d", id * 7919 % 100000));
        c.addProperty("name", "Loyalty reward");
        c.addProperty("description", "Voucher made from " + available + " loyalty points");
        c.addProperty("id_customer", idCustomer);
        c.addProperty("reduction_percent", 0);
        c.addProperty("reduction_amount", Shop.round(available * num(loyalty, "point_value")));
        c.addProperty("free_shipping", 0);
        c.addProperty("minimum_amount", num(loyalty, "voucher_minimum_amount"));
        c.addProperty("date_from", nowText());
        c.addProperty("date_to", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(shop.now().getTime() + TimeUnit.DAYS.toMillis(Shop.id(loyalty, "validity_days")))));
        c.addProperty("quantity", 1);
        c.addProperty("quantity_per_user", 1);
        c.addProperty("highlight", 0);
        shop.cartRules.add(c);
        List<String> refs = new ArrayList<>();
        for (JsonObject o : ordersOf(idCustomer))
            if (pointsState(o).equals("Available")) {
                convertedOrders.put(Shop.id(o, "id_order"), id);
                refs.add("#" + Shop.str(o, "reference"));
            }
        JsonObject v = new JsonObject();
        v.addProperty("id_cart_rule", id);
        v.addProperty("id_customer", idCustomer);
        v.addProperty("points", available);
        v.addProperty("orders", String.join(", ", refs));
        v.addProperty("date_add", nowText());
        loyaltyVouchers.add(v);
        return getLoyalty(r);
    }

    // ---------------------------------------------------------------- referral by phone

    static String mobileOf(JsonObject c) {
        return !Shop.str(c, "mobile").isEmpty() ? Shop.str(c, "mobile") : Shop.str(c, "phone_mobile");
    }

    /** The code a friend gives on registering to name this customer as the sponsor. */
    static String sponsorCode(JsonObject c) {
        return !Shop.str(c, "referral_code").isEmpty() ? Shop.str(c, "referral_code") : !mobileOf(c).isEmpty() ? mobileOf(c) : Shop.str(c, "email");
    }

    /** The customer whose e-mail or mobile is this, or null. */
    JsonObject customerWith(String identity) {
        if (identity.isEmpty()) return null;
        for (JsonObject c : shop.customers.values())
            if (identity.equalsIgnoreCase(Shop.str(c, "email")) || identity.equals(mobileOf(c))) return c;
        return null;
    }

    static String identityOf(JsonObject invitation) {
        return Shop.str(invitation, "email").isEmpty() ? Shop.str(invitation, "mobile") : Shop.str(invitation, "email");
    }

    boolean canSponsor(int idCustomer) {
        int n = 0;
        for (JsonObject o : ordersOf(idCustomer))
            if (!listed(loyalty, "cancelled_states", Shop.str(o, "state"))) n++;
        return n >= Shop.id(referral, "order_quantity");
    }

    JsonObject invitationRow(JsonObject i) {
        JsonObject row = new JsonObject();
        row.add("id_referralbyphone", i.get("id_referralbyphone"));
        row.addProperty("name", Shop.str(i, "firstname") + " " + Shop.str(i, "lastname"));
        row.addProperty("identity_label", Shop.str(i, "email").isEmpty() ? "Mobile" : "E-mail");
        row.addProperty("identity", identityOf(i));
        row.addProperty("date_label", "Last invitation");
        row.addProperty("date_display", date(Shop.str(i, "date_upd")));
        return row;
    }

    JsonObject getReferral(Shop.Request r) {
        JsonObject me = customer(r);
        int idCustomer = Shop.id(me, "id_customer");
        JsonObject d = data(referral, "You have not invited any friends yet.");
        boolean can = canSponsor(idCustomer);
        JsonArray pending = new JsonArray();
        for (JsonObject i : invitations)
            if (Shop.id(i, "id_sponsor") == idCustomer && customerWith(identityOf(i)) == null) pending.add(invitationRow(i));
        d.add("invitations", pending);
        JsonArray friends = new JsonArray();
        int friendOrders = 0;
        for (JsonObject c : shop.customers.values()) {
            if (Shop.id(c, "id_sponsor") != idCustomer) continue;
            int idFriend = Shop.id(c, "id_customer"), sponsored = 0;
            for (JsonObject k : shop.customers.values())
                if (Shop.id(k, "id_sponsor") == idFriend) sponsored++;
            JsonObject row = new JsonObject();
            row.addProperty("id_referralbyphone", idFriend);
            row.addProperty("name", Shop.str(c, "firstname") + " " + Shop.str(c, "lastname"));
            row.addProperty("identity_label", Shop.str(c, "email").isEmpty() ? "Mobile" : "E-mail");
            row.addProperty("identity", Shop.str(c, "email").isEmpty() ? mobileOf(c) : Shop.str(c, "email"));
            row.addProperty("date_label", "Registered on");
            row.addProperty("date_display", date(Shop.str(c, "date_add")));
            row.addProperty("orders_count", ordersOf(idFriend).size());
            row.addProperty("sponsored_friend_count", sponsored);
            friendOrders += ordersOf(idFriend).size();
            friends.add(row);
        }
        d.add("friends", friends);
        d.addProperty("invitation_warning", can ? "" : "To become a sponsor, you need to have completed at least " + Shop.id(referral, "order_quantity") + " order(s).");
        d.addProperty("friends_warning", friends.size() == 0 ? "None of your friends has registered yet." : "");
        d.addProperty("can_send_invitations", can ? 1 : 0);
        d.addProperty("empty_action", "Invite a friend");
        d.addProperty("general_info", "Invite your friends by their mobile number or e-mail; when they register with your sponsor code, you both get a voucher.");
        d.addProperty("sponsor_info", "Your sponsor code: " + sponsorCode(me));
        d.addProperty("discount_acc", "Your friend gets a voucher of " + shop.money(num(referral, "discount_friend")) + " when registering.");
        d.addProperty("discount_ord", "You get a voucher of " + shop.money(num(referral, "discount_sponsor")) + " when your friend places a first order.");
        d.addProperty("discount_f_ord", "");
        d.addProperty("sponsored_customers", "Sponsored customers: " + friends.size());
        d.addProperty("friends_orders", "Orders placed by your friends: " + friendOrders);
        d.addProperty("email_or_mobile_label", "Mobile number or e-mail");
        return d;
    }

    JsonObject addReferral(Shop.Request r) {
        JsonObject me = customer(r);
        int idCustomer = Shop.id(me, "id_customer");
        if (!canSponsor(idCustomer)) throw Shop.error("You cannot invite friends yet.");
        String first = r.str("firstname").trim(), last = r.str("lastname").trim(), identity = r.str("email_or_mobile").trim();
        if (first.isEmpty() || last.isEmpty()) throw Shop.error("Please enter your friend's first and last name.");
        boolean email = identity.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
        if (!email && !identity.matches(Shop.str(referral, "mobile_pattern")))
            throw Shop.error("\"" + identity + "\" is not a valid mobile number or e-mail address.");
        if (customerWith(identity) != null) throw Shop.error("Your friend " + identity + " is already a customer of the shop.");
        for (JsonObject i : invitations)
            if (identityOf(i).equalsIgnoreCase(identity))
                throw Shop.error(Shop.id(i, "id_sponsor") == idCustomer ? "You have already invited " + identity + "." : identity + " has already been invited by another customer.");
        JsonObject i = new JsonObject();
        i.addProperty("id_referralbyphone", nextInvitation++);
        i.addProperty("id_sponsor", idCustomer);
        i.addProperty("firstname", first);
        i.addProperty("lastname", last);
        i.addProperty("email", email ? identity : "");
        i.addProperty("mobile", email ? "" : identity);
        i.addProperty("date_add", nowText());
        i.addProperty("date_upd", nowText());
        invitations.add(i);
        send(i, me);
        JsonObject d = data(referral, "");
        d.add("invitation", invitationRow(i));
        d.addProperty("message", "Your invitation has been sent to " + first + " " + last + ".");
        return d;
    }

    private void send(JsonObject invitation, JsonObject sponsor) {
        JsonObject m = new JsonObject();
        m.addProperty("to", identityOf(invitation));
        m.addProperty("text", Shop.str(sponsor, "firstname") + " " + Shop.str(sponsor, "lastname") + " invites you to "
                + Shop.str(shop.settings, "shop_name") + ". Register with the sponsor code " + sponsorCode(sponsor) + ".");
        outbox.add(m);
    }

    JsonObject resendReferral(Shop.Request r) {
        JsonObject me = customer(r);
        int idCustomer = Shop.id(me, "id_customer");
        JsonObject found = null;
        for (JsonObject i : invitations)
            if (Shop.id(i, "id_referralbyphone") == r.num("id_referralbyphone") && Shop.id(i, "id_sponsor") == idCustomer) found = i;
        if (found == null || customerWith(identityOf(found)) != null) throw Shop.error("This invitation cannot be found.");
        if (!canSponsor(idCustomer)) throw Shop.error("You cannot invite friends yet.");
        found.addProperty("date_upd", nowText());
        send(found, me);
        JsonObject d = data(referral, "");
        d.add("id_referralbyphone", found.get("id_referralbyphone"));
        d.addProperty("date_display", date(nowText()));
        d.addProperty("message", "Your invitation has been sent again to " + identityOf(found) + ".");
        return d;
    }

    // ---------------------------------------------------------------- saved carts

    double total(Shop.Cart cart) {
        double t = 0;
        for (Shop.Line l : cart.lines) {
            JsonObject p = shop.products.get(l.id_product);
            if (p != null) t += shop.price(p, l.id_product_attribute) * l.qty;
        }
        return Shop.round(t);
    }

    static Shop.Line copy(Shop.Line l) {
        Shop.Line c = new Shop.Line();
        c.id_product = l.id_product;
        c.id_product_attribute = l.id_product_attribute;
        c.qty = l.qty;
        c.id_customization = l.id_customization;
        c.customization.putAll(l.customization);
        c.pictures.putAll(l.pictures);
        return c;
    }

    JsonObject savedCart(Shop.Request r) {
        int idCustomer = Shop.id(customer(r), "id_customer");
        for (JsonObject s : savedCarts)
            if (Shop.id(s, "id_keyuppsavedcarts") == r.num("id_keyuppsavedcarts") && Shop.id(s, "id_customer") == idCustomer) return s;
        throw Shop.error("This saved cart cannot be found.");
    }

    JsonObject savedCartRow(JsonObject s) {
        Shop.Cart c = savedLines.get(Shop.id(s, "id_keyuppsavedcarts"));
        JsonObject row = new JsonObject();
        row.add("id_keyuppsavedcarts", s.get("id_keyuppsavedcarts"));
        row.addProperty("id_cart", c.id);
        row.add("name", s.get("name"));
        row.addProperty("total_display", shop.money(total(c)));
        row.addProperty("date_add_display", date(Shop.str(s, "date_add")));
        row.addProperty("url", shop.baseUrl() + "/module/keyuppsavedcarts/invoice?id=" + Shop.id(s, "id_keyuppsavedcarts"));
        return row;
    }

    JsonObject addSavedCart(Shop.Request r) {
        int idCustomer = Shop.id(customer(r), "id_customer");
        String name = r.str("name").trim();
        if (r.cart == null || r.cart.lines.isEmpty()) throw Shop.error("Your cart is empty.");
        if (name.isEmpty()) throw Shop.error("Please give the cart a name.");
        for (JsonObject s : savedCarts)
            if (Shop.id(s, "id_customer") == idCustomer && Shop.str(s, "name").equalsIgnoreCase(name))
                throw Shop.error("You already have a saved cart named \"" + name + "\".");
        saveCart(idCustomer, name, r.cart.lines);
        JsonObject d = data(saved, "");
        d.addProperty("message", "Your cart has been saved as \"" + name + "\".");
        return d;
    }

    /** Saves a copy of the lines under the name for the customer. */
    public JsonObject saveCart(int idCustomer, String name, List<Shop.Line> lines) {
        Shop.Cart c = new Shop.Cart();
        c.id = shop.nextCart++;
        c.id_customer = idCustomer;
        for (Shop.Line l : lines) c.lines.add(copy(l));
        JsonObject s = new JsonObject();
        s.addProperty("id_keyuppsavedcarts", nextSavedCart++);
        s.addProperty("id_customer", idCustomer);
        s.addProperty("name", name);
        s.addProperty("date_add", nowText());
        savedCarts.add(s);
        savedLines.put(Shop.id(s, "id_keyuppsavedcarts"), c);
        return s;
    }

    JsonObject getSavedCarts(Shop.Request r) {
        int idCustomer = Shop.id(customer(r), "id_customer");
        JsonObject d = data(saved, "You have no saved carts.");
        JsonArray carts = new JsonArray();
        for (int i = savedCarts.size() - 1; i >= 0; i--)
            if (Shop.id(savedCarts.get(i), "id_customer") == idCustomer) carts.add(savedCartRow(savedCarts.get(i)));
        d.add("carts", carts);
        d.addProperty("load_warning", Shop.str(saved, "load_warning"));
        return d;
    }

    JsonObject getSavedCartInvoice(Shop.Request r) {
        JsonObject s = savedCart(r);
        Shop.Cart c = savedLines.get(Shop.id(s, "id_keyuppsavedcarts"));
        JsonObject d = data(saved, "");
        d.addProperty("title", Shop.str(s, "name"));
        d.add("cart", savedCartRow(s));
        d.addProperty("load_warning", Shop.str(saved, "load_warning"));
        JsonObject layout = saved.has("layout") ? saved.getAsJsonObject("layout").deepCopy() : new JsonObject();
        List<JsonObject> products = new ArrayList<>();
        for (Shop.Line l : c.lines)
            if (shop.products.containsKey(l.id_product) && !products.contains(shop.products.get(l.id_product)))
                products.add(shop.products.get(l.id_product));
        layout.addProperty("name", "Products (" + c.count() + ")");
        layout.add("products", shop.productItems(products));
        d.add("layout", layout);
        return d;
    }

    JsonObject loadSavedCart(Shop.Request r) {
        JsonObject s = savedCart(r);
        Shop.Cart saved = savedLines.get(Shop.id(s, "id_keyuppsavedcarts"));
        List<Shop.Line> lines = new ArrayList<>();
        for (Shop.Line l : saved.lines) {
            JsonObject p = shop.products.get(l.id_product);
            int stock = p == null ? 0 : shop.stock(p, l.id_product_attribute);
            if (stock <= 0) continue;
            Shop.Line c = copy(l);
            c.qty = Math.min(l.qty, stock);
            lines.add(c);
        }
        if (lines.isEmpty()) throw Shop.error("None of the products of \"" + Shop.str(s, "name") + "\" is available any more.");
        Shop.Cart cart = shop.cartOf(r);
        cart.lines.clear();
        cart.lines.addAll(lines);
        return cartReply(r);
    }

    JsonObject deleteSavedCart(Shop.Request r) {
        JsonObject s = savedCart(r);
        savedCarts.remove(s);
        savedLines.remove(Shop.id(s, "id_keyuppsavedcarts"));
        JsonObject d = data(saved, "");
        d.add("id_keyuppsavedcarts", s.get("id_keyuppsavedcarts"));
        d.addProperty("message", "\"" + Shop.str(s, "name") + "\" has been deleted.");
        return d;
    }

    /** What the cart's replies carry for the modules: the "save cart" button and the points the cart earns. */
    JsonObject cartExtras(Shop.Request r, JsonObject d) {
        if (r.customer != null && Shop.id(saved, "can_add") == 1 && !d.has("keyuppsavedcarts_can_add")) {
            d.addProperty("keyuppsavedcarts_can_add", 1);
            d.addProperty("keyuppsavedcarts_add_text", Shop.str(saved, "add_text"));
            d.addProperty("keyuppsavedcarts_add_prompt", Shop.str(saved, "add_prompt"));
        }
        if (r.cart != null && !r.cart.lines.isEmpty() && !d.has("loyalty") && num(loyalty, "point_rate") > 0) {
            int points = points(total(r.cart));
            if (points > 0)
                d.addProperty("loyalty", "By checking out this cart you can collect up to " + points + " loyalty points, a voucher of "
                        + shop.money(Shop.round(points * num(loyalty, "point_value"))) + ".");
        }
        return d;
    }

    /** The checkout's get_cart reply for the request's cart. */
    JsonObject cartReply(Shop.Request r) {
        return shop.methods.get("get_cart").call(r);
    }

    // ---------------------------------------------------------------- prepayment wallet

    JsonObject wallet(Shop.Request r) {
        int idCustomer = Shop.id(customer(r), "id_customer");
        return wallets.computeIfAbsent(idCustomer, k -> {
            JsonObject w = new JsonObject();
            w.addProperty("id_customer", k);
            w.addProperty("balance", 0);
            w.add("activities", new JsonArray());
            return w;
        });
    }

    String balance(JsonObject w) {
        return "Your balance: " + shop.money(num(w, "balance"));
    }

    JsonObject partial(JsonObject w, String key, int id) {
        for (JsonElement e : w.getAsJsonArray("activities"))
            if (Shop.id(e, "is_partial") == 1 && Shop.id(e, key) == id) return e.getAsJsonObject();
        throw Shop.error("This partial payment cannot be found.");
    }

    JsonObject getPrepayment(Shop.Request r) {
        JsonObject w = wallet(r);
        JsonObject d = data(prepayment, "Your wallet has no activity yet.");
        d.addProperty("balance", balance(w));
        d.add("id_category", prepayment.get("id_category"));
        d.add("name_category", prepayment.get("name_category"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : w.getAsJsonArray("activities")) list.add(e.getAsJsonObject());
        list.sort((a, b) -> Shop.str(b, "date_add").compareTo(Shop.str(a, "date_add")));
        JsonArray activities = new JsonArray();
        for (JsonObject a : list) {
            JsonObject row = new JsonObject();
            for (String k : new String[]{"id_prepayment_last_activities", "id_partial", "is_partial", "operation", "reference", "status"})
                row.add(k, a.get(k));
            row.addProperty("date_add_display", date(Shop.str(a, "date_add")));
            row.addProperty("price_display", shop.money(num(a, "price")));
            row.addProperty("credits_display", (num(a, "credits") < 0 ? "-" : "") + shop.money(Math.abs(num(a, "credits"))));
            if (Shop.id(a, "is_partial") == 1)
                row.addProperty("pay", "Pay the rest: " + shop.money(Shop.round(num(a, "price") - num(a, "credits"))));
            activities.add(row);
        }
        d.add("activities", activities);
        return d;
    }

    JsonObject payPrepayment(Shop.Request r) {
        JsonObject a = partial(wallet(r), "id_partial", r.num("id_partial"));
        Shop.Cart cart = shop.cartOf(r);
        cart.lines.clear();
        for (JsonElement e : a.getAsJsonArray("lines")) {
            Shop.Line l = new Shop.Line();
            l.id_product = Shop.id(e, "id_product");
            l.id_product_attribute = Shop.id(e, "id_product_attribute");
            l.qty = Shop.id(e, "qty");
            cart.lines.add(l);
        }
        String code = "PREPAY" + Shop.id(a, "id_partial");
        if (shop.cartRules.stream().noneMatch(c -> Shop.str(c, "code").equals(code))) {
            JsonObject c = new JsonObject();
            c.addProperty("id_cart_rule", shop.nextCartRule++);
            c.addProperty("code", code);
            c.addProperty("name", "Wallet credits of " + Shop.str(a, "reference"));
            c.addProperty("description", "Credits already paid from your wallet");
            c.addProperty("id_customer", Shop.id(r.customer, "id_customer"));
            c.addProperty("reduction_percent", 0);
            c.addProperty("reduction_amount", num(a, "credits"));
            c.addProperty("free_shipping", 0);
            c.addProperty("minimum_amount", 0);
            c.addProperty("date_from", Shop.str(a, "date_add"));
            c.addProperty("date_to", "");
            c.addProperty("quantity", 1);
            c.addProperty("quantity_per_user", 1);
            c.addProperty("highlight", 0);
            shop.cartRules.add(c);
        }
        cart.cartRules.clear();
        cart.cartRules.add(code);
        return cartReply(r);
    }

    JsonObject cancelPrepayment(Shop.Request r) {
        JsonObject w = wallet(r);
        JsonObject a = partial(w, "id_prepayment_last_activities", r.num("id_prepayment_last_activities"));
        w.getAsJsonArray("activities").remove(a);
        w.addProperty("balance", Shop.round(num(w, "balance") + num(a, "credits")));
        JsonObject d = data(prepayment, "");
        d.add("id_prepayment_last_activities", a.get("id_prepayment_last_activities"));
        d.addProperty("balance", balance(w));
        d.addProperty("message", "The partial payment " + Shop.str(a, "reference") + " has been cancelled; "
                + shop.money(num(a, "credits")) + " went back to your wallet.");
        return d;
    }
}
