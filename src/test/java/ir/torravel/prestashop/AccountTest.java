/*
 * Drives the shop's account screens end to end under Robolectric. Each test builds the splash and
 * home screens, then walks the login, registration, code verification, identity, password and
 * address screens by typing into fields and clicking. It checks what the screens show and what the
 * test shop and server recorded. Screens started for a result are opened from the intent their
 * caller started. Their result is handed back by hand through the caller's shadow receiveResult,
 * and the caller reacts only then. Codes and new passwords are read from the shop's outbox as the
 * last word of the newest message to a recipient.
 */
package ir.torravel.prestashop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.AddressEditActivity;
import ir.torravel.prestashop.Activities.AddressesActivity;
import ir.torravel.prestashop.Activities.CodeVerificationActivity;
import ir.torravel.prestashop.Activities.CreateAccountActivity;
import ir.torravel.prestashop.Activities.IdentityActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.PasswordActivity;
import ir.torravel.prestashop.Activities.SplashActivity;
import ir.torravel.prestashop.CoreClasses.AccountOptionCore;
import shop.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends ShopTestBase {
    /**
     * Controller of the home screen built by the latest home() call. resumeHome pauses and resumes
     * it, so home() must run first in any test that uses resumeHome.
     */
    private ActivityController<MainActivity> main;

    // ------------------------------------------------------------ jobs

    @Test
    public void loginShowsTheNameAndLogoutClearsIt() {
        MainActivity home = home();
        loginAsSara(home);
        // A login with the seeded e-mail and password is expected to put customer id 1 into the
        // cookie.
        assertEquals(1, G.getCookie().id_customer);
        // The drawer header only reflects the login after the home screen is resumed and its
        // reload has finished.
        resumeHome(home);
        TextView header = home.findViewById(R.id.navHeaderMainCustomerDisplay);
        // The header joins display name and e-mail with a CR LF pair, not a bare newline.
        assertEquals("Sara Ahmadi\r\nsara@example.com", header.getText().toString());

        // With a customer logged in, the same user button opens the account options instead of the
        // login screen.
        tap(home.findViewById(R.id.appBarMainUser));
        AccountOptionsActivity account = open(waitForStarted(home));
        assertTrue(texts(account.findViewById(R.id.accountOptionsLabelInfo)).contains("Sara Ahmadi\r\nsara@example.com"));
        option(account, "Sign out");
        // Sign out asks for confirmation first; pressing the positive button of the latest dialog
        // confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(account::isFinishing);
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
        // After the logout, another resume makes home reload and fall back to the guest label.
        resumeHome(home);
        assertEquals("Login and register", header.getText().toString());
        assertFalse(G.isLoggedIn());
    }

    @Test
    public void registrationWithAVerificationCodeLogsTheCustomerIn() {
        // Registration with verification on, which is the default here: code screen first, then
        // the account form.
        ActivityController<LoginActivity> lc = login(home());
        LoginActivity login = lc.get();
        type(login, R.id.registerTextBoxIdentity1, "ali@example.com");
        type(login, R.id.registerTextBoxIdentity2, "09351112233");
        // Advancing the register tab with an e-mail and a mobile starts the code screen for the
        // mobile.
        login.findViewById(R.id.registerButtonAdvance).performClick();
        Intent codeIntent = waitForStarted(login);
        CodeVerificationActivity code = open(codeIntent);
        assertTrue(texts(code.getWindow().getDecorView()).contains("A verification code was sent to 09351112233."));
        // The code is the last word of the newest message sent to the mobile, so that message must
        // end with the code.
        type(code, R.id.codeVerificationTextBoxCode, lastWord(sentTo("09351112233")));
        code.findViewById(R.id.codeVerificationButtonAdvance).performClick();
        waitFor(code::isFinishing);
        // The code screen's OK result must reach login before login starts the account form.
        Shadows.shadowOf(login).receiveResult(codeIntent, Activity.RESULT_OK, Shadows.shadowOf(code).getResultIntent());

        Intent formIntent = waitForStarted(login);
        CreateAccountActivity form = open(formIntent);
        View screen = form.getWindow().getDecorView();
        // With these settings the form offers gender titles, a sponsor code box and an address
        // section.
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("Mr.", "Mrs.", "Sponsor code", "Your address")));
        clickText(screen, "Mr.");
        fillIdentity(form, "Ali", "Karimi", "pass1234", "pass1234");
        clickText(screen, "Sign up for our newsletter!");
        type(form, R.id.referralTextBoxSponsorCode, "tr1001");
        Spinner city = form.findViewById(R.id.addressSpinnerCity);
        // The city spinner fills asynchronously; three cities are expected before the address is
        // typed.
        waitFor(() -> city.getAdapter() != null && city.getAdapter().getCount() == 3);
        type(form, R.id.addressTextBoxAddress1, "5 Enghelab St");
        type(form, R.id.addressTextBoxPostCode, "1111122222");
        form.findViewById(R.id.createAccountButtonAdvance).performClick();
        waitFor(form::isFinishing);
        assertEquals("Your account has been created.", ShadowToast.getTextOfLatestToast());
        // Passing the form's OK result to login makes login finish, leaving the new customer
        // logged in.
        Shadows.shadowOf(login).receiveResult(formIntent, Activity.RESULT_OK, Shadows.shadowOf(form).getResultIntent());
        assertTrue(login.isFinishing());

        // The new customer is looked up in the shop by the id that registration put in the cookie.
        JsonObject ali = shop().customers.get(G.getCookie().id_customer);
        assertEquals("Ali Karimi", G.getCookie().context_customer_display);
        assertEquals("09351112233", ali.get("mobile").getAsString());
        assertEquals(1, ali.get("id_gender").getAsInt());
        assertEquals(1, ali.get("newsletter").getAsInt());
        // The sponsor code typed earlier is expected to resolve to sponsor id 1.
        assertEquals(1, ali.get("id_sponsor").getAsInt());
        JsonObject address = ali.getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("Tehran", address.get("city").getAsString());
        assertEquals("09351112233", address.get("phone_mobile").getAsString());
        // The first registered address is expected to become the preferred delivery address.
        assertEquals(address.get("id_address").getAsInt(), G.getCookie().user_preferences.id_address_delivery);
    }

    @Test
    public void withIgnoreVerificationTheFormComesAtOnceThenTheWelcomeLink() {
        // Turns verification and the address section off and asks for a browser link after
        // registration.
        shop().data.getAsJsonObject("registration").addProperty("ignore_verification", 1);
        shop().data.getAsJsonObject("registration").addProperty("register_address", 0);
        shop().data.getAsJsonObject("registration").addProperty("after_registration_action", "url_browser");
        shop().data.getAsJsonObject("registration").addProperty("after_registration_link", "http://localhost:8765/welcome");
        JsonObject required = new JsonObject();
        required.addProperty("mobile", 1);
        // Requiring only the mobile hides the second identity box, so the one box takes a mobile
        // number.
        shop().configuration.getAsJsonObject("registration_settings").add("email_and_mobile_required", required);
        ActivityController<LoginActivity> lc = login(home());
        LoginActivity login = lc.get();
        assertEquals(View.GONE, login.findViewById(R.id.registerTextBoxIdentity2).getVisibility());
        type(login, R.id.registerTextBoxIdentity1, "09357654321");
        login.findViewById(R.id.registerButtonAdvance).performClick();
        Intent formIntent = waitForStarted(login);
        // Without verification the form is started at once and no code is put in the outbox.
        assertEquals(CreateAccountActivity.class.getName(), formIntent.getComponent().getClassName());
        assertTrue(Account.outbox(shop()).isEmpty());
        CreateAccountActivity form = open(formIntent);
        assertEquals(View.GONE, form.findViewById(R.id.createAccountAddressContainer).getVisibility());
        fillIdentity(form, "Reza", "Moradi", "pass1234", "pass1234");
        form.findViewById(R.id.createAccountButtonAdvance).performClick();
        waitFor(form::isFinishing);
        // Login is paused while the result arrives and resumed afterwards. The welcome link is
        // expected to be started by then.
        lc.pause();
        Shadows.shadowOf(login).receiveResult(formIntent, Activity.RESULT_OK, Shadows.shadowOf(form).getResultIntent());
        lc.resume();
        Intent link = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:8765/welcome", link.getDataString());
        // A second pause and resume, after the link has been opened, is what makes login finish.
        lc.pause().resume();
        assertTrue(login.isFinishing());
        assertEquals("Reza Moradi", G.getCookie().context_customer_display);
        assertEquals("09357654321", shop().customers.get(G.getCookie().id_customer).get("mobile").getAsString());
    }

    @Test
    public void forgottenPasswordIsReplacedAfterTheCode() {
        LoginActivity login = login(home()).get();
        type(login, R.id.loginTextBoxEmailOrMobile, "09121234567");
        // With a mobile in the login box, the forget button starts the code screen for that
        // mobile.
        tap(login.findViewById(R.id.loginButtonForget));
        Intent codeIntent = waitForStarted(login);
        CodeVerificationActivity code = open(codeIntent);
        type(code, R.id.codeVerificationTextBoxCode, lastWord(sentTo("09121234567")));
        code.findViewById(R.id.codeVerificationButtonAdvance).performClick();
        waitFor(code::isFinishing);
        Shadows.shadowOf(login).receiveResult(codeIntent, Activity.RESULT_OK, Shadows.shadowOf(code).getResultIntent());
        // Once the code result is handed back, login shows a dialog saying a new password was
        // sent.
        assertTrue(dialogText().contains("Your password has been reset. A new password was sent to 09121234567."));

        // The new password is the last word of the newest message to the mobile, and the shop
        // stores it as passwd.
        String password = lastWord(sentTo("09121234567"));
        assertEquals(password, shop().customers.get(1).get("passwd").getAsString());
        type(login, R.id.loginTextBoxPassword, password);
        login.findViewById(R.id.loginButtonAdvance).performClick();
        // Logging in with the new password closes the login screen and sets customer id 1.
        waitFor(login::isFinishing);
        assertEquals(1, G.getCookie().id_customer);
    }

    @Test
    public void identityUpdateChangesTheNameEverywhere() {
        AccountOptionsActivity account = accountOf(home());
        option(account, "Personal information");
        Intent intent = waitForStarted(account);
        IdentityActivity identity = open(intent);
        assertEquals("Sara", ((EditText) identity.findViewById(R.id.identityTextBoxFirstName)).getText().toString());
        type(identity, R.id.identityTextBoxFirstName, "Sarah");
        // Clicking the partner offers label turns optin on, which is checked against the shop
        // below.
        clickText(identity.getWindow().getDecorView(), "Receive special offers from our partners!");
        // The identity screen reuses the advance button id of the create account form.
        identity.findViewById(R.id.createAccountButtonAdvance).performClick();
        waitFor(identity::isFinishing);
        assertEquals("Your personal information has been successfully updated.", ShadowToast.getTextOfLatestToast());
        // Any OK result makes the account options screen refresh its info label with the new name.
        Shadows.shadowOf(account).receiveResult(intent, Activity.RESULT_OK, new Intent());
        assertTrue(texts(account.findViewById(R.id.accountOptionsLabelInfo)).contains("Sarah Ahmadi\r\nsara@example.com"));
        assertEquals(1, shop().customers.get(1).get("optin").getAsInt());
        // Only the first name and optin were changed, yet gender id 2 is expected, so the stored
        // gender must be sent back unchanged.
        assertEquals(2, shop().customers.get(1).get("id_gender").getAsInt());
    }

    @Test
    public void passwordChangeKeepsTheCustomerLoggedIn() {
        AccountOptionsActivity account = accountOf(home());
        PasswordActivity password = passwordScreen(account);
        fillPasswords(password, "secret123", "newpass1", "newpass1");
        waitFor(password::isFinishing);
        assertEquals("Your password has been successfully updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", shop().customers.get(1).get("passwd").getAsString());
        // Opening the addresses afterwards must send the new password with get_customer_addresses.
        // This shows the password stored on the device was updated too.
        option(account, "My addresses");
        assertEquals(AddressesActivity.class.getName(), waitForStarted(account).getComponent().getClassName());
        assertEquals("newpass1", server.lastFields.get("get_customer_addresses").get("password"));
    }

    @Test
    public void addressesAreListedAddedEditedAndDeleted() {
        AccountOptionsActivity account = accountOf(home());
        option(account, "My addresses");
        AddressesActivity addresses = open(waitForStarted(account));
        RecyclerView list = addresses.findViewById(R.id.commonRecyclerView);
        // The address list loads asynchronously; wait until the seeded alias Home appears.
        waitFor(() -> texts(list).contains("Home"));
        // Each address is drawn as name, street, city and state with postcode, and mobile, one per
        // line.
        assertTrue(texts(list).contains("Sara Ahmadi\n12 Valiasr St\nTehran, Tehran 1234567890\n09121234567"));

        tap(addresses.findViewById(R.id.addressesButtonAdd));
        Intent addIntent = waitForStarted(addresses);
        AddressEditActivity add = open(addIntent);
        // A new address form comes prefilled with the customer's first name.
        assertEquals("Sara", ((EditText) add.findViewById(R.id.addressTextBoxFirstName)).getText().toString());
        type(add, R.id.addressTextBoxAlias, "Work");
        type(add, R.id.addressTextBoxAddress1, "7 Chaharbagh Ave");
        type(add, R.id.addressTextBoxPostCode, "8133311111");
        type(add, R.id.addressTextBoxPhoneMobile, "09131110000");
        ((Spinner) add.findViewById(R.id.addressSpinnerState)).setSelection(1);
        Spinner city = add.findViewById(R.id.addressSpinnerCity);
        // Choosing state index 1 reloads the city spinner. Wait until its first city changes
        // before picking city index 1.
        waitFor(() -> city.getAdapter() != null && "Isfahan".equals(city.getAdapter().getItem(0)));
        city.setSelection(1);
        add.findViewById(R.id.addressEditButtonAdvance).performClick();
        waitFor(add::isFinishing);
        Shadows.shadowOf(addresses).receiveResult(addIntent, Activity.RESULT_OK, Shadows.shadowOf(add).getResultIntent());
        // Handing back the add screen's result makes the list reload and show the Work alias.
        waitFor(() -> texts(list).contains("Work"));
        assertTrue(texts(list).contains("Sara Ahmadi\n7 Chaharbagh Ave\nKashan, Isfahan 8133311111\n09131110000"));

        // clickText takes the first Edit, which belongs to the seeded address, as the prefilled
        // street below shows.
        clickText(list, "Edit");
        Intent editIntent = waitForStarted(addresses);
        AddressEditActivity edit = open(editIntent);
        assertEquals("12 Valiasr St", ((EditText) edit.findViewById(R.id.addressTextBoxAddress1)).getText().toString());
        type(edit, R.id.addressTextBoxAddress1, "14 Valiasr St");
        edit.findViewById(R.id.addressEditButtonAdvance).performClick();
        waitFor(edit::isFinishing);
        Shadows.shadowOf(addresses).receiveResult(editIntent, Activity.RESULT_OK, Shadows.shadowOf(edit).getResultIntent());
        waitFor(() -> texts(list).contains("Sara Ahmadi\n14 Valiasr St\nTehran, Tehran 1234567890\n09121234567"));
        // Editing changes one address in place, so the customer still has exactly two.
        assertEquals(2, shop().customers.get(1).getAsJsonArray("addresses").size());

        // The first Delete again belongs to the seeded address, so after confirming, only Work
        // remains.
        clickText(list, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(list).contains("Home"));
        assertTrue(texts(list).contains("Work"));
        assertEquals("Your address has been deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyAccountOptionOpensItsScreenOrSendsItsRequest() {
        AccountOptionsActivity account = accountOf(home());
        // Each pair maps an account option action either to the activity it starts or, when it
        // starts with get_, to the server method it calls.
        String[][] expected = {{"identity", IdentityActivity.class.getName()}, {"password", PasswordActivity.class.getName()},
                {"addresses", "get_customer_addresses"}, {"order-history", "get_customer_orders"}, {"wishlist", "get_wish_products"},
                {"alerts", "get_alerts"}, {"discount", "get_customer_cart_rules"}, {"module-loyalty", "get_loyalty"},
                {"module-referralbyphone", "get_referralbyphone"}, {"module-keyuppsavedcarts", "get_keyuppsavedcarts"},
                {"module-prepayment", "get_prepayment"}};
        for (String[] e : expected) {
            String title = null;
            // The shown title is looked up by action in the configured options; when several
            // match, the last one wins.
            for (AccountOptionCore.AccountOption o : G.getConfiguration().account_options)
                if (o.action.equals(e[0])) title = o.title;
            // Clearing earlier intents makes getNextStartedActivity return the one this option
            // starts.
            Shadows.shadowOf(account).clearNextStartedActivities();
            option(account, title);
            if (e[1].startsWith("get_")) {
                // Request options show a wait dialog; once it hides, the named call must be in the
                // server's list.
                Dialog wait = ShadowAlertDialog.getLatestAlertDialog();
                waitFor(() -> !wait.isShowing());
                assertTrue(e[1], server.calls.contains(e[1]));
            } else
                assertEquals(e[1], Shadows.shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ------------------------------------------------------------ rules

    @Test
    public void wrongPasswordIsRefusedAtTheTopLevel() {
        LoginActivity login = login(home()).get();
        type(login, R.id.loginTextBoxEmailOrMobile, "sara@example.com");
        type(login, R.id.loginTextBoxPassword, "wrong-password");
        login.findViewById(R.id.loginButtonAdvance).performClick();
        waitFor(() -> dialogText().contains("Authentication failed."));
        assertFalse(login.isFinishing());
        assertFalse(G.isLoggedIn());
        // A refused password is not kept in the cookie.
        assertNull(G.getCookie().password);
    }

    @Test
    public void wrongCodeIsRefusedAndResendAfterTheTimerGivesANewCode() throws Exception {
        // A one-second resend timer keeps the waits in this test short.
        shop().data.getAsJsonObject("registration").addProperty("resend_seconds", 1);
        LoginActivity login = login(home()).get();
        type(login, R.id.registerTextBoxIdentity1, "neda@example.com");
        login.findViewById(R.id.registerButtonAdvance).performClick();
        CodeVerificationActivity code = open(waitForStarted(login));
        String first = lastWord(sentTo("neda@example.com"));
        View resend = code.findViewById(R.id.codeVerificationButtonResend);
        // Resend stays disabled until the timer runs out.
        assertFalse(resend.isEnabled());
        // Types a code that differs from the one sent: 54321 if the sent code is 12345, otherwise
        // 12345.
        type(code, R.id.codeVerificationTextBoxCode, first.equals("12345") ? "54321" : "12345");
        code.findViewById(R.id.codeVerificationButtonAdvance).performClick();
        waitFor(() -> dialogText().contains("The verification code is not valid."));
        assertFalse(code.isFinishing());

        // Advancing the main looper by two seconds runs past the one-second timer.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(resend.isEnabled());
        Thread.sleep(1000);
        tap(resend);
        // Resending adds a second outbox entry, and sentTo then returns its newer code.
        waitFor(() -> Account.outbox(shop()).size() == 2);
        String second = lastWord(sentTo("neda@example.com"));
        type(code, R.id.codeVerificationTextBoxCode, second);
        code.findViewById(R.id.codeVerificationButtonAdvance).performClick();
        waitFor(code::isFinishing);
        // The verify_code request is expected to carry get_registration_settings set to 1.
        assertEquals("1", server.lastFields.get("verify_code").get("get_registration_settings"));
    }

    @Test
    public void registrationFormRules() {
        shop().data.getAsJsonObject("registration").addProperty("ignore_verification", 1);
        LoginActivity login = login(home()).get();
        // With both identity boxes empty, advancing only shows a toast and starts no screen.
        login.findViewById(R.id.registerButtonAdvance).performClick();
        assertEquals("Please fill in the required fields.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.registerTextBoxIdentity1, "omid@example.com");
        login.findViewById(R.id.registerButtonAdvance).performClick();
        CreateAccountActivity form = open(waitForStarted(login));
        // The password and its confirmation differ on purpose.
        fillIdentity(form, "Omid", "Rahimi", "pass1234", "pass9999");
        form.findViewById(R.id.createAccountButtonAdvance).performClick();
        assertEquals("Password and confirmation are not equal.", ShadowToast.getTextOfLatestToast());
        // The mismatch is caught on the device, before any register_customer call.
        assertFalse(server.calls.contains("register_customer"));
    }

    @Test
    public void passwordChangeNeedsTheRightCurrentPassword() {
        AccountOptionsActivity account = accountOf(home());
        PasswordActivity password = passwordScreen(account);
        fillPasswords(password, "not-my-password", "newpass1", "newpass1");
        waitFor(() -> dialogText().contains("The current password is not correct."));
        assertFalse(password.isFinishing());
        // Both the shop and the cookie keep the old password after the refusal.
        assertEquals("secret123", shop().customers.get(1).get("passwd").getAsString());
        assertEquals("secret123", G.getCookie().password);
    }

    // ------------------------------------------------------------ helpers

    private MainActivity home() {
        // The splash screen starts home. The home controller is built from that intent and kept in
        // main for resumeHome.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, waitForStarted(splash)).setup();
        return main.get();
    }

    /** Brings the home page back to the front and waits for the reload it makes when the customer changed. */
    private void resumeHome(MainActivity home) {
        main.pause().resume();
        // The progress bar turning GONE marks the end of the reload.
        waitFor(() -> home.findViewById(R.id.mainPageProgressBar).getVisibility() == View.GONE);
    }

    /** Opens the login screen from the header's user button, its two tabs built. */
    private ActivityController<LoginActivity> login(MainActivity home) {
        tap(home.findViewById(R.id.appBarMainUser));
        Intent intent = waitForStarted(home);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        // The two tabs are built after setup; wait until both advance buttons exist before using
        // them.
        waitFor(() -> lc.get().findViewById(R.id.loginButtonAdvance) != null && lc.get().findViewById(R.id.registerButtonAdvance) != null);
        assertEquals(java.util.Arrays.asList("Login", "Register"), texts(lc.get().findViewById(R.id.loginTabs)));
        return lc;
    }

    /**
     * Logs in with the seeded e-mail and password and waits until the login screen closes.
     */
    private void loginAsSara(MainActivity home) {
        LoginActivity login = login(home).get();
        type(login, R.id.loginTextBoxEmailOrMobile, "sara@example.com");
        type(login, R.id.loginTextBoxPassword, "secret123");
        login.findViewById(R.id.loginButtonAdvance).performClick();
        waitFor(login::isFinishing);
    }

    /**
     * Logs in first, so the user button opens the account options screen.
     */
    private AccountOptionsActivity accountOf(MainActivity home) {
        loginAsSara(home);
        tap(home.findViewById(R.id.appBarMainUser));
        return open(waitForStarted(home));
    }

    private PasswordActivity passwordScreen(AccountOptionsActivity account) {
        option(account, "Change password");
        return open(waitForStarted(account));
    }

    /**
     * Fills current, new and confirmation boxes, then submits. Waiting for the outcome is left to
     * the caller.
     */
    private static void fillPasswords(PasswordActivity screen, String current, String password, String confirmation) {
        type(screen, R.id.updatePasswordTextBoxCurrent, current);
        type(screen, R.id.updatePasswordTextBoxPassword, password);
        type(screen, R.id.updatePasswordTextBoxConfirm, confirmation);
        screen.findViewById(R.id.updatePasswordButtonAdvance).performClick();
    }

    /**
     * The identity box ids are shared by the create account and identity screens, so one helper
     * fills both.
     */
    private static void fillIdentity(Activity form, String first, String last, String password, String confirmation) {
        type(form, R.id.identityTextBoxFirstName, first);
        type(form, R.id.identityTextBoxLastName, last);
        type(form, R.id.identityTextBoxPassword, password);
        type(form, R.id.identityTextBoxConfirm, confirmation);
    }

    /** Taps the account menu option with this title. */
    private static void option(AccountOptionsActivity account, String title) {
        // The title must be in the configured list, which is taken to be in the adapter's order.
        // The search loop has no upper bound.
        RecyclerView list = account.findViewById(R.id.accountOptionsContainer);
        int i = 0;
        while (!G.getConfiguration().account_options.get(i).title.equals(title)) i++;
        int position = i;
        // Scroll first, because findViewHolderForAdapterPosition gives null for positions not laid
        // out.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps a view; a CustomButton takes taps on its inner container. */
    private static void tap(View v) {
        // findViewById also checks v itself, so a CustomButton is tapped on its container and any
        // other view directly.
        View inner = v.findViewById(R.id.customButtonContainer);
        (inner != null ? inner : v).performClick();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The last message the shop "sent" to this e-mail or mobile. */
    private String sentTo(String to) {
        // Scans from newest to oldest; each entry holds the recipient first and the message
        // second.
        List<String[]> outbox = Account.outbox(shop());
        for (int i = outbox.size() - 1; i >= 0; i--)
            if (outbox.get(i)[0].equals(to)) return outbox.get(i)[1];
        // Fails the test when nothing was ever sent to that recipient.
        throw new AssertionError("nothing sent to " + to);
    }

    private static String lastWord(String text) {
        // lastIndexOf gives -1 when there is no space, so the whole text comes back; for example,
        // "code is 4821" gives "4821".
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    private static String dialogText() {
        // Joins every text of the latest dialog with spaces, or gives an empty string if no dialog
        // was shown.
        Dialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.join(" ", texts(d.getWindow().getDecorView()));
    }
}
