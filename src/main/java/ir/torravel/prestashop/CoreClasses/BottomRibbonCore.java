/*
 * Builds a bottom navigation ribbon of up to four buttons. Its settings are cached in a static
 * field and stored as JSON under the "ribbon" preference key. setSettings updates both the cache
 * and the stored copy. getSettings loads the stored copy lazily on first use. initBottomRibbon
 * hides the ribbon unless the current page is listed, then sizes it, styles each button and wires
 * it to one of four navigation actions.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.SearchActivity;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomRibbonCore {
    /**
     * Computed once when the class loads; it is the extra height the ribbon gets beyond its
     * buttons.
     */
    private static final int fiveDp = ToolsCore.dpToPx(5);
    private static BottomRibbonSettings settings = null;

    /**
     * Replaces the cached settings and persists them, so later getSettings calls return this
     * object without reading preferences.
     */
    public static void setSettings(BottomRibbonSettings settings) {
        BottomRibbonCore.settings = settings;

        HashMap<String, String> map = new HashMap<>();
        map.put("ribbon", ToolsCore.jsonEncode(settings));
        G.saveToPreferences(map);
    }

    /**
     * Reads preferences only while the cache is null, so a decode that yields null is retried on
     * the next call.
     */
    private static BottomRibbonSettings getSettings() {
        if (settings == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(G.getContext());
            String str = sharedPrefs.getString("ribbon", null);
            settings = ToolsCore.jsonDecode(str, BottomRibbonSettings.class);
        }
        return settings;
    }

    private static void gotoCategories(Activity activity) {
        ArrayList<Integer> intentFlags = new ArrayList<>();
        // CLEAR_TOP plus NEW_TASK are handed to ToolsCore.gotoCategories so it can start the
        // categories screen with them.
        intentFlags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentFlags.add(Intent.FLAG_ACTIVITY_NEW_TASK);
        ToolsCore.gotoCategories(activity, intentFlags);
    }

    private static void gotoHome(Activity activity) {
        Intent i = new Intent(activity, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    private static void gotoProfile(Activity activity) {
        ToolsCore.gotoUserAccount(activity);
    }

    private static void gotoSearch(Activity activity) {
        Intent i = new Intent(activity, SearchActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    public static void initBottomRibbon(BaseWebActivity activity, String pageIdentifier) {
        final ViewGroup vgBottomRibbon = activity.findViewById(R.id.bottomRibbon);
        // Layouts without a bottomRibbon view are skipped entirely.
        if (vgBottomRibbon == null)
            return;

        BottomRibbonSettings settings = getSettings();
        // The ribbon is hidden when there are no settings, no options, no page list, or the page
        // identifier is not listed.
        if (settings == null || settings.options == null || settings.options.size() == 0 || settings.pages == null || !settings.pages.contains(pageIdentifier)) {
            vgBottomRibbon.setVisibility(View.GONE);
            return;
        }

        // For a height of 50, the ribbon becomes 50 dp plus 5 dp and the spacer becomes 50 dp.
        // This pads the page content by the button height.
        int height = ToolsCore.dpToPx(settings.height);
        vgBottomRibbon.getLayoutParams().height = height + fiveDp;
        View pageSpacer = activity.findViewById(R.id.pageSpacer);
        if (pageSpacer != null)
            pageSpacer.getLayoutParams().height = height;

        for (int i = 0; i < 4; i++) {
            // Child 0 is not a button, so slots 1 to 4 hold the buttons. Options beyond the fourth
            // are ignored, and slots past the option count are hidden.
            CustomButton button = (CustomButton) vgBottomRibbon.getChildAt(i + 1);
            if (i >= settings.options.size()) {
                button.setVisibility(View.GONE);
            } else {
                final BottomRibbonOption option = settings.options.get(i);
                button.setTexts(option.text, option.icon);
                button.setBackgroundColor(ToolsCore.fromHtml(option.color_bg));
                button.setTextColor(ToolsCore.fromHtml(option.color_fg));
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(v -> {
                    // Action 1 goes home, 2 to categories, 3 to search and 4 to the profile; any
                    // other value does nothing.
                    switch (option.action) {
                        case 1:
                            gotoHome(activity);
                            break;
                        case 2:
                            gotoCategories(activity);
                            break;
                        case 3:
                            gotoSearch(activity);
                            break;
                        case 4:
                            gotoProfile(activity);
                            break;
                    }
                });
            }
        }

        vgBottomRibbon.setVisibility(View.VISIBLE);
    }

    /**
     * Package-private fields, filled by ToolsCore.jsonDecode in getSettings; pages holds the
     * identifiers that show the ribbon.
     */
    public class BottomRibbonSettings {
        int height;
        ArrayList<String> pages;
        ArrayList<BottomRibbonOption> options;
    }

    public class BottomRibbonOption {
        /**
         * A byte matched by the click switch; valid values are 1 to 4.
         */
        byte action;
        String text;
        String icon;
        String color_fg;
        String color_bg;
    }
}
