/*
 * Pager adapter whose page count is the size of titles, or 0 while titles is null; pages are views
 * added to the container and removed again by destroyItem.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DrawablePagerAdapter extends PagerAdapter {
    public final SparseArray<Drawable> drawableCache = new SparseArray<>();
    protected ArrayList<String> titles;


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container .removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison, so instantiateItem must return the page view itself.
        return view == object;
    }

    @Override
    public int getCount() {
        return this.titles == null ?0: this.titles.size();
    }
}
