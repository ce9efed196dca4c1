/*
 * Shows a vertical, white-backed list of categories through SubcategoryAdapter, with the
 * RecyclerView built in code rather than inflated. setCategories must be called before the view is
 * created, because onCreateView passes the stored list straight to the adapter. onAttach stores
 * the Activity, which onCreateView then uses as the context for the view and the layout manager.
 */
package ir.torravel.prestashop.referralbyphone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.torravel.prestashop.adapters.SubcategoryAdapter;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;

import java.util.ArrayList;

public class CategoryListFragment extends Fragment {
    private Activity activity;
    private ArrayList<CategoryCore.Category> categories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity was set in onAttach, which runs before onCreateView.
        RecyclerView view = new RecyclerView(activity);
        view.setBackgroundColor(Color.WHITE);
        view.setAdapter(new SubcategoryAdapter(activity, categories));
        view.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        return view;
    }

    /**
     * Only stores the list; if the view already exists, it is not refreshed.
     */
    public void setCategories(ArrayList<CategoryCore.Category> categories) {
        this.categories = categories;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the fragment is attached to a Context that is not an
        // Activity.
        this.activity = (Activity) context;
    }
}
