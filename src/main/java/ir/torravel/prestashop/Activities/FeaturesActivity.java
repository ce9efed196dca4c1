/*
 * Builds a product feature table on screen from the static featureGroups list, which must be set
 * before the activity starts; onCreate finishes at once if it is null. After the layout is set,
 * drawing is deferred to a runnable posted on the container. In that runnable each non-empty group
 * becomes a header, a horizontal separator and one row per feature. Each row splits its width
 * between a name cell and a stacked column of value cells by a weight ratio. Colors come from the
 * global configuration and text direction from the localization.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.FeatureCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class FeaturesActivity extends BaseWebActivity {
    /**
     * Padding in pixels for every value cell, converted from 8dp once when the class is loaded.
     */
    private static final int cellPadding = ToolsCore.dpToPx(8);
    /**
     * Static, so the groups are handed over without going through the intent; read only in
     * onCreate and addAllGroups.
     */
    static ArrayList<FeatureCore.FeatureGroup> featureGroups;
    Typeface iconTypeface;
    Typeface textTypeface;
    LinearLayout featuresContainer;

    /**
     * Inflates one feature row and appends it to featuresContainer. name_ratio and 100 -
     * name_ratio are layout weights over a zero width, so a ratio of 35 gives the name cell 35% of
     * the row and the values column 65%.
     */
    private void addFeatureRow(FeatureCore.Feature feature, int name_ratio) {
        View view = getLayoutInflater().inflate(R.layout.feature, featuresContainer, false);

        LinearLayout.LayoutParams name_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, name_ratio);
        LinearLayout.LayoutParams values_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - name_ratio);
        // Each value cell has height 0 and weight 1, so several values share the row height
        // equally, e.g. three values each take a third.
        LinearLayout.LayoutParams value_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);

        TextView nameLabel = view.findViewById(R.id.featureLabelName);
        nameLabel.setLayoutParams(name_params);
        nameLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_name_fg));
        nameLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_name_bg));
        nameLabel.setText(feature.name);
        // Only RTL is set explicitly; in LTR the name label keeps its inherited text direction.
        if (G.getLocalization().is_rtl == 1) {
            nameLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        LinearLayout valuesContainer = view.findViewById(R.id.featureValuesContainer);
        valuesContainer.setLayoutParams(values_params);

        for (FeatureCore.FeatureValue value : feature.values) {
            TextView valueLabel = new TextView(this);
            valueLabel.setGravity(Gravity.CENTER_VERTICAL);

            valueLabel.setLayoutParams(value_params);
            valueLabel.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
            // value_type picks the cell style: -1 and 1 show a glyph from the icon font with their
            // own color pair, and any other value shows value.value in the text typeface with the
            // normal colors.
            switch (value.value_type) {
                case -1:
                    // No
                    valueLabel.setTypeface(iconTypeface);
                    valueLabel.setText("\uE80D");
                    valueLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_no_fg));
                    valueLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_no_bg));
                    // Icon cells set the direction in both branches, while normal text cells leave
                    // it unset.
                    if (G.getLocalization().is_rtl == 1) {
                        valueLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
                    } else {
                        valueLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                    break;
                case 1:
                    // Yes
                    valueLabel.setTypeface(iconTypeface);
                    valueLabel.setText("\uE804");
                    valueLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_yes_fg));
                    valueLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_yes_bg));
                    if (G.getLocalization().is_rtl == 1) {
                        valueLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
                    } else {
                        valueLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                    break;
                default:
                    // Normal Text
                    valueLabel.setTypeface(textTypeface);
                    valueLabel.setText(value.value);
                    valueLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_normal_fg));
                    valueLabel.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_value_normal_bg));
                    break;
            }
            // Values are added in list order, so the first value is the top cell of the column.
            valuesContainer.addView(valueLabel);
        }

        ImageView vertical_separator = view.findViewById(R.id.feature_separator);
        vertical_separator.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_separator));
        featuresContainer.addView(view);
    }

    /**
     * Appends the group header, then a separator, then every feature row, all directly into
     * featuresContainer in that order.
     */
    private void addGroup(FeatureCore.FeatureGroup group) {
        TextView groupHeader = createGroupHeader(group);
        featuresContainer.addView(groupHeader);

        View h_separator = getLayoutInflater().inflate(R.layout.separator_h, featuresContainer, false);
        h_separator.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_separator));
        featuresContainer.addView(h_separator);

        int name_ratio = G.getConfiguration().feature_name_width;
        // Ratios outside 1..99 would leave one side with zero or negative weight, so they fall
        // back to 35; a configured 0 or 120 both become 35.
        if (name_ratio < 1 || name_ratio > 99) name_ratio = 35;
        for (FeatureCore.Feature feature : group.features) {
            addFeatureRow(feature, name_ratio);
        }
    }

    private void setTitleFromIntent() {
        Intent intent = getIntent();
        // With no intent the toolbar setup is skipped entirely.
        if (intent == null) return;
        String title = intent.getStringExtra("title");
        HomeLayoutRenderer.setupToolbar(this, title);
    }

    private void setupFeaturesContainer() {
        featuresContainer = findViewById(R.id.featuresContainer);
        // The rows are added after onCreate returns, when the container processes the posted
        // runnable.
        featuresContainer.post(() -> addAllGroups());
    }

    private void addAllGroups() {
        for (FeatureCore.FeatureGroup group : featureGroups) {
            // Groups with a null or empty feature list are skipped, so they get neither a header
            // nor a separator.
            if (group.features == null || group.features.size() == 0) {
                continue;
            }
            addGroup(group);
        }
    }

    TextView createGroupHeader(FeatureCore.FeatureGroup group) {
        // The header is always inflated and returned; when hide_group_name is 1 it is still added
        // but stays GONE and takes no space.
        TextView groupHeader = (TextView) getLayoutInflater().inflate(R.layout.feature_group, featuresContainer, false);

        if (group.hide_group_name == 1) {
            groupHeader.setVisibility(View.GONE);
        } else {
            groupHeader.setText(group.name);
            groupHeader.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_group_fg));
            groupHeader.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_group_bg));
            if (G.getLocalization().is_rtl == 1) {
                groupHeader.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
        return groupHeader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.activity_features);

        // The content view is already set here, but with no groups there is nothing to draw, so
        // the activity closes.
        if (FeaturesActivity.featureGroups == null) {
            finish();
            return;
        }
        // Both typefaces are loaded before the posted runnable runs addFeatureRow, which applies
        // them to value cells.
        iconTypeface = ResourcesCompat.getFont(this, R.font.fontello);
        textTypeface = HomeLayoutRenderer.loadTypeface(this);

        setTitleFromIntent();
        setupFeaturesContainer();
    }
}
