/*
 * Lists new products by handing the "get_new_products" endpoint to the shared product list, with a
 * translated toolbar title.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ProductListActivity;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

public class NewProductsActivity extends ProductListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.common_product_list);
        HomeLayoutRenderer.setupToolbar(this, Tr.trans("New products"));
        // initViews is called after setContentView so the list views exist when they are looked
        // up.
        super.initViews();
        refresh();
    }

    @Override
    public String getEndpoint()
    {
        return "get_new_products";
    }
}
