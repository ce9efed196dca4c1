/*
 * Lists one manufacturer's products, using the shared product list machinery with the
 * "get_products_by_manufacturer" endpoint and an id_manufacturer parameter. The name and id come
 * from the intent extras, which must be present. Each received page renames the toolbar, and the
 * first one decides whether a button that opens the manufacturer's HTML description appears.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ProductListActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class ManufacturerActivity extends ProductListActivity
{
    String manufacturerName;
    String manufacturerId;

    private boolean infoButtonInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.common_product_list);
        // Extras are read before the toolbar setup because it needs the manufacturer name.
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, manufacturerName);
        super.initViews();
        refresh();
    }

    private void readIntentExtras()
    {
        Bundle extras = getIntent().getExtras();
        manufacturerName = extras.getString("name");
        manufacturerId = extras.getString("id_manufacturer");
    }

    @Override
    protected void onProductDataReceived(ProductCore.GetProductListData response)
    {
        HomeLayoutRenderer.setupToolbar(this, response.name);
        // The info button is set up only on the first response; if that response has a blank
        // description the button stays hidden even when later ones have text.
        if (infoButtonInitialized)
            return;
        infoButtonInitialized = true;
        if (!ToolsCore.isNullOrWhiteSpace(response.description))
        {
            CustomButton infoButton = findViewById(R.id.commonProductListActionsButtonInfo);
            infoButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
            infoButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener(view -> onInfoButtonClick(response, view));
        }
    }

    private void onInfoButtonClick(ProductCore.GetProductListData response, View view)
    {
        openDescription(response.name, response.description);
    }

    private void openDescription(String title, String html)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        // WebViewActivity receives the raw HTML and the title under the "html" and "title" keys.
        intent.putExtra("html", html);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    protected String getEndpoint()
    {
        return "get_products_by_manufacturer";
    }

    @Override
    protected HashMap<String, String> getExtraParams()
    {
        HashMap<String, String> params = new HashMap<>();
        // Kept as the string read from the intent and sent unchanged.
        params.put("id_manufacturer", manufacturerId);
        return params;
    }
}
