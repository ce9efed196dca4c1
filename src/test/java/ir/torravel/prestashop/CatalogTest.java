/*
 * Exercises the shop's catalog screens under Robolectric. It covers category browsing in the three
 * category layouts, and category pages with sorting, view switching, paging and filters. It also
 * covers search and the new, specials, best seller, manufacturer and tag lists. Helpers find views
 * by exact visible text in a depth-first walk and tap them through the nearest ancestor with a
 * click listener. Product names are read by binding every adapter position into a fresh holder.
 * Each test edits the shop's configuration or data before building home, then follows the started
 * intents; filter results are fed back to the category page by hand.
 */
package ir.torravel.prestashop;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ir.torravel.prestashop.Activities.CategoriesActivity;
import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.CategoryFiltersActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.SearchActivity;
import ir.torravel.prestashop.Activities.SearchResultActivity;
import ir.torravel.prestashop.Activities.TabbedCategoriesActivity;
import ir.torravel.prestashop.Classes.ProductListActivity;
import ir.torravel.prestashop.Classes.RangeSeekBar;
import ir.torravel.prestashop.adapters.SubcategoryAdapter;
import ir.torravel.prestashop.adapters.CategoryTagAdapter;
import ir.torravel.prestashop.adapters.ProductAdapter;
import ir.torravel.prestashop.adapters.RoundImageAdapter;
import ir.torravel.prestashop.adapters.ManufacturerRoundImageAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CatalogTest extends ShopTestBase {

    // ---------------------------------------------------------------- helpers

    /** Taps the first view showing exactly this text, through its nearest ancestor that listens to clicks. */
    private static void tap(View root, String text) {
        // Fails with the visible texts listed when no view shows the text.
        View v = find(root, text);
        assertNotNull("no view shows " + text + " in " + texts(root), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        // Views that are not VISIBLE are skipped with their whole subtree, so hidden text never
        // matches.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The match is exact and case-sensitive against the whole text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps an item of the drawer menu of the home page. */
    private static Intent menu(MainActivity main, String name) {
        // The first visible drawer item with that exact name is tapped, and its started intent is
        // returned.
        tap(main.findViewById(R.id.mainMenu), name);
        return waitForStarted(main);
    }

    /** Taps a CustomButton of the screen (the tap lands on its inner container). */
    private static void press(Activity a, int id) {
        // The view with this id must contain a customButtonContainer, or the click fails.
        a.findViewById(id).findViewById(R.id.customButtonContainer).performClick();
    }

    private static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The product list of a list screen, once the shop's first page is shown. */
    private static RecyclerView products(ProductListActivity a) {
        // The product list is the container's first child. The wait ends once the progress bar is
        // hidden and either a list is in place or the empty warning shows.
        ViewGroup c = a.findViewById(R.id.commonProductListProductsContainer);
        waitFor(() -> a.findViewById(R.id.commonProductListProgressBar).getVisibility() != View.VISIBLE
                && (c.getChildCount() > 0 || a.findViewById(R.id.commonProductListEmptyWarning).getVisibility() == View.VISIBLE));
        // Gives null when the list is empty and the container has no child.
        return (RecyclerView) c.getChildAt(0);
    }

    /** The names of the products the list holds (loaded pages). */
    private static List<String> names(ProductListActivity a) {
        RecyclerView rv = products(a);
        List<String> out = new ArrayList<>();
        // Every position is bound into a new holder instead of being read off the screen, so items
        // not laid out count too.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            // Each item layout of the adapter must have a productItemLabelName label.
            out.add(((TextView) h.itemView.findViewById(R.id.productItemLabelName)).getText().toString());
        }
        return out;
    }

    private int calls(String method) {
        int n = 0;
        // Counts over a copy, so calls added while counting do not change the list being walked.
        for (String c : new ArrayList<>(server.calls)) if (c.equals(method)) n++;
        return n;
    }

    /** Scrolls the list to its end, as the user does to load the next page. */
    private static void scrollToEnd(RecyclerView rv) {
        waitFor(() -> rv.getChildCount() > 0);
        // The large offset reaches the end whatever the item heights; RecyclerView stops the
        // scroll at its last item.
        rv.scrollBy(0, 100000);
        waitFor(() -> true);
    }

    private MainActivity home() {
        MainActivity main = startApp();
        // Home counts as ready once the drawer menu shows Categories.
        waitFor(() -> find(main.findViewById(R.id.mainMenu), "Categories") != null);
        return main;
    }

    /** Home → drawer Categories → tab of the top category → its subcategory. */
    private CategoryActivity category(String name) {
        // The name must be visible in the tab shown at first, and the page is returned only after
        // its first products load.
        MainActivity main = home();
        TabbedCategoriesActivity tabs = open(menu(main, "Categories"));
        View pager = tabs.findViewById(R.id.tabbedCategoriesContainer);
        waitFor(() -> find(pager, name) != null);
        tap(pager, name);
        CategoryActivity page = open(waitForStarted(tabs));
        products(page);
        return page;
    }

    // ---------------------------------------------------------------- 1. categories

    @Test
    public void categoriesOfTypeOneShowATabPerTopCategoryAndOpenTheCategoryPage() {
        MainActivity main = home();
        TabbedCategoriesActivity tabs = open(menu(main, "Categories"));
        TabLayout tabLayout = tabs.findViewById(R.id.tabbedCategoriesTabContainer);
        // Three top categories give three tabs, with Clothes first and Art third.
        waitFor(() -> tabLayout.getTabCount() == 3);
        assertEquals("Clothes", tabLayout.getTabAt(0).getText());
        assertEquals("Art", tabLayout.getTabAt(2).getText());
        waitFor(() -> find(screen(tabs), "Men") != null);
        assertTrue(texts(screen(tabs)).contains("Women"));
        tap(screen(tabs), "Men");
        Intent next = waitForStarted(tabs);
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        // The subcategory is expected to be passed on as id_category 4, as a string extra.
        assertEquals("4", next.getStringExtra("id_category"));
    }

    @Test
    public void categoriesOfTypeTwoListTheTopCategoryFirstAndOtherTypesAPlainList() {
        // With type 2 the top category heads its own subcategory list, so Clothes must come first.
        shop().configuration.addProperty("categories_type", 2);
        MainActivity main = home();
        TabbedCategoriesActivity tabs = open(menu(main, "Categories"));
        waitFor(() -> find(screen(tabs), "Men") != null);
        List<String> shown = texts(findList(tabs.findViewById(R.id.tabbedCategoriesContainer), SubcategoryAdapter.class));
        assertEquals(shown.toString(), "Clothes", shown.get(0));

        // addProperty replaces the type; a new home then reaches the plain categories screen from
        // the second ribbon button.
        shop().configuration.addProperty("categories_type", 0);
        main = home();
        press(main, R.id.bottomRibbonButton2);
        CategoriesActivity plain = open(waitForStarted(main));
        waitFor(() -> find(screen(plain), "Art") != null);
        tap(screen(plain), "Art");
        assertEquals("9", waitForStarted(plain).getStringExtra("id_category"));
    }

    // ---------------------------------------------------------------- 2. category page

    @Test
    public void categoryPageShowsTitleSubcategoriesSortsSwitchesViewAndOpensAProduct() {
        CategoryActivity page = category("Women");
        assertEquals("Women", page.getSupportActionBar().getTitle());
        // The action bar subtitle gives the shop's product count for the category.
        assertEquals("There are 5 products.", page.getSupportActionBar().getSubtitle());
        assertEquals(names(page).toString(), 5, names(page).size());

        press(page, R.id.commonProductListActionsButtonSort);
        // Item 1 of the sort dialog is expected to be the lowest price first order.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Price: lowest first"
        // Waits for both the price_asc request and a refilled list of five, so the checks below
        // see the sorted order.
        waitFor(() -> "price_asc".equals(server.lastFields.get("get_products_by_category").get("order")) && names(page).size() == 5);
        assertEquals("Knitted cardigan", names(page).get(0));
        assertEquals("Pleated skirt", names(page).get(4));

        // View type 2 holds at first, and switching gives 1; the choice is saved in the cookie's
        // preferences.
        assertEquals(2, ((ProductAdapter) products(page).getAdapter()).getItemViewType(0));
        press(page, R.id.commonProductListActionsButtonSwitchView);
        assertEquals(1, ((ProductAdapter) products(page).getAdapter()).getItemViewType(0));
        assertEquals(1, G.getCookie().user_preferences.product_list_view_type);

        press(page, R.id.commonProductListActionsButtonInfo);
        Intent info = waitForStarted(page);
        // The info button passes the category description on as HTML.
        assertEquals("<p>Everything in Women.</p>", info.getStringExtra("html"));

        tap(products(page), "Knitted cardigan");
        Intent product = waitForStarted(page);
        assertEquals(ProductPageActivity.class.getName(), product.getComponent().getClassName());
        // The product id is passed as an int extra.
        assertEquals(32, product.getIntExtra("id_product", 0));
    }

    @Test
    public void subcategoriesAreDrawnByTheShopsType() {
        shop().configuration.addProperty("categories_type", 2); // the top categories head their own tab
        MainActivity main = home();
        TabbedCategoriesActivity tabs = open(menu(main, "Categories"));
        View pager = tabs.findViewById(R.id.tabbedCategoriesContainer);
        waitFor(() -> find(pager, "Clothes") != null);
        // Clothes draws its subcategories as tags, as its adapter class shows.
        tap(pager, "Clothes"); // type 1: chips
        CategoryActivity clothes = open(waitForStarted(tabs));
        products(clothes);
        ViewGroup top = clothes.findViewById(R.id.commonProductListTopContainer);
        assertTrue(((RecyclerView) top.getChildAt(0)).getAdapter() instanceof CategoryTagAdapter);
        waitFor(() -> find(top, "Women") != null);
        tap(top, "Women");
        assertEquals("5", waitForStarted(clothes).getStringExtra("id_category"));

        waitFor(() -> find(pager, "Accessories") != null);
        // Accessories draws them as round images instead.
        tap(pager, "Accessories"); // type 2: round images
        CategoryActivity accessories = open(waitForStarted(tabs));
        products(accessories);
        ViewGroup top2 = accessories.findViewById(R.id.commonProductListTopContainer);
        assertTrue(((RecyclerView) top2.getChildAt(0)).getAdapter() instanceof RoundImageAdapter);
        waitFor(() -> find(top2, "Stationery") != null);
        tap(top2, "Stationery");
        assertEquals("7", waitForStarted(accessories).getStringExtra("id_category"));

        // Art lives in the third tab, which is selected so its content is laid out.
        tabs.<TabLayout>findViewById(R.id.tabbedCategoriesTabContainer).getTabAt(2).select();
        waitFor(() -> find(pager, "Art") != null);
        tap(pager, "Art"); // type 3: a closed list under a heading
        CategoryActivity art = open(waitForStarted(tabs));
        products(art);
        View layer = art.findViewById(R.id.commonProductListTopLayer);
        // Art's subcategories sit behind a heading. Tapping it in the top container opens the
        // layer, and tapping it in the layer closes it again.
        assertEquals(View.GONE, layer.getVisibility());
        tap(art.findViewById(R.id.commonProductListTopContainer), "Subcategories");
        assertEquals(View.VISIBLE, layer.getVisibility());
        tap(layer, "Subcategories");
        assertEquals(View.GONE, layer.getVisibility());
        tap(art.findViewById(R.id.commonProductListTopContainer), "Subcategories");
        waitFor(() -> find(layer, "Posters") != null);
        tap(layer, "Posters");
        assertEquals("10", waitForStarted(art).getStringExtra("id_category"));
    }

    @Test
    public void pagingStopsAtTheShopsTotal() {
        // With four products a page and six in Men, the first page holds 4, the second 2, and no
        // third request is made.
        shop().settings.addProperty("list_page_size", 4);
        shop().configuration.addProperty("default_view_type", 1);
        // With one product per row on every screen size, the rows of the first page are tall
        // enough that scrolling reaches the end.
        for (String size : new String[]{"mobile", "phablet", "tablet"}) // one product a row: the first page fills the screen
            shop().data.getAsJsonObject("catalog").getAsJsonObject("list_layout").addProperty("product_list_items_in_" + size, 1);
        CategoryActivity page = category("Men");
        assertEquals(4, names(page).size());
        scrollToEnd(products(page));
        waitFor(() -> names(page).size() == 6);
        // The second page is requested with p set to 2.
        assertEquals("2", server.lastFields.get("get_products_by_category").get("p"));
        // Once all six are loaded, scrolling to the end again must send no further request.
        int sent = calls("get_products_by_category");
        scrollToEnd(products(page));
        waitFor(() -> true);
        assertEquals(sent, calls("get_products_by_category"));
        assertEquals(6, names(page).size());
    }

    // ---------------------------------------------------------------- 3. filters

    private CategoryFiltersActivity filters(CategoryActivity page) {
        // The filter button opens the filter screen, which is returned after it starts.
        press(page, R.id.commonProductListActionsButtonFilter);
        return open(waitForStarted(page));
    }

    private void result(CategoryActivity page, CategoryFiltersActivity f) {
        // Precondition: the filter screen has already finished after Apply or Clear.
        assertTrue(f.isFinishing());
        // The request intent only names the filter screen; the result code and data are the filter
        // screen's own.
        Intent request = new Intent(page, CategoryFiltersActivity.class);
        Shadows.shadowOf(page).receiveResult(request, Shadows.shadowOf(f).getResultCode(), Shadows.shadowOf(f).getResultIntent());
    }

    @Test
    public void filtersNarrowTheCategoryAndClearingShowsAllAgain() {
        CategoryActivity page = category("Men");
        assertEquals(6, names(page).size());
        CategoryFiltersActivity f = filters(page);
        View tabs = f.findViewById(R.id.activityCategoryFiltersTabsContainer);
        waitFor(() -> find(tabs, "Property") != null);
        assertTrue(texts(tabs).toString(), texts(tabs).containsAll(Arrays.asList("Price", "Size", "Composition", "Availability")));
        // The adapter counts nine filter tabs, including any not laid out.
        assertEquals(9, ((RecyclerView) tabs).getAdapter().getItemCount());
        tap(tabs, "Property");
        View panel = f.findViewById(R.id.activityCategoryFiltersPanelsContainer);
        waitFor(() -> find(panel, "Long sleeves") != null);
        // Each value shows its product count, here (1).
        assertTrue(texts(panel).toString(), texts(panel).contains("(1)"));
        tap(panel, "Long sleeves");
        // toolbarButton1 applies the chosen filters, and toolbarButton2 clears them later.
        press(f, R.id.toolbarButton1);
        result(page, f);
        waitFor(() -> names(page).size() == 1);
        assertEquals("Hummingbird printed sweater", names(page).get(0));
        String sent = server.lastFields.get("get_products_by_category").get("selected_filters");
        // Filters are sent as JSON; this property is expected as id_feature 6 with value 2_6.
        assertTrue(sent, sent.contains("\"id_feature\":{\"6\":\"2_6\"}"));

        f = filters(page);
        press(f, R.id.toolbarButton2);
        result(page, f);
        waitFor(() -> names(page).size() == 6);
        // After clearing, the request carries no selected_filters field at all.
        assertFalse(server.lastFields.get("get_products_by_category").containsKey("selected_filters"));
    }

    @Test
    public void priceAndWeightRangesNarrowTheList() {
        CategoryActivity page = category("Men");
        CategoryFiltersActivity f = filters(page);
        // The slider bounds come from the shop, here 16 to 54.
        RangeSeekBar price = f.findViewById(R.id.categoryFiltersRangeSeekBar); // the first tab: a slider from 16 to 54
        assertEquals(16f, price.getAbsoluteMinValue(), 0);
        assertEquals(54f, price.getAbsoluteMaxValue(), 0);
        price.setSelectedMinValue(30);
        price.setSelectedMaxValue(40);
        RecyclerView tabs = f.findViewById(R.id.activityCategoryFiltersTabsContainer);
        // Weight is near the end of the tab list, so the list is scrolled until that tab is laid
        // out.
        tabs.scrollBy(0, 10000);
        waitFor(() -> find(tabs, "Weight") != null);
        tap(tabs, "Weight"); // two boxes, in grams, empty while the whole range is chosen
        // Empty boxes stand for the whole weight range.
        assertEquals("", ((TextView) f.findViewById(R.id.categoryFiltersInputAreasTextBoxTo)).getText().toString());
        ((TextView) f.findViewById(R.id.categoryFiltersInputAreasTextBoxFrom)).setText("400.5");
        ((TextView) f.findViewById(R.id.categoryFiltersInputAreasTextBoxTo)).setText("700");
        // This change only affects the next opening of the filter screen; this apply still uses
        // the slider.
        shop().data.getAsJsonObject("catalog").getAsJsonObject("filters").getAsJsonObject("price").addProperty("filter_type", 2);
        press(f, R.id.toolbarButton1);
        result(page, f);
        waitFor(() -> names(page).size() == 1);
        assertEquals("Hummingbird printed sweater", names(page).get(0));
        String sent = server.lastFields.get("get_products_by_category").get("selected_filters");
        // Weights are sent as decimal strings, so 400.5 stays and the 700 typed becomes 700.0.
        assertTrue(sent, sent.contains("\"weight\":{\"0\":\"400.5\",\"1\":\"700.0\"}"));

        // Now the price filter comes as a list of ranges; the boxes keep the weights chosen
        press(page, R.id.commonProductListActionsButtonFilter);
        f = open(waitForStarted(page));
        View panel = f.findViewById(R.id.activityCategoryFiltersPanelsContainer);
        // With filter_type 2 the price tab lists ranges such as From 26 $ To 36 $.
        waitFor(() -> find(panel, "From 26 $ To 36 $") != null);
        tap(panel, "From 26 $ To 36 $");
        RecyclerView tabs2 = f.findViewById(R.id.activityCategoryFiltersTabsContainer);
        tabs2.scrollBy(0, 10000);
        waitFor(() -> find(tabs2, "Weight") != null);
        tap(tabs2, "Weight");
        TextView from = f.findViewById(R.id.categoryFiltersInputAreasTextBoxFrom);
        // The kept lower weight of 400.5 is expected to show as 400 when the screen reopens.
        assertEquals("400", from.getText().toString());
        // Emptying both boxes drops the weight filter, so only the price range applies, matching
        // three products.
        from.setText("");
        ((TextView) f.findViewById(R.id.categoryFiltersInputAreasTextBoxTo)).setText("");
        press(f, R.id.toolbarButton1);
        result(page, f);
        waitFor(() -> names(page).size() == 3);
        assertEquals(Arrays.asList("Hummingbird printed sweater", "Denim jacket", "Polo shirt"), names(page));

        // Nothing that heavy: the shop's message, and the filter button now clears the filters
        f = filters(page);
        RecyclerView tabs3 = f.findViewById(R.id.activityCategoryFiltersTabsContainer);
        tabs3.scrollBy(0, 10000);
        waitFor(() -> find(tabs3, "Weight") != null);
        tap(tabs3, "Weight");
        ((TextView) f.findViewById(R.id.categoryFiltersInputAreasTextBoxFrom)).setText("950");
        press(f, R.id.toolbarButton1);
        result(page, f);
        TextView warning = page.findViewById(R.id.commonProductListEmptyWarning);
        waitFor(() -> warning.getVisibility() == View.VISIBLE);
        assertEquals("There are no products in this category.", warning.getText().toString());
        // While the empty warning shows, the filter button clears the filters instead of opening
        // the screen.
        press(page, R.id.commonProductListActionsButtonFilter);
        waitFor(() -> warning.getVisibility() == View.GONE && names(page).size() == 6);
        assertFalse(server.lastFields.get("get_products_by_category").containsKey("selected_filters"));
    }

    // ---------------------------------------------------------------- 4. search

    private SearchResultActivity search(MainActivity main, String query) {
        press(main, R.id.appBarMainSearch);
        SearchActivity s = open(waitForStarted(main));
        ((TextView) s.findViewById(R.id.searchTextBoxQuery)).setText(query);
        press(s, R.id.searchButtonSearch);
        SearchResultActivity r = open(waitForStarted(s));
        // Returns only after the first page of results or the empty warning is shown.
        products(r);
        return r;
    }

    @Test
    public void searchShowsTheMatchesAndTheShopsMessageWhenNothingMatches() {
        MainActivity main = home();
        // The matches are expected in the shop's order.
        assertEquals(Arrays.asList("Brown bear printed sweater", "Brown bear cushion", "Brown bear notebook"), names(search(main, "brown bear")));
        SearchResultActivity none = search(main, "xyzzy");
        TextView warning = none.findViewById(R.id.commonProductListEmptyWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The shop's message quotes the query exactly as typed.
        assertEquals("No results were found for your search \"xyzzy\"", warning.getText().toString());
    }

    // ---------------------------------------------------------------- 5. product lists

    @Test
    public void newPriceDropAndBestSellerListsShowTheShopsProducts() {
        MainActivity main = home();
        // Each drawer item is paired with the server method its list must call.
        String[][] lists = {{"New products", "get_new_products"}, {"Specials", "get_special_products"}, {"Best sellers", "get_best_sales_products"}};
        for (String[] l : lists) {
            ProductListActivity list = open(menu(main, l[0]));
            // The list must show products, and its method must have reached the server.
            assertFalse(l[0], names(list).isEmpty());
            assertTrue(l[1], server.calls.contains(l[1]));
        }
    }

    @Test
    public void manufacturerAndTagPagesShowTheirNameAndProducts() {
        MainActivity main = home();
        // The manufacturer list on home is found by its adapter class, not by an id.
        RecyclerView brands = findList(screen(main), ManufacturerRoundImageAdapter.class);
        waitFor(() -> brands.getChildCount() > 0);
        // The first brand is expected to open a list whose title is the brand's name.
        brands.getChildAt(0).performClick();
        ProductListActivity brand = open(waitForStarted(main));
        RecyclerView list = products(brand);
        assertEquals("Studio Design", brand.getSupportActionBar().getTitle());
        tap(list, "Mountain fox cushion");
        ProductPageActivity product = open(waitForStarted(brand));
        // The product page shows its tags as text, and tapping one opens a list for that tag.
        waitFor(() -> find(screen(product), "fox") != null);
        tap(screen(product), "fox");
        ProductListActivity tag = open(waitForStarted(product));
        assertEquals("fox", tag.getSupportActionBar().getTitle());
        assertTrue(names(tag).contains("Mountain fox notebook"));
    }

    private static RecyclerView findList(View v, Class<?> adapter) {
        // Depth-first, it returns the first RecyclerView whose adapter is an instance of the
        // class. Unlike find, it also looks inside views that are not visible.
        if (v instanceof RecyclerView && adapter.isInstance(((RecyclerView) v).getAdapter())) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView f = findList(((ViewGroup) v).getChildAt(i), adapter);
                if (f != null) return f;
            }
        return null;
    }
}
