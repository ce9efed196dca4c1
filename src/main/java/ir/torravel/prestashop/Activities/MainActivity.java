/*
 * Shows the shop's home screen and keeps it in step with the signed-in customer. On creation it
 * either renders the statically cached shop info or sends a "get_home_page" request. The response
 * is decoded, written to the cookie, cached in shopInfo and rendered into the drawer menu, home
 * layouts, header, floating buttons and bottom ribbon. Header buttons, the drawer header and the
 * search layer are shown or hidden by flags read from G.getConfiguration(). Intent extras are kept
 * in pendingExtras and dispatched once to order history, a product page or a category page.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.torravel.prestashop.adapters.AccountOptionsAdapter;
import ir.torravel.prestashop.Classes.CartBaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.FabMenu;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.NavigationDrawerHelper;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.BottomRibbonCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.NotificationChannelCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class MainActivity extends CartBaseActivity
{
    /**
     * Static, so it outlives this activity instance: a later onCreate renders from it directly
     * instead of requesting the home page again.
     */
    public static WebServiceCore.GetShopInfoResponse shopInfo;

    CustomButton userButton;
    TextView customerNameView;
    TextView arrowView;
    CustomButton searchButton;
    DrawerLayout drawerLayout;
    ConstraintLayout headerContainer;
    View mainMenuView;
    RecyclerView userShortcutsView;
    /**
     * Extras from the launching or a newly delivered intent, held until handlePendingIntent acts
     * on them and then reset to null.
     */
    Bundle pendingExtras = null;

    //region Life cycle events

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        HomeLayoutRenderer.applyTaskColor(this);

        setContentView(R.layout.activity_main);
        bindViews();

        // Without cached shop info the toolbar is hidden until the request completes and
        // renderHome runs; otherwise rendering happens right away.
        if (shopInfo == null)
            loadHomePage(true);
        else
            renderHome();

        // handlePendingIntent clears pendingExtras after acting, so the extra call at the end of
        // renderHome does nothing once these extras have been handled.
        pendingExtras = getIntent().getExtras();
        handlePendingIntent();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        pendingExtras = intent.getExtras();
        handlePendingIntent();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshing here picks up a login or logout done in another activity before this one
        // returns to the front.
        updateHeaderText();
        refreshOnCustomerChange();
    }

    private void refreshOnCustomerChange()
    {
        // Reloads only when the cookie's customer id differs from the one last seen and the home
        // page is dynamic; for example, seen id 0 and cookie id 17 makes customerId 17 and starts
        // a reload without hiding the toolbar.
        if (customerId.intValue() != G.getCookie().id_customer && G.getConfiguration().dynamic_home_page == 1)
        {
            customerId = G.getCookie().id_customer;
            loadHomePage(false);
        }
    }

    //endregion

    /////////////////////

    //region Rendering

    private void renderHome()
    {
        // The drawer helper reads its items from this static field, so it must be assigned before
        // setupDrawer.
        NavigationDrawerHelper.menuItems = shopInfo.data.menus;
        NavigationDrawerHelper.setupDrawer(this, true);
        LinearLayout container = findViewById(R.id.content_main_container);
        // Cleared first so a reload after a customer change replaces the previous layouts instead
        // of appending to them.
        container.removeAllViews();
        HomeLayoutRenderer renderer = new HomeLayoutRenderer(shopInfo.data.layouts, this, container);
        renderer.layoutWhenReady();
        HomeLayoutRenderer.applyThemeColors(this);
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        setupHeader();
        FabMenu.saveFabs(shopInfo.data.fabs);
        new FabMenu(this).populate();
        BottomRibbonCore.setSettings(shopInfo.data.ribbon);
        BottomRibbonCore.initBottomRibbon(this, "home");

        G.onHomeLoaded();
        // Runs only on the first render after install: asks about notification channels, then
        // persists the flag so it is not asked again.
        if (!G.getCookie().user_preferences.first_use_passed)
        {
            NotificationChannelCore.askUserChannels(this, true);
            G.getCookie().user_preferences.first_use_passed = true;
            G.getCookie().write();
        }

        handlePendingIntent();
    }

    /**
     * showProgressBar is true only for the first load; a reload for a changed customer keeps the
     * toolbar visible while the request runs.
     */
    private void loadHomePage(boolean showProgressBar)
    {
        if (showProgressBar)
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        HomeLayoutRenderer.styleProgressBar(homePageProgressBar);
        homePageProgressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("version_name", ToolsCore.getVersionName(this));
        // The request is kept in pendingRequest; its reply arrives in onWebServiceResponse under
        // the "get_home_page" tag.
        pendingRequest = WebRequestHelper.sendRequest(this, "get_home_page", params);
    }

    //endregion

    /////////////////////

    //region Augment they layout

    ProgressBar homePageProgressBar;

    /**
     * Customer id last rendered for, read from the cookie when the activity is constructed and
     * compared in refreshOnCustomerChange.
     */
    Integer customerId = G.getCookie().id_customer;

    private void setupHeader()
    {
        ImageView mainShopLogo = findViewById(R.id.appBarMainShopLogo);
        ImageLoader.load(this, G.getConfiguration().logo.url, mainShopLogo);

        // The header is clickable and coloured only when the drawer menu header is enabled;
        // otherwise it is removed from the layout.
        if (G.getConfiguration().display_drawer_menu_header == 1)
        {
            headerContainer.setOnClickListener(this::onHeaderClick);
            headerContainer.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            updateHeaderText();
        }
        else
            headerContainer.setVisibility(View.GONE);

        userButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        searchButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));

        // With the cart hidden from the header, its whole container is hidden, not only the
        // button.
        if (G.getConfiguration().display_cart_in_header == 1)
            initCartButton();
        else
            findViewById(R.id.toolbarButtonCartContainer).setVisibility(View.GONE);
    }

    private void updateHeaderText()
    {
        // With the drawer header disabled the text views are never shown, so there is nothing to
        // update.
        if (G.getConfiguration().display_drawer_menu_header == 0)
            return;
        if (G.isLoggedIn())
        {
            // Two cookie fields on separate lines inside one text view.
            String title = G.getCookie().context_customer_display + "\r\n" + G.getCookie().context_customer_identity;
            customerNameView.setText(title);
        }
        else
        {
            customerNameView.setText(Tr.trans("Login and register"));
            // A guest has no shortcuts, so the drawer is forced back to the main menu.
            updateShortcutsVisibility(false);
        }
    }

    private void bindViews()
    {
        drawerLayout = findViewById(R.id.drawer_layout);
        homePageProgressBar = findViewById(R.id.mainPageProgressBar);

        userButton = findViewById(R.id.appBarMainUser);
        // Each header button gets a click handler only when enabled; otherwise it is hidden and
        // never wired up.
        if (G.getConfiguration().display_account_in_header == 1)
            userButton.setOnClickListener(this::onUserButtonClick);
        else
            userButton.setVisibility(View.GONE);

        searchButton = findViewById(R.id.appBarMainSearch);
        if (G.getConfiguration().display_search_in_header == 1)
            searchButton.setOnClickListener(this::onSearchButtonClick);
        else
            searchButton.setVisibility(View.GONE);

        customerNameView = findViewById(R.id.navHeaderMainCustomerDisplay);
        customerNameView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        // The name's text direction follows the localization flag, where 1 means right-to-left.
        customerNameView.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        arrowView = findViewById(R.id.navHeaderMainArrow);
        arrowView.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));

        mainMenuView = findViewById(R.id.mainMenu);
        headerContainer = findViewById(R.id.navHeaderMainContainer);
        userShortcutsView = findViewById(R.id.mainUserShortcuts);
        // The adapter is attached only when shortcuts exist; updateShortcutsVisibility checks the
        // same condition before showing this list.
        if (G.getConfiguration().user_shortcuts != null && G.getConfiguration().user_shortcuts.size() > 0)
        {
            AccountOptionsAdapter adapter = new AccountOptionsAdapter(this, G.getConfiguration().user_shortcuts, drawerLayout);
            userShortcutsView.setAdapter(adapter);
            userShortcutsView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        }

        if (G.getConfiguration().display_h_search_in_header == 1)
            addHeaderSearchLayer();
    }

    /**
     * Builds the search bar shown under the app bar: primary-coloured backdrop, a rounded inner
     * box with radius 4, and configured text and colours; tapping the box opens search.
     */
    private void addHeaderSearchLayer()
    {
        ViewGroup mainAppBarLayout = findViewById(R.id.mainAppBarLayout);
        View layerView = getLayoutInflater().inflate(R.layout.layer_search, mainAppBarLayout, false);
        layerView.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
        View layerSearchInnerContainer = layerView.findViewById(R.id.layerSearchInnerContainer);
        layerSearchInnerContainer.setBackground(HomeLayoutRenderer.buildRoundedBackground(G.getConfiguration().colors.h_search_in_header_bg, 4));
        layerSearchInnerContainer.setOnClickListener(this::onLayerSearchClick);
        TextView layerSearchText = layerView.findViewById(R.id.layerSearchText);
        layerSearchText.setText(G.getConfiguration().h_search_in_header_text);
        layerSearchText.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.h_search_in_header_fg));
        TextView layerSearchIcon = layerView.findViewById(R.id.layerSearchIcon);
        layerSearchIcon.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.h_search_in_header_fg));
        // Added last so it sits after the views already in the app bar layout.
        mainAppBarLayout.addView(layerView);
    }

    //endregion

    /////////////////////

    //region Event handlers

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first; back leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void onUserButtonClick(View view)
    {
        openUserAccount();
    }

    private void onSearchButtonClick(View view)
    {
        openSearch();
    }

    private void onLayerSearchClick(View view)
    {
        openSearch();
    }

    private void onHeaderArrowClick()
    {
        // Logged in, the arrow text acts as a toggle: the glyph set when shortcuts are hidden
        // makes this call show them, and any other text hides them. Guests are sent to the account
        // screen instead.
        if (G.isLoggedIn())
            updateShortcutsVisibility(arrowView.getText().equals("\ue80a"));
        else
        {
            drawerLayout.closeDrawer(GravityCompat.START);
            ToolsCore.gotoUserAccount(this);
        }
    }

    @Override
    public void logout()
    {
        // Logout happens only after the user answers yes in the dialog.
        ToolsCore.showDialogYesNo(this, Tr.trans("Are you sure you want to log out?"), this::onLogoutConfirmed);
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which)
    {
        // Log out
        CookieCore.logout();
        updateHeaderText();
        // After logout the cookie's customer id normally changes, so a dynamic home page is
        // reloaded for the guest and the cart badge is refreshed.
        refreshOnCustomerChange();
        updateCartBadge();
        ToolsCore.displayInfo(Tr.trans("You have been logged out."));
    }

    private void openSearch()
    {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    private void onHeaderClick(View view)
    {
        onHeaderArrowClick();
    }

    /**
     * Swaps between the main menu and the shortcut list and sets the arrow text to match. Asking
     * to show shortcuts when none are configured opens the account screen and leaves the views
     * unchanged.
     */
    private void updateShortcutsVisibility(boolean visible)
    {
        if (visible)
        {
            if (G.getConfiguration().user_shortcuts != null && G.getConfiguration().user_shortcuts.size() > 0)
            {
                mainMenuView.setVisibility(View.GONE);
                userShortcutsView.setVisibility(View.VISIBLE);
                arrowView.setText("\ue809");
            }
            else
                ToolsCore.gotoUserAccount(this);
        }
        else
        {
            mainMenuView.setVisibility(View.VISIBLE);
            userShortcutsView.setVisibility(View.GONE);
            arrowView.setText("\ue80a");
        }
    }

    //endregion

    /////////////////////

    //region Requests and responses

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String tag, String responseStr)
    {
        // The progress bar is hidden before the base class checks the response, so it also goes
        // away when the request fails.
        if (tag.equals("get_home_page") && homePageProgressBar != null)
            homePageProgressBar.setVisibility(View.GONE);

        // When the base class rejects the response nothing is rendered and false is passed on.
        if (!super.onWebServiceResponse(success, requestTag, tag, responseStr))
            return false;

        switch (tag)
        {
            case "get_home_page":
                handleHomePageResponse(responseStr);
                break;
        }

        return true;
    }

    /**
     * Decodes the home page reply; if it or its data is missing, nothing is cached or rendered.
     */
    private void handleHomePageResponse(String responseStr)
    {
        WebServiceCore.GetShopInfoResponse response = ToolsCore.jsonDecode(responseStr, WebServiceCore.GetShopInfoResponse.class);
        // The cookie is updated from the response before it is cached and rendered.
        if (response == null || response.data == null)
            return;
        CookieCore.update(response);
        shopInfo = response;
        renderHome();
    }

    /**
     * Acts on at most one extra, checked in order: order history, then product page, then category
     * page; each is triggered only by the string "yes".
     */
    private void handlePendingIntent()
    {
        if (pendingExtras == null)
            return;
        String openOrderHistory = pendingExtras.getString("gotoOrderHistory");
        String openProductPage = pendingExtras.getString("gotoProductPage");
        String openCategoryPage = pendingExtras.getString("gotoCategoryPage");

        if (openOrderHistory != null && openOrderHistory.equals("yes"))
            requestCustomerOrders(Tr.trans("Order history"));

        else if (openProductPage != null && openProductPage.equals("yes"))
        {
            // Bundle.getInt returns 0 when a key is absent, so a missing attribute id is passed as
            // 0.
            int idProduct = pendingExtras.getInt("id_product");
            int idProductAttribute = pendingExtras.getInt("id_product_attribute");
            openProductPage(idProduct, idProductAttribute, null);
        }
        else if (openCategoryPage != null && openCategoryPage.equals("yes"))
        {
            int idCategory = pendingExtras.getInt("id_category");
            ToolsCore.gotoCategoryPage(this, idCategory, null);
        }

        // Cleared so the same extras are not acted on twice.
        pendingExtras = null;
    }

    public void openUserAccount()
    {
        ToolsCore.gotoUserAccount(this);
    }

    //endregion
}
