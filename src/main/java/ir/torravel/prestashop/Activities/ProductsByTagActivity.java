/*
 * Lists the products that carry the tag passed in the "tag" extra. The base product list builds
 * its request from getEndpoint and getExtraParams.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ProductListActivity;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class ProductsByTagActivity extends ProductListActivity {
    String tag;

    private void readTag() {
        Bundle extras = getIntent().getExtras();
        tag = extras.getString("tag");
    }

    @Override
    public String getEndpoint() {
        return "get_products_by_tag";
    }

    @Override
    protected HashMap<String, String> getExtraParams() {
        HashMap<String, String> extraRequestData = new HashMap<>();
        extraRequestData.put("tag", tag);
        return extraRequestData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.common_product_list);
        // The tag must be read before the toolbar uses it as the title and before refresh sends it
        // as a parameter.
        readTag();
        HomeLayoutRenderer.setupToolbar(this, tag);
        super.initViews();
        refresh();
    }
}
