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

import java.util.ArrayList;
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
import ir.torravel.prestashop.adapters.ProductAdapter;
import ir.torravel.prestashop.adapters.RoundImageAdapter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CatalogTest extends ShopTestBase {

    // ---------------------------------------------------------------- helpers

    /** Taps the first view showing exactly this text, through its nearest ancestor that listens to clicks. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text + " in " + texts(root), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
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
        tap(main.findViewById(R.id.mainMenu), name);
        return waitForStarted(main);
    }

    private static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The product list of a list screen, once the shop's first page is shown. */
    private static RecyclerView products(ProductListActivity a) {
        ViewGroup c = a.findViewById(R.id.commonProductListProductsContainer);
        waitFor(() -> c.getChildCount() > 0 || a.findViewById(R.id.commonProductListEmptyWarning).getVisibility() == View.VISIBLE);
        return (RecyclerView) c.getChildAt(0);
    }

    /** The names of the products the list holds (loaded pages). */
    private static List<String> names(ProductListActivity a) {
        RecyclerView rv = products(a);
        List<String> out = new ArrayList<>();
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.productItemLabelName)).getText().toString());
        }
        return out;
    }

    private int calls(String method) {
        int n = 0;
        for (String c : new ArrayList<>(server.calls)) if (c.equals(method)) n++;
        return n;
    }

    /** Scrolls the list to its end, as the user does to load the next page. */
    private static void scrollToEnd(RecyclerView rv) {
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        waitFor(() -> true);
    }

    private MainActivity home() {
        MainActivity main = startApp();
        waitFor(() -> find(main.findViewById(R.id.mainMenu), "Categories") != null);
        return main;
    }

    /** Home → drawer Categories → tab of the top category → its subcategory. */
    private CategoryActivity category(String name) {
        MainActivity main = home();
        TabbedCategoriesActivity tabs = open(menu(main, "Categories"));
        waitFor(() -> find(screen(tabs), name) != null);
        tap(screen(tabs), name);
        CategoryActivity page = open(waitForStarted(tabs));
        products(page);
        return page;
    }

    // ---------------------------------------------------------------- 1. categories

    @Test
    public void categoriesOfTypeOneShowATabPerTopCategoryAndOpenTheCategoryPage() {
        MainActivity main = startApp();
        TabbedCategoriesActivity tabs = open(menu(main, "Categories"));
        TabLayout tabLayout = tabs.findViewById(R.id.tabbedCategoriesTabContainer);
        waitFor(() -> tabLayout.getTabCount() == 3);
        assertEquals("Clothes", tabLayout.getTabAt(0).getText());
        assertEquals("Art", tabLayout.getTabAt(2).getText());
        waitFor(() -> find(screen(tabs), "Men") != null);
        assertTrue(texts(screen(tabs)).contains("Women"));
        tap(screen(tabs), "Men");
        Intent next = waitForStarted(tabs);
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("id_category"));
    }

    @Test
    public void categoriesOfTypeTwoListTheTopCategoryFirstAndOtherTypesAPlainList() {
        shop().configuration.addProperty("categories_type", 2);
        MainActivity main = home();
        TabbedCategoriesActivity tabs = open(menu(main, "Categories"));
        waitFor(() -> find(screen(tabs), "Men") != null);
        RecyclerView list = (RecyclerView) ((ViewGroup) find(screen(tabs), "Men").getParent()).getParent().getParent();
        List<String> shown = texts(list);
        assertEquals(shown.toString(), "Clothes", shown.get(0));

        shop().configuration.addProperty("categories_type", 0);
        main = home();
        main.findViewById(R.id.bottomRibbonButton2).performClick();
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
        assertEquals("There are 5 products.", page.getSupportActionBar().getSubtitle());
        assertEquals(names(page).toString(), 5, names(page).size());

        page.findViewById(R.id.commonProductListActionsButtonSort).performClick();
        android.app.AlertDialog sort = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(sort).clickOnItem(1);
        waitFor(() -> "price_asc".equals(server.lastFields.get("get_products_by_category").get("order")) && names(page).size() == 5);
        assertEquals("Silk blouse", names(page).get(0));
        assertEquals("Pleated skirt", names(page).get(4));

        assertEquals(2, ((ProductAdapter) products(page).getAdapter()).getItemViewType(0));
        page.findViewById(R.id.commonProductListActionsButtonSwitchView).performClick();
        assertEquals(1, ((ProductAdapter) products(page).getAdapter()).getItemViewType(0));
        assertEquals(1, G.getCookie().user_preferences.product_list_view_type);

        tap(products(page), "Silk blouse");
        Intent product = waitForStarted(page);
        assertEquals(ProductPageActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(30, product.getIntExtra("id_product", 0));
    }

    @Test
    public void subcategoriesAreDrawnByTheShopsType() {
        CategoryActivity clothes = category("Clothes");
        RecyclerView chips = (RecyclerView) ((ViewGroup) clothes.findViewById(R.id.commonProductListTopContainer)).getChildAt(0);
        assertEquals(2, chips.getAdapter().getItemCount());
        waitFor(() -> find(chips, "Men") != null);
        tap(chips, "Men");
        assertEquals("4", waitForStarted(clothes).getStringExtra("id_category"));
    }

    @Test
    public void pagingStopsAtTheShopsTotal() {
        shop().settings.addProperty("list_page_size", 4);
        CategoryActivity page = category("Men");
        assertEquals(4, names(page).size());
        scrollToEnd(products(page));
        waitFor(() -> names(page).size() == 6);
        assertEquals("2", server.lastFields.get("get_products_by_category").get("p"));
        scrollToEnd(products(page));
        waitFor(() -> true);
        assertEquals(2, calls("get_products_by_category"));
    }

    // ---------------------------------------------------------------- 3. filters

    private CategoryFiltersActivity filters(CategoryActivity page) {
        page.findViewById(R.id.commonProductListActionsButtonFilter).performClick();
        return open(waitForStarted(page));
    }

    private void result(CategoryActivity page, CategoryFiltersActivity f) {
        assertTrue(f.isFinishing());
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
        assertTrue(texts(tabs).toString(), texts(tabs).containsAll(java.util.Arrays.asList("Price", "Size", "Composition", "Availability", "Weight")));
        tap(tabs, "Property");
        View panel = f.findViewById(R.id.activityCategoryFiltersPanelsContainer);
        waitFor(() -> find(panel, "Long sleeves") != null);
        assertTrue(texts(panel).toString(), texts(panel).contains("(1)"));
        tap(panel, "Long sleeves");
        f.findViewById(R.id.toolbarButton1).performClick();
        result(page, f);
        waitFor(() -> names(page).size() == 1);
        assertEquals("Hummingbird printed sweater", names(page).get(0));
        assertEquals("{\"id_feature\":{\"6\":\"2_6\"}}", server.lastFields.get("get_products_by_category").get("selected_filters"));

        f = filters(page);
        f.findViewById(R.id.toolbarButton2).performClick();
        result(page, f);
        waitFor(() -> names(page).size() == 6);
        assertFalse(server.lastFields.get("get_products_by_category").containsKey("selected_filters"));
    }

    // ---------------------------------------------------------------- 4. search

    private SearchResultActivity search(MainActivity main, String query) {
        main.findViewById(R.id.appBarMainSearch).performClick();
        SearchActivity s = open(waitForStarted(main));
        ((TextView) s.findViewById(R.id.searchTextBoxQuery)).setText(query);
        s.findViewById(R.id.searchButtonSearch).performClick();
        SearchResultActivity r = open(waitForStarted(s));
        products(r);
        return r;
    }

    @Test
    public void searchMatchesNamesDescriptionsAndReferencesAndShowsTheShopsMessageWhenNothingMatches() {
        MainActivity main = home();
        assertEquals(java.util.Arrays.asList("Brown bear printed sweater", "Brown bear cushion", "Brown bear notebook"), names(search(main, "brown bear")));
        assertEquals(java.util.Arrays.asList("Hummingbird printed t-shirt"), names(search(main, "neckline")));
        assertEquals(java.util.Arrays.asList("The best is yet to come poster"), names(search(main, "ref015")));
        SearchResultActivity none = search(main, "xyzzy");
        TextView warning = none.findViewById(R.id.commonProductListEmptyWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("No results were found for your search \"xyzzy\"", warning.getText().toString());
    }

    // ---------------------------------------------------------------- 5. product lists

    @Test
    public void newPriceDropAndBestSellerListsAreComputedByTheShop() {
        MainActivity main = home();
        ProductListActivity news = open(menu(main, "New products"));
        assertEquals(java.util.Arrays.asList("Customizable mug", "Wooden frame 30x40", "Pleated skirt", "Mug The best is yet to come",
                "The best is yet to come poster", "Mountain fox cushion", "Hummingbird printed t-shirt"), names(news));
        ProductListActivity specials = open(menu(main, "Specials"));
        assertEquals(java.util.Arrays.asList("Hummingbird printed t-shirt", "Hummingbird printed sweater", "Hummingbird cushion"), names(specials));
        ProductListActivity best = open(menu(main, "Best sellers"));
        assertEquals("Mug The best is yet to come", names(best).get(0));
        assertEquals("Hummingbird printed t-shirt", names(best).get(1));
        assertEquals(10, names(best).size());
    }

    @Test
    public void manufacturerAndTagListsAreComputedByTheShop() {
        MainActivity main = home();
        RecyclerView brands = findList(screen(main), RoundImageAdapter2.class);
        waitFor(() -> brands.getChildCount() > 0);
        brands.getChildAt(0).performClick();
        ProductListActivity brand = open(waitForStarted(main));
        names(brand);
        assertEquals("Studio Design", brand.getSupportActionBar().getTitle());
        assertEquals(java.util.Arrays.asList("Mountain fox cushion", "Brown bear cushion", "Hummingbird cushion", "Pack Mug + Framed poster",
                "The best is yet to come poster", "The adventure begins poster", "Today is a good day poster", "Wooden frame 20x30",
                "Wooden frame 30x40", "Metal frame 30x40"), names(brand));
    }

    private static RecyclerView findList(View v, Class<?> adapter) {
        if (v instanceof RecyclerView && adapter.isInstance(((RecyclerView) v).getAdapter())) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView f = findList(((ViewGroup) v).getChildAt(i), adapter);
                if (f != null) return f;
            }
        return null;
    }
}
