/*
 * Builds a RecyclerView of category cards. Each card is set to a fixed width and shows a category
 * image with an optional name label above or below it. Tapping a card opens either the general
 * category listing or that one category's page. The RecyclerView callbacks only forward to the
 * public inflateItem and bindItem, so holder creation and binding each live in one method. All
 * display options are fixed at construction, and the category list is held by reference, so
 * changes made to it later need the usual notify calls.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CategorySliderAdapter extends RecyclerView.Adapter<CategorySliderAdapter.CategorySliderViewHolder> {
    private BaseWebActivity context;
    private int itemWidth;
    /**
     * True scales loaded images with FIT_CENTER, false with CENTER_INSIDE.
     */
    private boolean fitCenter;
    /**
     * Zero puts the name under the image; any other value puts it above.
     */
    private byte labelPosition;
    private boolean showLabels;
    private ArrayList<CategoryCore.Category> categories;

    class CategorySliderViewHolder extends RecyclerView.ViewHolder {
        TextView topLabel;
        TextView bottomLabel;
        ImageView image;
        CardView card;

        CategorySliderViewHolder(View itemView) {
            super(itemView);
            topLabel = itemView.findViewById(R.id.categorySliderItemLargeLabelTop);
            bottomLabel = itemView.findViewById(R.id.categorySliderItemLargeLabelBottom);
            image = itemView.findViewById(R.id.categorySliderItemLargeImageView);
            card = itemView.findViewById(R.id.categorySliderItemLargeCardView);
        }
    }

    public CategorySliderAdapter(BaseWebActivity context, ArrayList<CategoryCore.Category> categories, int itemWidth, boolean fitCenter, boolean showLabels, byte labelPosition) {
        this.context = context;
        this.categories = categories;
        this.showLabels = showLabels;
        this.itemWidth = itemWidth;
        this.fitCenter = fitCenter;
        this.labelPosition = labelPosition;
    }

    @Override
    public CategorySliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }
    @Override
    public void onBindViewHolder(CategorySliderViewHolder holder, int position) {
        bindItem(holder, position);
    }
    @Override
    public int getItemCount() {
        return categories.size();
    }

    public CategorySliderViewHolder inflateItem(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.category_slider_item_large, parent, false);
        // Replaces the XML width with the pixel value passed to the constructor, so every card is
        // itemWidth wide. The layout params exist here because inflate was given the parent while
        // attachToRoot is false.
        view.getLayoutParams().width = itemWidth;
        return new CategorySliderViewHolder(view);
    }
    public void bindItem(CategorySliderViewHolder holder, int position) {
        // Holds whichever label is not shown, so one statement after the branches can hide it.
        // Holders are recycled, so a label left visible by an earlier bind must be hidden
        // explicitly.
        TextView unusedLabel;
        final CategoryCore.Category category = categories.get(position);

        if (showLabels) {
            if (labelPosition == 0) {
                HomeLayoutRenderer.setTextAndStyle(holder.bottomLabel, category.name);
                holder.bottomLabel.setVisibility(View.VISIBLE);
                unusedLabel = holder.topLabel;
            }
            else {
                HomeLayoutRenderer.setTextAndStyle(holder.topLabel, category.name);
                holder.topLabel.setVisibility(View.VISIBLE);
                unusedLabel = holder.bottomLabel;
            }
        }
        else {
            // With labels off, both labels end up GONE: the top one here and the bottom one
            // through unusedLabel.
            holder.topLabel.setVisibility(View.GONE);
            unusedLabel = holder.bottomLabel;
        }
        unusedLabel.setVisibility(View.GONE);

        // A null image still goes through the loader, with null, so a recycled card shows the
        // placeholder instead of the previous category's picture. The scale type is only set when
        // an image exists, so otherwise it keeps whatever an earlier bind or the layout set.
        if (category.image != null) {
            ImageLoader.loadWithPlaceholder(context, category.image, holder.image, R.drawable.placeholder);
            holder.image.setScaleType(fitCenter ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
        } else
            ImageLoader.loadWithPlaceholder(context, null, holder.image, R.drawable.placeholder);

        // category is final, so the lambda captures the item bound at this position; the listener
        // is replaced on every bind.
        holder.card.setOnClickListener((View view) -> onCategoryClick(category, view));
    }

    private void onCategoryClick(CategoryCore.Category category, View view) {
        // A category id of 0 opens the general category listing instead of a single category page.
        if (category.id_category == 0)
            ToolsCore.gotoCategories(context, null);
        else
            ToolsCore.gotoCategoryPage(context, category.id_category, category.name);
    }
}
