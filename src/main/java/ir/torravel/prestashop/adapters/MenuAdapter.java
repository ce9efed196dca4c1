/*
 * Fills the navigation drawer with menu entries from the layout configuration and runs each
 * entry's action when tapped. bindMenu picks a click handler from the entry's action string: a
 * predefined app action, an HTML page shown in WebViewActivity, a text share, or a link opened in
 * the browser or in the app. Every handler closes the drawer after starting its action. bindMenu
 * also applies the entry's colors, bold flag, separator and optional icon on every bind.
 */
package ir.torravel.prestashop.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

import java.io.File;
import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuHolder> {

    /**
     * Entry list used as given and only read by position.
     */
    private final ArrayList<LayoutCore.Menu> menus;
    /**
     * Provides the request and navigation methods that several predefined actions call.
     */
    private BaseWebActivity activity;
    /**
     * Closed after any menu action starts.
     */
    private DrawerLayout drawer;

    @Override public int getItemCount() {
        return menus.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.menu_item, parent, false);
        return new MenuHolder(v);
    }

    @Override public void onBindViewHolder(MenuHolder holder, int position) {
        bindMenu(holder, position);
    }

    public MenuAdapter(final BaseWebActivity activity,
                       DrawerLayout drawer,
                       final ArrayList<LayoutCore.Menu> menus) {
        this.activity = activity;
        this.menus = menus;
        this.drawer = drawer;
    }

    /**
     * Sends the installed package file found at the application's sourceDir through a chooser. The
     * file is exposed as a content URI from the FileProvider whose authority is the package name
     * plus ".fileprovider", and the read flag lets the receiving app open it.
     */
    private static void shareApp(final Activity activity) {
        final String appAPKLocation = activity.getApplicationContext().getApplicationInfo().
                sourceDir;
        final Intent share = new Intent(Intent.ACTION_SEND);
        // A wildcard type lets any app that accepts a file stream show up in the chooser.
        share.setType("*/*");
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(appAPKLocation)));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, "Share app via"));
    }

    /**
     * Maps a predefined key to an app action: some open a screen through ToolsCore, others ask the
     * activity to load content titled with the menu name. Keys not listed here do nothing.
     */
    private static void runPredefinedAction(BaseWebActivity activity, String predefKey, String menuName) {
        switch (predefKey) {
            case "alerts":
                activity.requestAlerts(menuName);
                break;
            case "contact":
                activity.requestContact(menuName);
                break;
            case "share_application":
                shareApp(activity);
                break;
            case "version":
                activity.requestVersionInfo();
                break;
            case "best_seller_products":
                ToolsCore.gotoBestSellerProducts(activity);
                break;
            case "new_products":
                ToolsCore.gotoNewProducts(activity);
                break;
            case "special_products":
                ToolsCore.gotoSpecialProducts(activity);
                break;
            case "categories":
                ToolsCore.gotoCategories(activity, null);
                break;
            case "account":
                ToolsCore.gotoUserAccount(activity);
                break;
            case "cart":
                activity.openCheckout();
                break;
            case "orders":
                activity.requestCustomerOrders(menuName);
                break;
            case "wishlist":
                activity.requestWishProducts(menuName);
                break;
        }
    }

    /**
     * useApp is 1 for url_app and 0 for url_browser; a customer_centric value of 1 is passed as
     * true.
     */
    private void openLink(LayoutCore.Menu menu, int useApp) {
        ToolsCore.openLink(activity, menu.link, useApp, menu.name, menu.customer_centric == 1);
    }

    private void onAppClick(LayoutCore.Menu menu, View v) {
        openLink(menu, 1);
        drawer.closeDrawers();
    }

    private void onPredefinedClick(LayoutCore.Menu menu, View v) {
        runPredefinedAction(activity, menu.predefined_key, menu.name);
        drawer.closeDrawers();
    }

    /**
     * Hands the HTML content and its title to WebViewActivity as the "html" and "title" extras.
     */
    private void openWebPage(String content, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("html", content);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    private void onContentClick(LayoutCore.Menu menu, View v) {
        openWebPage(menu.content, menu.name);
        drawer.closeDrawers();
    }

    private void onShareClick(LayoutCore.Menu menu, View v) {
        // The share text is the share body, a CRLF line break, then the link, so the body and link
        // land on two lines.
        final String link = menu.share_body + "\r\n" + menu.link;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, menu.share_subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(sendIntent, Tr.trans("Share using...")));
        drawer.closeDrawers();
    }

    private void onBrowserClick(LayoutCore.Menu menu, View v) {
        openLink(menu, 0);
        drawer.closeDrawers();
    }

    public void bindMenu(MenuHolder holder, int position) {
        final LayoutCore.Menu menu = menus.get(position);
        // An entry with no action is shown disabled instead of getting a handler.
        if (ToolsCore.isNullOrEmpty(menu.action)) {
            holder.container.setEnabled(false);
        } else {
            holder.container.setEnabled(true);
            switch (menu.action) {
                case "predefined":
                    holder.container.setOnClickListener(v -> onPredefinedClick(menu, v));
                    break;
                case "content":
                    holder.container.setOnClickListener(v -> onContentClick(menu, v));
                    break;
                case "url_share":
                    holder.container.setOnClickListener(v -> onShareClick(menu, v));
                    break;
                case "url_browser":
                    holder.container.setOnClickListener(v -> onBrowserClick(menu, v));
                    break;
                case "url_app":
                    holder.container.setOnClickListener(v -> onAppClick(menu, v));
                    break;
                // An unknown action leaves the row enabled with no click listener, clearing any
                // listener from an earlier bind of this holder.
                default:
                    holder.container.setOnClickListener(null);
                    break;
            }
        }
        // Background and text colors are parsed from the entry's color strings by
        // ToolsCore.fromHtml.
        holder.container.setBackgroundColor(ToolsCore.fromHtml(menu.color_bg));
        // Separator and image visibility are set both ways because holders are reused for other
        // entries.
        if (menu.separator == 1) {
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }
        holder.title.setText(menu.name);
        // Both branches load the same typeface; only the style changes with the bold flag.
        if (menu.bold == 1) {
            holder.title.setTypeface(HomeLayoutRenderer.loadTypeface(activity), Typeface.BOLD);
        } else {
            holder.title.setTypeface(HomeLayoutRenderer.loadTypeface(activity), Typeface.NORMAL);
        }
        holder.title.setTextColor(ToolsCore.fromHtml(menu.color_fg));
        // The icon is hidden when there is no image or its URL is empty.
        if (menu.image == null || ToolsCore.isNullOrEmpty(menu.image.url)) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            ImageLoader.load(activity, menu.image.url, holder.image);
        }
    }

    /**
     * container is the view that takes clicks, background color and enabled state for the entry.
     */
    class MenuHolder extends RecyclerView.ViewHolder {
        TextView title;
        View container;
        ImageView separator;
        ImageView image;

        MenuHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.menuItemTitle);
            separator = itemView.findViewById(R.id.menuItemSeparator);
            image = itemView.findViewById(R.id.menuItemImage);
            container = itemView.findViewById(R.id.menuItemContainer);
        }
    }
}
