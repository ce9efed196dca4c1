/*
 * Adapter that shows one product attribute's values either as circular swatches or as framed text
 * boxes, with one selected index. Each value is a ResponseStatus: message is used as the fill
 * color, link as an image url and title as the label text. The first value whose hasError is true
 * starts selected, otherwise index 0. A tap selects the value and then asks the activity to
 * findSelectedCombination.
 */
package ir.torravel.prestashop.adapters;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.Classes.ResponseStatus;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class AttributeAdapter extends RecyclerView.Adapter {
    private ProductPageActivity activity;
    private ArrayList<ResponseStatus> values;
    private boolean circle;
    /**
     * Stays 0 when no value is flagged. With an empty list, getSelectedValue returns null.
     */
    private int selectedPosition = 0;

    public AttributeAdapter(ProductPageActivity activity, ArrayList<ResponseStatus> values, boolean circle) {
        this.activity = activity;
        this.values = values;
        this.circle = circle;
        // The first flagged value wins, so flags of [false, true, true] select index 1.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).hasError) {
                selectedPosition = i;
                break;
            }
        }
    }

    /**
     * The selection is updated before the activity looks up the combination, so the activity reads
     * the new value.
     */
    private void onValueClick(int position, View v) {
        selectValue(position);
        activity.findSelectedCombination(false, true);
    }

    /**
     * No range check here. notifyDataSetChanged rebinds every row, so both the old and the new
     * frame redraw.
     */
    public void selectValue(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Returns null for an index outside the list.
     */
    public ResponseStatus getSelectedValue() {
        if (selectedPosition < 0 || selectedPosition >= values.size())
            return null;
        return values.get(selectedPosition);
    }

    class AttributeViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView colorImage;
        TextView nameLabel;

        AttributeViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            colorImage = itemView.findViewById(R.id.attributeValueImage);
            nameLabel = itemView.findViewById(R.id.attributeValueName);
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Not an override; onCreateViewHolder calls it.
     */
    public AttributeViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.attribute_value, viewGroup, false);
        return new AttributeViewHolder(view);
    }

    /**
     * The selected row gets a 2dp stroke in the primary color and the others a 1dp light gray
     * stroke. Circle mode hides the name, fills an oval with the message color when present, and
     * loads the link image or clears it so a recycled view drops its old picture. Box mode shows
     * the title with rounded 3dp corners.
     */
    public void bindViewHolder(AttributeViewHolder viewHolder, final int i) {
        final ResponseStatus value = values.get(i);
        boolean selected = i == selectedPosition;
        int strokeColor = selected ? ToolsCore.fromHtml(G.getConfiguration().colors.primary) : Color.LTGRAY;

        GradientDrawable frame = new GradientDrawable();
        frame.setShape(circle ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        frame.setStroke(ToolsCore.dpToPx(selected ? 2 : 1), strokeColor);

        if (circle) {
            viewHolder.nameLabel.setVisibility(View.GONE);
            viewHolder.colorImage.setVisibility(View.VISIBLE);
            GradientDrawable fill = new GradientDrawable();
            fill.setShape(GradientDrawable.OVAL);
            if (!ToolsCore.isNullOrEmpty(value.message))
                fill.setColor(ToolsCore.fromHtml(value.message));
            viewHolder.colorImage.setBackground(fill);
            if (!ToolsCore.isNullOrEmpty(value.link))
                ImageLoader.load(activity, value.link, viewHolder.colorImage);
            else
                viewHolder.colorImage.setImageDrawable(null);
        } else {
            viewHolder.colorImage.setVisibility(View.GONE);
            viewHolder.nameLabel.setVisibility(View.VISIBLE);
            HomeLayoutRenderer.setTextAndStyle(viewHolder.nameLabel, value.title);
            viewHolder.nameLabel.setTypeface(HomeLayoutRenderer.loadTypeface(activity));
            frame.setCornerRadius(ToolsCore.dpToPx(3));
        }
        viewHolder.root.setBackground(frame);
        // Captures the index bound here, so taps select this position.
        viewHolder.root.setOnClickListener(v -> onValueClick(i, v));
    }

    /**
     * Every holder comes from createHolder, so the cast holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AttributeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
