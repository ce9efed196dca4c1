/*
 * Robolectric tests that drive the account-menu screens for loyalty points, referral by phone,
 * saved carts and the prepayment wallet against the in-process shop reached through shop(), server
 * and Modules.of. The helpers seed customers, orders and carts straight into the shop's state, log
 * customer 1 in by writing the app's cookie, open screens from intents the app started, and block
 * on a named shop call before any assertion. Each test seeds data, taps through the UI, waits for
 * the matching call, then checks both the shown texts and the state the shop or its modules hold
 * afterwards.
 */
package ir.torravel.prestashop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.AddInvitationActivity;
import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.KeyuppsavedcartsActivity;
import ir.torravel.prestashop.Activities.KeyuppsavedcartsDetailActivity;
import ir.torravel.prestashop.Activities.LoyaltyActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.PrepaymentActivity;
import ir.torravel.prestashop.Activities.ReferralbyphoneActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import shop.Modules;
import shop.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs each test under a 400dp-wide, 1200dp-tall configuration, so layouts resolve against those
 * qualifiers.
 */
@Config(qualifiers = "w400dp-h1200dp")
public class ModulesTest extends ShopTestBase {

    // ---------------------------------------------------------------- helpers

    /** Customer 1 (the shop's seed customer, or made here when the shop has none). */
    private JsonObject me() {
        // Prefers the shop's own customer 1 and builds one with no sponsor only when the map has
        // none, so later tests can read fields such as referral_code from the shop's record.
        JsonObject c = shop().customers.get(1);
        return c != null ? c : customer(1, "Sara", "Ahmadi", "sara@example.com", "09121234567", 0);
    }

    /**
     * Stores the customer under its id, replacing any earlier record with that id; the password is
     * the one accountMenu copies into the cookie.
     */
    private JsonObject customer(int id, String first, String last, String email, String mobile, int idSponsor) {
        JsonObject c = new JsonObject();
        c.addProperty("id_customer", id);
        c.addProperty("firstname", first);
        c.addProperty("lastname", last);
        c.addProperty("email", email);
        c.addProperty("mobile", mobile);
        c.addProperty("passwd", "secret1");
        c.addProperty("id_sponsor", idSponsor);
        c.addProperty("date_add", "2026-12-02 09:30:00");
        shop().customers.put(id, c);
        // Keeps the shop's id counter past every id used here, e.g. a counter of 2 and id 2 gives
        // 3, so customers the shop creates later do not reuse it.
        shop().nextCustomer = Math.max(shop().nextCustomer, id + 1);
        return c;
    }

    private JsonObject order(int idCustomer, String reference, String state, double totalProducts) {
        JsonObject o = new JsonObject();
        // Takes the current counter as the id and then increments it, so the date on the next line
        // is built from the incremented value: a counter of 3 gives id 3 and day "04".
        o.addProperty("id_order", shop().nextOrder++);
        o.addProperty("reference", reference);
        o.addProperty("id_customer", idCustomer);
        o.addProperty("date_add", "2026-12-0" + shop().nextOrder + " 10:00:00");
        o.addProperty("state", state);
        o.addProperty("total_products", totalProducts);
        o.addProperty("total_shipping", 7);
        o.addProperty("total_discounts", 0);
        // Shipping is fixed at 7 with no discounts, so 84.5 of products gives a total_paid of
        // 91.5.
        o.addProperty("total_paid", totalProducts + 7);
        shop().orders.add(o);
        return o;
    }

    private Modules modules() {
        // Tests change module lists across separate calls (nextInvitation, invitations), so they
        // rely on each call reaching the same module state.
        return Modules.of(shop());
    }

