/*
 * Shows a filter screen for the layered filter block placed in the static filterBlock field, then
 * returns the user's choices to the caller as JSON. onCreate closes at once if no block was set;
 * otherwise it builds a tabs list and a panels area, and loadFilters turns each usable filter into
 * a seek-bar panel, a pair of text inputs, a list of ranges or a list of values. Each builder
 * appends the filter to visibleFilters and its view to filterViews in the same step, so the two
 * lists stay index-aligned for CategoryFilterAdapter. The apply button reads the state back from
 * each filter's panel or adapter and encodes it, while the clear button returns an empty string.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.RangeSeekBar;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.Modules.Blocklayered;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.CategoryFilterAdapter;
import ir.torravel.prestashop.adapters.FilterValuesAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CategoryFiltersActivity extends BaseWebActivity {



    ///////////////////////////////////////////////////////// variables


    static Blocklayered.FilterBlock filterBlock; // input

    /**
     * Filters that got a tab, in display order; index i here matches index i in filterViews.
     */
    ArrayList<Blocklayered.Filter> visibleFilters;
    private ArrayList<View> filterViews;

    private RecyclerView tabsContainer;
    private LinearLayout panelsContainer;



    //////////////////////////////////////////////////////////// methods


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // filterBlock must be set before the activity starts; without it there is nothing to show,
        // so the screen closes before any layout is inflated.
        if(filterBlock == null) {
            finish();
            return;
        }

        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_category_filters);
        HomeLayoutRenderer.setupToolbar(this, Tr.trans("Filters"));

        setupViews();

        // A failure while building panels is shown to the user as an error instead of crashing the
        // screen, leaving whatever tabs were already built.
        try {
            loadFilters();
        } catch(Exception ex) {
            ArrayList<String> errs = new ArrayList<>();
            errs.add(ex.getMessage());
            ToolsCore.displayErrors(this, errs);
        }
    }


    private void setupViews() {

        int tabsWidth;
        // The configured tabs width is a percentage; anything outside 1–99 falls back to 40, e.g.
        // 0 or 120 gives tabs 40 and panels 60.
        if(G.getConfiguration().category_filters_tabs_width < 1 ||
           G.getConfiguration().category_filters_tabs_width > 99) {
            tabsWidth = 40;
        } else {
            tabsWidth = G.getConfiguration().category_filters_tabs_width;
        }

        // Split the width between tabs and panels by weight (percent).
        LinearLayout.LayoutParams tabsWrapLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, tabsWidth);
        // Both containers have width 0 and weights summing to 100, so LinearLayout splits the row
        // by weight: a setting of 30 gives tabs 30% and panels 70%.
        LinearLayout.LayoutParams panelsWrapLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - tabsWidth);

        tabsContainer = findViewById(R.id.activityCategoryFiltersTabsContainer);
        tabsContainer.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_bg));
        tabsContainer.setLayoutParams(tabsWrapLP);

        panelsContainer = findViewById(R.id.activityCategoryFiltersPanelsContainer);
        panelsContainer.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_bg));
        panelsContainer.setLayoutParams(panelsWrapLP);


        CustomButton advanceButton = findViewById(R.id.toolbarButton1);
        advanceButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        advanceButton.setOnClickListener(this::onApplyClicked);
        advanceButton.setVisibility(View.VISIBLE);

        CustomButton cancelButton = findViewById(R.id.toolbarButton2);
        cancelButton.setTexts(null, "\uf12d");
        cancelButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this::onClearClicked);
    }

    private void loadFilters() {

        // Nothing to build when the block has no filter list; the tabs list then gets no adapter.
        if(filterBlock == null || filterBlock.filters == null) return;

        visibleFilters = new ArrayList<>();
        RecyclerView.Adapter adapter;

        filterViews = new ArrayList<>();
        ArrayList<Blocklayered.Filter> filters = filterBlock.filters;
        // The block's flags use 1 for true; any other value counts as false.
        boolean hide0values = filterBlock.hide_0_values == 1;
        boolean showQties = filterBlock.show_qties == 1;


        // Create views
        for(int i = 0; i < filters.size(); i++) {
            Blocklayered.Filter filter = filters.get(i);
            // Filters without values get no tab and no panel.
            if(filter == null || filter.values == null || filter.values.size() == 0)
                continue;

            // A slider field that is non-empty and not "false" marks a range filter, and
            // filter_type picks its form: 0 seek bar, 1 text inputs, 2 list of ranges; any other
            // type gets no tab. Filters without a slider get a list of their values.
            if(!ToolsCore.isNullOrEmpty(filter.slider) && !filter.slider.equals("false")) {

                if(filter.filter_type == 0) {

                    filter.panel = createSliderPanel(filter);
                    continue;

                } else if(filter.filter_type == 1) {

                    filter.panel = createInputPanel(filter);
                    continue;

                } else if(filter.filter_type == 2)
                    adapter = createRangeValueAdapter(filter);
                else continue;

            } else
                adapter = createValueAdapter(filter, showQties, hide0values);
            // The adapter is kept on the filter so finishWithSelection can ask which rows are
            // checked; it is null when no value survived, and in that case no tab was added.
            filter.adapter = adapter;
        }


        // The adapter receives both aligned lists and the container in which the panels are
        // placed.
        CategoryFilterAdapter categoryFilterAdapter =
                new CategoryFilterAdapter(visibleFilters, filterViews, panelsContainer);

        tabsContainer.setAdapter(categoryFilterAdapter);

        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        tabsContainer.setLayoutManager(manager);
    }


    // Builds a list of the filter's values
    private RecyclerView.Adapter createValueAdapter(Blocklayered.Filter filter, boolean showQties, boolean hide0values) {

        ArrayList<Blocklayered.FilterValue> values = new ArrayList<>();
        // values_order gives the display order; keys absent from the values map are skipped.
        // position is the index in the shown list, which finishWithSelection later passes to
        // isChecked: with order a, b, c and b hidden for a zero count, a gets 0 and c gets 1.
        for(int i = 0; i < filter.values_order.size(); i++) {
            String key = filter.values_order.get(i);
            Blocklayered.FilterValue value = filter.values.get(key);
            if(value != null) {
                // Skip 0 quantities
                if(!(hide0values && value.nbr < 1)) {
                    value.position = values.size();
                    values.add(value);
                }
            }
        }
        // An empty list yields no tab and a null adapter.
        if(values.size() == 0) return null;

        FilterValuesAdapter adapter = new FilterValuesAdapter
                (this, filter, values, showQties);

        RecyclerView rv = new RecyclerView(this);
        rv.setHasFixedSize(true);
        rv.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(layoutManager);

        visibleFilters.add(filter);
        filterViews.add(rv);

        return adapter;
    }


    // Builds one entry per range of values
    private RecyclerView.Adapter createRangeValueAdapter(Blocklayered.Filter filter) {

        ArrayList<Blocklayered.FilterValue> values = new ArrayList<>();
        // One row per from/to pair in list_of_values; the current selection is read from the
        // values stored under keys "0" and "1".
        for(ArrayList<Integer> pair: filter.list_of_values) {
            Blocklayered.FilterValue value = filter.newFilterValue();

            value.checked = "false";
            if(filter.values.containsKey("0") && filter.values.containsKey("1")) {
                Blocklayered.FilterValue from = filter.values.get("0");
                Blocklayered.FilterValue to = filter.values.get("1");
                if(from != null && to != null) {
                    // A row starts checked only when the stored from and to both match its pair.
                    value.checked = (from.value == pair.get(0) && to.value == pair.get(1)) ? "true" : "false";
                }
            }

            // The pair spanning the whole min..max range is labelled as no filter; any other pair
            // reads like "From 10 kg To 50 kg" with unit "kg", since %5$s places the unit after
            // each bound.
            value.name = (String.valueOf(pair.get(0)).equals(filter.min) &&
                          String.valueOf(pair.get(1)).equals(filter.max)) ?

                        Tr.trans("No filters") :
                        String.format("%1$s %2$s %5$s %3$s %4$s %5$s",
                                Tr.trans("From"), pair.get(0),
                                Tr.trans("To"), pair.get(1),
                                filter.unit);

            // position equals the pair's index in list_of_values, which is what
            // finishWithSelection passes to isChecked when it scans the pairs.
            value.position = values.size();
            values.add(value);
        }
        if(values.size() == 0) return null;

        FilterValuesAdapter adapter = new FilterValuesAdapter
                (this, filter, values, false);

        RecyclerView rv = new RecyclerView(this);
        rv.setHasFixedSize(true);
        rv.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(layoutManager);

        visibleFilters.add(filter);
        filterViews.add(rv);

        return adapter;
    }


    private View createSliderPanel(Blocklayered.Filter filter) {

        View content = getLayoutInflater().inflate(R.layout.category_filters_range, panelsContainer, false);
        RangeSeekBar rangeSeekBar = content.findViewById(R.id.categoryFiltersRangeSeekBar);

        rangeSeekBar.setMinLabel(String.format("%s %s", filter.min, filter.unit));
        rangeSeekBar.setMaxLabel(String.format("%s %s", filter.max, filter.unit));
        rangeSeekBar.setTextAboveThumbsColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        rangeSeekBar.setTypeface(HomeLayoutRenderer.loadTypeface(this));

        // Adjust the width of the seekbar
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> syncSliderWidth(rangeSeekBar, content));

        // If min or max does not parse as a number it stays 0, and a step of 0 or less becomes 1,
        // so the seek bar always gets a positive step.
        float minValue = 0, maxValue = 0;
        try {minValue = Float.parseFloat(filter.min);} catch(Exception ex) {}
        try {maxValue = Float.parseFloat(filter.max);} catch(Exception ex) {}
        rangeSeekBar.setRangeValues(minValue, maxValue, (filter.step > 0) ? filter.step : 1);

        if(filter.values.containsKey("0") && filter.values.containsKey("1")) {
            Blocklayered.FilterValue from = filter.values.get("0");
            Blocklayered.FilterValue to = filter.values.get("1");
            if(from != null && to != null) {
                // The stored range is preselected only when it differs from the full bounds; the
                // check compares text forms, so it relies on both sides being written the same
                // way.
                if(!String.valueOf(from.value).equals(filter.min) ||
                   !String.valueOf(to.value).equals(filter.max)) {

                    try {minValue = from.value;} catch(Exception ex) {}
                    try {maxValue = to.value;} catch(Exception ex) {}
                    rangeSeekBar.setSelectedMinValue(minValue);
                    rangeSeekBar.setSelectedMaxValue(maxValue);
                }
            }
        }


        visibleFilters.add(filter);
        filterViews.add(content);

        return content;
    }

    /**
     * Runs on each global layout pass of the panel and sets the seek bar's width from the panel's
     * height minus its side margins: height 600 with margins 16 and 16 gives 568.
     */
    private static void syncSliderWidth(RangeSeekBar rangeSeekBar, View panel) {
        // set width by parent height than parent width
        ConstraintLayout.LayoutParams ml =
                (ConstraintLayout.LayoutParams)rangeSeekBar.getLayoutParams();

        // minus the horizontal margins
        ml.width = panel.getHeight() - ml.leftMargin - ml.rightMargin;
        rangeSeekBar.setLayoutParams(ml);
    }

    /**
     * The two text boxes are left empty unless a range other than the full bounds is stored; empty
     * boxes fall back to min and max when the result is built.
     */
    private View createInputPanel(Blocklayered.Filter filter) {

        View content = getLayoutInflater().inflate(R.layout.category_filters_input_areas, panelsContainer, false);

        TextView fromLabel = content.findViewById(R.id.categoryFiltersInputAreasLabelFrom);
        TextView fromUnit = content.findViewById(R.id.categoryFiltersInputAreasLabelFromUnit);
        TextView toLabel = content.findViewById(R.id.categoryFiltersInputAreasLabelTo);
        TextView toUnit = content.findViewById(R.id.categoryFiltersInputAreasLabelToUnit);

        fromLabel.setText(Tr.trans("From"));
        fromUnit.setText(filter.unit);
        toLabel.setText(Tr.trans("To"));
        toUnit.setText(filter.unit);

        fromLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        fromUnit.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        toLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));
        toUnit.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.category_filters_highlight_fg));

        if(filter.values.containsKey("0") && filter.values.containsKey("1")) {
            Blocklayered.FilterValue from = filter.values.get("0");
            Blocklayered.FilterValue to = filter.values.get("1");
            if(from != null && to != null) {
                if(!String.valueOf(from.value).equals(filter.min) ||
                   !String.valueOf(to.value).equals(filter.max)) {

                    EditText fromEdit = content.findViewById(R.id.categoryFiltersInputAreasTextBoxFrom);
                    EditText toEdit = content.findViewById(R.id.categoryFiltersInputAreasTextBoxTo);

                    fromEdit.setText(String.valueOf(from.value));
                    toEdit.setText(String.valueOf(to.value));
                }
            }
        }


        visibleFilters.add(filter);
        filterViews.add(content);

        return content;
    }


    private void onClearClicked(View view) {
        finishWithoutFilters();
    }

    private void onApplyClicked(View view) {
        finishWithSelection();
    }


    /**
     * An empty string under jsonSelectedFilters tells the caller to drop all filters.
     */
    private void finishWithoutFilters() {
        Intent intent = new Intent();
        intent.putExtra("jsonSelectedFilters", "");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Walks every filter with the same skip rules as loadFilters and builds a map from type_lite
     * to an inner map of string keys to string values, then encodes it as JSON.
     */
    private void finishWithSelection() {

        HashMap selectedFilters = new HashMap<String, Object>();

        boolean hide0values = filterBlock.hide_0_values == 1;

        for (Blocklayered.Filter filter: filterBlock.filters) {

            if(filter == null || filter.values == null || filter.values.size() == 0)
                continue;

            if(!ToolsCore.isNullOrEmpty(filter.slider) && !filter.slider.equals("false")) {

                // Handle sliders
                float from = 0, to = 0;
                boolean isDefault = true;

                if(filter.filter_type == 0) {

                    if (filter.values == null) continue;

                    // The seek bar is read as the first child of the panel's root view.
                    RangeSeekBar rangeSeekBar = (RangeSeekBar)((ViewGroup)filter.panel).getChildAt(0);

                    from = rangeSeekBar.getSelectedMinValue();
                    to = rangeSeekBar.getSelectedMaxValue();
                    float curFrom = rangeSeekBar.getAbsoluteMinValue();
                    float curTo = rangeSeekBar.getAbsoluteMaxValue();
                    // The whole range is selected, so the filter is skipped
                    if(from == curFrom && to == curTo)
                        continue;
                    isDefault = false;


                } else if(filter.filter_type == 1) {

                    if (filter.values == null) continue;

                    View content = (View)filter.panel;
                    EditText fromEdit = content.findViewById(R.id.categoryFiltersInputAreasTextBoxFrom);
                    EditText toEdit = content.findViewById(R.id.categoryFiltersInputAreasTextBoxTo);

                    String sFrom = fromEdit.getText().toString();
                    String sTo = toEdit.getText().toString();

                    // Empty or non-numeric text falls back to the filter's min, and likewise to
                    // max for the second box.
                    try {
                        from = Float.parseFloat(sFrom);
                    } catch(Exception ex) {
                        from = Float.parseFloat(filter.min);
                    }
                    try {
                        to = Float.parseFloat(sTo);
                    } catch(Exception ex) {
                        to = Float.parseFloat(filter.max);
                    }
                    // Text-input filters are always sent, even when both boxes were left empty and
                    // fell back to the full range.
                    isDefault = false;

                } else {

                    // Find the checked range.
                    isDefault = true;
                    // Index v into list_of_values lines up with the row positions set in
                    // createRangeValueAdapter; the first checked row wins.
                    for(int v = 0; v < filter.list_of_values.size(); v++) {
                        if(((FilterValuesAdapter)filter.adapter).isChecked(v)) {
                            ArrayList<Integer> checkedPair = filter.list_of_values.get(v);
                            from = checkedPair.get(0);
                            to = checkedPair.get(1);
                            isDefault = false;
                            break;
                        }
                    }

                }

                // A range filter with no checked row is sent with its full min..max bounds.
                if(isDefault) {
                    from = Float.parseFloat(filter.min);
                    to = Float.parseFloat(filter.max);
                }
                // Every range filter stores its bounds under "0" and "1" as float text, so from 10
                // becomes "10.0".
                if(!selectedFilters.containsKey(filter.type_lite))
                    selectedFilters.put(filter.type_lite, new HashMap<String, String>());

                HashMap<String, String> hashMap = (HashMap<String, String>)selectedFilters.get(filter.type_lite);
                if(hashMap == null) continue;

                hashMap.put("0", String.valueOf(from));
                hashMap.put("1", String.valueOf(to));


            } else {

                for(Map.Entry<String, Blocklayered.FilterValue> pair: filter.values.entrySet()) {

                    String key = pair.getKey();
                    Blocklayered.FilterValue value = pair.getValue();

                    // isZero is true unless the value was hidden for a zero count, matching the
                    // skip in createValueAdapter, so only shown rows are looked up by position.
                    boolean isZero = !(value.nbr < 1 && hide0values);

                    // Only checked values count; a "-" key counts only for type 0 filters
                    boolean isChecked = isZero &&
                            (filter.filter_type == 0 || !key.equals("-")) &&
                            ((FilterValuesAdapter) filter.adapter).isChecked(value.position);

                    if (!isChecked) continue;
                    if (!selectedFilters.containsKey(filter.type_lite))
                        selectedFilters.put(filter.type_lite, new HashMap<String, String>());

                    HashMap<String, String> hashMap = (HashMap<String, String>) selectedFilters.get(filter.type_lite);
                    if (hashMap == null) continue;

                    String putKey;
                    // type_lite decides the inner key. quantity and the default types use a
                    // running index with the value key as value; quantity also strips "-" from it.
                    // id_feature and id_attribute_group map the key to id_key joined by "_". E.g.
                    // checked manufacturers "3" and "7" give {"0":"3","1":"7"}, and feature key
                    // "5" with id_key "2" gives {"5":"2_5"}.
                    switch (filter.type_lite) {
                        case "quantity":
                            putKey = String.valueOf(hashMap.size());
                            key = key.replace("-", "");
                            break;

                        case "id_feature":
                        case "id_attribute_group":
                            hashMap.put(key, filter.id_key + "_" + key);
                            continue;

                        case "category":
                        case "manufacturer":
                        case "condition":
                        default:
                            putKey = String.valueOf(hashMap.size());
                            break;
                    }

                    hashMap.put(putKey, key);
                }
            }
        }

        // The map is handed back under jsonSelectedFilters with RESULT_OK, the same extra the
        // clear button sets to empty.
        String jsonTxt = ToolsCore.jsonEncode(selectedFilters);
        Intent intent = new Intent();
        intent.putExtra("jsonSelectedFilters", jsonTxt);
        setResult(RESULT_OK, intent);
        finish();
    }


}
