/*
 * Sets up an activity's toolbar, navigation drawer and drawer menu list. The static menu list is
 * shared by every caller and must be filled before setupDrawer runs. While it is still null, the
 * drawer works but its menu list is left without an adapter.
 */
package ir.torravel.prestashop.Classes;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.MenuAdapter;

import java.util.ArrayList;

public class NavigationDrawerHelper {
    /**
     * Shared by every activity that calls setupDrawer. Null means no menu has been loaded yet.
     */
    public static ArrayList<LayoutCore.Menu> menuItems;

    /**
     * The toolbar is installed as the support action bar first, so the getSupportActionBar call
     * below returns a bar backed by it. hasToggle decides whether the toolbar gets the drawer open
     * and close toggle.
     */
    public static void setupDrawer(BaseWebActivity activity, boolean hasToggle) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        if (hasToggle) {
            final android.support.v7.app.ActionBarDrawerToggle actionBarDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
            drawerLayout.addDrawerListener(new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close));
            // Makes the toggle icon match the drawer's current open or closed state right after
            // wiring.
            actionBarDrawerToggle.syncState();
        }
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Skipping this block on a null list leaves the menu RecyclerView empty rather than
        // failing.
        if (menuItems != null) {
            RecyclerView myMenu = activity.findViewById(R.id.mainMenu);
            RecyclerView.Adapter menuAdapter = new MenuAdapter(activity, drawerLayout, menuItems);
            myMenu.setAdapter(menuAdapter);
            myMenu.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        }
    }
}