    /** Starts the app, logs customer 1 in through the app's cookie and opens the account menu. */
    private AccountOptionsActivity accountMenu() {
        MainActivity main = startApp();
        JsonObject c = me();
        // Logs in by filling the app's own cookie rather than using the login screen; write() must
        // run before the menu opens, or the menu starts without a customer.
        CookieCore.Cookie cookie = G.getCookie();
        cookie.id_customer = 1;
        cookie.email = c.get("email").getAsString();
        cookie.password = c.get("passwd").getAsString();
        cookie.context_customer_display = c.get("firstname").getAsString() + " " + c.get("lastname").getAsString();
        cookie.context_customer_identity = cookie.email;
        cookie.write();
        AccountOptionsActivity menu = open(new Intent(main, AccountOptionsActivity.class));
        // Waits on a condition that is already true, only giving waitFor its turn before the menu
        // is returned.
        waitFor(() -> true);
        return menu;
    }

    /** Taps an option of the account menu and starts the screen it opens. */
    private <T extends Activity> T openFromMenu(String option) {
        // The screen type is inferred from the caller's variable, so a wrong type fails with a
        // cast error at the assignment.
        AccountOptionsActivity menu = accountMenu();
        clickText(root(menu), option);
        // Starts the intent that the tap made the menu fire, because Robolectric records started
        // activities rather than launching them.
        return open(waitForStarted(menu));
    }

    private static View root(Activity a) {
        // Uses the decor view, so text search covers the whole window and not only the content
        // layout.
        return a.getWindow().getDecorView();
    }

    private static List<String> shown(Activity a) {
        // Lets pending work settle before reading, so recently bound lists are included.
        waitFor(() -> true);
        return texts(root(a));
    }

    /** Waits for the method's reply to be handled: the shop was called and the app's progress has gone. */
    private void waitForCall(String method) {
        // Matches any earlier call of the same name too, which is why openCart clears the recorded
        // calls before it waits.
        waitFor(() -> server.calls.contains(method));
        waitForReplies();
        // The order matters: the call is seen, its reply is delivered, then no ProgressDialog is
        // still showing, so assertions do not run while the reply is being handled.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private static Shop.Line line(int idProduct, int idProductAttribute, int qty) {
        Shop.Line l = new Shop.Line();
        l.id_product = idProduct;
        l.id_product_attribute = idProductAttribute;
        l.qty = qty;
        return l;
    }

    /** The cart that the shop holds for the app's cookie. */
    private Shop.Cart cookieCart() {
        // Looks up the shop cart by the id the cookie holds; after a saved cart is loaded or a
        // prepayment is paid, tests read here what the shop put in the cart the app points at.
        return shop().carts.get(G.getCookie().id_cart);
    }

    /** Puts the lines in a cart of customer 1, which the app's cookie then holds, and opens the cart screen. */
    private OrderStep1Activity openCart(Activity from, Shop.Line... lines) {
        Shop.Cart cart = new Shop.Cart();
        // Ids come from the shop's counter, so this cart cannot collide with carts the shop made.
        cart.id = shop().nextCart++;
        cart.id_customer = 1;
        cart.lines.addAll(java.util.Arrays.asList(lines));
        shop().carts.put(cart.id, cart);
        // The app's cookie is pointed at the new cart, so the cart screen fetches this cart.
        G.getCookie().id_cart = cart.id;
        // Clears earlier calls so the wait below is satisfied only by this screen's own get_cart.
        server.clearCalls();
        OrderStep1Activity step1 = open(new Intent(from, OrderStep1Activity.class));
        waitForCall("get_cart");
        return step1;
    }

