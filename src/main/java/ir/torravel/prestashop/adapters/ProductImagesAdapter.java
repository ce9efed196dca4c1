/*
 * Pages through product images, creating one ImageView per page and loading its URL with Picasso.
 * The URLs are kept in the inherited titles list, and each loaded drawable is stored in the
 * inherited drawableCache under its page position. Tapping any image asks ProductPageActivity to
 * open the images full screen.
 */
package ir.torravel.prestashop.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Classes.DrawablePagerAdapter;

import java.util.ArrayList;

public class ProductImagesAdapter extends DrawablePagerAdapter {

    private ProductPageActivity activity;

    public ProductImagesAdapter(ProductPageActivity activity, ArrayList<String> images) {
        this.activity = activity;
        this.titles = images;
    }

    private void onImageClick(View view) {
        activity.openFullScreenImages();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A new ImageView is built for every page request. FIT_CENTER scales the whole image to
        // fit inside the page without cropping.
        final ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        com.squareup.picasso.Picasso.with(activity).load(titles.get(position)).into(imageView, new com.squareup.picasso.Callback() {

            @Override
            public void onSuccess() {
                // Runs only after Picasso finishes loading. The drawable is stored under the
                // page's position, so each cache entry belongs to the page that loaded it.
                drawableCache.put(position, imageView.getDrawable());
            }

            @Override
            public void onError() {

            }
        });
        // The view is added to the container and also returned as the page's key object.
        container.addView(imageView);
        imageView.setOnClickListener(this::onImageClick);
        return imageView;
    }

    public void setImages(ArrayList<String> images) {
        // Replaces the URL list and notifies the pager so the pages are rebuilt from the new
        // images.
        this.titles = images;
        notifyDataSetChanged();
    }
}
