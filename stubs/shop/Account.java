// Stand-in for the shop's mobile web service: the Account methods (see ShopServer).
// Customers live in shop.customers (shop.json "customers"); their addresses in each customer's "addresses".
// Codes and new passwords are not really sent: they go into an outbox in memory that tests read (outbox(shop)).
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class Account {
    /** What the shop keeps between the calls of one registration or recovery. */
    static class State {
        final List<String[]> outbox = Collections.synchronizedList(new ArrayList<>());
        /** Pending codes by identity: code, time sent (ms). */
        final Map<String, long[]> codes = new HashMap<>();
        final Set<String> verified = new HashSet<>();
        final Random random = new Random();
    }

    private static final Map<Shop, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    static State state(Shop shop) {
        return STATES.computeIfAbsent(shop, s -> new State());
    }

    /** Every message the shop "sent": {to, text}, oldest first. */
    public static List<String[]> outbox(Shop shop) {
        return state(shop).outbox;
    }

    static void register(Shop shop) {
        shop.methods.put("authentication", r -> authentication(shop, r));
        shop.methods.put("send_verification_code", r -> sendVerificationCode(shop, r));
        shop.methods.put("verify_code", r -> verifyCode(shop, r));
        shop.methods.put("register_customer", r -> registerCustomer(shop, r));
        shop.methods.put("update_customer", r -> updateCustomer(shop, r));
        shop.methods.put("UPDATE_password", r -> updatePassword(shop, r));
        shop.methods.put("get_customer_addresses", r -> addressesData(shop, loggedIn(r)));
        shop.methods.put("register_address", r -> registerAddress(shop, r));
        shop.methods.put("delete_address", r -> deleteAddress(shop, r));
    }

    static JsonObject settings(Shop shop) {
        return shop.data.getAsJsonObject("registration");
    }

    static int setting(Shop shop, String key) {
        return Shop.id(settings(shop), key);
    }

    // ---------------------------------------------------------------- login

    static JsonObject authentication(Shop shop, Shop.Request r) {
        JsonObject c = find(shop, r.str("email").trim());
        if (c == null || !Shop.str(c, "passwd").equals(r.str("passwd")))
            throw new Shop.ShopError("Authentication failed.", true);
        r.customer = c;
        int id = Shop.id(c, "id_customer");
        if (r.cart != null && r.cart.id_customer == 0)
            r.cart.id_customer = id;
        else if (r.cart == null)
            for (Shop.Cart k : shop.carts.values())
                if (k.id_customer == id && !k.ordered && (r.cart == null || k.id > r.cart.id)) r.cart = k;
        return new JsonObject();
    }

    /** The customer whose e-mail or mobile this is. */
    static JsonObject find(Shop shop, String emailOrMobile) {
        if (emailOrMobile.isEmpty()) return null;
        for (JsonObject c : shop.customers.values())
            if (emailOrMobile.equalsIgnoreCase(Shop.str(c, "email")) || emailOrMobile.equals(Shop.str(c, "mobile")))
                return c;
        return null;
    }

    static JsonObject loggedIn(Shop.Request r) {
        if (r.customer == null) throw Shop.error("You must be logged in.");
        return r.customer;
    }

    // ---------------------------------------------------------------- codes

    static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    static boolean isMobile(String s) {
        return s.matches("09[0-9]{9}");
    }

    static JsonObject sendVerificationCode(Shop shop, Shop.Request r) {
        JsonObject d = new JsonObject();
        boolean recover = r.num("recover_password") == 1;
        boolean ignore = r.num("can_ignore_verification") == 1 && setting(shop, "ignore_verification") == 1;
        String identity;
        if (recover) {
            identity = r.str("email_or_mobile").trim();
            if (find(shop, identity) == null)
                throw Shop.error(Shop.str(shop.configuration.getAsJsonObject("registration_settings"), "recovery_error"));
            if (ignore) {
                d.addProperty("message", newPassword(shop, find(shop, identity), identity));
                d.addProperty("ignore_verification", 1);
                return d;
            }
        } else {
            String email = r.str("email").trim(), mobile = r.str("mobile").trim(), any = r.str("email_or_mobile").trim();
            if (!any.isEmpty() && isEmail(any) && email.isEmpty()) email = any;
            else if (!any.isEmpty() && !isEmail(any) && mobile.isEmpty()) mobile = any;
            if (email.isEmpty() && mobile.isEmpty()) throw Shop.error("Please enter your e-mail or mobile.");
            JsonObject required = shop.configuration.getAsJsonObject("registration_settings").getAsJsonObject("email_and_mobile_required");
            if (r.fields.containsKey("email") && r.fields.containsKey("mobile") && required != null)
                for (String k : new String[]{"email", "mobile"})
                    if (Shop.id(required, k) == 1 && r.str(k).trim().isEmpty())
                        throw Shop.error((k.equals("email") ? "E-mail" : "Mobile") + " is required.");
            if (!email.isEmpty() && !isEmail(email)) throw Shop.error("Invalid e-mail address.");
            if (!mobile.isEmpty() && !isMobile(mobile)) throw Shop.error("Invalid mobile number.");
            if (find(shop, email) != null || find(shop, mobile) != null)
                throw Shop.error("An account is already registered with this e-mail or mobile.");
            if (!email.isEmpty()) d.addProperty("email", email);
            if (!mobile.isEmpty()) d.addProperty("mobile", mobile);
            identity = mobile.isEmpty() ? email : mobile;
            d.addProperty("new_customer", 1);
            d.addProperty("get_registration_settings", 1);
            JsonObject s = settings(shop);
            d.add("after_registration_action", s.get("after_registration_action"));
            d.add("after_registration_link", s.get("after_registration_link"));
            d.add("customer_centric", s.get("customer_centric"));
            if (ignore) {
                d.addProperty("ignore_verification", 1);
                d.addProperty("identity", identity);
                registrationSettings(shop, d);
                return d;
            }
        }
        State st = state(shop);
        long now = System.currentTimeMillis();
        int wait = Math.max(1, setting(shop, "resend_seconds"));
        synchronized (st) {
            long[] last = st.codes.get(identity);
            if (last != null && now - last[1] < TimeUnit.SECONDS.toMillis(wait))
                throw Shop.error(String.format("Please wait %d seconds before asking for a new code.", (TimeUnit.SECONDS.toMillis(wait) - (now - last[1]) + 999) / 1000));
            int code = 10000 + st.random.nextInt(90000);
            st.codes.put(identity, new long[]{code, now});
            st.verified.remove(identity);
        }
        send(shop, identity, "Your " + Shop.str(shop.settings, "shop_name") + " verification code: " + st.codes.get(identity)[0]);
        d.addProperty("identity", identity);
        d.addProperty("recover_password", recover ? 1 : 0);
        d.addProperty("message", "A verification code was sent to " + identity + ".");
        d.addProperty("can_resend", 1);
        d.addProperty("seconds", wait);
        return d;
    }

    static void send(Shop shop, String to, String text) {
        outbox(shop).add(new String[]{to, text});
    }

    /** Gives the customer a new password, "sends" it and says so. */
    static String newPassword(Shop shop, JsonObject customer, String to) {
        StringBuilder p = new StringBuilder();
        for (int i = 0; i < 8; i++) p.append("abcdefghkmnpqrstuvwxyz23456789".charAt(state(shop).random.nextInt(30)));
        customer.addProperty("passwd", p.toString());
        send(shop, to, "Your new " + Shop.str(shop.settings, "shop_name") + " password: " + p);
        return "Your password has been reset. A new password was sent to " + to + ".";
    }

    static JsonObject verifyCode(Shop shop, Shop.Request r) {
        String identity = r.str("email_or_mobile").trim();
        State st = state(shop);
        synchronized (st) {
            long[] pending = st.codes.get(identity);
            if (pending == null || !String.valueOf(pending[0]).equals(r.str("verification_code").trim()))
                throw Shop.error("The verification code is not valid.");
            if (System.currentTimeMillis() - pending[1] > TimeUnit.MINUTES.toMillis(Math.max(1, setting(shop, "code_minutes"))))
                throw Shop.error("The verification code has expired. Please ask for a new one.");
            st.codes.remove(identity);
            if (r.num("recover_password") != 1) st.verified.add(identity);
        }
        JsonObject d = new JsonObject();
        d.addProperty("identity", identity);
        if (r.num("recover_password") == 1) {
            JsonObject c = find(shop, identity);
            if (c == null) throw Shop.error(Shop.str(shop.configuration.getAsJsonObject("registration_settings"), "recovery_error"));
            d.addProperty("message", newPassword(shop, c, identity));
        } else {
            d.addProperty("new_customer", 1);
            registrationSettings(shop, d);
        }
        return d;
    }

    /** What CreateAccountActivity needs to build its form. */
    static void registrationSettings(Shop shop, JsonObject d) {
        JsonObject s = settings(shop);
        d.add("genders", shop.configuration.get("genders"));
        d.add("newsletter", shop.configuration.get("newsletter"));
        d.add("optin", shop.configuration.get("optin"));
        for (String k : new String[]{"ignore_password_confirmation", "register_address", "need_phone", "need_other", "need_alias",
                "need_zip_code", "zip_code_format", "contains_states", "need_identification_number", "referralbyphone_field_hint"})
            d.add(k, s.get(k));
        d.add("iran", iran(shop));
        d.addProperty("module_referralbyphone_enabled", referralEnabled(shop) ? 1 : 0);
    }

    static boolean referralEnabled(Shop shop) {
        for (JsonElement o : shop.configuration.getAsJsonArray("account_options"))
            if ("module-referralbyphone".equals(Shop.str(o.getAsJsonObject(), "action"))) return true;
        return false;
    }

    // ---------------------------------------------------------------- customer

    static JsonObject registerCustomer(Shop shop, Shop.Request r) {
        String email = r.str("email").trim(), mobile = r.str("mobile").trim();
        String identity = mobile.isEmpty() ? email : mobile;
        if (identity.isEmpty()) throw Shop.error("Please enter your e-mail or mobile.");
        if (setting(shop, "ignore_verification") != 1 && !state(shop).verified.contains(identity))
            throw Shop.error("Your e-mail or mobile has not been verified.");
        if (!email.isEmpty() && !isEmail(email)) throw Shop.error("Invalid e-mail address.");
        if (!mobile.isEmpty() && !isMobile(mobile)) throw Shop.error("Invalid mobile number.");
        if (find(shop, email) != null || find(shop, mobile) != null)
            throw Shop.error("An account is already registered with this e-mail or mobile.");
        JsonObject c = new JsonObject();
        identity(shop, r, c);
        checkPassword(r.str("passwd"));
        int sponsor = 0;
        String code = r.str("sponsor_code").trim();
        if (!code.isEmpty() && referralEnabled(shop)) {
            for (JsonObject s : shop.customers.values())
                if (code.equalsIgnoreCase(Shop.str(s, "referral_code")) || code.equals(Shop.str(s, "mobile"))) sponsor = Shop.id(s, "id_customer");
            if (sponsor == 0) throw Shop.error("The sponsor code is not valid.");
        }
        JsonArray addresses = new JsonArray();
        if (r.num("register_address") == 1 && setting(shop, "register_address") == 1) {
            JsonObject a = address(shop, r, new JsonObject(), "My address");
            a.addProperty("id_address", nextAddress(shop));
            addresses.add(a);
        }
        int id = shop.nextCustomer++;
        c.addProperty("id_customer", id);
        c.addProperty("email", email);
        c.addProperty("mobile", mobile);
        c.addProperty("passwd", r.str("passwd"));
        c.addProperty("referral_code", "TR" + (1000 + id));
        c.addProperty("id_sponsor", sponsor);
        c.addProperty("date_add", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(shop.now()));
        c.add("addresses", addresses);
        shop.customers.put(id, c);
        state(shop).verified.remove(identity);
        r.customer = c;
        if (r.cart != null && r.cart.id_customer == 0) r.cart.id_customer = id;
        JsonObject d = new JsonObject();
        d.addProperty("id_address", addresses.size() > 0 ? Shop.id(addresses.get(0), "id_address") : 0);
        d.addProperty("email", email);
        d.addProperty("message", "Your account has been created.");
        return d;
    }

    /** Reads and checks gender, names, newsletter and opt-in into the customer. */
    static void identity(Shop shop, Shop.Request r, JsonObject c) {
        String first = r.str("firstname").trim(), last = r.str("lastname").trim();
        checkName(first, "First name");
        checkName(last, "Last name");
        int gender = r.num("id_gender");
        boolean known = gender == 0;
        for (JsonElement g : shop.configuration.getAsJsonArray("genders")) known |= Shop.id(g, "id_gender") == gender;
        if (!known) throw Shop.error("Invalid title.");
        c.addProperty("id_gender", gender);
        c.addProperty("firstname", first);
        c.addProperty("lastname", last);
        if (r.fields.containsKey("newsletter") || !c.has("newsletter")) c.addProperty("newsletter", r.num("newsletter") == 1 ? 1 : 0);
        if (r.fields.containsKey("optin") || !c.has("optin")) c.addProperty("optin", r.num("optin") == 1 ? 1 : 0);
    }

    static void checkName(String name, String label) {
        if (name.isEmpty()) throw Shop.error(label + " is required.");
        if (!name.matches("[^0-9!<>,;?=+()@#\"°{}_$%:]+")) throw Shop.error(label + " is invalid.");
    }

    static void checkPassword(String password) {
        if (password.length() < 5) throw Shop.error("The password must have at least 5 characters.");
    }

    static JsonObject updateCustomer(Shop shop, Shop.Request r) {
        JsonObject c = loggedIn(r);
        JsonObject changed = c.deepCopy();
        identity(shop, r, changed);
        for (String k : new String[]{"id_gender", "firstname", "lastname", "newsletter", "optin"}) c.add(k, changed.get(k));
        JsonObject d = new JsonObject();
        d.addProperty("message", "Your personal information has been successfully updated.");
        return d;
    }

    static JsonObject updatePassword(Shop shop, Shop.Request r) {
        JsonObject c = loggedIn(r);
        if (!Shop.str(c, "passwd").equals(r.str("passwd"))) throw Shop.error("The current password is not correct.");
        checkPassword(r.str("new_passwd"));
        c.addProperty("passwd", r.str("new_passwd"));
        JsonObject d = new JsonObject();
        d.addProperty("message", "Your password has been successfully updated.");
        return d;
    }

    // ---------------------------------------------------------------- addresses

    /** The states and their cities (shop.json "iran"). */
    static JsonObject iran(Shop shop) {
        return shop.data.getAsJsonObject("iran");
    }

    static JsonObject iranState(Shop shop, int idState) {
        for (JsonElement s : iran(shop).getAsJsonArray("states"))
            if (Shop.id(s, "id") == idState) return s.getAsJsonObject();
        return null;
    }

    static JsonObject city(JsonObject state, int idCity) {
        for (JsonElement c : state.getAsJsonArray("cities"))
            if (Shop.id(c, "id") == idCity) return c.getAsJsonObject();
        return null;
    }

    static int nextAddress(Shop shop) {
        int next = 1;
        for (JsonObject c : shop.customers.values())
            for (JsonElement a : c.getAsJsonArray("addresses")) next = Math.max(next, Shop.id(a, "id_address") + 1);
        return next;
    }

    /** The customer's address (also a deleted one, as orders name it), or null. */
    public static JsonObject address(JsonObject customer, int idAddress) {
        for (JsonElement a : customer.getAsJsonArray("addresses"))
            if (Shop.id(a, "id_address") == idAddress) return a.getAsJsonObject();
        return null;
    }

    /** The customer's addresses that are not deleted, each as the app reads it (with address_display). */
    public static JsonArray addresses(Shop shop, JsonObject customer) {
        JsonArray list = new JsonArray();
        for (JsonElement a : customer.getAsJsonArray("addresses"))
            if (Shop.id(a, "deleted") == 0) list.add(show(shop, a.getAsJsonObject()));
        return list;
    }

    /** An address as the app reads it (AddressCore.Address). */
    public static JsonObject show(Shop shop, JsonObject a) {
        JsonObject o = a.deepCopy();
        o.remove("deleted");
        o.addProperty("address_display", display(shop, a));
        return o;
    }

    /** The address as lines of text. */
    public static String display(Shop shop, JsonObject a) {
        JsonObject s = iranState(shop, Shop.id(a, "id_state"));
        StringBuilder b = new StringBuilder(Shop.str(a, "firstname") + " " + Shop.str(a, "lastname"));
        b.append("\n").append(Shop.str(a, "address1"));
        if (!Shop.str(a, "other").isEmpty()) b.append("\n").append(Shop.str(a, "other"));
        b.append("\n").append(Shop.str(a, "city"));
        if (s != null) b.append(", ").append(Shop.str(s, "name"));
        if (!Shop.str(a, "postcode").isEmpty()) b.append(" ").append(Shop.str(a, "postcode"));
        for (String k : new String[]{"phone", "phone_mobile"})
            if (!Shop.str(a, k).isEmpty()) b.append("\n").append(Shop.str(a, k));
        return b.toString();
    }

    /** GetAddressesData for the customer: addresses, states and cities, and the form's rules. */
    public static JsonObject addressesData(Shop shop, JsonObject customer) {
        JsonObject s = settings(shop), d = new JsonObject();
        d.add("addresses", addresses(shop, customer));
        d.add("iran", iran(shop));
        for (String k : new String[]{"need_zip_code", "zip_code_format", "contains_states", "need_identification_number"}) d.add(k, s.get(k));
        d.add("firstname", customer.get("firstname"));
        d.add("lastname", customer.get("lastname"));
        d.addProperty("empty_message", "No addresses are available.");
        return d;
    }

    /** Reads and checks the address fields of the request into the address. */
    static JsonObject address(Shop shop, Shop.Request r, JsonObject a, String defaultAlias) {
        JsonObject s = settings(shop);
        String alias = r.fields.containsKey("alias") ? r.str("alias").trim() : defaultAlias, address1 = r.str("address1").trim();
        if (alias.isEmpty()) throw Shop.error("Address alias is required.");
        checkName(r.str("firstname").trim(), "First name");
        checkName(r.str("lastname").trim(), "Last name");
        if (address1.isEmpty()) throw Shop.error("Address is required.");
        int idState;
        String city;
        if (iran(shop).get("has_cities").getAsBoolean()) {
            JsonObject st = iranState(shop, r.num("id_state_prestacart"));
            JsonObject ct = st == null ? null : city(st, r.num("id_city_prestacart"));
            if (st == null) throw Shop.error("Please select a state.");
            if (ct == null) throw Shop.error("Please select a city.");
            idState = r.num("id_state_prestacart");
            city = Shop.str(ct, "name");
            a.addProperty("id_state_prestacart", idState);
            a.addProperty("id_city_prestacart", r.num("id_city_prestacart"));
        } else {
            idState = Shop.id(s, "contains_states") == 1 ? r.num("id_state") : 0;
            if (Shop.id(s, "contains_states") == 1 && iranState(shop, idState) == null) throw Shop.error("Please select a state.");
            city = r.str("city").trim();
            if (city.isEmpty()) throw Shop.error("City is required.");
        }
        String postcode = r.str("postcode").trim();
        if (Shop.id(s, "need_zip_code") == 1) {
            String format = Shop.str(s, "zip_code_format").replace("N", "[0-9]").replace("L", "[A-Za-z]");
            if (!postcode.matches(format))
                throw Shop.error("Invalid postcode. It must be typed as follows: " + Shop.str(s, "zip_code_format"));
        }
        String phone = r.str("phone").trim(), mobile = r.str("phone_mobile").trim();
        if (phone.isEmpty() && mobile.isEmpty()) throw Shop.error("You must register at least one phone number.");
        if (!mobile.isEmpty() && !isMobile(mobile)) throw Shop.error("Invalid mobile number.");
        if (Shop.id(s, "need_identification_number") == 1 && r.str("dni").trim().isEmpty())
            throw Shop.error("Identification number is required.");
        a.addProperty("alias", alias);
        a.addProperty("firstname", r.str("firstname").trim());
        a.addProperty("lastname", r.str("lastname").trim());
        a.addProperty("address1", address1);
        a.addProperty("other", r.str("other").trim());
        a.addProperty("postcode", postcode);
        a.addProperty("city", city);
        a.addProperty("id_state", idState);
        a.addProperty("phone", phone);
        a.addProperty("phone_mobile", mobile);
        a.addProperty("dni", r.str("dni").trim());
        return a;
    }

    static JsonObject registerAddress(Shop shop, Shop.Request r) {
        JsonObject c = loggedIn(r);
        JsonObject a;
        if (r.num("id_address") > 0) {
            JsonObject old = address(c, r.num("id_address"));
            if (old == null || Shop.id(old, "deleted") == 1) throw Shop.error("This address cannot be found.");
            a = address(shop, r, old.deepCopy(), "");
            for (Map.Entry<String, JsonElement> e : a.entrySet()) old.add(e.getKey(), e.getValue());
            a = old;
        } else {
            a = address(shop, r, new JsonObject(), "");
            a.addProperty("id_address", nextAddress(shop));
            c.getAsJsonArray("addresses").add(a);
        }
        JsonObject d = new JsonObject();
        d.add("address", show(shop, a));
        d.addProperty("message", r.num("id_address") > 0 ? "Your address has been updated." : "Your address has been added.");
        return d;
    }

    static JsonObject deleteAddress(Shop shop, Shop.Request r) {
        JsonObject c = loggedIn(r);
        JsonObject a = address(c, r.num("id_address"));
        if (a == null || Shop.id(a, "deleted") == 1) throw Shop.error("This address cannot be found.");
        a.addProperty("deleted", 1);
        for (Shop.Cart k : shop.carts.values())
            if (k.id_customer == Shop.id(c, "id_customer") && !k.ordered) {
                if (k.id_address_delivery == Shop.id(a, "id_address")) k.id_address_delivery = 0;
                if (k.id_address_invoice == Shop.id(a, "id_address")) k.id_address_invoice = 0;
            }
        JsonObject d = new JsonObject();
        d.add("id_address", a.get("id_address"));
        d.addProperty("message", "Your address has been deleted.");
        return d;
    }
}
