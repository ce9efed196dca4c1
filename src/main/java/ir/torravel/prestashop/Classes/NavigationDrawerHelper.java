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
    public static ArrayList<LayoutCore.Menu> menuItems;

    public static void setupDrawer(BaseWebActivity activity, boolean hasToggle) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.a(toolbar);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        if (hasToggle) {
            final android.support.v7.app.b actionBarDrawerToggle = new android.support.v7.app.b(activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.a(actionBarDrawerToggle);
            drawerLayout.a(new android.support.v7.app.b(activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close));
            actionBarDrawerToggle.a();
        }
        android.support.v7.app.a actionBar = activity.g();
        if (actionBar != null) {
            actionBar.a(false);
        }
        if (menuItems != null) {
            RecyclerView myMenu = activity.findViewById(R.id.mainMenu);
            RecyclerView.Adapter menuAdapter = new MenuAdapter(activity, drawerLayout, menuItems);
            myMenu.setAdapter(menuAdapter);
            myMenu.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        }
    }
}
