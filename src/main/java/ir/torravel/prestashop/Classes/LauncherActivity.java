/*
 * Base activity that starts one of four screens: update, welcome, login or main. The static
 * shopInfo is copied into MainActivity just before the main screen starts. gotoMain also passes on
 * at most one page request taken from this activity's own launch extras.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import ir.torravel.prestashop.Activities.LoginActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.UpdateActivity;
import ir.torravel.prestashop.Activities.WelcomeActivity;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;

@SuppressLint("Registered")
public class LauncherActivity extends BaseWebActivity {

    /**
     * Shared across instances. gotoMain copies whatever value this field holds at call time into
     * MainActivity.shopInfo, so it should be assigned before that call.
     */
    public static WebServiceCore.GetShopInfoResponse shopInfo = null;

    protected void gotoUpdate() {
        startActivity(new Intent(this, UpdateActivity.class));
    }

    protected void gotoWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
    }

    protected void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // The "noGuest" flag is sent with request code 1, so the login result comes back through
        // onActivityResult with that code.
        intent.putExtra("noGuest", true);
        startActivityForResult(intent, 1);
    }

    protected void gotoMain() {
        MainActivity.shopInfo = shopInfo;
        Intent intent = new Intent(this, MainActivity.class);

        // Launch extras may be absent, for example on a plain launch; then the main screen opens
        // with no page request.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String gotoOrderHistory = bundle.getString("gotoOrderHistory");
            String gotoProductPage = bundle.getString("gotoProductPage");
            String gotoCategoryPage = bundle.getString("gotoCategoryPage");
            // Only one request is passed on, in this priority: order history, then product page,
            // then category page. If both gotoOrderHistory and gotoProductPage are "yes", only
            // order history is forwarded.
            if (gotoOrderHistory != null && gotoOrderHistory.equals("yes")) {
                intent.putExtra("gotoOrderHistory", "yes");
            } else if (gotoProductPage != null && gotoProductPage.equals("yes")) {
                intent.putExtra("gotoProductPage", "yes");
                // Bundle.getInt returns 0 when the key is missing, so a product request without
                // ids forwards id 0.
                intent.putExtra("id_product", bundle.getInt("id_product"));
                intent.putExtra("id_product_attribute", bundle.getInt("id_product_attribute"));
            } else if (gotoCategoryPage != null && gotoCategoryPage.equals("yes")) {
                intent.putExtra("gotoCategoryPage", "yes");
                intent.putExtra("id_category", bundle.getInt("id_category"));
            }
        }

        startActivity(intent);
    }
}
