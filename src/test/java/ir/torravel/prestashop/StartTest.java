/*
 * Robolectric tests of the app's start-up, from the splash to the first real screen. Each test
 * first changes the shop's settings through shop().settings, the test server's state or the app's
 * meta-data, then starts the app and checks which screen follows and what it shows. The changes
 * are made before the start so that the start-up call to the shop sees them. Several tests rest on
 * the version name "1.0" that the app sends; a latest_version above it leads to the update screen.
 */
package ir.torravel.prestashop;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.SplashActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends ShopTestBase {
    @Test
    public void splashOpensTheHomePageOfTheShop() {
        // The type of the variable names the screen the test expects the start-up to end on.
        MainActivity main = startApp();
        // Waits for one of the home sections to appear before reading all the texts, so the check
        // does not run on a page that is still filling.
        waitFor(() -> texts(main.findViewById(R.id.content_main_container)).contains("Best sellers"));
        List<String> home = texts(main.findViewById(R.id.content_main_container));
        // home.toString() is the failure message, so a failed check prints every text that was
        // found.
        assertTrue(home.toString(), home.containsAll(java.util.Arrays.asList("All categories", "New products",
                "Popular in Clothes", "Special offers", "Best sellers", "Hummingbird printed t-shirt")));
        assertTrue(texts(main.findViewById(R.id.bottomRibbon)).containsAll(java.util.Arrays.asList("Home", "Categories", "Search", "Account")));
        RecyclerView menu = main.findViewById(R.id.mainMenu);
        // 16 menu rows; updateCheckFromTheMenu relies on this same list having a "Check for
        // updates" row at position 14.
        assertEquals(16, menu.getAdapter().getItemCount());
        // The app reports its version name as "1.0" in get_shop_info; the update tests set
        // latest_version to 1.1, 1.2 or 2.0 against it.
        assertEquals("1.0", server.lastFields.get("get_shop_info").get("version_name"));
        assertFalse(G.needsSplash());
    }

    @Test
    public void welcomePageComesFirstWhenTheShopHasOne() {
        // With welcome_active set to 1, start-up ends on WelcomeActivity instead of MainActivity.
        shop().settings.addProperty("welcome_active", 1);
        WelcomeActivity welcome = startApp();
        assertTrue(texts(welcome.getWindow().getDecorView()).contains("Welcome to Torravel Shop"));
        clickText(welcome.getWindow().getDecorView(), "Start shopping");
        assertEquals(MainActivity.class.getName(), waitForStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void newerVersionOffersTheUpdate() {
        // "1.1" is newer than the "1.0" the app sends, so start-up stops at UpdateActivity.
        shop().settings.addProperty("latest_version", "1.1");
        UpdateActivity update = startApp();
        View screen = update.getWindow().getDecorView();
        assertTrue(texts(screen).contains("A new version is ready"));
        clickText(screen, "Update");
        Intent download = waitForStarted(update);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download is handed to an ACTION_VIEW intent whose link ends in /download/app.apk.
        assertTrue(download.getDataString().endsWith("/download/app.apk"));
        // "Later" on the same screen still goes on to the home screen after "Update" has been
        // pressed.
        clickText(screen, "Later");
        assertEquals(MainActivity.class.getName(), waitForStarted(update).getComponent().getClassName());
    }

    @Test
    public void forcedUpdateCannotBeRejected() {
        shop().settings.addProperty("latest_version", "2.0");
        // With force set in version_info, the update screen drops "Later", so the update cannot be
        // skipped.
        shop().settings.getAsJsonObject("version_info").addProperty("force", 1);
        UpdateActivity update = startApp();
        assertTrue(texts(update.getWindow().getDecorView()).contains("Update"));
        assertFalse(texts(update.getWindow().getDecorView()).contains("Later"));
    }

    @Test
    public void forcedLoginOpensLoginWithoutGuestAccess() throws Exception {
        shop().settings.addProperty("force_login", 1);
        // Only the splash is built here, because the test reads the extras of the intent the
        // splash starts instead of opening that screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent login = waitForStarted(splash);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("noGuest", false));
        // the splash stays out of the back stack: Back from the login leaves the app
        assertTrue((splash.getPackageManager().getActivityInfo(splash.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void unreachableShopShowsRetryThatWorksOnceTheShopAnswers() throws Exception {
        // The server is stopped before the splash is built, so the splash's first call to the shop
        // fails.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.splashButtonRetry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashButtonClose).getVisibility());
        // After the restart, pressing retry on the same splash reaches the shop and goes on to the
        // home screen.
        server.start();
        retry.performClick();
        assertEquals(MainActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }

    @Test
    public void refusedKeyShowsTheShopErrorWithRetry() {
        // A key the shop does not accept: the shop's own error text appears in a dialog, and the
        // splash starts no other screen.
        shop().settings.addProperty("ws_key", "another-key");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.splashButtonRetry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("Invalid web service key."));
        assertEquals(null, org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void updateCheckFromTheMenu() {
        MainActivity main = startApp();
        RecyclerView menu = main.findViewById(R.id.mainMenu);
        // Row 14 is near the end of the 16-row menu; the test waits for that row to be bound so
        // clickText can find its text.
        menu.scrollToPosition(14);
        waitFor(() -> menu.findViewHolderForAdapterPosition(14) != null);
        clickText(menu, "Check for updates");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // When latest_version is not newer, the check answers with a toast and opens no screen.
        assertEquals("You are using latest version of this application.", ShadowToast.getTextOfLatestToast());

        // "1.2" is newer than "1.0", so the same menu row now opens UpdateActivity.
        shop().settings.addProperty("latest_version", "1.2");
        clickText(menu, "Check for updates");
        UpdateActivity update = open(waitForStarted(main));
        clickText(update.getWindow().getDecorView(), "Later");
        MainActivity home = open(waitForStarted(update));
        waitFor(() -> texts(home.findViewById(R.id.content_main_container)).contains("Best sellers"));
    }

    @Test
    public void sslFailureIsRetriedOverPlainHttp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // The ws_url meta-data is switched to https while the test server answers plain HTTP.
        meta.putString("ws_url", meta.getString("ws_url").replace("http://", "https://"));
        // With the server down, the first call fails and the splash shows retry, so the SSL error
        // below arrives on a splash that has settled.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.splashButtonRetry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        server.start();
        // the failure as Android's TLS reports it when the shop's handshake breaks off
        splash.onWebServiceResponse(false, null, "get_shop_info", "javax.net.ssl.SSLHandshakeException: SSL handshake aborted");
        // Reaching the home screen after the handshake error shows that the app tried again and
        // got through to the restarted server.
        assertEquals(MainActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }
}
