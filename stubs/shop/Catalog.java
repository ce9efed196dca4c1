// Stand-in for the shop's mobile web service: the Catalog methods (see ShopServer): the categories, the category
// page with its layered-navigation filters, the search and the product lists. Every list is computed from the
// catalogue of shop.json ("products", "categories", ...) and the shop.json key "catalog" (list layout, subcategory
// display, filter kinds, messages).
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import static shop.Shop.id;
import static shop.Shop.str;

class Catalog {
    private final Shop shop;

    private Catalog(Shop shop) {
        this.shop = shop;
    }

    static void register(Shop shop) {
        Catalog c = new Catalog(shop);
        shop.methods.put("get_categories", c::getCategories);
        shop.methods.put("get_products_by_category", c::productsByCategory);
        shop.methods.put("search", c::search);
        shop.methods.put("get_new_products", r -> c.list(r, shop.newProducts(), "New products", "new_empty"));
        shop.methods.put("get_special_products", r -> c.list(r, shop.specials(), "Price drop", "special_empty"));
        shop.methods.put("get_best_sales_products", r -> c.list(r, shop.bestSellers(), "Best sellers", "best_sales_empty"));
        shop.methods.put("get_products_by_manufacturer", c::productsByManufacturer);
        shop.methods.put("get_products_by_tag", c::productsByTag);
    }

    private JsonObject cfg(String key) {
        return shop.data.getAsJsonObject("catalog").getAsJsonObject(key);
    }

    private String message(String key) {
        return str(cfg("messages"), key);
    }

    // ---------------------------------------------------------------- categories

    /** The root category (the one without parent). */
    private int root() {
        for (JsonObject c : shop.categories.values())
            if (id(c, "id_parent") == 0) return id(c, "id_category");
        return 0;
    }

    private List<Integer> children(int idCategory) {
        List<Integer> list = new ArrayList<>();
        for (JsonObject c : shop.categories.values())
            if (id(c, "id_parent") == idCategory) list.add(id(c, "id_category"));
        return list;
    }

    /** The top categories (children of the root), each with its children. */
    JsonObject getCategories(Shop.Request r) {
        JsonArray list = new JsonArray();
        for (int id : children(root())) list.add(shop.category(id, 1));
        JsonObject d = new JsonObject();
        d.add("categories", list);
        return d;
    }

    JsonObject productsByCategory(Shop.Request r) {
        int idCategory = r.num("id_category");
        JsonObject category = shop.categories.get(idCategory);
        if (category == null) throw Shop.error(message("category_missing"));
        List<JsonObject> products = shop.inCategory(idCategory);
        Map<String, JsonObject> selected = selectedFilters(r.str("selected_filters"));
        List<Filter> filters = filters(idCategory, products);
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject p : products)
            if (matches(p, filters, selected, null)) matching.add(p);