    private static String latestDialogMessage() {
        // Reads the newest AlertDialog shown through the framework dialog class; the appcompat
        // dialog in the save-cart test is reached through ShadowDialog instead.
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button, the path every confirmation in these tests takes.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // ---------------------------------------------------------------- loyalty

    @Test
    public void loyaltyShowsThePointsOfTheOrdersAndTransformsThemIntoAVoucher() {
        // The asserted figures fit one point per whole 10 of total_products: 84.5 gives 8 and 50
        // gives 5, 13 in all, while the order still awaiting bank wire payment adds none.
        order(1, "XKBKNABJK", "Delivered", 84.5);
        order(1, "FFATNOMMJ", "Payment accepted", 50);
        order(1, "UOYEVOLIS", "Awaiting bank wire payment", 30);
        LoyaltyActivity loyalty = openFromMenu("My loyalty points");
        List<String> texts = shown(loyalty);
        // 13 points shown as $2.60 puts each point at $0.20 on this screen.
        assertTrue(texts.toString(), texts.contains("Points available: 13 = $2.60"));
        assertTrue(texts.toString(), texts.contains("#XKBKNABJK") && texts.contains("8") && texts.contains("Awaiting validation"));

        // The button label carries the voucher value, so it changes with the points.
        clickText(root(loyalty), "Transform my points into a voucher of $2.60");
        assertEquals("Transform 13 points into a voucher of $2.60?", latestDialogMessage());
        confirm();
        waitForCall("transform_loyalty");

        // The new voucher is taken as the last cart rule in the shop's list.
        JsonObject voucher = shop().cartRules.get(shop().cartRules.size() - 1);
        assertEquals(1, voucher.get("id_customer").getAsInt());
        assertEquals(2.6, voucher.get("reduction_amount").getAsDouble(), 0.001);
        ((ViewPager) loyalty.findViewById(R.id.loyaltyContainer)).setCurrentItem(2);
        // After switching the pager to its third page, the texts include that page's voucher list.
        texts = shown(loyalty);
        assertTrue(texts.toString(), texts.contains(voucher.get("code").getAsString()) && texts.contains("$2.60") && texts.contains("Ready to use"));
        assertTrue(texts.toString(), texts.contains("Already converted"));
        // Once the points are converted, the transform button is no longer offered.
        assertFalse(texts.toString(), texts.contains("Transform my points into a voucher of $2.60"));

        // Reuses the voucher in a fresh cart with product 7, checking that the code the loyalty
        // module issued is accepted by add_discount.
        OrderStep1Activity cart = openCart(loyalty, line(7, 0, 1));   // the cart accepts the voucher
        ((EditText) cart.findViewById(R.id.orderStep1TextBoxDiscountName)).setText(voucher.get("code").getAsString());
        clickText(cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount), "OK");
        waitForCall("add_discount");
        // The cart must hold exactly this one code after the discount is added.
        assertEquals(java.util.Collections.singletonList(voucher.get("code").getAsString()), cookieCart().cartRules);
        assertTrue(shown(cart).contains("Loyalty reward"));
    }

    @Test
    public void tooFewPointsAreNotTransformed() {
        // 60 gives 6 points and 50 gives 5, so the screen opens offering 11 points, shown as
        // $2.20.
        order(1, "XKBKNABJK", "Delivered", 60);
        JsonObject second = order(1, "FFATNOMMJ", "Payment accepted", 50);
        AccountOptionsActivity menu = accountMenu();
        clickText(root(menu), "My loyalty points");
        LoyaltyActivity loyalty = open(waitForStarted(menu));
        // Voucher count before the attempt, compared after the refusal to prove none was made.
        int vouchers = shop().cartRules.size();

        // The open screen still shows the old offer, so the shop recounts and finds only 6 points.
        second.addProperty("state", "Canceled");   // the shop cancels an order while the screen is open
        clickText(root(loyalty), "Transform my points into a voucher of $2.20");
        confirm();
        waitForCall("transform_loyalty");
        // The shop's refusal names the 10-point minimum and the 6 points left after the cancel.
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("You need at least 10 available points to make a voucher; you have 6."));
        assertEquals(vouchers, shop().cartRules.size());

