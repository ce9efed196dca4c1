/*
 * Shows a paged, sortable product list as a grid or list, for subclasses that supply a web-service
 * endpoint and extra request parameters. initViews binds and styles the controls. loadProducts
 * then requests one page at a time with the page number, saved sort order and extra parameters,
 * and onWebServiceResponse decodes the reply for handleProductData. That step either ends paging
 * or advances the page and passes products to showProducts, which builds the adapter and
 * RecyclerView on the first batch and appends later ones; a scroll listener asks for the next page
 * at the last item. Sort and view-type choices persist in the cookie.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Blocklayered;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.ProductAdapter;
import ir.torravel.prestashop.enums.DeviceType;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("Registered")
public class ProductListActivity extends CartBaseActivity {
    protected ViewGroup topContainer;
    protected ViewGroup productsContainer;
    protected ProgressBar listProgressBar;
    protected Spinner sortSpinner;
    protected TextView emptyWarning;
    /**
     * Maps a spinner position to the sort order key sent as the order parameter; filled in
     * setupSortSpinner.
     */
    SparseArray<String> sortOrders = new SparseArray<>();
    private Blocklayered.FilterBlock filterBlock = null;
    private RecyclerView productRecyclerView;
    private CustomButton switchViewButton;
    private int gridItemsPerRow;
    private int listItemsPerRow;
    private CustomButton sortButton;
    /**
     * Paging state: page is the next page to request, loading blocks overlapping requests,
     * hasMorePages turns false when a page comes back empty, and totalProducts is the server total
     * that caps loading on scroll.
     */
    private boolean hasMorePages = false;
    private boolean loading = false;
    private int page = 1;
    private int totalProducts = 0;
    private DeviceType screenSize;
    /**
     * -1 until switchViewType records a position; these two remember the scroll spot across grid
     * and list switches.
     */
    private int gridPosition = -1;
    private int listPosition = -1;
    /**
     * Set only when sending a later page fails, so a retry from scrolling waits at least one
     * second. At 0 the first request always passes the check.
     */
    private long lastRequestTime = 0;
    private ProductAdapter adapter = null;

    private void setupSortSpinner() {
        sortButton.setOnClickListener(this::onSortButtonClick);
        // With no sort options configured the button is hidden, and the spinner never gets an
        // adapter or a selection listener.
        if (G.getConfiguration().product_sort_options == null || G.getConfiguration().product_sort_options.size() == 0)
            sortButton.setVisibility(View.GONE);
        else {
            sortButton.setTexts(null, "\uf15d");
            sortButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            sortButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            sortButton.setVisibility(View.VISIBLE);
            ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(ProductListActivity.this, R.layout.simple_spinner_dropdown_item);
            sortAdapter.setDropDownViewResource(R.layout.select_dialog_single_choice);
            int selIndex = 0, optionIndex = 0;
            // Entries are read in product_sort_orders order and labelled from the
            // product_sort_options map. Position i maps to the i-th order key, and the cookie's
            // saved key picks the initial selection, or position 0 if it is not found.
            for (int i = 0; i < G.getConfiguration().product_sort_options.size(); i++) {
                String sortOrder = G.getConfiguration().product_sort_orders.get(i);
                sortAdapter.add(G.getConfiguration().product_sort_options.get(sortOrder));
                sortOrders.put(optionIndex, sortOrder);
                if (sortOrder != null && sortOrder.equals(G.getCookie().user_preferences.sort_option)) {
                    selIndex = optionIndex;
                }
                optionIndex++;
            }
            /*
             * Apply the adapter to the spinner
             */
            sortSpinner.setAdapter(sortAdapter);
            sortSpinner.setSelection(selIndex);
            // Both callbacks go through onSortChanged, which reads the spinner's current position
            // rather than the callback arguments.
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    onSortChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    onSortChanged();
                }
            });
        }
    }

    private int getViewType() {
        int viewType = G.getCookie().user_preferences.product_list_view_type;
        // 0 means unset: the cookie preference wins, then the configured default, then 2, which
        // showProducts treats as grid.
        if (viewType == 0) {
            viewType = G.getConfiguration().default_view_type;
            if (viewType == 0)
                viewType = 2;
        }
        return viewType;
    }

    private void setupSwitchButton() {
        switchViewButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        switchViewButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        // The icon reflects the current view type, with 2 meaning grid; showProducts and
        // switchViewType set it again when the layout changes.
        if (getViewType() == 2)
            switchViewButton.setTexts(null, "\ue811");
        else
            switchViewButton.setTexts(null, "\ue810");
        switchViewButton.setOnClickListener(this::switchViewType);
    }

    private void setupEmptyWarning() {
        emptyWarning.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_fg));
        emptyWarning.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.warning_bg));
        emptyWarning.setVisibility(View.GONE);
    }

    private void onSortChanged() {
        if (sortSpinner == null)
            return;
        int position = sortSpinner.getSelectedItemPosition();
        // A position with no mapped key, such as -1 when nothing is selected, leaves the saved
        // sort unchanged.
        if (sortOrders.indexOfKey(position) > -1) {
            CookieCore.Cookie cookie = G.getCookie();
            cookie.user_preferences.sort_option = sortOrders.get(position);
            cookie.write();
        }
        // The list is reloaded only when more than one product exists. reloadProducts further
        // requires that the last page returned products.
        if (totalProducts > 1)
            reloadProducts();
    }

    private void reloadProducts() {
        // Only while hasMorePages is true does this go back to page 1; after an empty page nothing
        // is requested.
        if (hasMorePages) {
            page = 1;
            loadProducts();
        }
    }

    private void loadProducts() {
        // The call is dropped while a request is pending, or within one second of a failed send.
        if (!loading && System.currentTimeMillis() - lastRequestTime >= 1000) {
            loading = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("p", String.valueOf(page));
            if (sortSpinner != null && G.getCookie().user_preferences.sort_option != null) {
                params.put("order", G.getCookie().user_preferences.sort_option);
            }
            HashMap<String, String> extraParams = getExtraParams();
            // Extra parameters are added last, so a subclass key named p or order replaces the
            // value set above.
            if (extraParams != null && extraParams.size() > 0) {
                for (Map.Entry<String, String> e : extraParams.entrySet())
                    params.put(e.getKey(), e.getValue());
            }
            pendingRequest = WebRequestHelper.sendRequest(this, getEndpoint(), params);
            // A null result means the request was not sent. On page 1 the activity closes;
            // otherwise loading is released and the time recorded, so the next scroll retries
            // after a second.
            if (pendingRequest == null) {
                if (page == 1)
                    finish();
                else {
                    loading = false;
                    lastRequestTime = System.currentTimeMillis();
                }
            } else
                listProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String identifier, String endpoint, String response) {
        // When the base class does not accept the response, a reply for this endpoint still clears
        // the loading flag and progress bar so later requests are not blocked.
        if (!super.onWebServiceResponse(success, identifier, endpoint, response)) {
            if (endpoint.equals(getEndpoint())) {
                loading = false;
                listProgressBar.setVisibility(View.GONE);
            }
            return false;
        }
        if (endpoint.equals(getEndpoint())) {
            ProductCore.GetProductListResponse listResponse = ToolsCore.jsonDecode(response, ProductCore.GetProductListResponse.class);
            if (listResponse == null)
                ToolsCore.operationFailed();
            else if (listResponse.hasError)
                ToolsCore.displayErrors(this, listResponse.errors);
            else if (listResponse.data == null)
                ToolsCore.operationFailed();
            else if (!listResponse.data.hasError) {
                // The no_sort flag and the onProductDataReceived hook are applied only for page 1.
                if (page == 1) {
                    if (listResponse.data.no_sort == 1)
                        sortButton.setVisibility(View.GONE);
                    onProductDataReceived(listResponse.data);
                }
                // The total and filter block are refreshed on every successful page.
                totalProducts = listResponse.data.total;
                filterBlock = listResponse.data.filter_block;
                handleProductData(listResponse.data);
            } else
                ToolsCore.displayErrors(this, listResponse.data.errors);
            // Cleared after any reply for this endpoint, including decode and server errors, so
            // paging can resume.
            loading = false;
            listProgressBar.setVisibility(View.GONE);
        }
        return true;
    }

    private void handleProductData(ProductCore.GetProductListData listData) {
        // A response for page 1 replaces the adapter's products rather than appending, which
        // covers sort changes and refresh.
        if (page == 1 && adapter != null)
            adapter.clearProducts();
        if (listData.layout == null || listData.layout.products == null || listData.layout.products.size() == 0) {
            /*
             * We have no more data for display.
             */
            hasMorePages = false;
            // The empty message is shown only when page 1 is empty; an empty later page just stops
            // paging.
            if (page == 1) {
                if (emptyWarning != null) {
                    emptyWarning.setText(listData.message);
                    emptyWarning.setVisibility(View.VISIBLE);
                }
                showSubtitle(0, listData.message);
            }
        } else {
            if (emptyWarning != null)
                emptyWarning.setVisibility(View.GONE);
            hasMorePages = true;
            // page now names the next page to fetch, so after the first batch it goes from 1 to 2.
            page++;
            showSubtitle(listData.layout.products.size(), listData.message);
            showProducts(listData);
        }
    }

    protected void showSubtitle(int count, String message) {
        if (count == 0)
            HomeLayoutRenderer.setToolbarSubtitle(this, "");
        else {
            HomeLayoutRenderer.setToolbarSubtitle(this, message);
        }
    }

    private void showProducts(ProductCore.GetProductListData listData) {
        LayoutCore.Layout layout = listData.layout;
        // Later pages are appended to the existing adapter. The layout settings below are read
        // only from the response that first builds it.
        if (adapter != null)
            adapter.addProducts(layout.products);
        else {
            // Falls back to detecting here when the detection posted from initViews has not run
            // yet.
            if (screenSize == null)
                screenSize = ToolsCore.detectScreenSize(this);
            int gridHeightInDP, listHeightInDP;
            switch (screenSize) {
                case Mobile:
                    gridItemsPerRow = layout.product_grid_items_in_mobile;
                    listItemsPerRow = layout.product_list_items_in_mobile;
                    gridHeightInDP = layout.product_grid_height_in_mobile;
                    listHeightInDP = layout.product_list_height_in_mobile;
                    break;
                case Phablet:
                    gridItemsPerRow = layout.product_grid_items_in_phablet;
                    listItemsPerRow = layout.product_list_items_in_phablet;
                    gridHeightInDP = layout.product_grid_height_in_phablet;
                    listHeightInDP = layout.product_list_height_in_phablet;
                    break;
                default:
                    /*
                     * Tablet
                     */
                    gridItemsPerRow = layout.product_grid_items_in_tablet;
                    listItemsPerRow = layout.product_list_items_in_tablet;
                    gridHeightInDP = layout.product_grid_height_in_tablet;
                    listHeightInDP = layout.product_list_height_in_tablet;
            }
            // Non-positive counts and heights from the server are replaced by one item per row and
            // 250 dp.
            if (gridItemsPerRow < 1)
                gridItemsPerRow = 1;
            if (listItemsPerRow < 1)
                listItemsPerRow = 1;
            if (gridHeightInDP <= 0)
                gridHeightInDP = 250;
            if (listHeightInDP <= 0)
                listHeightInDP = 250;
            int gridHeight = ToolsCore.dpToPx(gridHeightInDP);
            int listHeight = ToolsCore.dpToPx(listHeightInDP);
            boolean displayAddCart = layout.product_display_button == 1;
            // The quantity box also needs the add-to-cart button.
            boolean displayQuantity = displayAddCart && layout.display_quantity_box == 1;
            boolean shouldHaveCountdowns = layout.product_slider_type.equals("special_offer");
            boolean shouldHaveStickers = layout.product_no_stickers == 0;
            boolean displayMoreButton = layout.no_click == 0;
            boolean listStretchImage = layout.list_stretch_image == 1;
            boolean gridStretchImage = layout.grid_stretch_image == 1;
            boolean noGridImageMargin = G.getConfiguration().grid_no_image_margin == 1;
            boolean noListImageMargin = G.getConfiguration().list_no_image_margin == 1;
            int viewType = getViewType();
            adapter = new ProductAdapter(
                    ProductListActivity.this,
                    layout.products,
                    gridHeight,
                    listHeight,
                    gridStretchImage,
                    listStretchImage,
                    noGridImageMargin,
                    noListImageMargin,
                    viewType,
                    displayAddCart,
                    displayQuantity,
                    shouldHaveCountdowns,
                    shouldHaveStickers,
                    displayMoreButton
            );
            productRecyclerView = new RecyclerView(this);
            productRecyclerView.setHasFixedSize(true);
            productRecyclerView.setAdapter(adapter);
            int columnCount;
            // View type 2 selects the grid column count; any other value selects the list count.
            if (viewType == 2) {
                columnCount = gridItemsPerRow;
                switchViewButton.setTexts(null, "\ue811");
            } else {
                columnCount = listItemsPerRow;
                switchViewButton.setTexts(null, "\ue810");
            }
            final GridLayoutManager mLayoutManager = new GridLayoutManager(ProductListActivity.this, columnCount, RecyclerView.VERTICAL, false);
            productRecyclerView.setLayoutManager(mLayoutManager);
            LinearLayout.LayoutParams linearLayoutParams;
            linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            productRecyclerView.setLayoutParams(linearLayoutParams);
            productRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();
                    if (mLayoutManager == null)
                        return;
                    GridLayoutManager layoutManager = (GridLayoutManager) mLayoutManager;
                    // Load the next page once the last item is reached
                    if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                        if (hasMorePages) {
                            // Example: with totalProducts 45 and 40 items loaded, showing item
                            // index 39 requests the next page. loadProducts itself ignores the
                            // call while one is in flight.
                            if (adapter.getItemCount() < totalProducts)
                                loadProducts();
                        }
                    }
                }
            });
            productsContainer.addView(productRecyclerView);
        }
    }

    protected void onProductDataReceived(ProductCore.GetProductListData listData) {
    }

    private void detectScreenSize() {
        screenSize = ToolsCore.detectScreenSize(this);
    }

    private void switchViewType(View view) {
        if (productRecyclerView == null || adapter == null)
            return;
        /*
         * First we find the first visible item
         */
        RecyclerView.LayoutManager mLayoutManager = productRecyclerView.getLayoutManager();
        int firstVisiblePosition = gridPosition;
        int maxPosition = adapter.getItemCount();
        // toggleViewType returns the new type, which is saved to the cookie so later lists open
        // the same way.
        int newViewType = adapter.toggleViewType();
        G.getCookie().user_preferences.product_list_view_type = newViewType;
        G.getCookie().write();
        if (newViewType == 1) {
            switchViewButton.setTexts(null, "\ue810");
            if (mLayoutManager != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) mLayoutManager;
                /*
                 * Calculate approximate position
                 */
                listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (listPosition == -1) {
                    /*
                     * Not sure this is OK here:
                     */
                    listPosition = layoutManager.findFirstVisibleItemPosition();
                    if (listPosition < maxPosition - 1)
                        listPosition++;
                }
            }
            firstVisiblePosition = listPosition;
            mLayoutManager = new GridLayoutManager(ProductListActivity.this, listItemsPerRow);
            // A saved grid position that lies ahead of the current one by less than a grid row is
            // preferred. For example, with 3 per row, current 6 and saved 8 give step 2, so the
            // list scrolls to 8.
            if (gridPosition > -1) {
                int newPosition = gridPosition;
                int step = newPosition - firstVisiblePosition;
                if (step > 0 && step < gridItemsPerRow)
                    firstVisiblePosition = newPosition;
            }
        } else {
            switchViewButton.setTexts(null, "\ue811");
            if (mLayoutManager != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) mLayoutManager;
                /*
                 * Calculate approximate position
                 */
                gridPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (gridPosition == -1) {
                    /*
                     * Not sure this is OK here:
                     */
                    gridPosition = layoutManager.findFirstVisibleItemPosition();
                    if (gridPosition < maxPosition - 1)
                        gridPosition++;
                }
            }
            firstVisiblePosition = gridPosition;
            mLayoutManager = new GridLayoutManager(ProductListActivity.this, gridItemsPerRow);
        }
        // A new GridLayoutManager with the target column count replaces the old one.
        // notifyDataSetChanged rebinds every item in the new view type before scrolling back to
        // the remembered item.
        productRecyclerView.setLayoutManager(mLayoutManager);
        adapter.notifyDataSetChanged();
        mLayoutManager.scrollToPosition(firstVisiblePosition);
    }

    private void onSortButtonClick(View v) {
        // Ignored until the first batch has built the list; otherwise it opens the spinner's
        // selection popup.
        if (productRecyclerView == null || adapter == null)
            return;
        sortSpinner.performClick();
    }

    /**
     * Subclasses return the endpoint used both to send requests and to match responses.
     */
    protected String getEndpoint() {
        return null;
    }

    /**
     * Optional extra request parameters; null or empty adds nothing.
     */
    protected HashMap<String, String> getExtraParams() {
        return null;
    }

    protected void initViews() {
        // These lookups must come before the setup calls, which use productsContainer and
        // sortButton without null checks. switchViewButton and emptyWarning are optional.
        topContainer = findViewById(R.id.commonProductListTopContainer);
        productsContainer = findViewById(R.id.commonProductListProductsContainer);
        listProgressBar = findViewById(R.id.commonProductListProgressBar);
        HomeLayoutRenderer.styleProgressBar(listProgressBar);
        sortSpinner = findViewById(R.id.commonProductListSpinnerSort);
        emptyWarning = findViewById(R.id.commonProductListEmptyWarning);
        switchViewButton = findViewById(R.id.commonProductListActionsButtonSwitchView);
        sortButton = findViewById(R.id.commonProductListActionsButtonSort);
        initCartButton();
        // Detection is posted to the container rather than run here; showProducts detects on its
        // own if the result is not ready.
        scheduleScreenSizeDetection();
        setupSortSpinner();
        if (switchViewButton != null)
            setupSwitchButton();
        if (emptyWarning != null)
            setupEmptyWarning();
        BottomRibbonCore.initBottomRibbon(this, "product-list");
    }

    public void refresh() {
        // Restarts from page 1. Clearing hasMorePages first means an empty reply leaves it false
        // and a non-empty one sets it true again.
        hasMorePages = false;
        page = 1;
        loadProducts();
    }

    private void scheduleScreenSizeDetection() {
        productsContainer.post(this::detectScreenSize);
    }

    /**
     * Filter block from the latest successful page; null before any.
     */
    public Blocklayered.FilterBlock getFilterBlock() {
        return filterBlock;
    }
}
