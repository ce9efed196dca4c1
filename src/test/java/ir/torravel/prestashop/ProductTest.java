package ir.torravel.prestashop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProductTest extends ShopTestBase {

    // ---------------------------------------------------------------- helpers

    /** Every view under the root that passes the test, in order. */
    private static List<View> find(View root, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        if (test.test(root)) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), test));
        return out;
    }

    private static TextView label(View root, String text) {
        List<View> v = find(root, x -> x instanceof TextView && x.isShown() && ((TextView) x).getText().toString().equals(text));
        assertTrue("no label " + text + " in " + texts(root), v.size() > 0);
        return (TextView) v.get(0);
    }

    /** Taps the label's nearest clickable ancestor (or itself). */
    private static void tap(View root, String text) {
        View v = label(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View root(android.app.Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The product page as the app opens it (a product card or slide), once the shop's reply is shown. */
    private ProductPageActivity productPage(MainActivity main, int idProduct, int idProductAttribute) {
        main.openProductPage(idProduct, idProductAttribute, "");
        ProductPageActivity page = open(waitForStarted(main));
        waitFor(() -> page.findViewById(R.id.productPageContainer).getVisibility() == View.VISIBLE
                && ((TextView) page.findViewById(R.id.productPageLabelName)).length() > 0);
        return page;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void productPageFromTheHomeSliderShowsTheProductAndAChosenCombinationUpdatesPriceAndStock() {
        MainActivity main = startApp();
        waitFor(() -> texts(root(main)).contains("Hummingbird printed t-shirt"));
        tap(root(main), "Hummingbird printed t-shirt");
        ProductPageActivity page = open(waitForStarted(main));
        waitFor(() -> ((TextView) page.findViewById(R.id.productPageLabelName)).length() > 0);
        List<String> shown = texts(root(page));
        assertTrue(shown.toString(), shown.contains("$16.67"));
        assertTrue(shown.toString(), shown.contains("$20.84"));
        assertTrue(shown.toString(), shown.contains("Reference: C101"));
        assertTrue(shown.toString(), shown.contains("Quantity: 50 items"));

        Spinner size = (Spinner) find(root(page), v -> v instanceof Spinner).get(0);
        size.setSelection(2);
        waitFor(() -> texts(root(page)).contains("$18.42"));
        shown = texts(root(page));
        assertTrue(shown.toString(), shown.contains("Reference: C105"));
        assertTrue(shown.toString(), shown.contains("Quantity: 20 items"));
    }
}