        // The menu activity is still alive, so tapping it again opens a fresh loyalty screen with
        // recounted points.
        clickText(root(menu), "My loyalty points");
        List<String> texts = shown(open(waitForStarted(menu)));
        // 6 points at $0.20 each is the $1.20 shown, below the 10-point threshold, so the hint
        // replaces the button.
        assertTrue(texts.toString(), texts.contains("Points available: 6 = $1.20") && texts.contains("A voucher can be made from 10 points or more."));
        assertFalse(texts.toString(), texts.toString().contains("Transform my points"));
    }

    // ---------------------------------------------------------------- referral by phone

    @Test
    public void referralListsTheFriendsAndSendsAnInvitation() {
        order(1, "XKBKNABJK", "Delivered", 40);
        // Customer 2 names customer 1 as sponsor, which puts Reza on the friends page checked
        // below.
        customer(2, "Reza", "Karimi", "reza@example.com", "09122222222", 1);
        ReferralbyphoneActivity referral = openFromMenu("Referral program");
        ((ViewPager) referral.findViewById(R.id.referralbyphoneContainer)).setCurrentItem(2);
        List<String> texts = shown(referral);
        assertTrue(texts.toString(), texts.contains("Reza Karimi") && texts.contains("reza@example.com"));
        // The sponsor code is read back from customer 1's shop record, so that record must carry a
        // referral_code by then.
        assertTrue(texts.toString(), texts.contains("Your sponsor code: " + me().get("referral_code").getAsString()));

        ((ViewPager) referral.findViewById(R.id.referralbyphoneContainer)).setCurrentItem(1);
        // Lets the second page finish laying out before its button is tapped.
        waitFor(() -> true);
        clickText(root(referral), "Invite a friend");
        // The request intent is kept so the result can be returned to the matching request below.
        Intent request = waitForStarted(referral);
        AddInvitationActivity add = open(request);
        ((EditText) add.findViewById(R.id.addInvitationTextBoxFirstName)).setText("Ali");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxLastName)).setText("Rezaei");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxIdentity)).setText("09123334444");
        add.findViewById(R.id.addInvitationButtonAdvance).performClick();
        waitForCall("add_referralbyphone");
        // A successful add closes the form.
        assertTrue(add.isFinishing());

        // Robolectric does not pass results between activities on its own, so the form's result
        // intent is handed back to the referral screen by hand.
        Shadows.shadowOf(referral).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(add).getResultIntent());
        texts = shown(referral);
        assertTrue(texts.toString(), texts.contains("Ali Rezaei") && texts.contains("09123334444"));
        assertEquals("Your invitation has been sent to Ali Rezaei.", ShadowToast.getTextOfLatestToast());
        // The first outgoing message is addressed to the mobile number entered as the identity.
        assertEquals("09123334444", modules().outbox.get(0).get("to").getAsString());
    }

    @Test
    public void resendingAnInvitationUpdatesItsDate() {
        order(1, "XKBKNABJK", "Delivered", 40);
        JsonObject invitation = new JsonObject();
        // The invitation goes straight into module state and takes its id from the counter before
        // the counter increments.
        invitation.addProperty("id_referralbyphone", modules().nextInvitation++);
        invitation.addProperty("id_sponsor", 1);
        invitation.addProperty("firstname", "Mina");
        invitation.addProperty("lastname", "Saberi");
        // An empty email with a mobile set makes this a phone-only invitation.
        invitation.addProperty("email", "");
        invitation.addProperty("mobile", "09125556666");
        invitation.addProperty("date_add", "2026-12-01 08:00:00");
        invitation.addProperty("date_upd", "2026-12-01 08:00:00");
        modules().invitations.add(invitation);
        ReferralbyphoneActivity referral = openFromMenu("Referral program");
        // The stored "2026-12-01 08:00:00" is shown with slashes and without seconds.
        assertTrue(shown(referral).contains("2026/12/01 08:00"));

        clickText(root(referral), "Resend invitation");
        waitForCall("resend_referralbyphone");
        List<String> texts = shown(referral);
        // The shop sets the new date_upd during the resend; the screen shows it in place of the
        // old date in the same slash format.
        assertTrue(texts.toString(), texts.contains("2026/12/10 12:00") && !texts.contains("2026/12/01 08:00"));
        assertEquals("2026-12-10 12:00:00", invitation.get("date_upd").getAsString());
        // The confirmation toast names the mobile number the invitation was sent again to.
        assertEquals("Your invitation has been sent again to 09125556666.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShopsRefusalOfAnInvitationKeepsTheForm() {
        order(1, "XKBKNABJK", "Delivered", 40);
        // Reza is already a customer, with no sponsor, and his mobile is the identity entered
        // below.
        customer(2, "Reza", "Karimi", "reza@example.com", "09122222222", 0);
        ReferralbyphoneActivity referral = openFromMenu("Referral program");
        ((ViewPager) referral.findViewById(R.id.referralbyphoneContainer)).setCurrentItem(1);
        waitFor(() -> true);
        clickText(root(referral), "Invite a friend");
        AddInvitationActivity add = open(waitForStarted(referral));
        ((EditText) add.findViewById(R.id.addInvitationTextBoxFirstName)).setText("Reza");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxLastName)).setText("Karimi");
        ((EditText) add.findViewById(R.id.addInvitationTextBoxIdentity)).setText("09122222222");
        add.findViewById(R.id.addInvitationButtonAdvance).performClick();
        waitForCall("add_referralbyphone");
        // The shop's refusal shows as a dialog naming the number.
        assertTrue(latestDialogMessage(), latestDialogMessage().contains("Your friend 09122222222 is already a customer of the shop."));
        // The form stays open so the entry can be corrected, and no invitation is stored.
        assertFalse(add.isFinishing());
        assertTrue(modules().invitations.isEmpty());
    }

    // ---------------------------------------------------------------- saved carts

    @Test
    public void theCartIsSavedUnderANameFromTheCartToolbar() {
        // Two units of product 7 and one of product 1 with attribute 101 make three units, the
        // count checked at the end.
        OrderStep1Activity step1 = openCart(accountMenu(), line(7, 0, 2), line(1, 101, 1));

        // The cart screen's first toolbar button serves as the save button.
        CustomButton save = step1.findViewById(R.id.toolbarButton1);
        assertEquals(View.VISIBLE, save.getVisibility());
        clickText(save, "Save cart");
        // The name prompt is an appcompat dialog, so it is taken from ShadowDialog and cast rather
        // than read through ShadowAlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Save this cart under the name:"));
        ((EditText) dialog.findViewById(R.id.getIdentityEditText)).setText("Birthday");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCall("add_keyuppsavedcarts");

        assertEquals("Your cart has been saved as \"Birthday\".", ShadowToast.getTextOfLatestToast());
        JsonObject saved = modules().savedCarts.get(0);
        assertEquals("Birthday", saved.get("name").getAsString());
        // Saved lines are keyed by the saved cart's id, and count() gives the units: 2 + 1 = 3.
        assertEquals(3, modules().savedLines.get(saved.get("id_keyuppsavedcarts").getAsInt()).count());
    }

    @Test
    public void aSavedCartIsListedShownAndLoadedIntoTheCart() {
        // Saved through the module directly, so only the list screen is exercised: 2 of product 11
        // and 1 of product 7 give the "Products (3)" shown in the detail.
        modules().saveCart(1, "Office", java.util.Arrays.asList(line(11, 0, 2), line(7, 0, 1)));
        modules().saveCart(1, "Home", java.util.Collections.singletonList(line(4, 0, 1)));
        KeyuppsavedcartsActivity list = openFromMenu("Saved carts");
        List<String> texts = shown(list);
        assertTrue(texts.toString(), texts.contains("Office") && texts.contains("Home") && texts.contains("$41.09"));

        // Tapping a name opens its detail screen.
        clickText(root(list), "Office");
        KeyuppsavedcartsDetailActivity detail = open(waitForStarted(list));
        texts = shown(detail);
        assertTrue(texts.toString(), texts.contains("Office") && texts.contains("$41.09") && texts.contains("Products (3)"));

        clickText(root(detail), "Load");
        // The confirmation warns that loading replaces the current cart's products.
        assertEquals("Loading this saved cart replaces the products of your current cart. Continue?", latestDialogMessage());
        confirm();
        waitForCall("load_keyuppsavedcarts");
        // After loading, the app moves on to the cart screen.
        assertEquals(OrderStep1Activity.class.getName(), waitForStarted(detail).getComponent().getClassName());
        Shop.Cart cart = cookieCart();
        // The loaded cart keeps the saved order with product 11 first, and the cookie's product
        // count is updated to the same 3.
        assertEquals(3, cart.count());
        assertEquals(11, cart.lines.get(0).id_product);
        assertEquals(3, G.getCookie().nb_products);
    }

    @Test
    public void aSavedCartIsDeletedFromTheList() {
        modules().saveCart(1, "Office", java.util.Collections.singletonList(line(11, 0, 2)));
        modules().saveCart(1, "Home", java.util.Collections.singletonList(line(4, 0, 1)));
        KeyuppsavedcartsActivity list = openFromMenu("Saved carts");
        shown(list);
        // The list shows the newest saved cart first, so the first Delete button belongs to
        // "Home".
        clickText(root(list), "Delete");   // the newest first: "Home"
        assertEquals("Delete \"Home\"?", latestDialogMessage());
        confirm();
        waitForCall("delete_keyuppsavedcarts");
        List<String> texts = shown(list);
        assertFalse(texts.toString(), texts.contains("Home"));
        assertTrue(texts.toString(), texts.contains("Office"));
        // Only the "Office" entry is left in module state.
        assertEquals(1, modules().savedCarts.size());
        assertEquals("\"Home\" has been deleted.", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- prepayment wallet

    @Test
    public void theWalletShowsItsBalanceAndActivitiesAndRechargeOpensTheCategory() {
        // Nothing is seeded, so the balance and activities asserted come from the shop's starting
        // data for customer 1.
        PrepaymentActivity wallet = openFromMenu("My wallet");
        List<String> texts = shown(wallet);
        assertTrue(texts.toString(), texts.contains("Your balance: $70.00"));
        assertTrue(texts.toString(), texts.contains("Wallet recharge") && texts.contains("-$20.60") && texts.contains("Pay the rest: $24.73"));

        clickText(root(wallet), "Recharge my wallet");
        Intent category = waitForStarted(wallet);
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        // The category id travels as a string extra, not an int.
        assertEquals("6", category.getStringExtra("id_category"));
    }

    @Test
    public void aPartialPaymentIsPaidInTheCart() {
        PrepaymentActivity wallet = openFromMenu("My wallet");
        shown(wallet);
        // Paying the rest of a partial payment goes through the shop and then opens the cart.
        clickText(root(wallet), "Pay the rest: $24.73");
        waitForCall("pay_prepayment");
        assertEquals(OrderStep1Activity.class.getName(), waitForStarted(wallet).getComponent().getClassName());
        Shop.Cart cart = cookieCart();
        assertEquals(2, cart.lines.get(0).id_product);
        // The shop fills the cart with product 2 and attaches the single rule "PREPAY3".
        assertEquals(java.util.Collections.singletonList("PREPAY3"), cart.cartRules);
    }

    @Test
    public void aPartialPaymentIsCancelledAndItsCreditsGoBack() {
        PrepaymentActivity wallet = openFromMenu("My wallet");
        shown(wallet);
        // Cancel asks for confirmation before pay_prepayment's counterpart, cancel_prepayment, is
        // called.
        clickText(root(wallet), "Cancel");
        confirm();
        waitForCall("cancel_prepayment");
        List<String> texts = shown(wallet);
        // The balance goes from $70.00 to $79.40, so 9.40 in credits went back to the wallet.
        assertTrue(texts.toString(), texts.contains("Your balance: $79.40"));
        assertFalse(texts.toString(), texts.contains("Partial payment"));
        // The wallet record in module state must match what the screen shows.
        assertEquals(79.4, modules().wallets.get(1).get("balance").getAsDouble(), 0.001);
    }
}
