/*
 * Lists filter names as a selectable column and shows the settings panel of the selected filter in
 * a separate container. filterViews holds one prepared panel per filter, matched to filters by
 * index. Selecting a row records selectedPosition, moves that panel into panelsContainer, and
 * rebinds every row so only the selected name gets the highlight colours from the app
 * configuration. The first panel is shown as soon as the adapter is built.
 */
package ir.torravel.prestashop.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Blocklayered;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class CategoryFilterAdapter extends RecyclerView.Adapter<CategoryFilterAdapter.FilterViewHolder> {

    private final ArrayList<Blocklayered.Filter> filters;
    private final ArrayList<View> filterViews;
    private final LinearLayout panelsContainer;
    /**
     * -1 means no filter is selected, which leaves every row in normal colours; it stays -1 when
     * filterViews is empty.
     */
    private int selectedPosition = -1;

    public CategoryFilterAdapter(ArrayList<Blocklayered.Filter> filters, ArrayList<View> filterViews, LinearLayout panelsContainer) {
        this.filters = filters;
        this.filterViews = filterViews;
        this.panelsContainer = panelsContainer;
        if (filterViews.size() > 0)
            showPanel(0);
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_filter_item, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        Blocklayered.Filter filter = filters.get(position);
        holder.nameLabel.setText(filter.name);
        if (position == selectedPosition) {
            holder.nameLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_bg));
            holder.nameLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        } else {
            holder.nameLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_bg));
            holder.nameLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_fg));
        }
        holder.itemView.setOnClickListener(v -> onFilterClick(holder, v));
    }

    private void onFilterClick(FilterViewHolder holder, View clickedView) {
        int position = holder.getAdapterPosition();
        // Ignores clicks on rows with no matching panel, for example the fourth filter when only
        // three panels exist, as well as holders no longer attached to a position.
        if (position == RecyclerView.NO_POSITION || position >= filterViews.size())
            return;
        showPanel(position);
        // Rebinds all rows so the old selection loses its highlight and the new one gains it.
        notifyDataSetChanged();
    }

    private void showPanel(int position) {
        selectedPosition = position;
        View panel = filterViews.get(position);
        // Clears the previously shown panel first, so only one panel is ever in the container.
        panelsContainer.removeAllViews();
        // A view can have only one parent and addView throws IllegalStateException otherwise, so
        // the panel is detached from wherever it still sits.
        if (panel.getParent() != null)
            ((ViewGroup) panel.getParent()).removeView(panel);
        panelsContainer.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;

        FilterViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.categoryFilterItemLabel);
        }
    }
}
