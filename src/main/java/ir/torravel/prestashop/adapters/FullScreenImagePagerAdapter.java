/*
 * Pages through full-screen zoomable images for FullScreenImageActivity, loading each URL with
 * Picasso into a PhotoView. The URL list is kept in the inherited titles field. Each drawable that
 * loads successfully goes into the inherited drawableCache under its page position. Tapping an
 * image asks the activity to toggle its thumbnails.
 */
package ir.torravel.prestashop.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.github.chrisbanes.photoview.PhotoView;

import ir.torravel.prestashop.Activities.FullScreenImageActivity;
import ir.torravel.prestashop.Classes.DrawablePagerAdapter;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class FullScreenImagePagerAdapter extends DrawablePagerAdapter {
    private FullScreenImageActivity activity;

    public FullScreenImagePagerAdapter(FullScreenImageActivity activity, ArrayList<String> images) {
        this.activity = activity;
        this.titles = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false, so the page is added to the container explicitly
        // further down.
        View panel = activity.getLayoutInflater().inflate(R.layout.full_screen_image_item, container, false);

        final PhotoView photoView = panel.findViewById(R.id.fullScreenImagePanelImage);

        com.squareup.picasso.Picasso.with(activity)
                .load(titles.get(position))
                .into(photoView, new com.squareup.picasso.Callback() {
                    // Keeps the loaded drawable for this page
                    @Override
                    public void onSuccess() {
                        drawableCache.put(position, photoView.getDrawable());
                    }

                    // A failed load stores nothing, so that position gets no cache entry.
                    @Override
                    public void onError() {

                    }
                });
        container.addView(panel);
        photoView.setOnClickListener((View v) -> onImageTap(v));

        return panel;
    }

    private void onImageTap(View v) {
        activity.toggleThumbnails();
    }
}
