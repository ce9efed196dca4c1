/*
 * Static helpers shared by the app's screens: navigation through explicit intents, OK and yes/no
 * dialogs and toasts that restyle their message with the app typeface at 13sp, unit and color
 * conversions, and JSON, date and string utilities. Several navigation methods route through
 * MainActivity with FLAG_ACTIVITY_CLEAR_TOP plus a "yes" string extra that names the page it
 * should open next. displayErrors builds one message and hands it to showDialogOk, and openLink
 * chooses between the in-app web view and the system browser. The conversion caches are static,
 * unsynchronized and never cleared, so they last for the whole process.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.torravel.prestashop.Activities.AccountOptionsActivity;
import ir.torravel.prestashop.Activities.BestSalesProductsActivity;
import ir.torravel.prestashop.Activities.CategoriesActivity;
import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ManufacturerActivity;
import ir.torravel.prestashop.Activities.NewProductsActivity;
import ir.torravel.prestashop.Activities.ProductsByTagActivity;
import ir.torravel.prestashop.Activities.SpecialProductsActivity;
import ir.torravel.prestashop.Activities.TabbedCategoriesActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.enums.DeviceType;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ToolsCore {


    /**
     * Memo of dpToPx results keyed by dp value, filled lazily on first request.
     */
    private static SparseIntArray cachedDPs = new SparseIntArray();
    /**
     * Memo of pxToDp results keyed by pixel value.
     */
    private static SparseIntArray cachedPXs = new SparseIntArray();
    /**
     * Parsed color per exact input string, including 0 for strings that failed to parse, so each
     * bad string is parsed only once.
     */
    private static HashMap<String, Integer> cachedColors = new HashMap<>();

    /**
     * Zeroes the cart product count and persists the cookie before leaving. CLEAR_TOP drops the
     * activities stacked above an existing MainActivity, and the "gotoOrderHistory" extra tells
     * MainActivity which page to show.
     */
    public static void afterPayment(Activity currentActivity) {
        CookieCore.Cookie cookie = G.getCookie();
        cookie.nb_products = 0;
        cookie.write();
        Intent intent = new Intent(currentActivity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("gotoOrderHistory", "yes");
        currentActivity.startActivity(intent);
    }

    /**
     * Only the name has its tags stripped; the configured suffix and the value are appended
     * unchanged.
     */
    public static String buildCustomizationFieldLabel(String name, String value) {
        return stripTags(name) + G.getConfiguration().customization_field_name_suffix + value;
    }

    /**
     * Puts the text on the clipboard as plain ClipData and silently does nothing when the
     * clipboard service is unavailable.
     */
    public static void copyToClipboard(Activity currentActivity, String text) {
        ClipboardManager clipboard = (ClipboardManager) currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Masks out the size bucket of screenLayout: large and xlarge count as Tablet, normal as
     * Phablet, and small or undefined fall through to Mobile.
     */
    public static DeviceType detectScreenSize(Activity currentActivity) {
        Configuration cfg = currentActivity.getResources().getConfiguration();
        int screenType = cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenType) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return DeviceType.Tablet;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return DeviceType.Phablet;
            default:
                return DeviceType.Mobile;
        }
    }

    /**
     * Returns without showing anything for a null or empty list. One error gives the singular
     * heading with the message on the next line. Several give the plural heading and numbered
     * lines, e.g. ["a","b"] becomes heading + "\r\n1- a\r\n2- b".
     */
    public static void displayErrors(Activity currentActivity, ArrayList<String> errors) {
        if (errors == null || errors.size() == 0)
            return;
        StringBuilder sb = new StringBuilder();
        if (errors.size() == 1) {
            sb.append(Tr.trans(Tr.FOLLOWING_ERROR_OCCURRED));
            sb.append("\r\n").append(errors.get(0));
        } else {
            sb.append(Tr.trans(Tr.FOLLOWING_ERRORS_OCCURRED));
            for (int i = 0; i < errors.size(); i++) {
                sb.append(String.format(Locale.getDefault(), "\r\n%d- %s", i + 1, errors.get(i)));
            }
        }
        showDialogOk(currentActivity, sb.toString());
    }

    /**
     * Builds the same message as the two-argument overload; the listener runs when OK is pressed.
     */
    public static void displayErrors(Activity currentActivity, ArrayList<String> errors, DialogInterface.OnClickListener onClickListener) {
        if (errors == null || errors.size() == 0)
            return;
        StringBuilder sb = new StringBuilder();
        if (errors.size() == 1) {
            sb.append(Tr.trans(Tr.FOLLOWING_ERROR_OCCURRED));
            sb.append("\r\n").append(errors.get(0));
        } else {
            sb.append(Tr.trans(Tr.FOLLOWING_ERRORS_OCCURRED));
            for (int i = 0; i < errors.size(); i++) {
                sb.append(String.format(Locale.getDefault(), "\r\n%d- %s", i + 1, errors.get(i)));
            }
        }
        showDialogOk(currentActivity, sb.toString(), onClickListener, null);
    }

    public static void displayInfo(String infoMessage) {
        displayToast(infoMessage, Toast.LENGTH_LONG);
    }

    /**
     * The cast expects the default toast view to be a LinearLayout whose first child is the
     * TextView. The null checks let the toast still show, unstyled, when that view or child is
     * absent.
     */
    private static void displayToast(String msg, int duration) {
        //---------- Prepare Fonts
        Toast toast = Toast.makeText(G.getContext(), msg, duration);
        LinearLayout layout = ((LinearLayout) toast.getView());
        if (layout != null) {
            TextView v = (TextView) layout.getChildAt(0);
            if (v != null) {
                //---------- Set FONT
                v.setTypeface(HomeLayoutRenderer.loadTypeface(G.getContext()));
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        }
        //---------- Show Toast
        toast.show();
    }

    public static void displayWarning(String warningMessage) {
        displayToast(warningMessage, Toast.LENGTH_LONG);
    }

    /**
     * Multiplies by the system display density and truncates, e.g. 10 dp at density 2.75 gives 27
     * px. Because results are cached per dp, a density change while the process runs is not picked
     * up.
     */
    public static int dpToPx(int dp) {
        if (cachedDPs.indexOfKey(dp) < 0)
            cachedDPs.put(dp, (int) (dp * Resources.getSystem().getDisplayMetrics().density));
        return cachedDPs.get(dp);
    }

    /**
     * Returns 0 for null, empty or whitespace input and for any string Color.parseColor rejects;
     * otherwise it returns the ARGB int. The cache is keyed by the exact string, so "#FFF000" and
     * "#fff000" are stored separately.
     */
    public static Integer fromHtml(String htmlColor) {
        if (htmlColor == null)
            return 0;
        if (!cachedColors.containsKey(htmlColor)) {
            int color = 0;
            if (!isNullOrWhiteSpace(htmlColor)) {
                try {
                    color = Color.parseColor(htmlColor);
                } catch (Exception ignored) {
                }
            }
            cachedColors.put(htmlColor, color);
        }
        return cachedColors.get(htmlColor);
    }

    /**
     * The argument must not be null. The all-zero date forms mean "no date" and give null. Input
     * containing a space is parsed with the date-time pattern and anything else with the date-only
     * pattern; a parse failure also gives null.
     */
    public static Date fromPhpDate(String phpDate) {
        if (phpDate.equals("0000-00-00") || phpDate.equals("0000-00-00 00:00:00"))
            return null;
        try {
            return new SimpleDateFormat((phpDate.indexOf(' ') > -1) ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.getDefault()).parse(phpDate);
        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * Maps the spinner's selected position to its stored value. An unmapped position, including -1
     * when nothing is selected, gives 0.
     */
    public static int getValueFromComboBox(Spinner cmb, SparseIntArray items) {
        return items.get(cmb.getSelectedItemPosition(), 0);
    }

    /**
     * Returns the package's versionName, or an empty string if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return version;
    }

    public static void gotoBestSellerProducts(Activity currentActivity) {
        currentActivity.startActivity(new Intent(currentActivity, BestSalesProductsActivity.class));
    }

    /**
     * Opens the tabbed screen when categories_type is Tabbed or TabbedWithParent, and the plain
     * list otherwise. Caller flags are added first, then FLAG_ACTIVITY_NEW_TASK is added in every
     * case.
     */
    public static void gotoCategories(Activity currentActivity, ArrayList<Integer> intentFlags) {
        Intent intent;
        if (G.getConfiguration().categories_type == ConfigurationCore.CategoriesTypes.Tabbed || G.getConfiguration().categories_type == ConfigurationCore.CategoriesTypes.TabbedWithParent)
            intent = new Intent(currentActivity, TabbedCategoriesActivity.class);
        else
            intent = new Intent(currentActivity, CategoriesActivity.class);

        if (intentFlags != null)
            for (int i = 0; i < intentFlags.size(); i++)
                intent.addFlags(intentFlags.get(i));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(intent);
    }

    /**
     * The id travels as a String extra, so the receiver must read it with getStringExtra.
     * launchCategoryPage passes it as an int instead.
     */
    public static void gotoCategoryPage(Activity currentActivity, int categoryId, String categoryName) {
        Intent intent = new Intent(currentActivity, CategoryActivity.class);
        intent.putExtra("id_category", String.valueOf(categoryId));
        intent.putExtra("name", categoryName);
        currentActivity.startActivity(intent);
    }

    /**
     * As with category pages, the manufacturer id is sent as a String extra.
     */
    public static void gotoManufacturerPage(Activity currentActivity, int manufacturerId, String manufacturerName) {
        Intent intent = new Intent(currentActivity, ManufacturerActivity.class);
        intent.putExtra("id_manufacturer", String.valueOf(manufacturerId));
        intent.putExtra("name", manufacturerName);
        currentActivity.startActivity(intent);
    }

    public static void gotoNewProducts(Activity currentActivity) {
        currentActivity.startActivity(new Intent(currentActivity, NewProductsActivity.class));
    }

    public static void gotoSpecialProducts(Activity currentActivity) {
        currentActivity.startActivity(new Intent(currentActivity, SpecialProductsActivity.class));
    }

    public static void gotoTagPage(Activity currentActivity, String tag) {
        Intent intent = new Intent(currentActivity, ProductsByTagActivity.class);
        intent.putExtra("tag", tag);
        currentActivity.startActivity(intent);
    }

    /**
     * Logged-in users reach account options; everyone else is sent to the login screen.
     */
    public static void gotoUserAccount(Activity currentActivity) {
        currentActivity.startActivity(G.isLoggedIn() ? new Intent(currentActivity, AccountOptionsActivity.class) : new Intent(currentActivity, LoginActivity.class));
    }

    /**
     * The whole string must be "#" plus exactly six hex digits, so "#FFF" and the eight-digit
     * alpha form are rejected even though fromHtml would parse them. A null argument throws.
     */
    public static boolean isHtmlColor(String htmlColor) {
        return htmlColor.matches("#[a-fA-F0-9]{6}");
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True for null, for an empty string and for a string made only of whitespace.
     */
    public static boolean isNullOrWhiteSpace(String str) {
        return str == null || isWhitespace(str);
    }

    /**
     * An empty string skips the loop and counts as whitespace.
     */
    private static boolean isWhitespace(String str) {
        int l = str.length();
        if (l > 0) {
            for (int i = 0; i < l; i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes "\r\n" before every line, including the first, so non-empty output starts with a line
     * break; an empty list gives "".
     */
    public static String joinLines(ArrayList<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines)
            sb.append("\r\n").append(line);
        return sb.toString();
    }

    /**
     * Any exception from Gson becomes null, so callers cannot tell malformed JSON apart from a
     * JSON null.
     */
    public static <T> T jsonDecode(String json, Class<T> tClass) {
        try {
            return new Gson().fromJson(json, tClass);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Type-based overload for generic targets that a Class object cannot describe; failures also
     * give null.
     */
    public static <T> T jsonDecode(String json, Type type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String jsonEncode(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * Routes through MainActivity with CLEAR_TOP. Unlike gotoCategoryPage, the category id is sent
     * as an int extra.
     */
    public static void launchCategoryPage(Activity currentActivity, int categoryId) {
        Intent intent = new Intent(currentActivity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("gotoCategoryPage", "yes");
        intent.putExtra("id_category", categoryId);
        currentActivity.startActivity(intent);
    }

    /**
     * Same MainActivity routing as launchCategoryPage; the product and attribute ids are both sent
     * as int extras.
     */
    public static void launchProductPage(Activity currentActivity, int productId, int productAttributeId) {
        Intent intent = new Intent(currentActivity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("gotoProductPage", "yes");
        intent.putExtra("id_product", productId);
        intent.putExtra("id_product_attribute", productAttributeId);
        currentActivity.startActivity(intent);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the call is not placed.
     */
    public static void makePhoneCall(Activity currentActivity, String phone) {
        currentActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    /**
     * Only LinkTargets.Application opens the in-app web view; every other value, including unknown
     * ones, goes to the external browser.
     */
    public static void openLink(Activity activity, String pageAddress, int enableInApp, String pageTitle) {
        switch (enableInApp) {
            case LinkTargets.Application:
                //: enabled
                openLinkInApplication(activity, pageAddress, pageTitle);
                break;
            default:
                //: disabled
                openLinkInBrowser(activity, pageAddress);
                break;
        }
    }

    /**
     * Appends "&id=" and the customer id without encoding, so the address must already carry a
     * query string for the result to be well formed.
     */
    public static void openLink(Activity activity, String pageAddress, int enableInApp, String pageTitle, boolean appendIdCustomer) {
        if (appendIdCustomer)
            pageAddress += "&id=" + G.getCookie().id_customer;
        openLink(activity, pageAddress, enableInApp, pageTitle);
    }

    private static void openLinkInApplication(Activity activity, String pageAddress, String pageTitle) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", pageAddress);
        intent.putExtra("title", pageTitle);
        activity.startActivity(intent);
    }

    /**
     * If no activity can handle the URI, or starting one fails, the exception message is shown as
     * a short toast instead of crashing.
     */
    private static void openLinkInBrowser(Activity activity, String pageAddress) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageAddress)));
        } catch (Exception ex) {
            displayToast(ex.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows the translated failure text as a short toast.
     */
    public static void operationFailed() {
        displayToast(Tr.trans(Tr.OPERATION_FAILED), Toast.LENGTH_SHORT);
    }

    /**
     * Divides by density and truncates, e.g. 27 px at 2.75 gives 9 dp. So pxToDp(dpToPx(10)) can
     * come back lower than 10.
     */
    public static int pxToDp(int px) {
        if (cachedPXs.indexOfKey(px) < 0)
            cachedPXs.put(px, (int) (px / Resources.getSystem().getDisplayMetrics().density));
        return cachedPXs.get(px);
    }

    /**
     * Shows an OK dialog with no listeners.
     */
    public static void showDialogOk(Activity activity, CharSequence dialogMessage) {
        showDialogOk(activity, dialogMessage, null, null);
    }

    /**
     * The window background and message TextView are adjusted after show(), once the dialog's
     * views exist. Touching outside cancels the dialog, which fires onDismiss but not the OK
     * listener.
     */
    public static void showDialogOk(Activity activity, CharSequence dialogMessage, DialogInterface.OnClickListener onPositiveButtonClick, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setMessage(dialogMessage);
        ad.setPositiveButton(Tr.trans(Tr.OK), onPositiveButtonClick);
        ad.setOnDismissListener(onDismiss);
        final AlertDialog aDialog = ad.create();
        aDialog.show();

        //---------- Set background color
        Window window = aDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.white);
        }
        //---------- Allow to close on touch outside
        aDialog.setCanceledOnTouchOutside(true);
        //---------- Prepare Fonts
        TextView tv = aDialog.findViewById(android.R.id.message);
        if (tv != null) {
            //---------- Set FONT
            tv.setTypeface(HomeLayoutRenderer.loadTypeface(activity));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }
    }

    public static void showDialogYesNo(Activity activity, CharSequence dialogMessage, DialogInterface.OnClickListener buttonClickListener) {
        showDialogYesNo(activity, dialogMessage, buttonClickListener, Tr.trans(Tr.YES), Tr.trans(Tr.NO));
    }

    /**
     * btn2 is a neutral button with no listener, so it only closes the dialog. buttonClickListener
     * receives only clicks on btn1.
     */
    public static void showDialogYesNo(Activity activity, CharSequence dialogMessage, DialogInterface.OnClickListener buttonClickListener, String btn1, String btn2) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setMessage(dialogMessage);
        ad.setPositiveButton(btn1, buttonClickListener);
        ad.setNeutralButton(btn2, null);
        final AlertDialog aDialog = ad.create();
        aDialog.show();
        if (aDialog.getWindow() != null)
            aDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        TextView tv = aDialog.findViewById(android.R.id.message);
        if (tv != null) {
            //---------- Set FONT
            tv.setTypeface(HomeLayoutRenderer.loadTypeface(activity));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }
    }

    /**
     * Removes each run starting at "<" and ending at the last ">" before the next "<", e.g.
     * "<b>Size</b>" becomes "Size". A null argument throws.
     */
    public static String stripTags(String html) {
        return html.replaceAll("</?([^<])+>", "");
    }

}
