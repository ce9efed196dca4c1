/*
 * Shows a horizontal-style strip of image thumbnails built in code, without a layout file, and
 * loads each one from its string source through ImageLoader. A tap reports the tapped index to the
 * ActivityHost, which also supplies the Activity used as the context. setImages replaces the whole
 * list and redraws every item, so all holders are rebound with fresh indices.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.callbacks.ActivityHost;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter {
    private ActivityHost listener;
    private ArrayList<String> images;

    public ImageAdapter(ActivityHost listener, ArrayList<String> images) {
        this.listener = listener;
        this.images = images;
    }

    private void onImageClick(int position, View v) {
        listener.onImageIndexChanged(position);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id names a slot in the list, not a particular image.
        return position;
    }

    public ImageViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        // The view is built with the host's Activity, not with the parent's context, and the
        // holder casts this same view to ImageView.
        ImageView view = new ImageView(listener.getActivity());
        // Each thumbnail is 80dp wide and fills the parent's height, with 8dp margins above and
        // below.
        int thumbnailWidth = ToolsCore.dpToPx(80);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, ToolsCore.dpToPx(8), 0, ToolsCore.dpToPx(8));
        view.setLayoutParams(layoutParams);
        return new ImageViewHolder(view);
    }

    public void bindViewHolder(ImageViewHolder viewHolder, final int i) {
        ImageLoader.load(listener.getActivity(), images.get(i), viewHolder.imageView);
        // Reports the index captured at bind time; notifyDataSetChanged in setImages rebinds every
        // item so these indices stay current.
        viewHolder.imageView.setOnClickListener(v -> onImageClick(i, v));
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
        // A full refresh is needed because the list is swapped as a whole and gives no per-item
        // change data.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
