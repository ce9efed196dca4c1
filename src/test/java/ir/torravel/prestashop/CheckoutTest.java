/*
 * Drives the app's whole checkout under Robolectric against a local fake shop server, from the
 * cart through addresses, carriers, summary and payment to the order history, and then vouchers
 * and contact messages. Helpers set up the fake shop's records (carts, orders, addresses,
 * settings) and the app's cookie directly, tap views, and then wait until the named web-service
 * method shows up in server.calls and its reply has been handled before asserting. The step
 * helpers chain (toAddresses, toCarriers, toSummary, toPayment), so a test can start on any
 * checkout screen. Assertions check both the texts on screen and the fake shop's state, such as
 * cart lines, cart rules, orders and stock.
 */
package ir.torravel.prestashop;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.AddressEditActivity;
import ir.torravel.prestashop.Activities.ContactActivity;
import ir.torravel.prestashop.Activities.DiscountsActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderDetailActivity;
import ir.torravel.prestashop.Activities.OrderHistoryActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.OrderStep3Activity;
import ir.torravel.prestashop.Activities.OrderStep45Activity;
import ir.torravel.prestashop.Activities.OrderStep4Activity;
import ir.torravel.prestashop.Activities.OrderStep5Activity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import shop.Checkout;
import shop.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The 2000dp-tall screen gives lists room to lay out their rows, which product() and the
 * getChildAt lookups below depend on.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class CheckoutTest extends ShopTestBase {

    // ---------------------------------------------------------------- helpers

    /** Starts the app with customer 1 (the shop's seed customer, Sara) logged in through the app's cookie. */
    private MainActivity startAsSara() {
        // The app is started first so G.getCookie() returns the running app's cookie; the
        // credentials are then copied from customer 1's record so the cookie and the fake shop
        // agree on who is logged in.
        MainActivity main = startApp();
        JsonObject c = shop().customers.get(1);
        CookieCore.Cookie cookie = G.getCookie();
        cookie.id_customer = 1;
        cookie.email = c.get("email").getAsString();
        cookie.password = c.get("passwd").getAsString();
        cookie.context_customer_display = "Sara Ahmadi";
        cookie.context_customer_identity = cookie.email;
        // write() stores the fields set above; the id is fixed at 1 to match customers.get(1).
        cookie.write();
        return main;
    }

    /**
     * The t-shirt is used with attribute 101 and shown with a size and colour, while the mugs are
     * given 0 here.
     */
    private static Shop.Line line(int idProduct, int idProductAttribute, int qty) {
        Shop.Line l = new Shop.Line();
        l.id_product = idProduct;
        l.id_product_attribute = idProductAttribute;
        l.qty = qty;
        return l;
    }

    /** Puts the lines in a cart of the cookie's customer (or guest), which the app's cookie then holds. */
    private Shop.Cart fill(Shop.Line... lines) {
        Shop.Cart cart = new Shop.Cart();
        // Post-increment takes the shop's next free cart id and advances the counter, so carts
        // made within one test never share an id.
        cart.id = shop().nextCart++;
        // The owner comes from the cookie at fill time, so a cart filled before login gets the
        // guest cookie's id; the guest test later checks that it becomes 1.
        cart.id_customer = G.getCookie().id_customer;
        cart.lines.addAll(Arrays.asList(lines));
        shop().carts.put(cart.id, cart);
        // Pointing the cookie at the new cart makes it the cart the app loads; cookieCart() reads
        // it back through the same id.
        G.getCookie().id_cart = cart.id;
        return cart;
    }

    private Shop.Cart cookieCart() {
        // Follows the cookie's current id, so after a reorder this returns the new cart rather
        // than the one fill() made.
        return shop().carts.get(G.getCookie().id_cart);
    }

    /** Waits until the method's reply has been handled (its progress dialog is gone). */
    private void waitForCall(String method) {
        // First waits for the server to log the method, then for replies to be delivered; the
        // dialog check that follows covers the progress dialog shown while the reply is handled.
        waitFor(() -> server.calls.contains(method));
        waitForReplies();
        // The deadline is fixed before polling begins, so the wait below lasts at least 200 ms
        // after the reply even when no dialog was ever shown.
        long until = System.currentTimeMillis() + 200;
        waitFor(() -> {
            // getLatestDialog may be null or an alert; instanceof is false for both, so only a
            // visible ProgressDialog keeps the wait going.
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog && d.isShowing()) && System.currentTimeMillis() > until;
        });
    }

    /** Taps the view (a CustomButton's inner view holds its listener). */
    private static void click(View button) {
        // Walks down through first children until one has a click listener; if none has one, the
        // innermost first child is clicked instead.
        View v = button;
        while (!v.hasOnClickListeners() && v instanceof ViewGroup) v = ((ViewGroup) v).getChildAt(0);
        v.performClick();
    }

    /** Taps the view and waits for the reply of the method it sends. */
    private void tap(View v, String method) {
        // Clearing the log first makes waitForCall match the method sent by this tap, not the same
        // method sent in an earlier step.
        server.clearCalls();
        click(v);
        waitForCall(method);
    }

    /** Opens the cart from the home page's cart button. */
    private OrderStep1Activity openCart(MainActivity main) {
        server.clearCalls();
        click(main.findViewById(R.id.cartIconButton));
        // waitForStarted(main) returns the intent fired by the cart button and open starts it; the
        // wait then lasts until the progress bar hides, which happens whether the cart loaded or
        // failed, as the first test shows.
        OrderStep1Activity cart = open(waitForStarted(main));
        waitFor(() -> cart.findViewById(R.id.commonProgressBar).getVisibility() != View.VISIBLE);
        return cart;
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static List<String> shown(Activity a) {
        // Goes through waitFor with a condition that already holds before reading the decor view's
        // texts, as the tests also do after changing views directly.
        waitFor(() -> true);
        return texts(root(a));
    }

    private static String dialogMessage() {
        // Several asserts use endsWith on this text, so whatever precedes the shop's reason in the
        // alert does not affect them.
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm() {
        // Callers clear server.calls just before this, because the confirmation, not the tap that
        // opened the dialog, is what sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The view of the product row of the cart (R.id.orderStep1ProductsContainer) at the index. */
    private static View product(Activity a, int index) {
        // Rows are children in display order, so after a delete index 0 points at the next
        // remaining product.
        return ((ViewGroup) a.findViewById(R.id.orderStep1ProductsContainer)).getChildAt(index);
    }


    /** The t-shirt (S, white) x2 and a mug: $46.31, 0.75 kg. */
    private static Shop.Line[] basket() {
        // Worked total: 2 × $16.67 = $33.34 for the t-shirt plus $12.97 for the mug gives $46.31;
        // with Post at $5.75 the order comes to $52.06, the figure the summary and payment tests
        // expect.
        return new Shop.Line[]{line(1, 101, 2), line(7, 0, 1)};
    }

    /** Sara's cart of the lines, from the cart screen to the addresses step. */
    private OrderStep3Activity toAddresses(Shop.Line... lines) {
        MainActivity main = startAsSara();
        fill(lines);
        OrderStep1Activity cart = openCart(main);
        // The addresses screen is started only after the get_addresses reply, which is why its
        // intent is read once tap has returned.
        tap(cart.findViewById(R.id.orderStep1ButtonAdvance), "get_addresses");
        return open(waitForStarted(cart));
    }

    /** ... on to the carriers step, Sara's home address (Tehran) for delivery and invoice. */
    private OrderStep4Activity toCarriers(Shop.Line... lines) {
        OrderStep3Activity step3 = toAddresses(lines);
        // The spinners are left untouched, so the preselected home address stays on for both
        // delivery and invoice.
        tap(step3.findViewById(R.id.orderStep3ButtonAdvance), "set_addresses");
        return open(waitForStarted(step3));
    }

    /** ... on to the summary with the carrier pre-selected (Post) and the terms accepted. */
    private OrderStep45Activity toSummary(Shop.Line... lines) {
        OrderStep4Activity step4 = toCarriers(lines);
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        tap(step4.findViewById(R.id.orderStep4ButtonAdvance), "get_cart_summary");
        return open(waitForStarted(step4));
    }

    /** ... on to the payment methods. */
    private OrderStep5Activity toPayment(Shop.Line... lines) {
        OrderStep45Activity summary = toSummary(lines);
        // Advancing from the summary sends get_payment_methods and starts the payment screen once
        // the reply arrives.
        tap(summary.findViewById(R.id.orderStep45ButtonAdvance), "get_payment_methods");
        OrderStep5Activity step5 = open(waitForStarted(summary));
        // The payment screen sends check_order_exists as it comes up; waiting for it here keeps
        // that call from being confused with one a test triggers later.
        waitForCall("check_order_exists");
        return step5;
    }

    /** After a payment the app goes home and on to the order history: returns the history screen. */
    private OrderHistoryActivity historyAfterPayment(Activity paid) {
        // The paid screen starts MainActivity with gotoOrderHistory set to "yes", and the assert
        // checks that flag before opening it.
        Intent home = waitForStarted(paid);
        assertEquals("yes", home.getStringExtra("gotoOrderHistory"));
        server.clearCalls();
        // Clearing before opening lets waitForCall catch the get_customer_orders sent by the new
        // home screen, whose reply starts the history screen checked next.
        MainActivity main = open(home);
        waitForCall("get_customer_orders");
        Intent history = waitForStarted(main);
        assertEquals(OrderHistoryActivity.class.getName(), history.getComponent().getClassName());
        return open(history);
    }

    private int stockOf(int idProduct) {
        // Linear search over the fake shop's product JSON by id_product, returning its quantity
        // field.
        for (com.google.gson.JsonElement p : shop().data.getAsJsonArray("products"))
            if (p.getAsJsonObject().get("id_product").getAsInt() == idProduct) return p.getAsJsonObject().get("quantity").getAsInt();
        // -1 is returned when no product has the id.
        return -1;
    }

    /** An order of Sara's placed from the lines (Post to her home address) and paid with the module. */
    private JsonObject placed(String module, Shop.Line... lines) {
        Shop.Cart c = fill(lines);
        // The cart is completed in the fake shop without going through the screens: address 1 for
        // delivery and invoice, carrier 1 (Post) and a message, which the detail test later
        // expects to see as "Ring twice".
        c.id_address_delivery = c.id_address_invoice = 1;
        c.id_carrier = 1;
        c.message = "Ring twice";
        // placeOrder turns the prepared cart into an order paid with the given module name, such
        // as "bankwire" or "cashondelivery".
        return Checkout.of(shop()).placeOrder(c, module);
    }

    /** Taps the item of the drawer menu and starts the screen its reply opens. */
    private <T extends Activity> T fromMenu(MainActivity main, int position, String item, String method) {
        RecyclerView menu = main.findViewById(R.id.mainMenu);
        // Scrolling first makes the RecyclerView bind the row at the position, since clickText
        // only finds text in rows that exist; the position must match the item's place in the
        // drawer (6 for orders, 9 for contact).
        menu.scrollToPosition(position);
        waitFor(() -> menu.findViewHolderForAdapterPosition(position) != null);
        server.clearCalls();
        clickText(menu, item);
        waitForCall(method);
        return open(waitForStarted(main));
    }

    private JsonObject lastOrder() {
        // Reads the entry at the end of the shop's order list, which the payment tests take to be
        // the order just created.
        return shop().orders.get(shop().orders.size() - 1);
    }

    /** An address of Sara's in Isfahan (state 2). */
    private JsonObject addOffice() {
        JsonObject a = new JsonObject();
        // Id 2 sits beside the home address with id 1; the addresses test finds it later at
        // spinner index 1 and expects id 2 on the cart.
        a.addProperty("id_address", 2);
        a.addProperty("alias", "Office");
        a.addProperty("firstname", "Sara");
        a.addProperty("lastname", "Ahmadi");
        a.addProperty("address1", "5 Chahar Bagh Ave");
        a.addProperty("postcode", "8134567890");
        a.addProperty("city", "Isfahan");
        a.addProperty("id_state", 2);
        a.addProperty("id_state_prestacart", 2);
        a.addProperty("id_city_prestacart", 21);
        a.addProperty("phone_mobile", "09121234567");
        // The address is added to customer 1's list in the fake shop as well as being returned to
        // the caller.
        shop().customers.get(1).getAsJsonArray("addresses").add(a);
        return a;
    }

    /** Types the code into the cart's voucher box and submits it. */
    private void submitVoucher(OrderStep1Activity cart, String code) {
        ((EditText) cart.findViewById(R.id.orderStep1TextBoxDiscountName)).setText(code);
        // The submit button sends add_discount; the cart shows the voucher on success or an alert
        // with the reason on failure.
        tap(cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount), "add_discount");
    }

    // ---------------------------------------------------------------- 1. cart

    @Test
    public void cartChangesQuantitiesAndDeletesLines() {
        MainActivity main = startAsSara();
        Shop.Line custom = line(10, 0, 1);
        // A third line with customization 1 whose field "1" holds the text shown in the cart as
        // "Your text ... Happy birthday".
        custom.id_customization = 1;
        custom.customization.put("1", "Happy birthday");
        // Products total: $33.34 (t-shirts) + $12.97 (mug) + $15.15 (customized mug) = $61.46, as
        // asserted below.
        fill(line(1, 101, 2), line(7, 0, 1), custom);
        // The real key is kept so it can be put back before the retry.
        String key = shop().settings.get("ws_key").getAsString();
        shop().settings.addProperty("ws_key", "another-key"); // the shop refuses the cart: an error with a retry
        OrderStep1Activity cart = openCart(main);
        // The failed get_cart is shown in the empty view with its retry button rather than in a
        // dialog.
        waitFor(() -> cart.findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE);
        assertTrue(shown(cart).toString(), shown(cart).containsAll(Arrays.asList("Operation failed.", "Retry")));
        // Restoring the key before tapping Retry makes the second get_cart succeed.
        shop().settings.addProperty("ws_key", key);
        tap(cart.findViewById(R.id.emptyViewButton), "get_cart");
        List<String> texts = shown(cart);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hummingbird printed t-shirt", "Size: S, Color: White", "$16.67", "$20.84",
                "-20%", "$33.34", "Mug The best is yet to come", "$12.97", "Customizable mug", "$15.15", "Total products", "$61.46", "Total", "Tax")));
        // The customization label and value come in one text, so the check matches its start and
        // end instead of an exact string.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Your text") && t.endsWith("Happy birthday")));

        // Plus sends add_to_cart for the first row; 3 × $16.67 = $50.01 is the new line total.
        tap(product(cart, 0).findViewById(R.id.cartProductButtonPlus), "add_to_cart");
        assertEquals(3, cookieCart().lines.get(0).qty);
        assertTrue(shown(cart).toString(), shown(cart).contains("$50.01"));
        // Minus sends add_to_cart again and brings the t-shirts back to 2.
        tap(product(cart, 0).findViewById(R.id.cartProductButtonMinus), "add_to_cart");
        assertEquals(2, cookieCart().lines.get(0).qty);

        // Tapping the quantity label opens a dialog with an edit box; the typed 4 replaces the
        // mug's quantity rather than adding to it.
        product(cart, 1).findViewById(R.id.cartProductLabelSubQuantity).performClick();
        android.support.v7.app.AlertDialog typed = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.getIdentityEditText)).setText("4");
        tap(typed.getButton(DialogInterface.BUTTON_POSITIVE), "add_to_cart");
        assertEquals(4, cookieCart().lines.get(1).qty);
        assertTrue(shown(cart).toString(), shown(cart).contains("$46.68"));
        // The cookie's product count is 2 t-shirts + 4 mugs + 1 customized mug = 7.
        assertEquals(7, G.getCookie().nb_products);

        click(product(cart, 0).findViewById(R.id.cartProductButtonDelete));
        assertEquals("Remove product?", dialogMessage());
        // The log is cleared only once the confirmation is showing, since delete_from_cart leaves
        // when the positive button is pressed.
        server.clearCalls();
        confirm();
        waitForCall("delete_from_cart");
        // The t-shirt row is gone, leaving the mug and the customized mug.
        assertEquals(2, cookieCart().lines.size());
        assertFalse(shown(cart).contains("Hummingbird printed t-shirt"));

        // Each delete removes row 0 and the remaining rows shift up, so the same index reaches
        // both mugs in turn.
        for (int i = 0; i < 2; i++) {        // the mug, then the customized mug
            click(product(cart, 0).findViewById(R.id.cartProductButtonDelete));
            server.clearCalls();
            confirm();
            waitForCall("delete_from_cart");
        }
        // An empty cart shows its empty text and hides the advance button rather than only
        // disabling it.
        assertTrue(shown(cart).toString(), shown(cart).contains("Your shopping cart is empty."));
        assertEquals(View.GONE, cart.findViewById(R.id.orderStep1ButtonAdvance).getVisibility());
        // every request went through the app's one request queue
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count());
    }

    @Test
    public void cartTakesAnOfferedOrTypedVoucherAndRemovesIt() {
        // The WELCOME10 voucher is offered to customer 1 and shown with an "Insert code" link.
        MainActivity main = startAsSara();
        fill(basket());
        OrderStep1Activity cart = openCart(main);
        // Insert code only fills the voucher box with the offered code; nothing is sent until
        // submit.
        clickText(root(cart), "Insert code");
        EditText code = cart.findViewById(R.id.orderStep1TextBoxDiscountName);
        assertEquals("WELCOME10", code.getText().toString());
        // 10% of $46.31 is $4.631, shown as -$4.63, leaving $46.31 - $4.63 = $41.68.
        tap(cart.findViewById(R.id.orderStep1ButtonSubmitAddDiscount), "add_discount");
        assertEquals(Arrays.asList("WELCOME10"), cookieCart().cartRules);
        List<String> texts = shown(cart);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("10% off your order", "-$4.63", "Total vouchers", "$41.68")));
        // The voucher row shows only the voucher's name, not the code joined to the name.
        assertFalse(texts.toString(), texts.contains("WELCOME10 - 10% off your order"));

        submitVoucher(cart, "save5");
        // The lower-case code is still matched to a voucher, and since the cart is under $50.00
        // whether counted before or after WELCOME10, the alert ends with the minimum-amount
        // reason.
        assertTrue(dialogMessage(), dialogMessage().endsWith("The minimum amount to benefit from this voucher is $50.00."));

        clickText(root(cart), "Delete voucher");
        assertEquals("Remove cart rule?", dialogMessage());
        server.clearCalls();
        // Removal runs only on confirmation, through delete_discount, after which the cart rule
        // list is empty and the discount line disappears.
        confirm();
        waitForCall("delete_discount");
        assertTrue(cookieCart().cartRules.isEmpty());
        assertFalse(shown(cart).contains("-$4.63"));
    }

    @Test
    public void quantityPastTheStockIsRefusedAndWarningsBlockTheCheckout() {
        // The $70 minimum is set on the fake shop's checkout data before the app starts, so the
        // cart sees it from its first load.
        shop().data.getAsJsonObject("checkout").addProperty("minimum_order", 70);
        MainActivity main = startAsSara();
        // 6 × $12.97 = $77.82 is above the $70 minimum, so at first only the stock warning shows.
        fill(line(9, 0, 6));                  // 5 in stock: more in the cart than the shop has
        OrderStep1Activity cart = openCart(main);
        View advance = cart.findViewById(R.id.orderStep1ButtonAdvance);
        assertTrue(shown(cart).contains("There are not enough products in stock for Mug Today is a good day."));
        // Any cart warning disables the advance button.
        assertFalse(advance.isEnabled());

        // Plus on a line already over stock is refused: the alert ends with the stock message and
        // the quantity stays 6.
        tap(product(cart, 0).findViewById(R.id.cartProductButtonPlus), "add_to_cart");
        assertTrue(dialogMessage(), dialogMessage().endsWith("There are not enough products in stock."));
        assertEquals(6, cookieCart().lines.get(0).qty);

        // Minus to 5 matches the stock and clears that warning, but 5 × $12.97 = $64.85 is now
        // under $70, so the minimum-order warning takes its place and advance stays disabled.
        tap(product(cart, 0).findViewById(R.id.cartProductButtonMinus), "add_to_cart");
        List<String> texts = shown(cart);
        assertFalse(texts.toString(), texts.contains("There are not enough products in stock for Mug Today is a good day."));
        assertTrue(texts.toString(), texts.contains("A minimum shopping cart total of $70.00 (tax incl.) is required to validate your order. Current total: $64.85."));
        assertFalse(advance.isEnabled());
    }

    @Test
    public void guestIsSentToLogInBeforeTheAddresses() {
        MainActivity main = startApp();
        // No customer is logged in here, so the cart gets the guest cookie's customer id.
        Shop.Cart guestCart = fill(basket());
        OrderStep1Activity cart = openCart(main);
        // For a guest, get_addresses leads to the login screen instead of the addresses step.
        tap(cart.findViewById(R.id.orderStep1ButtonAdvance), "get_addresses");
        Intent login = waitForStarted(cart);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        CookieCore.Cookie cookie = G.getCookie();     // what a login leaves in the cookie
        cookie.id_customer = 1;
        cookie.email = "sara@example.com";
        cookie.password = "secret123";
        cookie.context_customer_display = "Sara Ahmadi";
        server.clearCalls();
        // Returning RESULT_OK for the login intent makes the cart send get_addresses again, now as
        // customer 1, and start the addresses screen.
        Shadows.shadowOf(cart).receiveResult(login, Activity.RESULT_OK, new Intent());
        waitForCall("get_addresses");
        assertEquals(OrderStep3Activity.class.getName(), waitForStarted(cart).getComponent().getClassName());
        // The cart made as a guest now belongs to customer 1.
        assertEquals(1, guestCart.id_customer);
    }

    // ---------------------------------------------------------------- 2. addresses

    @Test
    public void addressesStepAddsAnAddressAndSetsDeliveryInvoiceAndMessage() {
        OrderStep3Activity step3 = toAddresses(basket());
        List<String> texts = shown(step3);
        // An address is laid out as the name, the street, "city, state postcode" and the mobile
        // number, one per line.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Your delivery address", "Home",
                "Sara Ahmadi\n12 Valiasr St\nTehran, Tehran 1234567890\n09121234567")));

        click(step3.findViewById(R.id.orderStep3ButtonAddNewAddress));
        Intent editor = waitForStarted(step3);
        assertEquals(AddressEditActivity.class.getName(), editor.getComponent().getClassName());
        // The editor's reply carries the saved address under data.address, as the shop's
        // formatting from shop.Account.show.
        JsonObject reply = new JsonObject(), data = new JsonObject();      // what the editor returns once the shop saved it
        data.add("address", shop.Account.show(shop(), addOffice()));
        data.addProperty("message", "The address has been saved.");
        reply.add("data", data);
        // The reply JSON travels as a string extra under jsonRegisterAddressResponse; the step
        // reads the new address from it and selects it for delivery.
        Shadows.shadowOf(step3).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("jsonRegisterAddressResponse", reply.toString()));
        waitFor(() -> true);
        assertEquals("Office", ((Spinner) step3.findViewById(R.id.orderStep3SpinnerAddressDelivery)).getSelectedItem());

        ((Spinner) step3.findViewById(R.id.orderStep3SpinnerAddressDelivery)).setSelection(0);
        ((CheckBox) step3.findViewById(R.id.orderStep3CheckBoxSame)).setChecked(false);
        ((Spinner) step3.findViewById(R.id.orderStep3SpinnerAddressInvoice)).setSelection(1);
        // With "same" unchecked and invoice set to index 1 (Office), the Isfahan address becomes
        // visible.
        waitFor(() -> true);
        assertTrue(shown(step3).toString(), shown(step3).contains("Sara Ahmadi\n5 Chahar Bagh Ave\nIsfahan, Isfahan 8134567890\n09121234567"));
        ((EditText) step3.findViewById(R.id.orderStep3TextBoxMessage)).setText("Please ring twice");
        // Delivery stays at index 0 (home, id 1) and invoice is Office (id 2); set_addresses
        // stores both and the message on the cart.
        tap(step3.findViewById(R.id.orderStep3ButtonAdvance), "set_addresses");
        assertEquals(OrderStep4Activity.class.getName(), waitForStarted(step3).getComponent().getClassName());
        Shop.Cart c = cookieCart();
        assertEquals(1, c.id_address_delivery);
        assertEquals(2, c.id_address_invoice);
        assertEquals("Please ring twice", c.message);
    }

    // ---------------------------------------------------------------- 3. carriers

    @Test
    public void carriersStepPricesCarriersPicksALocationAndTakesTheOptions() {
        OrderStep4Activity step4 = toCarriers(basket());
        ViewGroup carriers = step4.findViewById(R.id.orderStep4CarriersContainer);
        List<String> texts = shown(step4);
        // Post and Express have fixed prices; the bike courier's price depends on a delivery
        // point, so it shows a prompt until one is picked.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Post", "$5.75", "Express courier", "$13.50", "Bike courier",
                "Pick a point to see the price", "Pick the delivery point")));
        // Rows follow the carrier order, so child 2 is the bike courier.
        View bike = carriers.getChildAt(2);
        bike.findViewById(R.id.carrierRadioButton).performClick();
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        // With the bike chosen and no point picked, advancing only shows a toast, and the empty
        // call log shows no request was sent.
        server.clearCalls();
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        assertEquals("Please pick the delivery point on the map first.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls.isEmpty());

        click(bike.findViewById(R.id.carrierButtonPickLocation));
        Intent picker = waitForStarted(step4);
        // The pick button starts the places picker, found here by its intent action.
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.getAction());
        server.clearCalls();
        // The result's latitude and longitude extras go out with set_location, whose reply sets
        // the bike courier's price to $5.96.
        Shadows.shadowOf(step4).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("latitude", 35.75).putExtra("longitude", 51.40));
        waitForCall("set_location");
        assertEquals("$5.96", ((TextView) bike.findViewById(R.id.carrierLabelPrice)).getText().toString());

        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxRecyclable)).setChecked(true);
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxGift)).setChecked(true);
        EditText note = step4.findViewById(R.id.orderStep4TextBoxGiftMessage);
        // The gift message box becomes visible once the gift box is checked.
        assertEquals(View.VISIBLE, note.getVisibility());
        note.setText("Happy birthday!");
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(false);
        // Unchecking the terms makes advance refuse with a toast even though the carrier and
        // options are all set.
        step4.findViewById(R.id.orderStep4ButtonAdvance).performClick();
        assertEquals("You must agree to the terms of service before continuing.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        tap(step4.findViewById(R.id.orderStep4ButtonAdvance), "get_cart_summary");
        assertEquals(OrderStep45Activity.class.getName(), waitForStarted(step4).getComponent().getClassName());
        // After the get_cart_summary step the cart holds carrier 3 (the bike courier), the gift
        // and recyclable flags and the gift note.
        Shop.Cart c = cookieCart();
        assertEquals(3, c.id_carrier);
        assertTrue(c.gift && c.recyclable);
        assertEquals("Happy birthday!", c.gift_message);
    }

    // ---------------------------------------------------------------- 4. summary

    @Test
    public void summaryShowsTheCartCarrierAddressesAndTotalsThenThePaymentMethods() {
        OrderStep45Activity summary = toSummary(basket());
        List<String> texts = shown(summary);
        // Products $46.31 + Post $5.75 = $52.06; the carrier text joins name, delivery time and
        // description with CRLF line breaks.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hummingbird printed t-shirt", "Mug The best is yet to come",
                "Post\r\nDelivery time: 3 to 5 working days\r\nTracked parcel by the national post.", "$5.75", "Your delivery address",
                "Sara Ahmadi\n12 Valiasr St\nTehran, Tehran 1234567890\n09121234567", "Total products", "$46.31", "Total shipping", "Total", "$52.06")));
        tap(summary.findViewById(R.id.orderStep45ButtonAdvance), "get_payment_methods");
        OrderStep5Activity step5 = open(waitForStarted(summary));
        texts = shown(step5);
        // The payment screen repeats the total to pay and lists the three methods the shop offers
        // for this cart.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Total to pay: $52.06", "Cash on delivery", "Bank wire", "Pay online by card")));
    }

    // ---------------------------------------------------------------- 5. payment

    @Test
    public void cashOnDeliveryCreatesTheOrderAndOpensTheHistory() {
        // The mug's stock is read before checkout so the decrease can be checked after the order.
        int stock = stockOf(7);
        OrderStep5Activity step5 = toPayment(basket());
        Shop.Cart paid = cookieCart();
        clickText(root(step5), "Cash on delivery");
        // Cash on delivery asks for confirmation; the order is created only on confirm, through
        // internal_payment.
        assertEquals("You pay for the order when it is delivered. Confirm the order?", dialogMessage());
        server.clearCalls();
        confirm();
        waitForCall("internal_payment");
        JsonObject order = lastOrder();
        assertEquals("Awaiting cash on delivery validation", order.get("state").getAsString());
        // The total is compared as a double with a 0.001 tolerance.
        assertEquals(52.06, order.get("total_paid").getAsDouble(), 0.001);
        assertEquals(1, order.get("id_customer").getAsInt());
        assertTrue(paid.ordered);
        // The mug's stock drops by the one mug ordered.
        assertEquals(stock - 1, stockOf(7));
        // The toast quotes the new order's reference and total.
        assertEquals("Your order on Torravel Shop is complete. Reference: " + order.get("reference").getAsString() + ", total $52.06.",
                ShadowToast.getTextOfLatestToast());
        List<String> texts = shown(historyAfterPayment(step5));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(order.get("reference").getAsString(), "$52.06",
                "Awaiting cash on delivery validation", "Cash on delivery")));
    }

    @Test
    public void freeOrderIsConfirmedWithoutPayment() {
        MainActivity main = startAsSara();
        Shop.Cart c = fill(line(7, 0, 1));
        // GIFTCARD50 is put on the shop's cart before the cart opens, so the first load already
        // shows the mug's $12.97 fully discounted.
        c.cartRules.add("GIFTCARD50");
        OrderStep1Activity cart = openCart(main);
        assertTrue(shown(cart).contains("-$12.97"));
        tap(cart.findViewById(R.id.orderStep1ButtonAdvance), "get_addresses");
        OrderStep3Activity step3 = open(waitForStarted(cart));
        tap(step3.findViewById(R.id.orderStep3ButtonAdvance), "set_addresses");
        OrderStep4Activity step4 = open(waitForStarted(step3));
        // The carriers step shows "Free shipping" for this cart.
        assertTrue(shown(step4).contains("Free shipping"));
        ((CheckBox) step4.findViewById(R.id.orderStep4CheckBoxCgv)).setChecked(true);
        tap(step4.findViewById(R.id.orderStep4ButtonAdvance), "get_cart_summary");
        OrderStep45Activity summary = open(waitForStarted(step4));
        tap(summary.findViewById(R.id.orderStep45ButtonAdvance), "get_payment_methods");
        OrderStep5Activity step5 = open(waitForStarted(summary));
        List<String> texts = shown(step5);
        // With nothing to pay, the payment screen offers the free confirmation and not the usual
        // methods.
        assertTrue(texts.toString(), texts.contains("Confirm my free order") && !texts.contains("Cash on delivery"));
        clickText(root(step5), "Confirm my free order");
        // check_free_order creates the order, recorded with payment "Free order" and a total of 0.
        waitForCall("check_free_order");
        JsonObject order = lastOrder();
        assertEquals("Free order", order.get("payment").getAsString());
        assertEquals(0, order.get("total_paid").getAsDouble(), 0.001);
        // The cart rule record at index 5 of the fake shop is checked by its quantity field after
        // the order.
        assertEquals(9, shop().cartRules.get(5).get("quantity").getAsInt());
        assertTrue(shown(historyAfterPayment(step5)).contains(order.get("reference").getAsString()));
    }

    @Test
    public void paymentPageOfTheBankCreatesTheOrderAndComesBackToTheHistory() {
        OrderStep5Activity step5 = toPayment(basket());
        int idCart = G.getCookie().id_cart;
        clickText(root(step5), "Pay online by card");
        Intent page = waitForStarted(step5);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // The page URL is built from the server port, the cart id and G.backToAppAction, which the
        // page uses to send the customer back to the app.
        assertEquals("http://localhost:" + server.port + "/payment/zarinpal?id_cart=" + idCart + "&back=" + G.backToAppAction, url);
        WebViewActivity web = open(page);

        JsonObject order = Checkout.of(shop()).confirmGatewayPayment(url);     // the card is paid on the bank's page
        assertEquals("Payment accepted", order.get("state").getAsString());
        assertEquals(idCart, order.get("id_cart").getAsInt());
        WebView view = web.findViewById(R.id.webView);
        // Loading an intent: URL with the back action and success=true is caught by the web view
        // client, which sends the app home and on to the history.
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "intent:#Intent;action=" + G.backToAppAction + ";B.success=true;end");
        assertTrue(shown(historyAfterPayment(web)).containsAll(Arrays.asList(order.get("reference").getAsString(), "Payment accepted")));
    }

    @Test
    public void browserPaymentIsFoundByCheckOrderExistsOnReturn() {
        // With payment_type 0 the card method opens an external browser through ACTION_VIEW
        // instead of the in-app WebView.
        shop().data.getAsJsonObject("checkout").addProperty("payment_type", 0);
        OrderStep5Activity step5 = toPayment(basket());
        clickText(root(step5), "Pay online by card");
        Intent browser = waitForStarted(step5);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The gateway is confirmed with the browser's URL, as if the card were paid outside the
        // app.
        JsonObject order = Checkout.of(shop()).confirmGatewayPayment(browser.getDataString());
        server.clearCalls();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(step5);     // back from the browser
        // On resume the payment screen sends check_order_exists; finding the order takes it home
        // and on to the history.
        waitForCall("check_order_exists");
        assertTrue(shown(historyAfterPayment(step5)).contains(order.get("reference").getAsString()));
    }

    // ---------------------------------------------------------------- 6. orders

    @Test
    public void orderHistoryAndDetailTakeAMessageAndReorder() {
        MainActivity main = startAsSara();
        // The order is placed with bankwire, so it waits for bank wire payment.
        JsonObject order = placed("bankwire", basket());
        String reference = order.get("reference").getAsString();
        // Menu position 6 is "My orders", whose reply from get_customer_orders starts the history
        // screen.
        OrderHistoryActivity history = fromMenu(main, 6, "My orders", "get_customer_orders");
        List<String> texts = shown(history);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(reference, "$52.06", "Awaiting bank wire payment", "Bank wire", "Reorder")));

        // The first row of the history list is the order just placed.
        View row = ((RecyclerView) history.findViewById(R.id.commonRecyclerView)).getChildAt(0);
        tap(row.findViewById(R.id.orderItemButtonDetails), "get_order_detail");
        OrderDetailActivity detail = open(waitForStarted(history));
        texts = shown(detail);
        // The detail shows each product line with its attributes, the address, the totals, the
        // cart's "Ring twice" message and the card payment option.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(reference, "Post", "Bank wire", "Awaiting bank wire payment",
                "Hummingbird printed t-shirt - Size: S, Color: White", "$16.67", "$33.34", "Mug The best is yet to come",
                "Sara Ahmadi\n12 Valiasr St\nTehran, Tehran 1234567890\n09121234567", "Total shipping", "$5.75", "$52.06",
                "Ring twice", "Pay online by card")));

        ((Spinner) detail.findViewById(R.id.orderDetailMessageFormSpinnerProducts)).setSelection(2);
        ((EditText) detail.findViewById(R.id.orderDetailMessageFormTextBoxMessage)).setText("Can the mug be gift wrapped?");
        // Spinner index 2 is the mug, so the sent message carries id_product 7; the new message is
        // read at index 1 of the order's messages.
        tap(detail.findViewById(R.id.orderDetailMessageFormButtonSend), "add_message_to_order");
        assertEquals("Your message has been sent.", ShadowToast.getTextOfLatestToast());
        JsonObject message = order.getAsJsonArray("messages").get(1).getAsJsonObject();
        assertEquals("Can the mug be gift wrapped?", message.get("message").getAsString());
        assertEquals(7, message.get("id_product").getAsInt());
        assertTrue(shown(detail).contains("Can the mug be gift wrapped?"));

        // reorder makes the cookie point at a fresh cart built from the order's lines and then
        // opens the cart screen.
        tap(detail.findViewById(R.id.orderDetailButtonReorder), "reorder");
        assertEquals(OrderStep1Activity.class.getName(), waitForStarted(detail).getComponent().getClassName());
        // The new cart is not ordered, has the same two lines with 2 t-shirts, and 2 + 1 = 3
        // products in the cookie.
        Shop.Cart again = cookieCart();
        assertFalse(again.ordered);
        assertEquals(2, again.lines.size());
        assertEquals(2, again.lines.get(0).qty);
        assertEquals(3, G.getCookie().nb_products);
    }

    // ---------------------------------------------------------------- 7. vouchers

    @Test
    public void vouchersListOpensTheGiftProductAndUsesAVoucher() {
        MainActivity main = startAsSara();
        fill(basket());
        // The account options screen is opened directly rather than through the drawer menu.
        AccountOptionsActivity account = open(new Intent(main, AccountOptionsActivity.class));
        server.clearCalls();
        clickText(root(account), "My vouchers");
        waitForCall("get_customer_cart_rules");
        DiscountsActivity vouchers = open(waitForStarted(account));
        List<String> texts = shown(vouchers);
        // Each voucher shows its code, name, value with the gift product, minimum amount, expiry
        // and the gift product's name.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("THANKYOU-SARA", "Thank-you voucher", "$10.00 + Gift product",
                "$40.00", "2027/02/28 23:59", "Mug Today is a good day")));

        // Tapping the gift product's name opens its product page for product 9.
        clickText(root(vouchers), "Mug Today is a good day");
        Intent gift = waitForStarted(vouchers);
        assertEquals(ProductPageActivity.class.getName(), gift.getComponent().getClassName());
        assertEquals(9, gift.getIntExtra("id_product", 0));

        // Use sends add_discount for the cookie's cart and then opens the cart screen.
        clickText(root(vouchers), "Use");
        waitForCall("add_discount");
        assertEquals(Arrays.asList("THANKYOU-SARA"), cookieCart().cartRules);
        OrderStep1Activity cart = open(waitForStarted(vouchers));
        texts = shown(cart);
        // $46.31 - $10.00 = $36.31, and the gift mug appears as an extra line marked "Gift!".
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Thank-you voucher", "-$10.00", "Mug Today is a good day", "Gift!", "$36.31")));
    }

    // ---------------------------------------------------------------- 8. contact

    @Test
    public void contactSendsTheCustomersMessageAboutAnOrderedProduct() {
        MainActivity main = startAsSara();
        // An order is placed first so the form has an order and its products to choose from.
        JsonObject order = placed("cashondelivery", basket());
        ContactActivity contact = fromMenu(main, 9, "Contact us", "get_contact");
        List<String> texts = shown(contact);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Customer service", "For any question about a product or an order")));
        // For a logged-in customer the identity box is hidden and the customer's own email is
        // used.
        assertEquals(View.GONE, contact.findViewById(R.id.contactTextBoxIdentity).getVisibility());
        ((Spinner) contact.findViewById(R.id.contactSpinnerRecipients)).setSelection(0);
        ((Spinner) contact.findViewById(R.id.contactSpinnerOrders)).setSelection(0);
        // Choosing an order reveals the products spinner, filled from that order's lines.
        waitFor(() -> true);
        Spinner products = contact.findViewById(R.id.contactSpinnerProducts);
        assertEquals(View.VISIBLE, products.getVisibility());
        // Index 2 is the mug, so the stored message carries id_product 7.
        assertEquals("Mug The best is yet to come", products.getAdapter().getItem(2));
        products.setSelection(2);
        ((EditText) contact.findViewById(R.id.contactTextBoxMessage)).setText("The handle of my mug is broken.");
        tap(contact.findViewById(R.id.contactButtonAdvance), "add_contact");
        assertEquals("Your message has been sent to Customer service.", ShadowToast.getTextOfLatestToast());
        // The stored message links the order id, the product and customer 1's email as
        // email_or_mobile.
        JsonObject m = Checkout.of(shop()).contactMessages.get(0);
        assertEquals(order.get("id_order").getAsInt(), m.get("id_order").getAsInt());
        assertEquals(7, m.get("id_product").getAsInt());
        assertEquals("sara@example.com", m.get("email_or_mobile").getAsString());
    }

    @Test
    public void guestContactNeedsAValidEmailOrMobile() {
        MainActivity main = startApp();
        ContactActivity contact = fromMenu(main, 9, "Contact us", "get_contact");
        EditText identity = contact.findViewById(R.id.contactTextBoxIdentity);
        // For a guest the identity box is visible, since there is no customer to take an email
        // from.
        assertEquals(View.VISIBLE, identity.getVisibility());
        assertTrue(shown(contact).contains("Your e-mail address or mobile number"));
        identity.setText("sara-at-example");
        ((EditText) contact.findViewById(R.id.contactTextBoxMessage)).setText("Do you ship to Shiraz?");
        // An invalid identity is refused: the alert ends with the reason and no message is stored.
        tap(contact.findViewById(R.id.contactButtonAdvance), "add_contact");
        assertTrue(dialogMessage(), dialogMessage().endsWith("Please enter a valid e-mail address or mobile number."));
        assertTrue(Checkout.of(shop()).contactMessages.isEmpty());
        // A mobile number is accepted in the same box and stored as email_or_mobile.
        identity.setText("09351112233");
        tap(contact.findViewById(R.id.contactButtonAdvance), "add_contact");
        assertEquals("09351112233", Checkout.of(shop()).contactMessages.get(0).get("email_or_mobile").getAsString());
    }
}
