/*
 * Shows the products of one category, taking its id and name from the launching intent and loading
 * them from the "get_products_by_category" endpoint through the inherited ProductListActivity.
 * Each response reaches onProductDataReceived, which always updates the toolbar and filter button
 * but builds the subcategory views and description button only for the first response. Filter
 * choices come back from CategoryFiltersActivity as a JSON string in selectedFilters, and
 * getExtraParams sends it with every later refresh. Subcategories appear as tags, round images or
 * an expandable list whose heading card and overlay layer swap visibility.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.ExpandableCard;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.NavigationDrawerHelper;
import ir.torravel.prestashop.Classes.ProductListActivity;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.RoundImageAdapter;
import ir.torravel.prestashop.adapters.SubcategoryAdapter;
import ir.torravel.prestashop.adapters.CategoryTagAdapter;

import java.util.HashMap;

public class CategoryActivity extends ProductListActivity {

    public String categoryId;
    public String categoryName;
    CoordinatorLayout filterContainer;
    CustomButton filterButton;
    ViewGroup topLayer;
    TextView filterLabel;

    /**
     * JSON text returned by the filter screen; null or empty means no filters, so nothing extra is
     * sent and the filter label stays hidden.
     */
    private String selectedFilters;

    /**
     * Margin of 8 dp, converted to pixels, used around the expandable category cards.
     */
    private int cardMargin = ToolsCore.dpToPx(8);

    /**
     * Set after the first response so that refreshes after filtering do not add a second copy of
     * the subcategory views at index 0 of topContainer.
     */
    private boolean loaded = false;

    /**
     * Stays null until addCategoryViews runs, and only listeners created after that point call
     * expandCategories or collapseCategories.
     */
    CardView headingCard = null;

    /**
     * Needs the layout from setContentView, so onCreate calls it only after choosing that layout.
     * The label starts hidden until a response shows selected filters, and topLayer is emptied so
     * it ends up holding only the card added later.
     */
    private void bindFilterViews() {
        filterContainer = findViewById(R.id.commonProductListActionsButtonFilterContainer);
        filterButton = findViewById(R.id.commonProductListActionsButtonFilter);
        filterButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        filterButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        filterButton.setOnClickListener(this::onFilterButtonClick);
        filterLabel = findViewById(R.id.commonProductListLabelFilter);
        filterLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        filterLabel.setVisibility(View.GONE);

        topLayer = findViewById(R.id.commonProductListTopLayer);
        topLayer.removeAllViews();
    }

    /**
     * The heading is made INVISIBLE, not GONE, so it keeps its space while the overlay layer with
     * the full list is shown.
     */
    private void expandCategories() {
        headingCard.setVisibility(View.INVISIBLE);
        topLayer.setVisibility(View.VISIBLE);
    }

    private void collapseCategories() {
        headingCard.setVisibility(View.VISIBLE);
        topLayer.setVisibility(View.GONE);
    }

    private void clearOrOpenFilters() {
        // With filters applied the button clears them, otherwise it opens the filter screen
        if (filterLabel.getText().equals("\ue80d")) {
            selectedFilters = null;
            refresh();
        } else {
            // The filter block is passed through a static field, so it must be set before the
            // activity starts. Request code 1 is the one onActivityResult checks.
            CategoryFiltersActivity.filterBlock = getFilterBlock();
            startActivityForResult(new Intent(CategoryActivity.this, CategoryFiltersActivity.class), 1);
        }
    }

    private void onHeadingCardClick(View view) {
        expandCategories();
    }

    private void onInfoClick(final ProductCore.GetProductListData data, View view) {
        openDescription(data.name, data.description);
    }

    /**
     * Builds two views for the subcategories: a heading card in topContainer and, in topLayer, an
     * expandable card that wraps a vertical list. The flag decides which of the two is visible
     * first.
     */
    private void addCategoryViews(final ProductCore.GetProductListData data, boolean show_separate_button) {
        RecyclerView gridView = new RecyclerView(this);
        gridView.setHasFixedSize(true);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridView.setAdapter(new SubcategoryAdapter(this, data.categories));
        gridView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        addHeadingCard(data.categories_heading);
        CardView view = (CardView) getLayoutInflater().inflate(R.layout.expandable_card_view, topContainer, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
        view.setLayoutParams(layoutParams);
        view.setVisibility(View.VISIBLE);
        ExpandableCard card = new ExpandableCard(view);
        card.setup(data.categories_heading, gridView, this::onExpandCardClick);
        card.expand();

        // Tapping the overlay layer, or the card's own header, collapses the list back to the
        // heading.
        topLayer.addView(view, 0);
        topLayer.setOnClickListener(this::onTopLayerClick);

        // Type 4 opens with the list expanded and type 3 opens with only the heading card showing.
        if (show_separate_button) {
            expandCategories();
        } else {
            collapseCategories();
        }
    }

    private void onTopLayerClick(View view) {
        collapseCategories();
    }

    /**
     * Shows subcategories as a horizontal strip of round images, with the number of visible
     * columns taken from the screen size class.
     */
    private void showRoundImageCategories(final ProductCore.GetProductListData data) {
        int item_width;
        int spacing = 0;
        int margin = 0;

        int columnCount;
        switch (ToolsCore.detectScreenSize(this)) {
            // Any size class other than Phablet or Mobile uses the tablet count.
            default:
                columnCount = data.items_in_tablet;
                break;
            case Phablet:
                columnCount = data.items_in_phablet;
                break;
            case Mobile:
                columnCount = data.items_in_mobile;
                break;
        }

        // A count of zero or less becomes 1, which avoids dividing by zero below.
        if (columnCount < 1) {
            columnCount = 1;
        }

        // Margin is 0, so each item gets an equal share of the container width. For example, 1080
        // px across 4 columns gives 270 px per item.
        item_width = (topContainer.getWidth() - margin - margin) / columnCount;

        RecyclerView gridView = new RecyclerView(this);
        gridView.setHasFixedSize(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        gridView.setLayoutParams(layoutParams);

        // The category data is copied into a layout description so the adapter can use the
        // category's display settings.
        LayoutCore.Layout categories = new LayoutCore().new Layout();
        categories.categories = data.categories;
        categories.display_name = data.display_name;
        categories.item_size = data.item_size;
        categories.corner_radius = data.corner_radius;
        categories.border_color = data.border_color;

        gridView.setAdapter(new RoundImageAdapter(this, categories,  item_width));
        gridView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        topContainer.addView(gridView, 0);
    }

    private void onExpandCardClick(View view) {
        collapseCategories();
    }

    /**
     * Shows subcategories as a horizontal row of tags, coloured from the configured subcategory
     * background and foreground colours.
     */
    private void showSubcategoryTags(final ProductCore.GetProductListData data) {
        RecyclerView recyclerView = new RecyclerView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        recyclerView.setLayoutParams(layoutParams);

        recyclerView.setAdapter(new CategoryTagAdapter(this, data.categories, ToolsCore.fromHtml(G.getConfiguration().colors.subcategories_bg), ToolsCore.fromHtml(G.getConfiguration().colors.subcategories_fg), data.subcategories_extra_lines));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        topContainer.addView(recyclerView, 0);
    }

    /**
     * Opens the HTML description in WebViewActivity, passing it in the "html" and "title" extras.
     */
    private void openDescription(String title, String html) {
        Intent intent = new Intent(CategoryActivity.this, WebViewActivity.class);
        intent.putExtra("html", html);
        intent.putExtra("title", title);
        startActivity(intent);
    }


    private void onFilterButtonClick(View view) {
        clearOrOpenFilters();
    }

    /**
     * The heading card gets no content view, only a title. Tapping it expands the full list, and
     * its bottom margin is half of cardMargin (4 dp).
     */
    private void addHeadingCard(String heading) {
        headingCard = (CardView) getLayoutInflater().inflate(R.layout.expandable_card_view, topContainer, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin / 2);
        headingCard.setLayoutParams(layoutParams);
        headingCard.setVisibility(View.VISIBLE);

        topContainer.addView(headingCard, 0);
        ExpandableCard expandableCard = new ExpandableCard(headingCard);
        expandableCard.setup(heading, null, this::onHeadingCardClick);
    }

    /**
     * The activity expects the "id_category" and "name" extras. categoryId is later sent as the
     * request parameter.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        categoryId = extras.getString("id_category");
        categoryName = extras.getString("name");
    }

    @Override
    protected void onProductDataReceived(final ProductCore.GetProductListData data) {
        // Runs on every response, so the toolbar shows the name the server returned rather than
        // the intent's name.
        HomeLayoutRenderer.setupToolbar(CategoryActivity.this, data.name);

        // The button is offered for filtering only when the response has at least one filter and a
        // non-zero total. The label marks that filters are already selected.
        if (data.filter_block != null && data.filter_block.filters != null && data.filter_block.filters.size() != 0 && data.total != 0) {
            filterContainer.setVisibility(View.VISIBLE);
            filterLabel.setVisibility(ToolsCore.isNullOrEmpty(selectedFilters) ? View.GONE : View.VISIBLE);
            filterLabel.setText("\ue804");
        } else {
            // With no filters available but a selection still applied, the button stays visible so
            // the user can clear the selection.
            if (ToolsCore.isNullOrEmpty(selectedFilters)) {
                filterContainer.setVisibility(View.GONE);
            } else {
                filterContainer.setVisibility(View.VISIBLE);
                filterLabel.setText("\ue80d");
                filterLabel.setVisibility(View.VISIBLE);
            }
        }

        // Everything below runs only once per activity instance.
        if(loaded)
            return;
        loaded = true;

        if (data.categories != null && data.categories.size() > 0) {
            // Values other than 1 to 4 show no subcategories.
            switch (data.subcategories_type) {
                case 1:
                    showSubcategoryTags(data);
                    break;
                case 2:
                    showRoundImageCategories(data);
                    break;
                case 3:
                    addCategoryViews(data, false);
                    break;
                case 4:
                    addCategoryViews(data, true);
                    break;
            }
        }

        // The info button appears only when the description has text other than whitespace.
        if (!ToolsCore.isNullOrWhiteSpace(data.description)) {
            CustomButton info = findViewById(R.id.commonProductListActionsButtonInfo);
            info.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            info.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(v -> onInfoClick(data, v));
        }
    }

    @Override
    protected String getEndpoint() {
        // Endpoint name the base class uses when it fetches products.
        return "get_products_by_category";
    }

    /**
     * Gives, for example, {id_category=12} with no filters, or {id_category=12,
     * selected_filters=<json>} after filtering.
     */
    @Override
    protected HashMap<String, String> getExtraParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_category", categoryId);
        if (!ToolsCore.isNullOrEmpty(selectedFilters)) {
            params.put("selected_filters", selectedFilters);
        }
        return params;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the filter screen changes the selection. A cancelled one
        // keeps the current filters and does not reload.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            selectedFilters = data.getStringExtra("jsonSelectedFilters");
            refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        // A configuration value of 1 picks the layout with a navigation drawer. Both layouts must
        // contain the views looked up by id below.
        if (G.getConfiguration().drawer_menu_in_product_list == 1) {
            setContentView(R.layout.common_product_list_drawer);
            NavigationDrawerHelper.setupDrawer(this, false);
        } else {
            setContentView(R.layout.common_product_list);
        }
        // The extras must be read before refresh, because getExtraParams reads categoryId.
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, categoryName);

        bindFilterViews();
        super.initViews();
        refresh();
    }
}
