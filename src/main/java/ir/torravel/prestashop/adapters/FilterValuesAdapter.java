/*
 * Shows the selectable values of one filter as checkbox rows and keeps their checked state in a
 * boolean array parallel to the values list. The constructor seeds that array from each value's
 * checked flag, row clicks toggle it, and callers read the result through isChecked. Filters whose
 * filter_type is not 0 allow at most one checked value; type 0 allows any number.
 */
package ir.torravel.prestashop.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Blocklayered;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class FilterValuesAdapter extends RecyclerView.Adapter<FilterValuesAdapter.ValueViewHolder> {

    private final Context context;
    private final ArrayList<Blocklayered.FilterValue> values;
    private final boolean showQties;
    private final boolean singleChoice;
    /**
     * Sized once from the values list at construction; a position indexes both this array and
     * values.
     */
    private final boolean[] checked;

    public FilterValuesAdapter(Context context, Blocklayered.Filter filter, ArrayList<Blocklayered.FilterValue> values, boolean showQties) {
        this.context = context;
        this.values = values;
        this.showQties = showQties;
        this.singleChoice = filter.filter_type != 0;
        this.checked = new boolean[values.size()];
        boolean found = false;
        for (int i = 0; i < values.size(); i++) {
            // Only the exact string "true" counts as checked. In single-choice mode the first such
            // value wins, so flags true, false, true give checked indexes 0 and 2 for filter_type
            // 0 but only index 0 otherwise.
            if ("true".equals(values.get(i).checked) && !(singleChoice && found)) {
                checked[i] = true;
                found = true;
            }
        }
    }

    public boolean isChecked(int position) {
        // Positions outside the array report false instead of throwing.
        return position >= 0 && position < checked.length && checked[position];
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @NonNull
    @Override
    public ValueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.filter_value_item, parent, false);
        return new ValueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ValueViewHolder holder, int position) {
        Blocklayered.FilterValue value = values.get(position);
        // Every row uses the highlight foreground colour for both its name and quantity labels.
        int textColor = ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg);
        holder.nameLabel.setText(value.name);
        holder.nameLabel.setTextColor(textColor);
        if (showQties) {
            // A value with nbr 12 shows as (12).
            holder.quantityLabel.setText(String.format("(%s)", value.nbr));
            holder.quantityLabel.setTextColor(textColor);
            holder.quantityLabel.setVisibility(View.VISIBLE);
        } else
            holder.quantityLabel.setVisibility(View.GONE);
        // The checkbox state comes from the array rather than the value's checked field, so
        // toggles survive row recycling.
        holder.checkBox.setChecked(checked[position]);
        holder.itemView.setOnClickListener(v -> onValueClick(holder, v));
    }

    private void onValueClick(ValueViewHolder holder, View clickedView) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
            return;
        // The new state is read before single-choice clearing, so clicking the only checked value
        // leaves nothing checked, while clicking another value moves the check to it.
        boolean newState = !checked[position];
        if (singleChoice)
            for (int i = 0; i < checked.length; i++)
                checked[i] = false;
        checked[position] = newState;
        notifyDataSetChanged();
    }

    class ValueViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        TextView nameLabel, quantityLabel;

        ValueViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.filterValueItemCheckBox);
            nameLabel = itemView.findViewById(R.id.filterValueItemLabelName);
            quantityLabel = itemView.findViewById(R.id.filterValueItemLabelQuantity);
        }
    }
}
