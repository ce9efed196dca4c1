/*
 * Handles intents whose action ends in "launchfrombrowser": it reads a success flag and product,
 * attribute and category ids from the extras, picks one destination, then finishes. When
 * G.needsSplash() is true, the choice is forwarded as extras to SplashActivity; otherwise
 * ToolsCore opens order history, the product page or the category page directly.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;

public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Any other intent, or one without an action, closes the activity at once.
        if (intent == null || intent.getAction() == null || !intent.getAction().endsWith("launchfrombrowser")) {
            finish();
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        // Missing keys read as false and 0, so the order of precedence is success, then a positive
        // product id, then a positive category id; for example, success false, id_product 0 and
        // id_category 12 opens category 12. If none is set, the splash starts with no destination,
        // or nothing is opened.
        boolean gotoOrderHistory = bundle.getBoolean("success");
        int id_product = bundle.getInt("id_product");
        int id_product_attribute = bundle.getInt("id_product_attribute");
        int id_category = bundle.getInt("id_category");

        // Route through the splash screen when the app has to be started first
        if (G.needsSplash()) {
            Intent intentSplash = new Intent(LauncherActivity.this, SplashActivity.class);
            if (gotoOrderHistory)
                intentSplash.putExtra("gotoOrderHistory", "yes");
            else if (id_product > 0) {
                intentSplash.putExtra("gotoProductPage", "yes");
                intentSplash.putExtra("id_product", id_product);
                intentSplash.putExtra("id_product_attribute", id_product_attribute);
            }
            else if (id_category > 0) {
                intentSplash.putExtra("gotoCategoryPage", "yes");
                intentSplash.putExtra("id_category", id_category);
            }
            startActivity(intentSplash, bundle);
            finish();
        }
        else {
            if (gotoOrderHistory)
                ToolsCore.afterPayment(LauncherActivity.this);
            else if (id_product > 0)
                ToolsCore.launchProductPage(LauncherActivity.this, id_product, id_product_attribute);
            else if (id_category > 0)
                ToolsCore.launchCategoryPage(LauncherActivity.this, id_category);
            finish();
        }
    }
}
