/*
 * Shows each category as a tappable chip in a RecyclerView, and tapping a chip opens that
 * category's page. The framework calls onCreateViewHolder and onBindViewHolder, which hand off to
 * the typed createHolder and bindViewHolder and cast the generic holder to CategoryViewHolder.
 * Every chip uses the colours and line count given to the constructor, and the arrow part of the
 * shared tag layout is always hidden.
 */
package ir.torravel.prestashop.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.CategoryCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CategoryTagAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private ArrayList<CategoryCore.Category> categories;
    private int textColor;
    private int backgroundColor;
    /**
     * Passed to setMinLines on every bound chip, so all chips in the list reserve the same height;
     * it is always between 1 and 5.
     */
    private int minLines;

    public CategoryTagAdapter(Activity activity, ArrayList<CategoryCore.Category> categories, int backgroundColor, int textColor, int lines) {
        this.activity = activity;
        this.categories = categories;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        // 1 to 4 lines get one extra line, anything else falls back to a single line
        if(lines > 0 && lines < 5) {
            // For example, lines = 2 stores 3, while lines = 0 or lines = 7 store 1.
            this.minLines = lines+1;
        } else {
            this.minLines = 1;
        }
    }

    /**
     * The clicked view is not used; only the category's id and name are passed on for navigation.
     */
    private void openCategory(final CategoryCore.Category category, View v) {
        ToolsCore.gotoCategoryPage(activity, category.id_category, category.name);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView contentText;
        TextView arrowText;
        LinearLayout background;

        /**
         * Looks up the three views once here so that binding a recycled holder does not search the
         * layout again.
         */
        CategoryViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            contentText = itemView.findViewById(R.id.tagItemContent);
            arrowText = itemView.findViewById(R.id.tagItemArrow);
            background = itemView.findViewById(R.id.tagItemBackground);
        }
    }

    @Override
    public int getItemCount() {
        // The list is kept by reference, so changes made to it elsewhere are counted here only
        // after the adapter is notified.
        return categories.size();
    }

    public CategoryViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with attachToRoot false because the RecyclerView adds the item view itself.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tag_item, viewGroup, false);
        return new CategoryViewHolder(view);
    }

    public void bindViewHolder(CategoryViewHolder viewHolder, final int i) {
        final CategoryCore.Category category = categories.get(i);
        // Hidden on every bind, so a recycled holder never shows the arrow.
        viewHolder.arrowText.setVisibility(View.GONE);
        viewHolder.contentText.setText(category.name);
        viewHolder.contentText.setTextColor(textColor);
        viewHolder.contentText.setMinLines(minLines);
        viewHolder.background.setBackgroundColor(backgroundColor);
        // The lambda captures this bind's category, so a rebind replaces the listener with one for
        // the new item.
        viewHolder.root.setOnClickListener(v -> openCategory(category, v));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