        JsonObject d = page(r, matching, message("category_empty"));
        d.add("name", category.get("name"));
        d.add("description", category.get("description"));
        JsonObject sub = cfg("subcategories");
        JsonElement type = sub.getAsJsonObject("by_category").get(String.valueOf(idCategory));
        d.addProperty("subcategories_type", type == null ? sub.get("type").getAsInt() : type.getAsInt());
        for (String k : new String[]{"categories_heading", "display_name", "item_size", "corner_radius", "border_color",
                "subcategories_extra_lines", "items_in_mobile", "items_in_phablet", "items_in_tablet"})
            d.add(k, sub.get(k));
        JsonArray subcategories = new JsonArray();
        for (int id : children(idCategory)) subcategories.add(shop.category(id, 0));
        d.add("categories", subcategories);
        d.add("filter_block", filterBlock(products, filters, selected));
        return d;
    }

    // ---------------------------------------------------------------- the other lists

    JsonObject search(Shop.Request r) {
        String query = r.str("search_query").trim();
        if (query.isEmpty()) return list(r, new ArrayList<>(), query, "search_no_query");
        String[] words = query.toLowerCase(Locale.ROOT).split("\\s+");
        Map<JsonObject, Integer> score = new HashMap<>();
        for (JsonObject p : shop.products.values()) {
            String name = str(p, "name").toLowerCase(Locale.ROOT);
            StringBuilder refs = new StringBuilder(str(p, "reference"));
            for (JsonElement c : p.getAsJsonArray("combinations")) refs.append(' ').append(str(c.getAsJsonObject(), "reference"));
            String ref = refs.toString().toLowerCase(Locale.ROOT);
            String text = (str(p, "description_short") + " " + str(p, "description")).replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
            int s = 0;
            for (String w : words) {
                int ws = (name.contains(w) ? 3 : 0) + (ref.contains(w) ? 2 : 0) + (text.contains(w) ? 1 : 0);
                if (ws == 0) {
                    s = 0;
                    break;
                }
                s += ws;
            }
            if (s > 0) score.put(p, s);
        }
        List<JsonObject> found = new ArrayList<>(score.keySet());
        found.sort(Comparator.comparing((JsonObject p) -> -score.get(p)).thenComparing(p -> id(p, "id_product")));
        JsonObject d = page(r, found, String.format(message("search_empty"), query));
        d.addProperty("name", query);
        return d;
    }

    JsonObject productsByManufacturer(Shop.Request r) {
        int idManufacturer = r.num("id_manufacturer");
        JsonObject m = shop.manufacturers.get(idManufacturer);
        if (m == null) throw Shop.error(message("manufacturer_missing"));
        return list(r, shop.filter(p -> id(p, "id_manufacturer") == idManufacturer), str(m, "name"), "manufacturer_empty");
    }

    JsonObject productsByTag(Shop.Request r) {
        String tag = r.str("tag").trim();
        List<JsonObject> list = shop.filter(p -> {
            for (JsonElement t : p.getAsJsonArray("tags"))
                if (t.getAsString().equalsIgnoreCase(tag)) return true;
            return false;
        });
        return list(r, list, tag, "tag_empty");
    }

    JsonObject list(Shop.Request r, List<JsonObject> products, String name, String emptyKey) {
        JsonObject d = page(r, products, message(emptyKey));
        d.addProperty("name", name);
        return d;
    }

    // ---------------------------------------------------------------- sorting and paging

    /** The page `p` of the list sorted by `order`, with `total` and the list's message. */
    private JsonObject page(Shop.Request r, List<JsonObject> products, String emptyMessage) {
        List<JsonObject> sorted = sort(products, r.str("order"));
        int size = shop.settings.get("list_page_size").getAsInt();
        int p = Math.max(1, r.num("p"));
        int from = Math.min((p - 1) * size, sorted.size()), to = Math.min(p * size, sorted.size());
        JsonObject layout = cfg("list_layout").deepCopy();
        layout.add("products", shop.productItems(sorted.subList(from, to)));
        JsonObject d = new JsonObject();
        d.addProperty("total", sorted.size());
        d.addProperty("no_sort", 0);
        d.addProperty("message", sorted.isEmpty() ? emptyMessage
                : sorted.size() == 1 ? message("count_one") : String.format(message("count"), sorted.size()));
        d.add("layout", layout);
        return d;
    }

    /** Sorts by one of the configured sort orders ("field_way"); any other keeps the list's own order. */
    private List<JsonObject> sort(List<JsonObject> products, String order) {
        List<JsonObject> list = new ArrayList<>(products);
        boolean known = false;
        for (Map.Entry<String, JsonElement> e : shop.configuration.getAsJsonObject("product_sort_orders").entrySet())
            known |= e.getValue().getAsString().equals(order);
        int cut = order.lastIndexOf('_');
        if (!known || cut < 0) return list;
        String field = order.substring(0, cut);
        Comparator<JsonObject> by;
        switch (field) {
            case "price": by = Comparator.comparingDouble(p -> shop.price(p, shop.defaultCombination(p))); break;
            case "name": by = Comparator.comparing(p -> str(p, "name").toLowerCase(Locale.ROOT)); break;
            case "date_add": by = Comparator.comparing(p -> str(p, "date_add")); break;
            case "sales": by = Comparator.comparingInt(p -> id(p, "sales")); break;
            case "quantity": by = Comparator.comparingInt(p -> id(p, "quantity")); break;
            case "reference": by = Comparator.comparing(p -> str(p, "reference")); break;
            default: // position: the list's own order
                if (order.endsWith("_desc")) Collections.reverse(list);
                return list;
        }
        list.sort(order.endsWith("_desc") ? by.reversed() : by);
        return list;
    }

    // ---------------------------------------------------------------- layered navigation

    /** One filter of the category: its kind (type_lite), id_key, and the keys each product has for it. */
    private static class Filter {
        String typeLite, idKey, name;
        boolean slider;
        JsonObject settings;
        /** Values in display order: key → name. */
        final Map<String, String> values = new LinkedHashMap<>();
        Function<JsonObject, Set<String>> keys;
        Function<JsonObject, Double> number;
        int min, max;
    }

    /** The filters of the configured kinds that the category's products give values to. */
    private List<Filter> filters(int idCategory, List<JsonObject> products) {
        JsonObject fc = cfg("filters");
        List<Filter> list = new ArrayList<>();
        for (JsonElement kind : fc.getAsJsonArray("kinds")) {
            switch (kind.getAsString()) {
                case "category": {
                    Filter f = valueFilter("category", "", str(fc, "category"));
                    for (int id : children(idCategory)) f.values.put(String.valueOf(id), str(shop.categories.get(id), "name"));
                    f.keys = p -> strings(p.getAsJsonArray("categories"));
                    list.add(f);
                    break;
                }
                case "price":
                case "weight": {
                    String k = kind.getAsString();
                    Filter f = valueFilter(k, "", str(fc.getAsJsonObject(k), "name"));
                    f.slider = true;
                    f.settings = fc.getAsJsonObject(k);
                    double scale = f.settings.has("scale") ? f.settings.get("scale").getAsDouble() : 1;
                    f.number = k.equals("price") ? p -> shop.price(p, shop.defaultCombination(p)) : p -> (p.has("weight") ? p.get("weight").getAsDouble() : 0) * scale;
                    double lo = Double.MAX_VALUE, hi = 0;
                    for (JsonObject p : products) {
                        lo = Math.min(lo, f.number.apply(p));
                        hi = Math.max(hi, f.number.apply(p));
                    }
                    f.min = (int) Math.floor(lo);
                    f.max = (int) Math.ceil(hi);
                    list.add(f);
                    break;
                }
                case "id_attribute_group":
                    for (JsonElement g : shop.data.getAsJsonArray("attribute_groups")) {
                        JsonObject group = g.getAsJsonObject();
                        Filter f = valueFilter("id_attribute_group", String.valueOf(id(group, "id_attribute_group")), str(group, "public_name"));
                        for (JsonElement a : group.getAsJsonArray("attributes"))
                            f.values.put(String.valueOf(id(a, "id_attribute")), str(a.getAsJsonObject(), "name"));
                        f.keys = p -> {
                            Set<String> s = new LinkedHashSet<>();
                            for (JsonElement c : p.getAsJsonArray("combinations"))
                                s.addAll(strings(c.getAsJsonObject().getAsJsonArray("attributes")));
                            return s;
                        };
                        list.add(f);
                    }
                    break;
                case "id_feature":
                    for (JsonElement e : shop.data.getAsJsonArray("features")) {
                        JsonObject feature = e.getAsJsonObject();
                        int idFeature = id(feature, "id_feature");
                        Filter f = valueFilter("id_feature", String.valueOf(idFeature), str(feature, "name"));
                        for (Map.Entry<String, JsonElement> v : feature.getAsJsonObject("values").entrySet())
                            f.values.put(v.getKey(), v.getValue().getAsString());
                        f.keys = p -> {
                            Set<String> s = new LinkedHashSet<>();
                            for (JsonElement fv : p.getAsJsonArray("features"))
                                if (fv.getAsJsonArray().get(0).getAsInt() == idFeature) s.add(fv.getAsJsonArray().get(1).getAsString());
                            return s;
                        };
                        list.add(f);
                    }
                    break;
                case "manufacturer": {
                    Filter f = valueFilter("manufacturer", "", str(fc, "manufacturer"));
                    for (JsonObject m : shop.manufacturers.values()) f.values.put(str(m, "id_manufacturer"), str(m, "name"));
                    f.keys = p -> Collections.singleton(str(p, "id_manufacturer"));
                    list.add(f);
                    break;
                }
                case "quantity":
                case "condition": {
                    String k = kind.getAsString();
                    Filter f = valueFilter(k, "", str(fc, k));
                    for (Map.Entry<String, JsonElement> v : fc.getAsJsonObject(k + "_values").entrySet())
                        f.values.put(v.getKey(), v.getValue().getAsString());
                    f.keys = k.equals("condition") ? p -> Collections.singleton(str(p, "condition"))
                            : p -> Collections.singleton("out".equals(shop.availability(p, shop.defaultCombination(p))) ? "0" : "1");
                    list.add(f);
                    break;
                }
            }
        }
        // Only the values that some product of the category has
        List<Filter> used = new ArrayList<>();
        for (Filter f : list) {
            if (f.slider) {
                if (!products.isEmpty()) used.add(f);
                continue;
            }
            Set<String> present = new LinkedHashSet<>();
            for (JsonObject p : products) present.addAll(f.keys.apply(p));
            f.values.keySet().retainAll(present);
            if (!f.values.isEmpty()) used.add(f);
        }
        return used;
    }

    private static Filter valueFilter(String typeLite, String idKey, String name) {
        Filter f = new Filter();
        f.typeLite = typeLite;
        f.idKey = idKey;
        f.name = name;
        return f;
    }

    private static Set<String> strings(JsonArray a) {
        Set<String> s = new LinkedHashSet<>();
        for (JsonElement e : a) s.add(e.getAsString());
        return s;
    }

    /** selected_filters as the app sends it: {type_lite: {key: value}}; "" or "{}" when none. */
    private static Map<String, JsonObject> selectedFilters(String json) {
        Map<String, JsonObject> map = new HashMap<>();
        if (json.trim().isEmpty()) return map;
        JsonElement e;
        try {
            e = JsonParser.parseString(json);
        } catch (RuntimeException ex) {
            throw Shop.error("Invalid filters.");
        }
        if (!e.isJsonObject()) return map;
        for (Map.Entry<String, JsonElement> s : e.getAsJsonObject().entrySet())
            if (s.getValue().isJsonObject()) map.put(s.getKey(), s.getValue().getAsJsonObject());
        return map;
    }

    /** The keys selected for this filter (for value filters), or null when the filter is not used. */
    private static Set<String> selectedKeys(Filter f, Map<String, JsonObject> selected) {
        JsonObject s = selected.get(f.typeLite);
        if (s == null) return null;
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> e : s.entrySet()) {
            String v = e.getValue().getAsString();
            if (f.idKey.isEmpty()) keys.add(v);
            else if (v.startsWith(f.idKey + "_")) keys.add(v.substring(f.idKey.length() + 1));
        }
        return keys.isEmpty() ? null : keys;
    }

    /** The selected range of a slider filter, or null. */
    private static double[] selectedRange(Filter f, Map<String, JsonObject> selected) {
        JsonObject s = selected.get(f.typeLite);
        if (s == null || !s.has("0") || !s.has("1")) return null;
        try {
            return new double[]{Double.parseDouble(s.get("0").getAsString()), Double.parseDouble(s.get("1").getAsString())};
        } catch (NumberFormatException e) {
            throw Shop.error("Invalid filters.");
        }
    }

    /** Whether the product passes every selected filter but `except`. */
    private boolean matches(JsonObject p, List<Filter> filters, Map<String, JsonObject> selected, Filter except) {
        for (Filter f : filters) {
            if (f == except) continue;
            if (f.slider) {
                double[] range = selectedRange(f, selected);
                if (range == null) continue;
                double v = f.number.apply(p);
                if (v < range[0] || v > range[1]) return false;
            } else {
                Set<String> keys = selectedKeys(f, selected);
                if (keys == null) continue;
                if (Collections.disjoint(keys, f.keys.apply(p))) return false;
            }
        }
        return true;
    }

    /** Blocklayered.FilterBlock: each filter with its values, the selected ones checked, counts given the other filters. */
    private JsonObject filterBlock(List<JsonObject> products, List<Filter> filters, Map<String, JsonObject> selected) {
        JsonObject fc = cfg("filters");
        JsonArray list = new JsonArray();
        for (Filter f : filters) {
            JsonObject o = new JsonObject();
            o.addProperty("name", f.name);
            o.addProperty("type_lite", f.typeLite);
            o.addProperty("id_key", f.idKey);
            JsonObject values = new JsonObject();
            JsonArray order = new JsonArray();
            if (f.slider) {
                o.addProperty("slider", "true");
                o.addProperty("filter_type", f.settings.get("filter_type").getAsInt());
                o.addProperty("min", String.valueOf(f.min));
                o.addProperty("max", String.valueOf(f.max));
                o.addProperty("unit", f.settings.has("unit") ? str(f.settings, "unit") : shop.settings.get("currency_sign").getAsString());
                o.add("step", f.settings.get("step"));
                double[] range = selectedRange(f, selected);
                values.add("0", value(f.name, 0, range != null, range == null ? f.min : (int) Math.floor(range[0])));
                values.add("1", value(f.name, 0, range != null, range == null ? f.max : (int) Math.ceil(range[1])));
                order.add("0");
                order.add("1");
                JsonArray ranges = new JsonArray();
                int quarter = Math.max(1, (f.max - f.min + 3) / 4);
                ranges.add(pair(f.min, f.max));
                for (int lo = f.min; lo < f.max; lo += quarter) ranges.add(pair(lo, Math.min(f.max, lo + quarter)));
                o.add("list_of_values", ranges);
            } else {
                o.addProperty("slider", "false");
                o.addProperty("filter_type", 0);
                Set<String> keys = selectedKeys(f, selected);
                for (Map.Entry<String, String> v : f.values.entrySet()) {
                    int nbr = 0;
                    for (JsonObject p : products)
                        if (f.keys.apply(p).contains(v.getKey()) && matches(p, filters, selected, f)) nbr++;
                    values.add(v.getKey(), value(v.getValue(), nbr, keys != null && keys.contains(v.getKey()), 0));
                    order.add(v.getKey());
                }
            }
            o.add("values", values);
            o.add("values_order", order);
            list.add(o);
        }
        JsonObject block = new JsonObject();
        block.add("filters", list);
        block.add("hide_0_values", fc.get("hide_0_values"));
        block.add("show_qties", fc.get("show_qties"));
        return block;
    }

    private static JsonObject value(String name, int nbr, boolean checked, int value) {
        JsonObject v = new JsonObject();
        v.addProperty("name", name);
        v.addProperty("nbr", nbr);
        v.addProperty("checked", checked ? "true" : "false");
        v.addProperty("value", value);
        return v;
    }

    private static JsonArray pair(int a, int b) {
        JsonArray p = new JsonArray();
        p.add(a);
        p.add(b);
        return p;
    }
}
