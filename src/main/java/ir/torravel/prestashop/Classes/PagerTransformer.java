/*
 * Fades ViewPager pages by their offset from center: alpha is 1 minus the offset, for example 0.75
 * at -0.25, and 0 at a full page or more away.
 */
package ir.torravel.prestashop.Classes;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0);
        } else {
            page.setAlpha(1 - Math.abs(position));
        }
    }
}
