/*
 * Robolectric tests drive every way out of the home screen: the drawer menu, the header and the
 * signed-in user shortcuts, the floating buttons, the bottom ribbon, deep links entering through
 * LauncherActivity, the web and video pages, and the first-use notification channel dialog. Each
 * test taps a view and checks the Intent that the tapped screen starts, or the server call it
 * makes. Edits to shop() data must come before home() or startApp(), because the home page is
 * built from that data when it starts. signIn() writes the shared cookie directly, so views that
 * were already drawn refresh only after a resume. server.clearCalls() runs before an action, so
 * the wait that follows sees only that action's calls.
 */
package ir.torravel.prestashop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import androidx.test.platform.app.InstrumentationRegistry;
import co.ronash.pushe.Pushe;
import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.AddressesActivity;
import ir.torravel.prestashop.Activities.BestSalesProductsActivity;
import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.IdentityActivity;
import ir.torravel.prestashop.Activities.LauncherActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.NewProductsActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.SearchActivity;
import ir.torravel.prestashop.Activities.SpecialProductsActivity;
import ir.torravel.prestashop.Activities.SplashActivity;
import ir.torravel.prestashop.Activities.TabbedCategoriesActivity;
import ir.torravel.prestashop.Activities.VideoViewActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NavigationTest extends ShopTestBase {
    // ------------------------------------------------------------------ helpers

    /** The stand-in shop's address, as the links of its data carry it. */
    private static String shopUrl() {
        return G.wsUrl.replaceAll("^(https?://[^/]+).*$", "$1");
    }

    /** Taps a header button: the clickable view inside a CustomButton. */
    private static void tap(View button) {
        // Descends through first children until it reaches a view with a click listener. It stops
        // at the first leaf even when that leaf has no listener, and then performClick reaches no
        // handler.
        View v = button;
        while (!v.hasOnClickListeners() && v instanceof ViewGroup) v = ((ViewGroup) v).getChildAt(0);
        v.performClick();
    }

    /** Presses a dialog button (its click is posted to the main looper). */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the click that performClick posted, so the dialog's action has already taken effect
        // when press returns.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the entry showing this text in a drawer list (menu or user shortcuts), as bound by its adapter. */
    @SuppressWarnings("unchecked")
    private static void tapItem(RecyclerView list, String text) {
        // Each position is bound into a fresh view holder instead of being read from the laid-out
        // children, so entries scrolled out of view, or in a hidden list, can still be tapped.
        RecyclerView.Adapter a = list.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            // The first position whose bound texts include the text wins. Later duplicates are
            // never reached.
            if (texts(h.itemView).contains(text)) {
                clickText(h.itemView, text);
                return;
            }
        }
        // Reached only when no position shows the text.
        fail("no entry " + text);
    }

    private static void tapMenu(MainActivity main, String text) {
        tapItem(main.findViewById(R.id.mainMenu), text);
    }

    private static String started(MainActivity main) {
        // The class name of the next activity that main started. It is used for plain screen
        // launches that carry no extras worth checking.
        return waitForStarted(main).getComponent().getClassName();
    }

    /** The main page after the first-use channel dialog was closed. */
    private MainActivity home() {
        MainActivity main = startApp();
        // Taken right after start, this is the first-use channel dialog if the shop asks for one.
        // It is closed through its negative button so that no choice is saved.
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        if (channels != null) press(channels, DialogInterface.BUTTON_NEGATIVE);
        return main;
    }

    /** The cookie as a login leaves it (the login itself is the account area's job). */
    private static void signIn(int idCustomer) {
        // Sets only the cookie fields the screens read and persists them with write(); no request
        // goes to the server. Screens read these values when tapped, but the header text needs a
        // resume to change.
        G.getCookie().id_customer = idCustomer;
        G.getCookie().context_customer_display = "John DOE";
        G.getCookie().context_customer_identity = "john@example.com";
        G.getCookie().write();
    }

    /** The system delivering an intent to the running MainActivity (CLEAR_TOP on the task's root). */
    private static void deliver(MainActivity main, Intent intent) {
        // These checks make sure only an Intent the system would route to the running task root
        // (MainActivity with CLEAR_TOP) is handed straight to onNewIntent.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
    }

    private static Intent deepLink(String key, int value) {
        // LauncherActivity acts only on this action when it carries an extra;
        // otherActionsOrNoExtrasOpenNothing covers both cases where it does nothing.
        return new Intent(G.backToAppAction).putExtra(key, value);
    }

    /** The Intent a share chooser carries. */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send Intent is nested in the chooser under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The floating button of the shop's fabs[index] (index >= 1: those the first one unfolds). */
    private static View fab(MainActivity main, int index) {
        ViewGroup inner = main.findViewById(R.id.mainSocialInnerContainer);
        // Counts from the end of the inner container. With five children, index 1 is child 4 and
        // index 4 is child 1.
        return inner.getChildAt(inner.getChildCount() - index);
    }

    // ------------------------------------------------------------------ 1. drawer menu

    @Test
    public void drawerMenuOpensEachScreenAndLink() {
        // The guest state: no customer id is in the cookie yet.
        MainActivity main = home();
        tapMenu(main, "My cart");
        assertEquals(OrderStep1Activity.class.getName(), started(main));
        tapMenu(main, "My account");
        // For a guest, "My account" leads to the login screen. The signed-in case is in the next
        // test.
        assertEquals(LoginActivity.class.getName(), started(main));
        tapMenu(main, "Categories");
        assertEquals(TabbedCategoriesActivity.class.getName(), started(main));
        tapMenu(main, "Best sellers");
        assertEquals(BestSalesProductsActivity.class.getName(), started(main));
        tapMenu(main, "New products");
        assertEquals(NewProductsActivity.class.getName(), started(main));
        tapMenu(main, "Specials");
        assertEquals(SpecialProductsActivity.class.getName(), started(main));

        tapMenu(main, "Share the app");
        // The app is shared as a file through a content: URI rather than as a link.
        assertTrue(shared(waitForStarted(main)).getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content:"));

        tapMenu(main, "About us");
        Intent about = waitForStarted(main);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        // The page title is passed as the "title" extra.
        assertEquals("About us", about.getStringExtra("title"));
        WebViewActivity page = open(about);
        // The page content is loaded as HTML with a base URL, not fetched. The text direction
        // written into it is checked along with the body.
        String html = Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>We print with love since 2020.</p>") && html.contains("dir='ltr'"));

        tapMenu(main, "Delivery");
        Intent delivery = waitForStarted(main);
        // This entry passes a shop address that the web page loads itself, unlike "About us",
        // which passes the page's HTML.
        assertEquals(shopUrl() + "/content/delivery", delivery.getStringExtra("url"));
        page = open(delivery);
        assertEquals(shopUrl() + "/content/delivery", Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        tapMenu(main, "Our blog");
        Intent blog = waitForStarted(main);
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        // Opened outside the app with ACTION_VIEW. For a guest the link carries id=0, and the next
        // test shows the customer id being used instead.
        assertEquals(shopUrl() + "/content/blog&id=0", blog.getDataString());

        tapMenu(main, "Tell a friend");
        Intent share = shared(waitForStarted(main));
        assertEquals("A nice shop", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The message body is a fixed sentence, then CRLF, then the shop root with a trailing
        // slash.
        assertEquals("Look at this shop\r\n" + shopUrl() + "/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void customerCentricLinksCarryTheSignedInCustomerAndAccountOpensTheOptions() {
        MainActivity main = home();
        // Signing in after the page is built is enough here, because the menu reads the cookie
        // when an entry is tapped.
        signIn(7);
        tapMenu(main, "Our blog");
        assertEquals(shopUrl() + "/content/blog&id=7", waitForStarted(main).getDataString());
        tapMenu(main, "My account");
        // A signed-in customer goes to the account options instead of the login screen.
        assertEquals(AccountOptionsActivity.class.getName(), started(main));
    }

    // ------------------------------------------------------------------ 2. header and user shortcuts

    @Test
    public void headerButtonsOpenAccountSearchAndCart() {
        MainActivity main = home();
        // For a guest the header shows the login prompt instead of a customer name.
        assertTrue(texts(main.findViewById(R.id.navHeaderMainContainer)).contains("Login and register"));
        tap(main.findViewById(R.id.appBarMainUser));
        assertEquals(LoginActivity.class.getName(), started(main));
        // The whole header block behaves like the user button.
        main.findViewById(R.id.navHeaderMainContainer).performClick();
        assertEquals(LoginActivity.class.getName(), started(main));
        tap(main.findViewById(R.id.appBarMainSearch));
        assertEquals(SearchActivity.class.getName(), started(main));
        // The search layer in the content area opens the same screen as the app bar search button.
        main.findViewById(R.id.layerSearchInnerContainer).performClick();
        assertEquals(SearchActivity.class.getName(), started(main));
        tap(main.findViewById(R.id.cartIconButton));
        assertEquals(OrderStep1Activity.class.getName(), started(main));
    }

    @Test
    public void signedInHeaderShowsTheCustomerAndItsShortcutsSignOut() {
        MainActivity main = home();
        signIn(7);
        // The user button reads the cookie on tap, so it works without a resume. The header text
        // does not.
        tap(main.findViewById(R.id.appBarMainUser));
        assertEquals(AccountOptionsActivity.class.getName(), started(main));

        // A resume is needed for the header to show the customer that signIn wrote.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        View header = main.findViewById(R.id.navHeaderMainContainer);
        // The display name and the identity are joined with CRLF in one TextView.
        assertEquals("John DOE\r\njohn@example.com", ((TextView) main.findViewById(R.id.navHeaderMainCustomerDisplay)).getText().toString());
        // For a signed-in customer, a header tap swaps the main menu for the user shortcuts, and a
        // second tap swaps them back.
        header.performClick();
        RecyclerView shortcuts = main.findViewById(R.id.mainUserShortcuts);
        assertEquals(View.VISIBLE, shortcuts.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mainMenu).getVisibility());
        header.performClick();
        assertEquals(View.GONE, shortcuts.getVisibility());

        server.clearCalls();
        // Order history is loaded through a server request, not by starting a screen.
        tapItem(shortcuts, "Order history");
        waitFor(() -> server.calls.contains("get_customer_orders"));
        // The shortcuts are shown again before the sign-out entry is tapped.
        header.performClick();
        tapItem(shortcuts, "Sign out");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", Shadows.shadowOf(ask).getMessage().toString());
        // Signing out starts only after this confirmation.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "You have been logged out.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(G.isLoggedIn());
        // Signing out clears the customer id and resets the header and the menu to their guest
        // state.
        assertEquals(0, G.getCookie().id_customer);
        assertEquals("Login and register", ((TextView) main.findViewById(R.id.navHeaderMainCustomerDisplay)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainMenu).getVisibility());
    }

    @Test
    public void signedInShortcutsOpenTheirScreensAsOnTheAccountScreen() {
        MainActivity main = home();
        // tapItem binds entries through the adapter, so the shortcuts work here even though the
        // header was never tapped to show them.
        signIn(1);
        RecyclerView shortcuts = main.findViewById(R.id.mainUserShortcuts);
        tapItem(shortcuts, "Personal information");
        assertEquals(IdentityActivity.class.getName(), started(main));
        tapItem(shortcuts, "My addresses");
        assertEquals(AddressesActivity.class.getName(), started(main));
    }

    // ------------------------------------------------------------------ 3. floating buttons

    @Test
    public void floatingButtonsDialOpenAndShare() {
        // the contact button (the contact job's) first: with several buttons the first one only unfolds the others
        com.google.gson.JsonArray fabs = shop().data.getAsJsonArray("fabs"), ordered = new com.google.gson.JsonArray();
        // Builds a new array in the order contact, share, call, url_app, url_browser. With more
        // than one button, the first one only unfolds the others.
        for (int i : new int[]{2, 0, 1, 3, 4}) ordered.add(fabs.get(i)); // contact, share, call, url_app, url_browser
        shop().data.add("fabs", ordered);
        MainActivity main = home();
        View inner = main.findViewById(R.id.mainSocialInnerContainer);
        // The unfolded buttons stay hidden until the first button is tapped.
        assertEquals(View.GONE, inner.getVisibility());
        ((ViewGroup) main.findViewById(R.id.mainSocialContainer)).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, inner.getVisibility());

        // After the reorder, fab index 2 is the call button, 3 is url_app, 4 is url_browser and 1
        // is share.
        fab(main, 2).performClick();
        Intent dial = waitForStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone number travels as the scheme-specific part of a tel: Intent.
        assertEquals("+982100000000", dial.getData().getSchemeSpecificPart());
        fab(main, 3).performClick();
        Intent delivery = waitForStarted(main);
        // A url_app button opens the page inside the app, with the title taken from the button's
        // data.
        assertEquals(WebViewActivity.class.getName(), delivery.getComponent().getClassName());
        assertEquals(shopUrl() + "/content/delivery", delivery.getStringExtra("url"));
        assertEquals("Delivery", delivery.getStringExtra("title"));
        // Signing in between taps shows that the browser link reads the customer id when tapped (7
        // here, 0 before).
        signIn(7);
        fab(main, 4).performClick();
        Intent blog = waitForStarted(main);
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals(shopUrl() + "/content/blog&id=7", blog.getDataString());
        fab(main, 1).performClick();
        Intent share = shared(waitForStarted(main));
        assertEquals("A nice shop", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share button sends the same subject and text as the menu's "Tell a friend".
        assertEquals("Look at this shop\r\n" + shopUrl() + "/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSingleFloatingButtonDoesItsOwnAction() {
        com.google.gson.JsonArray one = new com.google.gson.JsonArray();
        one.add(shop().data.getAsJsonArray("fabs").get(1)); // call
        // An empty button list hides the whole floating container.
        shop().data.add("fabs", new com.google.gson.JsonArray()); // none for the guest: no buttons
        MainActivity main = home();
        ViewGroup container = main.findViewById(R.id.mainSocialContainer);
        assertEquals(View.GONE, container.getVisibility());
        // Replaced before the resume, so the reloaded home page finds exactly one button.
        shop().data.add("fabs", one);
        signIn(7); // the customer's own home page comes, with its one button
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // The reload is asynchronous, so the test waits for the container to appear instead of
        // checking at once.
        waitFor(() -> container.getVisibility() == View.VISIBLE);
        // With a single button, child 1 acts directly (here it dials) instead of unfolding a list.
        container.getChildAt(1).performClick();
        assertEquals("+982100000000", waitForStarted(main).getData().getSchemeSpecificPart());
    }

    // ------------------------------------------------------------------ 4. bottom ribbon

    @Test
    public void bottomRibbonOpensHomeCategoriesSearchAndAccount() {
        MainActivity main = home();
        View ribbon = main.findViewById(R.id.bottomRibbon);
        clickText(ribbon, "Home");
        Intent home = waitForStarted(main);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The ribbon's Home restarts MainActivity with CLEAR_TOP rather than doing nothing on the
        // home page.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        clickText(ribbon, "Categories");
        Intent categories = waitForStarted(main);
        assertEquals(TabbedCategoriesActivity.class.getName(), categories.getComponent().getClassName());
        // Categories also clears the stack above the target. Search and Account are plain
        // launches.
        assertTrue((categories.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        clickText(ribbon, "Search");
        assertEquals(SearchActivity.class.getName(), started(main));
        clickText(ribbon, "Account");
        assertEquals(LoginActivity.class.getName(), started(main));
    }

    @Test
    public void ribbonStaysHiddenWhenTheHomePageIsNotAmongItsPages() {
        // Limits the ribbon to the product page only.
        shop().data.getAsJsonObject("ribbon").add("pages", JsonParser.parseString("[\"product\"]"));
        MainActivity main = home();
        // Waiting for the home content means the check sees the rendered page, not the state
        // before loading, when the ribbon would also be hidden.
        waitFor(() -> texts(main.findViewById(R.id.content_main_container)).contains("Best sellers"));
        assertEquals(View.GONE, main.findViewById(R.id.bottomRibbon).getVisibility());
    }

    // ------------------------------------------------------------------ 5. deep links

    @Test
    public void deepLinkStartsTheAppThroughTheSplashAndOpensTheProduct() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, deepLink("id_product", 3)).setup().get();
        // The launcher always finishes itself and only forwards the Intent.
        assertTrue(launcher.isFinishing());
        Intent splashIntent = waitForStarted(launcher);
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        SplashActivity splash = open(splashIntent);
        // With no app running, the chain is launcher, then splash, then main, and main itself
        // opens the product from the forwarded extra.
        MainActivity main = open(waitForStarted(splash));
        Intent product = waitForStarted(main);
        assertEquals(ProductPageActivity.class.getName(), product.getComponent().getClassName());
        // The product id stays an int extra all the way through.
        assertEquals(3, product.getIntExtra("id_product", 0));
    }

    @Test
    public void deepLinkIntoTheRunningAppOpensCategoryProductOrOrderHistory() throws Exception {
        MainActivity main = home();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, deepLink("id_category", 4)).setup().get();
        deliver(main, waitForStarted(launcher));
        Intent category = waitForStarted(main);
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        // The category id reaches the category screen as a String, while product ids stay ints.
        assertEquals("4", category.getStringExtra("id_category"));

        launcher = Robolectric.buildActivity(LauncherActivity.class, deepLink("id_product", 5)).setup().get();
        deliver(main, waitForStarted(launcher));
        assertEquals(5, waitForStarted(main).getIntExtra("id_product", 0));

        // the payment page in the browser returns with this address, which the system resolves to the deep link
        Intent paid = Intent.parseUri("intent:#Intent;action=" + G.backToAppAction
                + ";category=android.intent.category.BROWSABLE;B.success=true;end", Intent.URI_INTENT_SCHEME);
        // Checks that the manifest routes this address to LauncherActivity, so the browser's
        // return enters the app the same way as the other deep links.
        assertEquals(LauncherActivity.class.getName(), main.getPackageManager()
                .resolveActivity(paid, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        server.clearCalls();
        launcher = Robolectric.buildActivity(LauncherActivity.class, paid).setup().get();
        deliver(main, waitForStarted(launcher));
        // A successful payment return opens the order history, which shows up as the orders
        // request.
        waitFor(() -> server.calls.contains("get_customer_orders"));
    }

    @Test
    public void otherActionsOrNoExtrasOpenNothing() {
        // Another action with a product extra starts nothing.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW).putExtra("id_product", 3)).setup().get();
        assertTrue(launcher.isFinishing());
        assertNull(Shadows.shadowOf(launcher).getNextStartedActivity());
        // The deep-link action without extras also starts nothing.
        launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(G.backToAppAction)).setup().get();
        assertTrue(launcher.isFinishing());
        assertNull(Shadows.shadowOf(launcher).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ 6. web and video pages

    @Test
    public void paymentPageReturningToTheAppLeadsToTheOrderHistory() {
        MainActivity main = home();
        // A nonzero cart count, so that its reset on successful payment can be seen.
        G.getCookie().nb_products = 2;
        tapMenu(main, "Delivery"); // a page in the app, here one that ends in a payment
        WebViewActivity page = open(waitForStarted(main));
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView shadow = Shadows.shadowOf(web);
        // An ordinary shop address loads in the same WebView and keeps the page open.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, shopUrl() + "/pay");
        assertEquals(shopUrl() + "/pay", shadow.getLastLoadedUrl());
        assertFalse(page.isFinishing());

        // Loading the return address instead closes the page, empties the cart count and sends
        // MainActivity the order-history request.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "intent:#Intent;action=" + G.backToAppAction
                + ";category=android.intent.category.BROWSABLE;B.success=true;end");
        assertTrue(page.isFinishing());
        assertEquals(0, G.getCookie().nb_products);
        Intent back = waitForStarted(page);
        // The request to show order history travels as a string extra "yes", which deliver() then
        // hands to main.
        assertEquals("yes", back.getStringExtra("gotoOrderHistory"));
        server.clearCalls();
        deliver(main, back);
        waitFor(() -> server.calls.contains("get_customer_orders"));
    }

    @Test
    public void cancelledPaymentClosesThePageWithoutTheOrderHistory() {
        MainActivity main = home();
        tapMenu(main, "Delivery");
        WebViewActivity page = open(waitForStarted(main));
        WebView web = page.findViewById(R.id.webView);
        // With success=false the page closes but nothing is started.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent:#Intent;action=" + G.backToAppAction + ";B.success=false;end");
        assertTrue(page.isFinishing());
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void playVideoButtonOfADescriptionOpensTheVideoPage() throws Exception {
        MainActivity main = home();
        TextView description = new TextView(main);
        main.<ViewGroup>findViewById(R.id.content_main_container).addView(description);
        String url = shopUrl() + "/video/intro.mp4";
        // The description view is replaced in its container, and the new WebView is read as the
        // container's last child.
        HomeLayoutRenderer.replaceWithVideoWebView(main, description, "<p>Intro</p><video controls src=\"" + url + "\"></video>", "");
        WebView web = (WebView) main.<ViewGroup>findViewById(R.id.content_main_container).getChildAt(
                main.<ViewGroup>findViewById(R.id.content_main_container).getChildCount() - 1);
        String html = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The player is written into HTML as a button that calls the "jbutton" JavaScript
        // interface with the video's address.
        assertTrue(html, html.contains("jbutton.performClick('" + url + "')") && html.contains("Play video"));
        Object jbutton = Shadows.shadowOf(web).getJavascriptInterface("jbutton");
        Method performClick = jbutton.getClass().getMethod("performClick", String.class);
        // setAccessible lets reflection call the method even when the interface's class is not
        // public.
        performClick.setAccessible(true);
        performClick.invoke(jbutton, url);
        Intent video = waitForStarted(main);
        assertEquals(url, video.getStringExtra("url"));

        VideoViewActivity player = open(video);
        VideoView view = player.findViewById(R.id.videoView);
        ShadowVideoView shadow = Shadows.shadowOf(view);
        assertEquals(url, shadow.getVideoURIString());
        // The video page plays the address from its extra as soon as it opens.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // the host refuses the stream: the page says so and closes with the dialog
        shadow.getOnErrorListener().onError(null, 1, -1004);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't play this video.", Shadows.shadowOf(error).getMessage().toString());
        press(error, DialogInterface.BUTTON_POSITIVE);
        waitFor(player::isFinishing);
    }

    // ------------------------------------------------------------------ 7. first use: notification channels

    @Test
    public void firstUseAsksForChannelsAndSubscribesToTheChosenOnes() {
        MainActivity main = startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // startsWith leaves room for more text after the first sentence of the first-use title.
        // The drawer version of this dialog lacks part of it.
        assertTrue(Shadows.shadowOf(dialog).getTitle().toString().startsWith("Please select your favorite channels."));
        assertEquals("[Special offers, New products, Order updates]", Arrays.toString(Shadows.shadowOf(dialog).getItems()));
        Shadows.shadowOf(dialog).clickOnItem(0);
        Shadows.shadowOf(dialog).clickOnItem(2);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Items 0 and 2 map to the channel keys "offers" and "orders". The push library's
        // subscriptions hold exactly those two.
        assertEquals(new java.util.HashSet<>(Arrays.asList("offers", "orders")), Pushe.getSubscriptions(main));
        // The choice is also kept in the cookie, in the order of the items.
        assertTrue(ToolsCore.jsonEncode(G.getCookie()), ToolsCore.jsonEncode(G.getCookie()).contains("\"subscribed_notification_channels\":[\"offers\",\"orders\"]"));

        ShadowAlertDialog.reset();
        // A second start does not show the dialog again.
        startApp(); // not asked a second time
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void channelsChosenAgainFromTheDrawerUnsubscribeTheUncheckedOnes() {
        // Adds a drawer shortcut that reopens the channel dialog. It must be added before
        // startApp, which builds the shortcuts.
        shop().configuration.getAsJsonArray("user_shortcuts").add(JsonParser.parseString(
                "{\"action\":\"notification_channels\",\"title\":\"Notifications\",\"icon\":\"\"}"));
        MainActivity main = startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(dialog).clickOnItem(0);
        // First-use choice: items 0 and 1, that is "offers" and "news".
        Shadows.shadowOf(dialog).clickOnItem(1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        tapItem(main.findViewById(R.id.mainUserShortcuts), "Notifications");
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the list is drawn
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reopened from the drawer, the dialog shows the saved channels already checked.
        assertTrue(dialog.getListView().isItemChecked(0) && dialog.getListView().isItemChecked(1));
        assertFalse(Shadows.shadowOf(dialog).getTitle().toString().contains("You can change them"));
        // Unchecking item 0 leaves only item 1, so {offers, news} becomes {news}.
        Shadows.shadowOf(dialog).clickOnItem(0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Channels left unchecked are unsubscribed, not just kept out of the saved list.
        assertEquals(Collections.singleton("news"), Pushe.getSubscriptions(main));
    }

    @Test
    public void shopThatDoesNotAskOnFirstUseShowsNoChannelDialog() {
        // With this set to 0, no channel dialog is shown at start.
        shop().configuration.addProperty("subscribe_on_first_use", 0);
        MainActivity main = startApp();
        // Waits for the home content so that any dialog shown at start would already exist.
        waitFor(() -> texts(main.findViewById(R.id.content_main_container)).contains("Best sellers"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
