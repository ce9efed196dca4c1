package ir.torravel.prestashop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ir.torravel.prestashop.Activities.SplashActivity;
import shop.Shop;
import shop.ShopServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** Runs each test against a fresh stand-in shop on the manifest's ws_url. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ShopTestBase {
    protected static ShopServer server;

    @Before
    public void startShop() throws Exception {
        // The server is static, so it starts once per test process and every later test reuses it;
        // only its shop data is reloaded below.
        if (server == null) server = ShopServer.fromManifest().start();
        // Each test gets the shop read fresh from shop.json, so settings one test adds with
        // addProperty never reach the next test.
        server.shop = Shop.load(new File("stubs/shop/shop.json"));
        server.clearCalls();
        // Each entry is "class#field". The field must be static, because it is set on a null
        // instance. It must not be primitive, because setting a primitive to null throws. A
        // renamed field fails here with NoSuchFieldException before the test body runs.
        for (String name : STATE) {
            Field f = Class.forName(name.split("#")[0]).getDeclaredField(name.split("#")[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Reset next to the static fields above, so each test starts from the same value of this
        // flag.
        G.isInitialized = false;
    }

    /** Lets the replies still on their way reach this test's screens, not the next test's. */
    @After
    public void finishReplies() {
        // With the looper paused, replies left unhandled here would run during the next test's
        // first idle.
        waitForReplies();
    }

    /** Runs the main looper until every request sent so far has been answered and its reply handled. */
    protected static void waitForReplies() {
        // This gives up after 5 s without failing, unlike waitFor. It keeps idling while requests
        // are open, and for 400 ms after the last answer so that a reply's own follow-up requests
        // are sent and counted.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end
                && (server.inFlight.get() > 0 || System.currentTimeMillis() - server.lastAnswered < 400)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // This last idle runs what the final reply posted, even when the loop never ran or timed
        // out.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's state in static fields, which outlives one test in the same process. */
    private static final String[] STATE = {"ir.torravel.prestashop.G#cookie", "ir.torravel.prestashop.G#configuration",
            "ir.torravel.prestashop.G#localization", "ir.torravel.prestashop.CoreClasses.BottomRibbonCore#settings",
            "ir.torravel.prestashop.Classes.FabMenu#fabs", "ir.torravel.prestashop.Activities.MainActivity#shopInfo",
            "ir.torravel.prestashop.Classes.LauncherActivity#shopInfo", "ir.torravel.prestashop.Activities.OrderStep1Activity#cartResponse"};

    protected Shop shop() {
        return server.shop;
    }

    /** Runs the main looper until the condition holds (Volley answers on its own thread). */
    protected static void waitFor(BooleanSupplier condition) {
        // This fails after 15 s. The condition is checked after each idle so that it sees what
        // replies posted to the looper have done. The sleep gives the request threads real time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent waitForStarted(Activity activity) {
        // An array, because the lambda cannot assign a local. Each getNextStartedActivity call
        // takes one intent off the queue, so a second call returns the next start.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity of the intent, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        assertNotNull(intent);
        try {
            // The intent must name its component. An implicit intent, such as an ACTION_VIEW link,
            // has none and fails here.
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the app at the splash and follows it to the screen it opens. */
    protected <T extends Activity> T startApp() {
        // The result is cast unchecked to the caller's type, so a different first screen shows up
        // as a ClassCastException in the test.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return open(waitForStarted(splash));
    }

    /** Taps the first visible view under root showing this text (or its nearest clickable parent). */
    protected static void clickText(View root, String text) {
        // Depth first, in child order: the first match wins. A view that is not VISIBLE hides its
        // whole subtree.
        View v = find(root, text);
        if (v == null) fail("no view shows " + text + " in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // The whole text must match exactly, case included.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts of every visible TextView under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so blank labels never appear in the list.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
