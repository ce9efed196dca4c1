/*
 * Robolectric tests open product pages the way the app does and check what they show and what they
 * send to the shop running inside the test. They cover combinations, volume discounts, packs,
 * adding to cart with customization and pictures, full-screen images, sharing, wish lists, stock
 * alerts and reviews, plus the rules that refuse input. Recursive view-tree searches (find, label,
 * tap, press) locate views by type or text instead of by id. Results are checked against the
 * shop's state (carts, Products.state wishes, alerts and comments) and against the latest dialog
 * or toast.
 */
package ir.torravel.prestashop;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ir.torravel.prestashop.Activities.AddProductCommentActivity;
import ir.torravel.prestashop.Activities.AlertsActivity;
import ir.torravel.prestashop.Activities.FullScreenImageActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ProductCommentsActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.ReplyProductCommentActivity;
import ir.torravel.prestashop.Activities.WishProductsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import shop.Products;
import shop.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Every test in the class runs with a 400dp-wide, 1600dp-tall screen configuration.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class ProductTest extends ShopTestBase {

    // ---------------------------------------------------------------- helpers

    /** Every view under the root that passes the test, in order. */
    private static List<View> find(View root, Predicate<View> test) {
        // Depth-first, with each view before its children and the children in index order. The
        // root itself is included when it passes.
        List<View> out = new ArrayList<>();
        if (test.test(root)) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), test));
        return out;
    }

    private static TextView label(View root, String text) {
        // Exact text match only. Views that are shown are preferred, and hidden ones are a
        // fallback, so text inside collapsed or off-screen parts can still be found.
        List<View> v = find(root, x -> x instanceof TextView && x.isShown() && ((TextView) x).getText().toString().equals(text));
        if (v.isEmpty()) v = find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
        // The failure message lists every text under root to make a missing label easy to spot.
        assertTrue("no label " + text + " in " + texts(root), v.size() > 0);
        return (TextView) v.get(0);
    }

    /** Taps the label's nearest clickable ancestor (or itself). */
    private static void tap(View root, String text) {
        // Climbs from the label itself through its parents until a view with a click listener is
        // found.
        View v = label(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps a button (a CustomButton answers through its inner container). */
    private static void press(View button) {
        // The first clickable view in tree order: the button itself when it has a listener,
        // otherwise its first clickable descendant.
        find(button, View::hasOnClickListeners).get(0).performClick();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static View dialog() {
        // The decor view of the latest dialog, so views inside it can be searched like an
        // activity's.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String alertMessage() {
        // String.valueOf turns a missing message into "null", so text checks fail instead of
        // throwing.
        return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void waitForAlert(String text) {
        // Alert checks match the end of the message, because messages may carry text in front of
        // the part tested.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alertMessage().endsWith(text));
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The device's picture store: the picker's query answers with the picture's file; a saved picture gets an address. */
    private static void mediaStore(String path) {
        // Every query answers with one row whose DATA column holds the given path, which may be
        // null. The uri and selection are ignored.
        ContentProvider provider = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                c.addRow(new Object[]{path});
                return c;
            }
            public String getType(Uri uri) { return "image/jpeg"; }
            // An insert returns the given uri plus "/1". The image-sharing test registers its
            // output stream at that address.
            public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        };
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "media";
        provider.attachInfo(org.robolectric.RuntimeEnvironment.getApplication(), info);
        // Registered under the "media" authority. The customization test calls this twice, first
        // with no path and then with a real file.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", provider);
    }

    /** The product page as the app opens it (a product card, a slide or a wish), once the shop's reply is shown. */
    private ProductPageActivity productPage(MainActivity main, int idProduct, int idProductAttribute) {
        // The empty third argument is passed as the apps's other call sites would pass it; the
        // page is taken from the Intent that main starts.
        main.openProductPage(idProduct, idProductAttribute, "");
        ProductPageActivity page = open(waitForStarted(main));
        // A non-empty product name means the shop's reply has been drawn.
        waitFor(() -> ((TextView) page.findViewById(R.id.productPageLabelName)).length() > 0);
        return page;
    }

    /** Taps "Add to cart" on the page and confirms the quantity in the dialog it shows. */
    private static void addToCart(ProductPageActivity page, String quantity) {
        press(page.findViewById(R.id.productPageButtonAddToCart));
        ((EditText) dialog().findViewById(R.id.quantityWantedTextBoxQuantity)).setText(quantity);
        press(dialog().findViewById(R.id.quantityWantedButtonAddToCart));
    }

    private Shop.Cart cart() {
        // Fails unless the shop holds exactly one cart, then returns it.
        assertEquals(1, shop().carts.size());
        return shop().carts.values().iterator().next();
    }

    /** Opens a list screen from the drawer menu of the home page. */
    private <T extends Activity> T fromMenu(MainActivity main, String item) {
        RecyclerView menu = main.findViewById(R.id.mainMenu);
        // "My wish list" is scrolled to position 7 and any other item to 8. tap() searches
        // laid-out views only, so the entry must be bound first.
        int position = item.equals("My wish list") ? 7 : 8;
        menu.scrollToPosition(position);
        waitFor(() -> menu.findViewHolderForAdapterPosition(position) != null);
        tap(menu, item);
        return open(waitForStarted(main));
    }

    private ProductCommentsActivity comments(ProductPageActivity page, String button) {
        tap(root(page), button);
        ProductCommentsActivity comments = open(waitForStarted(page));
        // The visible container means the reviews have been loaded and drawn.
        waitFor(() -> comments.findViewById(R.id.productCommentsContainer).getVisibility() == View.VISIBLE);
        return comments;
    }

    /** Hands the result of a finished form screen back to the comments screen, as the system does. */
    private static void deliver(ProductCommentsActivity comments, Intent started, Activity form) {
        waitFor(form::isFinishing);
        // Hands the form's result back with the original Intent, so the comments screen gets the
        // request that the form was started for.
        Shadows.shadowOf(comments).receiveResult(started, Activity.RESULT_OK, Shadows.shadowOf(form).getResultIntent());
        waitFor(() -> true);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void productPageFromTheHomeSliderShowsTheProductAndAChosenCombinationUpdatesPriceAndStock() {
        MainActivity main = startApp();
        waitFor(() -> texts(root(main)).contains("Hummingbird printed t-shirt"));
        // The product name on the home slider opens the product page.
        tap(root(main), "Hummingbird printed t-shirt");
        ProductPageActivity page = open(waitForStarted(main));
        waitFor(() -> ((TextView) page.findViewById(R.id.productPageLabelName)).length() > 0);
        List<String> shown = texts(root(page));
        // "$16.67" is "$20.84" less 20%, rounded to the cent.
        for (String s : new String[]{"$16.67", "$20.84", "-20%", "Reference: C101", "Quantity: 50 items", "In stock", "Size", "Color",
                "Regular fit, round neckline, short sleeves.", "Data sheet", "Reviews (2)", "Attachments (1)", "t-shirt", "Accessories"})
            assertTrue(s + " in " + shown, shown.contains(s));
        // The countdown is shown for this product.
        assertEquals(View.VISIBLE, page.findViewById(R.id.productPageCountDown).getVisibility());

        Spinner size = (Spinner) find(root(page), v -> v instanceof Spinner).get(0);
        // Selecting spinner position 2 changes the combination, and the price, reference and stock
        // follow it.
        size.setSelection(2);
        waitFor(() -> texts(root(page)).contains("$18.42"));
        shown = texts(root(page));
        assertTrue(shown.toString(), shown.contains("Reference: C105"));
        assertTrue(shown.toString(), shown.contains("Quantity: 20 items"));
        RecyclerView colors = (RecyclerView) find(page.findViewById(R.id.productPageCombinationsContainer), v -> v instanceof RecyclerView).get(0);
        // The second color in the list picks another combination, which has its own reference and
        // stock.
        colors.getChildAt(1).performClick();
        waitFor(() -> texts(root(page)).contains("Reference: C106"));
        assertTrue(texts(root(page)).contains("Quantity: 10 items"));

        tap(root(page), "t-shirt");
        Intent byTag = waitForStarted(page);
        // The tag screen is checked by name, with the tag passed as an extra.
        assertEquals("ir.torravel.prestashop.Activities.ProductsByTagActivity", byTag.getComponent().getClassName());
        assertEquals("t-shirt", byTag.getStringExtra("tag"));
        tap(root(page), "Data sheet");
        Activity features = open(waitForStarted(page));
        waitFor(() -> texts(root(features)).contains("Cotton"));
        assertTrue(texts(root(features)).contains("Short sleeves"));
        tap(root(page), "Attachments (1)");
        Activity attachments = open(waitForStarted(page));
        waitFor(() -> texts(root(attachments)).contains("Size guide"));
        // The attachment's size is shown in KB with one decimal.
        assertTrue(texts(root(attachments)).contains("24.0 KB"));
    }

    @Test
    public void volumeDiscountsAndPackContentsAreShown() {
        MainActivity main = startApp();
        ProductPageActivity mug = productPage(main, 7, 0);
        List<String> shown = texts(mug.findViewById(R.id.productPageDiscountsCardView));
        // The whole card, in order: title, header row, then quantity, discount and savings for
        // each tier.
        assertEquals(java.util.Arrays.asList("Volume discounts", "Quantity", "Discount", "You save", "3", "-10%", "Up to $3.90", "6", "-15%", "Up to $11.70"), shown);
        ProductPageActivity pack = productPage(main, 14, 0);
        shown = texts(root(pack));
        // A pack lists its products and shows its prices.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("This pack contains", "Mug The best is yet to come", "The best is yet to come poster", "$38.15", "$44.58")));
    }

    @Test
    public void addToCartFromTheProductPageSendsTheCombinationAndQuantityAndShowsTheCartLayer() {
        // Opened directly on combination 103.
        ProductPageActivity page = productPage(startApp(), 1, 103);
        addToCart(page, "2");
        waitFor(() -> texts(dialog()).contains("There are 2 items in your cart."));
        // The cart layer names the chosen combination's attributes and the quantity.
        assertTrue(texts(dialog()).contains("Hummingbird printed t-shirt (Size: M, Color: White) x 2"));
        Shop.Line line = cart().lines.get(0);
        assertEquals(103, line.id_product_attribute);
        assertEquals(2, line.qty);
        // The cart the server created is recorded in the cookie along with the item count.
        assertEquals(cart().id, G.getCookie().id_cart);
        assertEquals(2, G.getCookie().nb_products);
    }

    @Test
    public void addToCartFromAHomeListButtonAddsTheProduct() {
        MainActivity main = startApp();
        waitFor(() -> texts(root(main)).contains("Mug The best is yet to come"));
        View card = label(root(main), "Mug The best is yet to come");
        // Climbs from the product's name to the first ancestor holding an "Add to cart" text, so
        // the button of this card is tapped, not another card's.
        while (find(card, v -> v instanceof TextView && "Add to cart".equals(((TextView) v).getText().toString())).isEmpty())
            card = (View) card.getParent();
        tap(card, "Add to cart");
        // With one item, the layer's message uses the singular form.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(dialog()).contains("There is 1 item in your cart."));
        assertEquals(7, cart().lines.get(0).id_product);
        assertEquals(1, cart().lines.get(0).qty);
    }

    @Test
    public void customizationTextAndPictureAreStoredWithTheCartLine() throws IOException {
        ProductPageActivity page = productPage(startApp(), 10, 0);
        ViewGroup fields = page.findViewById(R.id.productPageCustomizationContainer);
        // The asterisk marks the required text field.
        assertTrue(texts(fields).contains("Your text*"));
        ((EditText) find(fields, v -> v instanceof EditText).get(0)).setText("Happy birthday");

        // A seven-byte picture file. Its length is checked again in the cart line.
        File picture = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        // First the store answers with no file path.
        mediaStore(null); // first a picture that the store keeps no file for
        // With the read permission already granted, the tap opens the picker directly.
        Shadows.shadowOf(page.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(fields, "Choose picture...");
        Intent pick = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // A picture whose path cannot be read is reported and not kept.
        assertEquals("Operation failed.", ShadowToast.getTextOfLatestToast());
        mediaStore(picture.getAbsolutePath());
        Shadows.shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // With a real path, the field shows the picture's file name.
        assertTrue(texts(fields).contains(picture.getName()));

        addToCart(page, "1");
        waitFor(() -> !shop().carts.isEmpty() && ShadowDialog.getLatestDialog() != null && texts(dialog()).contains("There is 1 item in your cart."));
        Shop.Line line = cart().lines.get(0);
        // The cart line stores the text under field key "1" and the picture's bytes under key "2".
        assertEquals("Happy birthday", line.customization.get("1"));
        assertEquals(7, line.pictures.get("2").length);
        // The customization gets its own positive id on the cart line.
        assertTrue(line.id_customization > 0);
    }

    @Test
    public void fullScreenImagesShowTheBigImagesWithThumbnailsAndShareTheProduct() throws Exception {
        ProductPageActivity page = productPage(startApp(), 1, 0);
        // Resets the gallery, so it shows the product's two images.
        press(page.findViewById(R.id.productPageButtonResetImages));
        ViewPager pager = (ViewPager) find(page.findViewById(R.id.productPageViewFullSizeContainer), v -> v instanceof ViewPager).get(0);
        assertEquals(2, pager.getAdapter().getCount());
        RecyclerView pageThumbs = find(page.findViewById(R.id.productPageViewsBlock), v -> v instanceof RecyclerView).stream()
                .map(v -> (RecyclerView) v).findFirst().get();
        waitFor(() -> pageThumbs.getChildCount() == 2);
        pageThumbs.getChildAt(1).performClick();
        // Tapping the second thumbnail moves the pager to page 1.
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> pager.getChildCount() > 0);
        // Tapping the shown image opens the full-screen gallery.
        find(pager, v -> v.hasOnClickListeners()).get(0).performClick();
        Intent intent = waitForStarted(page);
        assertEquals(FullScreenImageActivity.class.getName(), intent.getComponent().getClassName());
        FullScreenImageActivity full = open(intent);
        ViewPager fullPager = full.findViewById(R.id.activityFullScreenImageViewPager);
        // The adapter's private titles field holds the full-size image addresses, and reflection
        // reads it.
        java.lang.reflect.Field titles = ir.torravel.prestashop.Classes.DrawablePagerAdapter.class.getDeclaredField("titles");
        titles.setAccessible(true);
        List<?> big = (List<?>) titles.get(fullPager.getAdapter());
        assertEquals(2, big.size());
        assertTrue(big.get(1).toString(), big.get(1).toString().endsWith("/img/p/12-thickbox_default.png"));
        // The full-screen gallery opens at the same page as the product page.
        assertEquals(1, fullPager.getCurrentItem());
        RecyclerView thumbs = full.findViewById(R.id.activityFullScreenImageRecyclerView);
        assertEquals(2, thumbs.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, full.findViewById(R.id.activityFullScreenImageRecyclerViewContainer).getVisibility());

        press(page.findViewById(R.id.productPageButtonShare));
        // Share item 0 sends the product's name and address as text.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = waitForStarted(page);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Any port is accepted, so the check does not depend on the server's port.
        assertTrue(text, text.matches("Hummingbird printed t-shirt http://localhost:\\d+/1-hummingbird-printed-t-shirt\\.html"));
    }

    @Test
    public void sharingTheProductImageWaitsForThePermissionAndThenShares() throws IOException {
        ProductPageActivity page = productPage(startApp(), 4, 0);
        File saved = File.createTempFile("shared", ".jpg");
        mediaStore(saved.getAbsolutePath());
        // Bytes written to the address that the store's insert returns land in this file, so the
        // saved image can be measured.
        Shadows.shadowOf(page.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), new FileOutputStream(saved));
        ViewPager pager = (ViewPager) find(page.findViewById(R.id.productPageViewFullSizeContainer), v -> v instanceof ViewPager).get(0);
        ir.torravel.prestashop.Classes.DrawablePagerAdapter adapter = (ir.torravel.prestashop.Classes.DrawablePagerAdapter) pager.getAdapter();
        // Waits until the first image has been loaded, so there is something to share.
        waitFor(() -> adapter.drawableCache.get(0) != null);
        press(page.findViewById(R.id.productPageButtonShare));
        // Share item 1 shares the image. Its confirm button then asks for storage permission.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(page.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission request shows up as a started Intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", waitForStarted(page).getAction());
        // Delivers the permission result as granted (0 is PERMISSION_GRANTED), and sharing then
        // continues without another tap.
        page.onRequestPermissionsResult(128, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent share = waitForStarted(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mountain fox cushion http://"));
        // The image was written to the store before the share was sent.
        assertTrue(saved.length() > 0);
    }

    @Test
    public void wishListAddListAndRemove() {
        // Set before startApp, so the product page reads this album type.
        shop().data.getAsJsonObject("product_page").addProperty("album_type", 1);
        MainActivity main = startApp();
        ProductPageActivity page = productPage(main, 1, 104);
        // This album type shows a single CircleIndicator in the image block.
        assertEquals(1, find(page.findViewById(R.id.productPageViewsBlock), v -> v instanceof ir.torravel.prestashop.Classes.CircleIndicator).size());
        CustomButton wish = page.findViewById(R.id.productPageButtonLiked);
        // The icon glyph shows the wish state. It is checked before and after the tap.
        assertEquals("\ue813", wish.getIcon());
        press(wish);
        waitForToast("The product was added to your wish list.");
        assertEquals("\ue812", wish.getIcon());
        // Closing the page returns to main, whose menu opens the list.
        page.finish();

        WishProductsActivity list = fromMenu(main, "My wish list");
        waitFor(() -> texts(root(list)).contains("Hummingbird printed t-shirt"));
        // The wish keeps the combination chosen when it was added, along with its reference.
        assertTrue(texts(root(list)).contains("Size: M, Color: Black"));
        assertTrue(texts(root(list)).contains("C104"));
        press(list.findViewById(R.id.wishProductItemButtonDelete));
        // Deleting asks for confirmation first, naming the product.
        assertEquals("Delete \"Hummingbird printed t-shirt\"?", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("The product was removed from your wish list.");
        waitFor(() -> list.findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE);
        // The wish is removed from the shop's state, not only from the list on screen.
        assertTrue(Products.state(shop()).wishes.isEmpty());

        tap(main.findViewById(R.id.mainMenu), "My wish list");
        // With the list empty, the menu entry shows a toast instead of opening the list.
        waitForToast("Your wish list is empty.");
    }

    @Test
    public void stockAlertForAnOutOfStockCombinationAddListAndRemove() {
        MainActivity main = startApp();
        ProductPageActivity page = productPage(main, 1, 102);
        // An out-of-stock combination disables adding to cart and shows the stock-alert button.
        assertTrue(texts(root(page)).contains("Product available with different options"));
        assertFalse(page.findViewById(R.id.productPageButtonAddToCart).isEnabled());
        CustomButton alert = page.findViewById(R.id.productPageButtonAlerted);
        assertEquals(View.VISIBLE, alert.getVisibility());
        press(alert);
        ((EditText) dialog().findViewById(R.id.getIdentityEditText)).setText("not an address");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForAlert("Invalid e-mail or mobile number.");
        press(alert);
        ((EditText) dialog().findViewById(R.id.getIdentityEditText)).setText("anna@example.com");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("You will be notified when this product is available.");
        // The button's glyph changes once the alert is set.
        assertEquals("\uf0f3", alert.getIcon());
        assertEquals("anna@example.com", Products.state(shop()).alerts.get(0).get("email_or_mobile").getAsString());
        // The request that adds the alert carries the device's push id.
        assertEquals(co.ronash.pushe.Pushe.getPusheId(page), server.lastFields.get("add_alert").get("pushe_id"));
        page.finish();

        AlertsActivity list = fromMenu(main, "My alerts");
        // The alert list shows the combination's attributes.
        waitFor(() -> texts(root(list)).contains("Size: S, Color: Black"));
        press(list.findViewById(R.id.wishProductItemButtonDelete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("The alert was removed.");
        waitFor(() -> list.findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE);
        // Removing the alert empties the shop's alert list.
        assertTrue(Products.state(shop()).alerts.isEmpty());
    }

    @Test
    public void commentsListAddReplyVoteAndReport() {
        ProductPageActivity page = productPage(startApp(), 1, 0);
        ProductCommentsActivity comments = comments(page, "Reviews (2)");
        RecyclerView list = comments.findViewById(R.id.commonRecyclerView);
        // Three rows: two reviews and one reply.
        waitFor(() -> list.getChildCount() == 3);
        List<String> shown = texts(list);
        // A reply is listed right after the review it answers, before the next review.
        assertTrue(shown.toString(), shown.indexOf("Runs small") < shown.indexOf("Same for me, M fits like S.")
                && shown.indexOf("Same for me, M fits like S.") < shown.indexOf("Lovely print"));
        assertTrue(shown.contains("Thank you Anna!"));
        // The average and count cover reviews only, not replies.
        assertTrue(texts(root(comments)).contains("Average grade 3.8/5 from 2 reviews"));

        press(comments.findViewById(R.id.productCommentsButtonAdd));
        // The form is started for a result, and the same Intent is used again to hand the result
        // back.
        Intent started = Shadows.shadowOf(comments).getNextStartedActivityForResult().intent;
        AddProductCommentActivity add = Robolectric.buildActivity(AddProductCommentActivity.class, started).setup().get();
        // The form shows one rating field for each of the shop's grading criteria.
        assertTrue(texts(root(add)).containsAll(java.util.Arrays.asList("Quality", "Value for money", "Fit")));
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxTitle)).setText("Perfect");
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxContent)).setText("Best shirt I own.");
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxCustomerName)).setText("Eve");
        press(add.findViewById(R.id.addProductCommentButtonAdvance));
        deliver(comments, started, add);
        // The newest review is listed first, and the average and count include it.
        assertEquals("Perfect", texts(list).get(0));
        assertTrue(texts(root(comments)).contains("Average grade 4.2/5 from 3 reviews"));
        assertEquals("Your comment has been added. Thank you!", ShadowToast.getTextOfLatestToast());

        // Row 1 is the review that gets the reply.
        View bob = list.getChildAt(1);
        tap(bob, "Reply");
        started = Shadows.shadowOf(comments).getNextStartedActivityForResult().intent;
        ReplyProductCommentActivity reply = Robolectric.buildActivity(ReplyProductCommentActivity.class, started).setup().get();
        // The reply form comes with the reviewer's name already filled in.
        assertEquals("Bob M.", ((EditText) reply.findViewById(R.id.replyProductCommentTextBoxTo)).getText().toString());
        ((EditText) reply.findViewById(R.id.replyProductCommentTextBoxContent)).setText("Thanks for the tip.");
        ((EditText) reply.findViewById(R.id.replyProductCommentTextBoxCustomerName)).setText("Eve");
        press(reply.findViewById(R.id.replyProductCommentButtonAdvance));
        deliver(comments, started, reply);
        waitFor(() -> texts(list).contains("Thanks for the tip."));
        // The reply is placed right after its review, at row 2.
        assertTrue(texts(list.getChildAt(1)).contains("Runs small"));
        assertTrue(texts(list.getChildAt(2)).contains("Thanks for the tip."));

        // The last row is the other review, which is voted on and reported.
        View anna = list.getChildAt(list.getChildCount() - 1);
        CustomButton up = (CustomButton) anna.findViewById(R.id.productCommentItemButtonVoteUp);
        press(up);
        waitForToast("Thank you for your vote.");
        // The vote count is shown in the button's label, and the button is disabled after voting.
        waitFor(() -> texts(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.productCommentItemButtonVoteUp)).contains("  1"));
        assertFalse(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.productCommentItemButtonVoteUp).isEnabled());
        // Read again, because the list may have redrawn its rows after the vote.
        anna = list.getChildAt(list.getChildCount() - 1);

        press(anna.findViewById(R.id.productCommentItemButtonReport));
        // Reporting asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Your report has been submitted. Thank you.");
        // A reported review loses its report button.
        waitFor(() -> list.getChildAt(list.getChildCount() - 1).findViewById(R.id.productCommentItemButtonReport).getVisibility() == View.GONE);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void belowTheMinimalQuantityIsRefusedAndTheMinimumIsAdded() {
        ProductPageActivity page = productPage(startApp(), 16, 1602);
        // The minimum quantity appears in the button's label.
        assertTrue(texts(root(page)).contains("Add to cart (3)"));
        addToCart(page, "2");
        // A quantity below the minimum is refused with an alert, and no cart is created.
        waitFor(() -> alertMessage().endsWith("The minimum purchase order quantity for the product The adventure begins poster is 3."));
        assertTrue(shop().carts.isEmpty());
        addToCart(page, "3");
        waitFor(() -> !shop().carts.isEmpty());
        // At the minimum, the line gets exactly that quantity.
        assertEquals(3, cart().lines.get(0).qty);
    }

    @Test
    public void aProductTheShopDoesNotHaveShowsItsMessageWithBack() {
        MainActivity main = startApp();
        // An id the shop has no product for.
        main.openProductPage(999, 0, "");
        ProductPageActivity page = open(waitForStarted(main));
        waitFor(() -> page.findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE);
        // The page shows the shop's message in its empty view instead of the product.
        assertEquals("This product is no longer available.", ((TextView) page.findViewById(R.id.emptyViewLabel)).getText().toString().trim());
        tap(page.findViewById(R.id.emptyViewContainer), "Back");
        // The empty view's Back button closes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void aCustomizationRequiredFieldLeftEmptyIsNotSent() {
        ProductPageActivity page = productPage(startApp(), 10, 0);
        addToCart(page, "1");
        // The check happens in the app, so no add-to-cart request is sent.
        assertTrue(alertMessage(), alertMessage().endsWith("Field \"Your text\" is required."));
        assertFalse(server.calls.contains("add_to_cart"));
    }

    @Test
    public void aReviewWithoutContentIsRefusedAndKeepsTheForm() {
        ProductPageActivity page = productPage(startApp(), 7, 0);
        ProductCommentsActivity comments = comments(page, "Reviews (1)");
        press(comments.findViewById(R.id.productCommentsButtonAdd));
        AddProductCommentActivity add = Robolectric.buildActivity(AddProductCommentActivity.class,
                Shadows.shadowOf(comments).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxTitle)).setText("Nice");
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxCustomerName)).setText("Eve");
        press(add.findViewById(R.id.addProductCommentButtonAdvance));
        // Without content the form stays open and is not submitted.
        waitForAlert("Comment cannot be empty");
        assertFalse(add.isFinishing());
        // The shop still has only the one existing review for product 7.
        assertEquals(1, Products.state(shop()).comments.stream().filter(c -> c.get("id_product").getAsInt() == 7).count());
    }

    @Test
    public void moderatedReviewWaitsForApprovalAndGradesAverageOnlyApprovedReviews() {
        // With moderation on, new reviews wait for approval before they are listed.
        shop().data.getAsJsonObject("product_comments").getAsJsonObject("settings").addProperty("moderate", 1);
        MainActivity main = startApp();
        ProductPageActivity page = productPage(main, 7, 0);
        ProductCommentsActivity comments = comments(page, "Reviews (1)");
        assertTrue(texts(root(comments)).contains("Average grade 5.0/5 from 1 review"));
        press(comments.findViewById(R.id.productCommentsButtonAdd));
        Intent started = Shadows.shadowOf(comments).getNextStartedActivityForResult().intent;
        AddProductCommentActivity add = Robolectric.buildActivity(AddProductCommentActivity.class, started).setup().get();
        List<View> bars = find(root(add), v -> v instanceof SimpleRatingBar);
        ((SimpleRatingBar) bars.get(0)).setRating(1);
        ((SimpleRatingBar) bars.get(1)).setRating(2);
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxTitle)).setText("Chipped");
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxContent)).setText("Arrived with a chip.");
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxCustomerName)).setText("Eve");
        press(add.findViewById(R.id.addProductCommentButtonAdvance));
        deliver(comments, started, add);
        assertEquals("Your comment has been submitted and will be available once approved by a moderator.", ShadowToast.getTextOfLatestToast());
        // Submitted but not listed until it is approved.
        assertFalse(texts(root(comments)).contains("Chipped"));

        Products.state(shop()).comments.stream().filter(c -> c.get("title").getAsString().equals("Chipped"))
                .forEach(c -> c.addProperty("validated", true));
        comments.finish();
        page.finish();
        // A newly opened product page shows the new count in its Reviews label.
        comments = comments(productPage(main, 7, 0), "Reviews (2)");
        // The average now covers both approved reviews.
        assertTrue(texts(root(comments)).contains("Average grade 3.3/5 from 2 reviews"));
        press(comments.findViewById(R.id.productCommentsButtonAdd));
        // The same customer cannot add a second review for this product.
        assertEquals("You have already written a review for this product.", ShadowToast.getTextOfLatestToast());
    }
}
