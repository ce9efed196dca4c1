/*
 * Shows a layout's categories as fixed-width items, each with a square, rounded image and an
 * optional name above or below it. A tap opens the category listing or one category's page. The
 * image size, border width and corner radius are worked out once, on the first inflate, from the
 * layout settings and the item width minus its paddings. Those values are then reused for every
 * bind. All options come from the LayoutCore.Layout given at construction.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

public class RoundImageAdapter extends RecyclerView.Adapter<RoundImageAdapter.RoundImageViewHolder> {
    private BaseWebActivity context;
    private LayoutCore.Layout layout;
    private int width;

    /**
     * Set by computeSize. It stays false until the first holder is inflated, and the three fields
     * below hold real values only after that.
     */
    private boolean sizeReady = false;
    private int borderWidth;
    private int itemSize;
    private int cornerRadius;

    class RoundImageViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView bottomLabel;
        TextView topLabel;
        ImageView image;

        RoundImageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            bottomLabel = itemView.findViewById(R.id.roundItemLabelBottom);
            topLabel = itemView.findViewById(R.id.roundItemLabelTop);
            image = itemView.findViewById(R.id.roundItemImageView);
        }
    }

    public RoundImageAdapter(BaseWebActivity context, LayoutCore.Layout layout, int width) {
        this.context = context;
        this.layout = layout;
        this.width = width;
    }

    @Override
    public RoundImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }
    @Override
    public void onBindViewHolder(RoundImageViewHolder holder, int position) {
        bindItem(holder, position);
    }
    @Override
    public int getItemCount() {
        return layout.categories.size();
    }

    public RoundImageViewHolder inflateItem(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.round_image_item, parent, false);
        view.getLayoutParams().width = width;

        // Only the first inflated view's paddings are measured; every item uses the same layout
        // resource, so the result holds for later holders. bindImage relies on these fields, which
        // works because a holder is always created before it is bound.
        if (!sizeReady) {
            int paddings = view.getPaddingLeft() + view.getPaddingRight();
            computeSize(width - paddings);
        }

        return new RoundImageViewHolder(view);
    }
    public void bindItem(RoundImageViewHolder holder, int position) {
        final CategoryCore.Category category = layout.categories.get(position);

        bindLabel(holder, category.name);
        bindImage(holder, category);

        holder.itemView.setOnClickListener((View view) -> onCategoryClick(category, view));
    }

    private void bindLabel(RoundImageViewHolder holder, String label) {
        TextView unusedLabel;
        // display_name 1 shows a label. name_position 0 puts it below the image and any other
        // value puts it above.
        if (layout.display_name == 1) {
            if (layout.name_position == 0) {
                HomeLayoutRenderer.setTextAndStyle(holder.bottomLabel, label);
                holder.bottomLabel.setVisibility(View.VISIBLE);
                unusedLabel = holder.topLabel;
            }
            else {
                HomeLayoutRenderer.setTextAndStyle(holder.topLabel, label);
                holder.topLabel.setVisibility(View.VISIBLE);
                unusedLabel = holder.bottomLabel;
            }
        }
        else {
            // With names off, both labels end up GONE: the bottom one here and the top one through
            // unusedLabel.
            holder.bottomLabel.setVisibility(View.GONE);
            unusedLabel = holder.topLabel;
        }
        unusedLabel.setVisibility(View.GONE);
    }
    private void bindImage(RoundImageViewHolder holder, CategoryCore.Category category) {
        // The image is forced square at the computed pixel size on every bind.
        holder.image.getLayoutParams().width = itemSize;
        holder.image.getLayoutParams().height = itemSize;

        ImageLoader.loadRounded(context, category.image, holder.image, borderWidth, layout.border_color, cornerRadius);
    }

    private void onCategoryClick(CategoryCore.Category category, View view) {
        // A category id of 0 opens the general category listing instead of a single category page.
        if (category.id_category == 0)
            ToolsCore.gotoCategories(context, null);
        else
            ToolsCore.gotoCategoryPage(context, category.id_category, category.name);
    }

    // Computes image size and corner radius once, from the width available to an item
    private void computeSize(int widthWithoutPadding) {
        // A border colour, when present, takes one unit off the image size below.
        borderWidth = !ToolsCore.isNullOrEmpty(layout.border_color) ? 1 : 0;
        // item_size is used only if it exceeds borderWidth, otherwise 60 is the fallback. For
        // example, item_size 80 with a border colour gives dpToPx(79).
        itemSize = layout.item_size > borderWidth ? layout.item_size : 60;
        itemSize = ToolsCore.dpToPx(itemSize - borderWidth);

        if (itemSize > widthWithoutPadding) { //shrink image if bigger than column width
            int cornerPx = ToolsCore.dpToPx(layout.corner_radius);
            // The radius shrinks in proportion to the image. If dpToPx doubles values,
            // corner_radius 20 and item_size 80 with a border give cornerPx 40 and itemSize 158.
            // For a 120 px column, the integer expression 40*120/158 is 30, so cornerRadius
            // becomes pxToDp(30) = 15 and itemSize becomes 120. Multiplying before dividing avoids
            // losing precision in integer maths.
            cornerRadius = ToolsCore.pxToDp(cornerPx * widthWithoutPadding / itemSize);
            itemSize = widthWithoutPadding;
        }
        else {
            // No shrinking is needed, so the layout's radius is used unchanged.
            cornerRadius = layout.corner_radius;
        }

        sizeReady = true;
    }
}
