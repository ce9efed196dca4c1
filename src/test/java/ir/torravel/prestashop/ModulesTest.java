package ir.torravel.prestashop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.LoyaltyActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import shop.Modules;
import shop.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w400dp-h1200dp")
public class ModulesTest extends ShopTestBase {

    // ---------------------------------------------------------------- helpers

    /** Customer 1 (the shop's seed customer, or made here when the shop has none). */
    private JsonObject me() {
        JsonObject c = shop().customers.get(1);
        return c != null ? c : customer(1, "Sara", "Ahmadi", "sara@example.com", "09121111111", 0);
    }

    private JsonObject customer(int id, String first, String last, String email, String mobile, int idSponsor) {
        JsonObject c = new JsonObject();
        c.addProperty("id_customer", id);
        c.addProperty("firstname", first);
        c.addProperty("lastname", last);
        c.addProperty("email", email);
        c.addProperty("phone_mobile", mobile);
        c.addProperty("passwd", "secret1");
        c.addProperty("id_sponsor", idSponsor);
        c.addProperty("date_add", "2026-12-02 09:30:00");
        shop().customers.put(id, c);
        shop().nextCustomer = Math.max(shop().nextCustomer, id + 1);
        return c;
    }

    private JsonObject order(int idCustomer, String reference, String state, double totalProducts) {
        JsonObject o = new JsonObject();
        o.addProperty("id_order", shop().nextOrder++);
        o.addProperty("reference", reference);
        o.addProperty("id_customer", idCustomer);
        o.addProperty("date_add", "2026-12-0" + shop().nextOrder + " 10:00:00");
        o.addProperty("state", state);
        o.addProperty("total_products", totalProducts);
        o.addProperty("total_shipping", 7);
        o.addProperty("total_discounts", 0);
        o.addProperty("total_paid", totalProducts + 7);
        shop().orders.add(o);
        return o;
    }

    private Modules modules() {
        return Modules.of(shop());
    }

    /** Starts the app, logs customer 1 in through the app's cookie and opens the account menu. */
    private AccountOptionsActivity accountMenu() {
        MainActivity main = startApp();
        JsonObject c = me();
        CookieCore.Cookie cookie = G.getCookie();
        cookie.id_customer = 1;
        cookie.email = c.get("email").getAsString();
        cookie.password = c.get("passwd").getAsString();
        cookie.context_customer_display = c.get("firstname").getAsString() + " " + c.get("lastname").getAsString();
        cookie.context_customer_identity = cookie.email;
        cookie.write();
        AccountOptionsActivity menu = open(new Intent(main, AccountOptionsActivity.class));
        waitFor(() -> true);
        return menu;
    }

    /** Taps an option of the account menu and starts the screen it opens. */
    private <T extends Activity> T openFromMenu(String option) {
        AccountOptionsActivity menu = accountMenu();
        clickText(root(menu), option);
        return open(waitForStarted(menu));
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static List<String> shown(Activity a) {
        waitFor(() -> true);
        return texts(root(a));
    }

    /** Waits for the method's reply to be handled: the shop was called and the app's progress has gone. */
    private void waitForCall(String method) {
        waitFor(() -> server.calls.contains(method));
        for (int i = 0; i < 10; i++) waitFor(() -> true);
    }

    private static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // ---------------------------------------------------------------- loyalty

    @Test
    public void loyaltyShowsThePointsOfTheOrdersAndTransformsThemIntoAVoucher() {
        order(me().get("id_customer").getAsInt(), "XKBKNABJK", "Delivered", 84.5);
        order(1, "FFATNOMMJ", "Payment accepted", 50);
        order(1, "UOYEVOLI", "Awaiting bank wire payment", 30);
        LoyaltyActivity loyalty = openFromMenu("My loyalty points");
        List<String> texts = shown(loyalty);
        assertTrue(texts.toString(), texts.contains("Points available: 13 = $2.60"));
        assertTrue(texts.toString(), texts.contains("#XKBKNABJK") && texts.contains("8") && texts.contains("Awaiting validation"));

        clickText(root(loyalty), "Transform my points into a voucher of $2.60");
        assertEquals("Transform 13 points into a voucher of $2.60?", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitForCall("transform_loyalty");

        JsonObject voucher = shop().cartRules.get(shop().cartRules.size() - 1);
        assertEquals(1, voucher.get("id_customer").getAsInt());
        assertEquals(2.6, voucher.get("reduction_amount").getAsDouble(), 0.001);
        ((ViewPager) loyalty.findViewById(R.id.loyaltyContainer)).setCurrentItem(2);
        texts = shown(loyalty);
        assertTrue(texts.toString(), texts.contains(voucher.get("code").getAsString()) && texts.contains("$2.60") && texts.contains("Ready to use"));
        assertTrue(texts.toString(), texts.contains("Already converted"));
        assertFalse(texts.toString(), texts.contains("Transform my points into a voucher of $2.60"));
    }
}
