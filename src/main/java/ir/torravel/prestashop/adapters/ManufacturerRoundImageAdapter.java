/*
 * Shows a layout block's manufacturers as round images in a RecyclerView, each card forced to the
 * given container width and opening that manufacturer's page when tapped. The first
 * onCreateViewHolder call measures the image size, border width and corner radius from the layout
 * settings and the card's inner width, and stores them in fields that every later bind reads.
 * bindManufacturer then sets the optional name label above or below the image, loads the rounded
 * image and wires the click.
 */
package ir.torravel.prestashop.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.ManufacturerCore;
import ir.torravel.prestashop.R;

public class ManufacturerRoundImageAdapter extends RecyclerView.Adapter<ManufacturerRoundImageAdapter.RoundItemHolder> {

    /**
     * Width in pixels given to every inflated card.
     */
    private int containerWidth;
    private Activity activity;
    private LayoutCore.Layout layout;
    /**
     * Set by measureImage so the measurement runs once; imageSize, borderWidth and cornerRadius
     * are only valid after it.
     */
    private boolean sized = false;
    private int borderWidth;
    private int imageSize;
    private int cornerRadius;

    @Override public int getItemCount() {
        return layout.manufacturers.size();
    }

    @Override
    public RoundItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.round_image_item, parent, false);
        // Sets the card width before its padding is read for the content width.
        v.getLayoutParams().width = containerWidth;
        // All cards share the same width and padding, so the first one sizes the image for all of
        // them; a holder is always created before it is bound, so the values exist before
        // bindImage reads them.
        if (!sized) {
            final int contentWidth = containerWidth - v.getPaddingLeft() - v.getPaddingRight();
            measureImage(contentWidth);
        }
        return new RoundItemHolder(v);
    }

    @Override public void onBindViewHolder(RoundItemHolder holder, int position) {
        bindManufacturer(holder, position);
    }

    public ManufacturerRoundImageAdapter(Activity activity, LayoutCore.Layout layout, int containerWidth) {
        this.activity = activity;
        this.layout = layout;
        this.containerWidth = containerWidth;
    }

    private void openManufacturer(ManufacturerCore.Manufacturer manufacturer, View v) {
        ToolsCore.gotoManufacturerPage(activity, manufacturer.id_manufacturer, manufacturer.name);
    }

    private void bindImage(RoundItemHolder holder, ManufacturerCore.Manufacturer manufacturer) {
        holder.imageView.getLayoutParams().width = imageSize;
        holder.imageView.getLayoutParams().height = imageSize;
        // A manufacturer with no image passes an empty URL to the loader.
        final String imageUrl = (manufacturer.image == null) ? "" : manufacturer.image.url;

        ImageLoader.loadRounded(activity,
                imageUrl,
                holder.imageView,
                borderWidth,
                layout.border_color,
                cornerRadius);
    }

    public void bindManufacturer(RoundItemHolder holder, int position) {
        final ManufacturerCore.Manufacturer manufacturer = layout.manufacturers.get(position);
        bindLabel(holder, manufacturer.name);
        bindImage(holder, manufacturer);
        holder.container.setOnClickListener(v -> openManufacturer(manufacturer, v));
    }

    private void bindLabel(RoundItemHolder holder, String name) {
        // display_name 1 shows the name; a non-zero name_position puts it above the image and 0
        // below. Both labels get an explicit visibility because holders are reused.
        if (layout.display_name == 1) {
            if (layout.name_position != 0) {
                HomeLayoutRenderer.setTextAndStyle(holder.topLabel, name);
                holder.topLabel.setVisibility(View.VISIBLE);
                holder.bottomLabel.setVisibility(View.GONE);
            } else {
                HomeLayoutRenderer.setTextAndStyle(holder.bottomLabel, name);
                holder.bottomLabel.setVisibility(View.VISIBLE);
                holder.topLabel.setVisibility(View.GONE);
            }
        } else {
            holder.topLabel.setVisibility(View.GONE);
            holder.bottomLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Reads item_size and corner_radius in dp and converts to pixels through ToolsCore; maxLength
     * is the card's inner width in pixels.
     */
    private void measureImage(int maxLength) {
        final boolean hasBordersColor = !ToolsCore.isNullOrEmpty(layout.border_color);
        borderWidth = hasBordersColor ? 1 : 0;
        // item_size is a byte, so at most 127 dp; 0 or less falls back to 60 dp, and with a border
        // color set 1 is taken off, giving 59 dp.
        final byte itemSizeDp = (layout.item_size > 0) ? layout.item_size : 60;
        final int itemSize = itemSizeDp - borderWidth;
        imageSize = ToolsCore.dpToPx(itemSize);
        // Shrink the image to the available width and scale the corner radius by the same ratio
        if (imageSize > maxLength) {
            final int cornerPx = ToolsCore.dpToPx(layout.corner_radius);
            // Integer math keeps the radius-to-size ratio: with cornerPx 30, maxLength 150 and
            // imageSize 180, the new radius is 30 * 150 / 180 = 25 px, then turned back into dp
            // for the loader.
            final int newCornerPx = cornerPx * maxLength / imageSize;
            cornerRadius = ToolsCore.pxToDp(newCornerPx);
            imageSize = maxLength;
        } else {
            cornerRadius = layout.corner_radius;
        }

        sized = true;
    }

    class RoundItemHolder extends RecyclerView.ViewHolder {

        TextView bottomLabel;
        TextView topLabel;
        ImageView imageView;
        View container;

        RoundItemHolder(View itemView) {
            super(itemView);
            container = itemView;
            bottomLabel = itemView.findViewById(R.id.roundItemLabelBottom);
            topLabel = itemView.findViewById(R.id.roundItemLabelTop);
            imageView = itemView.findViewById(R.id.roundItemImageView);
        }
    }
}
