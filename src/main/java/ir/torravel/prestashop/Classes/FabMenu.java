/*
 * Builds an activity's floating buttons from a list of definitions, cached in a static field and
 * persisted as JSON in default shared preferences. populate puts the first button in the main
 * container. With one definition that button runs its action; with more, it toggles an inner
 * container holding the rest, each running its own action. Actions cover calls, contact requests,
 * opening links and sharing text.
 */
package ir.torravel.prestashop.Classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class FabMenu {

    private int margin = ToolsCore.dpToPx(8);
    private int padding = ToolsCore.dpToPx(6);
    private static ArrayList<LayoutCore.Fab> fabs;
    private BaseWebActivity activity;

    public FabMenu(BaseWebActivity activity) {
        this.activity = activity;
    }


    //region Interface Related Methods

    private View createFabView(LayoutCore.Fab fab, boolean isLastFab, ViewGroup container) {
        // The size is in dp; a size below 1 falls back to 56dp, converted to pixels for a square
        // button.
        final int size = ToolsCore.dpToPx(fab.size < 1 ? 56 : fab.size);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(size, size);
        View btnFab;
        // An image URL makes an image button. Otherwise an inflated button shows the icon text in
        // the foreground color.
        if (fab.image != null && !ToolsCore.isNullOrEmpty(fab.image.url)) {
            btnFab = new ImageButton(activity);
            ImageLoader.load(activity, fab.image.url, (ImageButton) btnFab);
            ((ImageButton) btnFab).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            btnFab = activity.getLayoutInflater().inflate(R.layout.no_foreground_button, container, false);
            ((android.support.v7.widget.AppCompatButton) btnFab).setText(fab.icon);
            ((android.support.v7.widget.AppCompatButton) btnFab).setTextColor(ToolsCore.fromHtml(fab.color_fg));
        }
        lparams.setMargins(margin, margin / 2, margin, margin / 2);
        btnFab.setLayoutParams(lparams);
        // Padding is added only when a background color is set, so an image without a colored
        // circle fills the whole button.
        if (ToolsCore.isNullOrEmpty(fab.color_bg))
            btnFab.setPadding(0, 0, 0, 0);
        else
            btnFab.setPadding(padding, padding, padding, padding);

        // Only action buttons get this listener. populate gives the first of several buttons a
        // toggle listener instead.
        if (isLastFab) {
            bindClickListener(btnFab, fab);
        }

        applyBackground(btnFab, fab);
        return btnFab;

    }

    private void applyBackground(View btnFab, LayoutCore.Fab fab) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(ToolsCore.fromHtml(fab.color_bg));
        btnFab.setBackground(shape);
    }

    private void toggle(LinearLayout container, View fab) {
        // Fading out hides the container only when its animation ends.
        if (container.getVisibility() == View.VISIBLE)
            fadeOut(container);
        else
            fadeIn(container);
    }
    private void fadeOut(View v) {
        v.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                super.onAnimationEnd(anim);
                v.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void bindClickListener(View btnFab, LayoutCore.Fab fab) {
        btnFab.setOnClickListener((v) -> performAction(fab, v));
    }

    private void openLink(LayoutCore.Fab fab, int mode) {
        String link = fab.link;
        // For customer-centric definitions, the current customer id is appended as an extra id
        // parameter after an ampersand.
        if (fab.customer_centric == 1) {
            link = link + "&id=" + G.getCookie().id_customer;
        }
        ToolsCore.openLink(activity, link, mode, fab.name);

    }

    private void performAction(LayoutCore.Fab fab, View btnFab) {
        // Unmatched action strings do nothing. url_app passes mode 1 and url_browser passes mode 0
        // to ToolsCore.openLink.
        switch (fab.action) {
            case "call":
                ToolsCore.makePhoneCall(activity, fab.content);
                break;
            case "contact":
                activity.requestContact(fab.name);
                break;
            case "url_app":
                openLink(fab, 1);
                break;
            case "url_browser":
                openLink(fab, 0);
                break;
            case "url_share": {
                // The share text is the share body, a CRLF line break, then the link, offered
                // through a system chooser.
                String shareBody = fab.share_body + "\r\n" + fab.link;
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, fab.share_subject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                activity.startActivity(Intent.createChooser(sharingIntent, Tr.trans("Share using...")));
                break;
            }
        }
    }


    private void fadeIn(View v) {
        v.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 before animating, so the fade always starts from fully transparent.
        v.setAlpha(0.0f);
        v.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                super.onAnimationEnd(anim);
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    public void populate() {
        LinearLayout socialContainer = activity.findViewById(R.id.mainSocialContainer);
        LinearLayout socialInnerContainer = activity.findViewById(R.id.mainSocialInnerContainer);
        ArrayList<LayoutCore.Fab> fabs = getFabs();
        // An empty or missing list hides the whole container and returns before any earlier
        // buttons are removed.
        if (fabs == null || fabs.size() == 0) {
            socialContainer.setVisibility(View.GONE);
            return;
        }
        socialInnerContainer.removeAllViews();
        // Keeps the main container's first child and drops buttons from a previous populate, so
        // calling this again does not duplicate them.
        socialContainer.removeViews(1, socialContainer.getChildCount() - 1);
        View btnFab = createFabView(fabs.get(0), fabs.size() == 1, socialContainer);
        socialContainer.addView(btnFab);
        socialContainer.setVisibility(View.VISIBLE);
        if (fabs.size() == 1)
            return;
        btnFab.setOnClickListener((v) -> toggle(socialInnerContainer, v));
        for (int i = 1; i < fabs.size(); i++) {
            btnFab = createFabView(fabs.get(i), true, socialInnerContainer);
            // Each remaining button is inserted at index 0, which reverses the order: definitions
            // A, B, C put A in the main container and C before B in the inner one.
            socialInnerContainer.addView(btnFab, 0);
        }
    }


    //endregion

    //region Data Related Methods

    public static void saveFabs(ArrayList<LayoutCore.Fab> fabs) {
        // Updates the cache first, so populate sees the new list without reading preferences
        // again.
        FabMenu.fabs = fabs;
        HashMap<String, String> settings = new HashMap<>();
        settings.put("fabs", ToolsCore.jsonEncode(fabs));
        G.saveToPreferences(settings);
    }

    private static ArrayList<LayoutCore.Fab> getFabs() {
        // Preferences are read only while the cache is empty. Later calls return the same list,
        // and saveFabs is what changes it.
        if (fabs == null) {
            String json = PreferenceManager.getDefaultSharedPreferences(G.getContext()).getString("fabs", null);
            Type listType = new com.google.gson.reflect.TypeToken<ArrayList<LayoutCore.Fab>>(){}.getType();
            fabs = ToolsCore.jsonDecode(json, listType);
        }
        return fabs;
    }

    //endregion

}
