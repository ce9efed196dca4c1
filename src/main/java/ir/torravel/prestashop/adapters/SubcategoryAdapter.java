/*
 * Shows a list of subcategories with a name, an optional image and a separator, and opens
 * CategoryActivity for a subcategory when its row is tapped. onCreateViewHolder inflates
 * subcategory_item, and bindCategory fills each row from the shared category list, applying text
 * direction and image rules from the global localization and configuration.
 */
package ir.torravel.prestashop.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.CategoryActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore.Category;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

import static ir.torravel.prestashop.CoreClasses.ToolsCore.isNullOrEmpty;

public class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.CategoryViewHolder> {

    private Activity activity;
    private final ArrayList<Category> categories;

    public SubcategoryAdapter(Activity activity, ArrayList<Category> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the item id, so ids follow positions rather than categories.
        return position;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        bindCategory(holder, position);
    }

    /**
     * Sets the click handler, name, image and separator for one row, resetting each on every bind
     * because holders are reused.
     */
    public void bindCategory(CategoryViewHolder holder, int position) {
        Category category = categories.get(position);
        holder.container.setOnClickListener(v -> onCategoryClick(category, v));

        HomeLayoutRenderer.setTextAndStyle(holder.nameLabel, category.name);
        // Text direction follows the localization's is_rtl flag: 1 gives right-to-left, any other
        // value left-to-right.
        holder.nameLabel.setTextDirection(G.getLocalization().is_rtl == 1
                ? View.TEXT_DIRECTION_RTL
                : View.TEXT_DIRECTION_LTR);

        // A configuration value of 1 hides all subcategory images; otherwise a category with no
        // image gets a transparent image so a recycled row does not show the previous category's
        // picture.
        if (G.getConfiguration().subcategories_without_image == 1) {
            holder.imageView.setVisibility(View.GONE);
        } else if (!isNullOrEmpty(category.image)) {
            ImageLoader.loadWithPlaceholder(activity, category.image, holder.imageView, R.drawable.placeholder);
        } else {
            holder.imageView.setImageResource(android.R.color.transparent);
        }

        // The first row has no separator above it; every later row shows one.
        if (position == 0) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
    }

    public CategoryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcategory_item, parent, false);
        return new CategoryViewHolder(view);
    }

    private void startCategoryActivity(int categoryId, String categoryName) {
        // The category id is passed as a string extra together with the name, and
        // FLAG_ACTIVITY_NEW_TASK is set on the intent.
        Intent intent = new Intent(activity, CategoryActivity.class);
        intent.putExtra("id_category", String.valueOf(categoryId));
        intent.putExtra("name", categoryName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void onCategoryClick(Category category, View clickedView) {
        startCategoryActivity(category.id_category, category.name);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        ImageView imageView, separator;
        ConstraintLayout container;

        CategoryViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.subCategoryItemTextView);
            imageView = itemView.findViewById(R.id.subCategoryItemImageView);
            container = itemView.findViewById(R.id.subCategoryItemContainer);
            separator = itemView.findViewById(R.id.subCategoryItemSeparator);
        }
    }
}
