/*
 * Builds the views of a home screen from a list of layout entries and appends them, in list order,
 * to one vertical LinearLayout, and also offers static helpers that paint views with the
 * configured theme colors. The constructor only stores the entries, activity and container and
 * picks the screen size class. layoutWhenReady defers work until the container has a width, then
 * measureAndAddLayouts records that width and addLayouts hands each entry to a builder chosen by
 * its layout_type; each builder sizes its views from the stored width and adds them to the
 * container. Static state is shared by all instances: a cached typeface, a cached default text
 * color and a RecyclerView pool tied to one activity through a weak reference. The HTML helpers
 * replace a TextView in its parent with a WebView that shows styled HTML, one variant turning
 * video tags into buttons that open a player activity.
 */
package ir.torravel.prestashop.Classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import ir.torravel.prestashop.Activities.VideoViewActivity;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.CategorySliderAdapter;
import ir.torravel.prestashop.adapters.ProductAdapter;
import ir.torravel.prestashop.adapters.RoundImageAdapter;
import ir.torravel.prestashop.adapters.ManufacturerRoundImageAdapter;
import ir.torravel.prestashop.enums.DeviceType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders the home page sections defined by {@link LayoutCore.Layout} entries
 * and provides shared theming helpers.
 */
public class HomeLayoutRenderer {

    /**
     * Filled on the first loadTypeface call and returned from then on, whatever context later
     * callers pass.
     */
    private static Typeface cachedTypeface;
    /**
     * Converted from dp to pixels once, when the class loads; the builders use it both as an outer
     * gap in width math and as padding.
     */
    private static final int defaultMargin = ToolsCore.dpToPx(8);
    private static final int smallMargin = ToolsCore.dpToPx(4);
    /**
     * Pool shared by the product sliders of one activity, so cards scrolled out of one slider can
     * be reused by another on the same screen.
     */
    private static RecyclerView.RecycledViewPool sharedRecycledPool = null;
    /**
     * Weak reference to the activity the pool belongs to; once that activity is collected, get()
     * returns null, no longer matches any activity, and a new pool is made.
     */
    private static WeakReference<Activity> sharedRecycledPoolOwner = null;
    /**
     * Filled on the first applyDefaultTextColor call; a later change to the configured text color
     * is not seen until the process restarts.
     */
    private static Integer defaultTextColor = null;

    /**
     * Chosen once in the constructor; each builder's switch picks the mobile, phablet or tablet
     * fields with it, with tablet as the default branch.
     */
    private DeviceType screenSize;
    private CartBaseActivity activity;
    private LinearLayout container;
    private ArrayList<LayoutCore.Layout> layouts;
    /**
     * Stays 0 until measureAndAddLayouts runs; every item width and derived height below is
     * computed from it, so builders must not run earlier.
     */
    private int containerWidth;

    /**
     * No views are built here; layoutWhenReady must be called to render the entries.
     */
    public HomeLayoutRenderer(ArrayList<LayoutCore.Layout> layouts, CartBaseActivity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
        this.layouts = layouts;
        screenSize = ToolsCore.detectScreenSize(activity);
    }

    /**
     * Not synchronized; it is meant for calls from the UI thread, where two callers cannot race on
     * the first load.
     */
    public static Typeface loadTypeface(Context context) {
        if (cachedTypeface == null) {
            cachedTypeface = ResourcesCompat.getFont(context, R.font.iran_sans);
        }
        return cachedTypeface;
    }

    /**
     * Shorthand for a rounded background with a 3dp corner radius.
     */
    public static GradientDrawable buildBackground(String cssColor) {
        return buildRoundedBackground(cssColor, 3);
    }

    public static GradientDrawable buildRoundedBackground(String cssColor, int cornerRadiusDp) {
        GradientDrawable background = new GradientDrawable();
        // When the parsed color is 0, the drawable is returned with no shape, radius or color set,
        // so it paints nothing.
        int color = ToolsCore.fromHtml(cssColor);
        if (color == 0) {
            return background;
        }
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(ToolsCore.dpToPx(cornerRadiusDp));
        background.setColor(color);
        return background;
    }

    /**
     * Unlike buildRoundedBackground this always sets shape, fill and stroke; the corner radius is
     * in dp and converted, while the stroke width is already in pixels and passed as is.
     */
    public static GradientDrawable buildBorderedBackground(String fillCss, int cornerRadiusDp,
                                                           String strokeCss, int strokeWidthPx) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(ToolsCore.dpToPx(cornerRadiusDp));
        background.setColor(ToolsCore.fromHtml(fillCss));
        background.setStroke(strokeWidthPx, ToolsCore.fromHtml(strokeCss));
        return background;
    }

    /**
     * Picks the enabled or disabled default button color and hands it to buildBackground for a 3dp
     * rounded fill.
     */
    private static GradientDrawable buildButtonBackground(boolean isEnabled) {
        String cssColor = (isEnabled)
                ? G.getConfiguration().colors.default_button_bg
                : G.getConfiguration().colors.default_button_disabled_bg;
        return buildBackground(cssColor);
    }

    public static void applyLayoutDirection(Activity activity) {
        // The locale only steers layout direction: "fa" when is_rtl is 1, "en" for any other
        // value.
        String lang = (G.getLocalization().is_rtl == 1) ? "fa" : "en";
        Configuration config = activity.getResources().getConfiguration();
        // setLayoutDirection changes the Configuration object that the activity's resources
        // returned, in place.
        config.setLayoutDirection(new Locale(lang));
        activity.createConfigurationContext(config);
    }

    public static void applyHtmlTextStyle(Activity activity, TextView textView, String html) {
        // The text color is added to the CSS only when ToolsCore.isHtmlColor accepts it; otherwise
        // the body rule sets just the 13px size.
        String css = (ToolsCore.isHtmlColor(G.getConfiguration().colors.default_text_fg))
                ? String.format("body { font-size: 13px; color: %s}", G.getConfiguration().colors.default_text_fg)
                : "body { font-size: 13px; }";
        postHtmlText(activity, textView, html, css);
    }

    /**
     * Posted through runOnUiThread because it rebuilds the view hierarchy, so it can be called
     * from a background thread.
     */
    public static void postHtmlText(Activity activity, TextView textView, String html, String css) {
        activity.runOnUiThread(() -> replaceWithWebView(
                textView,
                activity,
                css,
                html
        ));
    }

    public static void styleTabLayout(TabLayout tabLayout) {
        // Unselected tabs use header_icons with "#" replaced by "#99", so "#FFFFFF" becomes
        // "#99FFFFFF", the same color at alpha 0x99, about 60%; selected tabs get the plain color.
        tabLayout.setTabTextColors(
                ToolsCore.fromHtml(G.getConfiguration().colors.header_icons.replace("#", "#99")),
                ToolsCore.fromHtml(G.getConfiguration().colors.header_icons)
        );
        tabLayout.setSelectedTabIndicatorColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
        tabLayout.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary));
    }

    public static void applyThemeColors(AppCompatActivity activity) {
        Window window = activity.getWindow();
        // Status and navigation bar colors are only set on API 21 and up, where these Window
        // methods exist, and only when the activity has a window.
        if (Build.VERSION.SDK_INT >= 21 && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ToolsCore.fromHtml(G.getConfiguration().colors.primary_dark));
            window.setNavigationBarColor(ToolsCore.fromHtml(G.getConfiguration().colors.navigation_bar));
        }
        // The toolbar is found by R.id.toolbar, so this has to run after the content view is set;
        // a missing toolbar is skipped and the action bar is still colored.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            toolbar.setSubtitleTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons.replace("#", "#99")));
            Drawable navDrawable = toolbar.getNavigationIcon();
            if (navDrawable != null) {
                // SRC_ATOP tints the navigation icon's opaque pixels with the header icon color
                // and keeps its transparent areas.
                navDrawable.setColorFilter(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons), PorterDuff.Mode.SRC_ATOP);
            }
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ToolsCore.fromHtml(G.getConfiguration().colors.primary)));
        }
    }

    /**
     * Returns silently when the layout has no R.id.toolbar; otherwise the toolbar becomes the
     * support action bar first, so getSupportActionBar is non-null when the title and theme colors
     * are applied.
     */
    public static void setupToolbar(AppCompatActivity activity, String title) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        applyThemeColors(activity);
    }

    public static void styleProgressBar(ProgressBar progressBar) {
        // With no configured foreground color the bar keeps its default look and no background is
        // set either.
        if (ToolsCore.isNullOrEmpty(G.getConfiguration().colors.progress_bar_fg)) {
            return;
        }
        // Deferred with post so the bar has been measured; applyProgressColors derives its corner
        // radius from the measured width.
        progressBar.post(() -> applyProgressColors(progressBar));
    }

    public static void applyDefaultTextColor(TextView textView) {
        if (defaultTextColor == null) {
            defaultTextColor = ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg);
        }
        textView.setTextColor(defaultTextColor);
    }

    private static void replaceWithWebView(TextView textView, Activity activity, String css, String html) {
        // The cast means the TextView's parent must be a LinearLayout; a detached TextView leaves
        // the method with nothing changed.
        LinearLayout parent = (LinearLayout) textView.getParent();
        if (parent == null)
            return;

        // The index is read before inserting, so the WebView takes the TextView's place; inserting
        // shifts the TextView one step down, and it is removed afterwards.
        int index = parent.indexOfChild(textView);
        WebView htmlWebView = new WebView(activity);
        htmlWebView.setFocusable(false);
        htmlWebView.setClickable(false);
        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        htmlWebView.setOnLongClickListener(HomeLayoutRenderer::consumeLongClickAlt);

        // Double percent signs survive String.format as literal "%"; the three %s placeholders are
        // filled in order with the CSS, the text direction and the HTML body. The font is loaded
        // from the app's assets.
        String htmlDoc = "<!DOCTYPE html><html><head>" +
                "   <style type='text/css'>" +
                "       @font-face { font-family: MyFont; src: url('file:///android_asset/iran_sans.ttf'); }" +
                "       body { font-family: MyFont; text-align: justify; }" +
                "       img, video, iframe { max-width: 100%%; height: auto; }" +
                "       button { width: 75%%; font-family: MyFont; border-radius: 5px; background-color: whitesmoke; border: 1px solid lightgray; }" +
                "       %1s" +
                "   </style></head><body dir='%2s'>%3s</body></html>";
        String dir = (G.getLocalization().is_rtl == 1) ? "rtl" : "ltr";
        // The regex drops every opening and closing tag that starts with "<a", keeping the text
        // between them, so the shown HTML carries no working links.
        htmlWebView.loadDataWithBaseURL(null, String.format(htmlDoc, css, dir, html).replaceAll("</?a[^>]*>", ""), "text/html", "UTF-8", "");

        parent.addView(htmlWebView, index);
        // Copying the TextView's layout params gives the WebView the same width, height and weight
        // in the parent.
        htmlWebView.setLayoutParams(textView.getLayoutParams());
        parent.removeView(textView);
        applyLayoutDirection(activity);
    }

    /**
     * Sets heading text with heading color style
     */
    public static void setHeadingText(TextView view, String value) {
        view.setText(value);
        view.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.heading_fg));
    }

    /**
     * Applies the themed icon-button colors and padding to the given button.
     */
    public static void styleIconButton(CustomButton button, boolean enabled) {
        // The 8dp padding is applied on all four sides after the background, in both the enabled
        // and disabled state.
        int padding = ToolsCore.dpToPx(8);
        String cssColor = (enabled)
                ? G.getConfiguration().colors.icon_button_bg
                : G.getConfiguration().colors.icon_button_disabled_bg;
        button.setBackground(buildBackground(cssColor));
        button.setTextColor(ToolsCore.fromHtml(
                (enabled) ? G.getConfiguration().colors.icon_button_fg : G.getConfiguration().colors.icon_button_disabled_fg));
        button.setPadding(padding, padding, padding, padding);
    }

    /**
     * Populates a home-page product slider row (special, new, best-seller, …)
     */
    public static void addProductSlider(
            CartBaseActivity activity,
            ViewGroup container,
            LayoutCore.Layout layout,
            DeviceType screenSize,
            int containerWidth
    ) {
        // Each screen size class has its own items-per-row and height fields; tablet and any other
        // size use the tablet values.
        int itemsPerRow;
        int sliderHeight;
        switch (screenSize) {
            case Mobile:
                itemsPerRow = layout.product_slider_items_in_mobile;
                sliderHeight = layout.product_slider_height_in_mobile;
                break;
            case Phablet:
                itemsPerRow = layout.product_slider_items_in_phablet;
                sliderHeight = layout.product_slider_height_in_phablet;
                break;
            default:
                itemsPerRow = layout.product_slider_items_in_tablet;
                sliderHeight = layout.product_slider_height_in_tablet;
                break;
        }

        // Width per card from the measured container, guarded against division by zero. Example:
        // containerWidth 1080 and defaultMargin 24px at density 3 with 3 items gives (1080 - 24) /
        // 3 = 352px; 0 or a negative count divides by 1.
        int itemWidth = (containerWidth - defaultMargin) / ((itemsPerRow > 0) ? itemsPerRow : 1);
        // The height is configured in dp, 250dp when unset or not positive, and converted to
        // pixels here, so the later fallback sees a converted value.
        sliderHeight = ToolsCore.dpToPx((sliderHeight > 0) ? sliderHeight : 250);

        boolean displayAddCart = layout.product_display_button == 1;
        // The quantity box is only shown where the add-to-cart button is shown.
        boolean displayQuantityBox = displayAddCart && layout.display_quantity_box == 1;
        // product_slider_type must not be null, since equals is called on it.
        boolean isSpecialSlider = layout.product_slider_type.equals("special_offer");
        boolean showStickers = layout.product_no_stickers == 0;
        boolean stretchImage = layout.grid_stretch_image == 1;
        boolean noImageMargin = G.getConfiguration().slider_no_image_margin == 1;

        // A new pool is made when none exists yet or when it belongs to another or a collected
        // activity; pool and owner are always set together, so the owner is never null here.
        if (sharedRecycledPool == null || sharedRecycledPoolOwner.get() != activity) {
            // the sliders of one screen share their cards; another screen gets its own pool
            sharedRecycledPool = new RecyclerView.RecycledViewPool();
            sharedRecycledPoolOwner = new WeakReference<>(activity);
        }

        RecyclerView productList = new RecyclerView(activity);
        productList.setRecycledViewPool(sharedRecycledPool);
        // The list's size does not depend on its content, as the height is fixed below, so adapter
        // changes need no new layout of the parent.
        productList.setHasFixedSize(true);
        LinearLayout.LayoutParams productListParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (sliderHeight > 0) ? sliderHeight : ToolsCore.dpToPx(250)
        );
        // Relative margins, so in right-to-left layouts the 4dp gaps swap sides with the content.
        productListParams.setMarginStart(smallMargin);
        productListParams.setMarginEnd(smallMargin);
        productList.setLayoutParams(productListParams);
        productList.setAdapter(
                new ProductAdapter(
                        activity,
                        layout.products,
                        itemWidth,
                        sliderHeight,
                        stretchImage,
                        noImageMargin,
                        displayAddCart,
                        displayQuantityBox,
                        isSpecialSlider,
                        showStickers,
                        layout.no_click == 0
                )
        );
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        // When the list is nested in another scrolling view, this many cards are prefetched as it
        // scrolls into view, one screenful for the configured count.
        layoutManager.setInitialPrefetchItemCount(itemsPerRow);
        productList.setLayoutManager(layoutManager);

        // Added at the end of the container, so the slider sits directly under the header added
        // just before it.
        container.addView(productList);
    }

    public static void setTextAndStyle(TextView textView, String text) {
        // Sets the text first, then the cached default text color.
        textView.setText(text);
        applyDefaultTextColor(textView);
    }

    /**
     * Applies the themed default button colors to the given button.
     */
    public static void styleDefaultButton(CustomButton button, boolean enabled) {
        button.setBackground(buildButtonBackground(enabled));
        button.setTextColor(ToolsCore.fromHtml(
                (enabled) ? G.getConfiguration().colors.default_button_fg : G.getConfiguration().colors.default_button_disabled_fg));
    }

    /**
     * Applies the themed triple-button colors to the given button.
     */
    public static void styleTripleButton(CustomButton button, boolean enabled) {
        String foregroundCss;
        if (enabled) {
            button.setBackground(buildBackground(G.getConfiguration().colors.triple_button_bg));
            foregroundCss = G.getConfiguration().colors.triple_button_fg;
        } else {
            button.setBackground(buildBackground(G.getConfiguration().colors.triple_button_disabled_bg));
            foregroundCss = G.getConfiguration().colors.triple_button_disabled_fg;
        }
        button.setTextColor(ToolsCore.fromHtml(foregroundCss));
    }

    private void addLayouts() {
        for (LayoutCore.Layout layout : layouts) {
            // Entries are handled in list order, which is the on-screen order; a type not listed
            // here is skipped, and a null layout_type throws from the String switch.
            switch (layout.layout_type) {
                case "banner":
                    addBannerGroup(layout);
                    break;
                case "category_slider":
                    // For category sliders layout_id picks the builder: 0 a single button card, 1
                    // a round-image strip in a card, 2 an image row; other ids add nothing.
                    if (layout.layout_id == 0) {
                        addCategoryButtons(layout);
                    } else if (layout.layout_id == 1) {
                        addCategoryGrid(layout);
                    } else if (layout.layout_id == 2) {
                        addCategoryRow(layout);
                    }
                    break;
                case "manufacturer_slider":
                    addManufacturerRow(layout);
                    break;
                case "slide":
                    addSlideGroup(layout);
                    break;
                case "slider":
                    addSliderSection(layout);
                    break;
            }
        }
    }

    public static void applyTaskColor(Activity activity) {
        // Any exception from building or setting the task description is swallowed, leaving the
        // recent-apps color unchanged; below API 21 nothing is done.
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                // No label and no icon are given, only the primary color for the task's header.
                ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(null, null, ToolsCore.fromHtml(G.getConfiguration().colors.primary));
                activity.setTaskDescription(td);
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void replaceWithVideoWebView(Activity activity, TextView textView, String html, String css) {
        LinearLayout parent = (LinearLayout) textView.getParent();
        if (parent == null)
            return;

        int index = parent.indexOfChild(textView);
        WebView htmlWebView = new WebView(activity);
        htmlWebView.setFocusable(false);
        htmlWebView.setClickable(false);
        htmlWebView.setOnLongClickListener(HomeLayoutRenderer::consumeLongClick);
        htmlWebView.getSettings().setJavaScriptEnabled(true);
        htmlWebView.getSettings().setDomStorageEnabled(true);

        String htmlDoc = "<!DOCTYPE html><html><head>" +
                "   <style type='text/css'>" +
                "       @font-face { font-family: MyFont; src: url('file:///android_asset/iran_sans.ttf'); }" +
                "       body { font-family: MyFont; text-align: justify; }" +
                "       img, video, iframe { max-width: 100%%; height: auto; }" +
                "       button { width: 75%%; font-family: MyFont; border-radius: 5px; background-color: whitesmoke; border: 1px solid lightgray; }" +
                "       %1s" +
                "   </style></head><body dir='%2s'>%3s</body></html>";
        String dir = (G.getLocalization().is_rtl == 1) ? "rtl" : "ltr";
        String linkless_doc = String.format(htmlDoc, css, dir, html).replaceAll("</?a[^>]*>", "");
        Set<String> videoUrls = new HashSet<>();
        // The pattern's dot does not cross line breaks and its .* is greedy, so a match runs from
        // the first "<video" to the last "</video>" on one line, with group 1 the last src value
        // before it.
        Matcher videoMatcher = Pattern.compile("<video.*src=\"([^\"]*)\".*</video>").matcher(linkless_doc);
        // Every captured src is kept in the set that performClick checks against.
        while (videoMatcher.find()) {
            videoUrls.add(videoMatcher.group(1));
        }
        // replaceAll resets the matcher and swaps each video match for a button whose onclick
        // passes that match's src, through $1, to jbutton.performClick; the label is the text
        // Tr.trans returns for "Play video".
        String html_doc = videoMatcher.replaceAll(
                String.format("<button style=\"display: block; margin: 10px auto; padding: 20px;\" onclick=\"jbutton.performClick('$1');\" >%s</button>", Tr.trans("Play video")));
        htmlWebView.loadDataWithBaseURL(null, html_doc, "text/html", "UTF-8", "");

        // Same swap as in replaceWithWebView: insert at the TextView's index, copy its layout
        // params, then remove it.
        parent.addView(htmlWebView, index);
        htmlWebView.setLayoutParams(textView.getLayoutParams());
        parent.removeView(textView);
        applyLayoutDirection(activity);

        // Methods of this object marked @JavascriptInterface can be called from page script as
        // "jbutton"; WebView calls them on its own background thread, not the UI thread.
        htmlWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick(String url) {
                // Only a URL that was found in a video tag starts playback; null or any other
                // string is ignored.
                if (url == null || !videoUrls.contains(url)) {
                    return;
                }
                Intent intent = new Intent(activity, VideoViewActivity.class);
                // The player activity gets the video address in the "url" extra.
                intent.putExtra("url", url);
                activity.startActivity(intent);
            }
        }, "jbutton");
    }

    /**
     * Passes the given text to the support action bar when the activity has a toolbar.
     */
    static void setToolbarSubtitle(AppCompatActivity activity, String title) {
        // Unlike setupToolbar this does not install the toolbar; getSupportActionBar is only
        // non-null after setupToolbar or setSupportActionBar ran, otherwise nothing happens.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(title);
        }
    }

    private static void applyProgressColors(ProgressBar progressBar) {
        // SRC_IN recolors the spinner's drawn pixels with the configured foreground and keeps them
        // transparent elsewhere.
        progressBar.getIndeterminateDrawable().setColorFilter(ToolsCore.fromHtml(G.getConfiguration().colors.progress_bar_fg), PorterDuff.Mode.SRC_IN);
        // A background is only set when a background color is configured; its radius argument is
        // half the measured width, for example 48 for a 96-pixel-wide bar.
        if (!ToolsCore.isNullOrEmpty(G.getConfiguration().colors.progress_bar_bg)) {
            progressBar.setBackground(
                    buildRoundedBackground(G.getConfiguration().colors.progress_bar_bg, progressBar.getMeasuredWidth() / 2)
            );
        }
    }

    /**
     * The click handlers below match the slider and view listener types; the target is decided
     * only by the layout entry and the activity field, and each one opens a screen through
     * ToolsCore or the activity.
     */
    private void openSlideLink(LayoutCore.ImageBase layout, BaseSliderView slider) {
        layout.openLink(activity);
    }

    private void openSlidePage(LayoutCore.ImageBase layout, BaseSliderView slider) {
        activity.openProductById(layout.id_object, layout.name);
    }

    private void openSlideCategory(LayoutCore.ImageBase layout, BaseSliderView slider) {
        ToolsCore.gotoCategoryPage(activity, layout.id_object, layout.name);
    }

    private void openSpecialProducts(BaseSliderView slider) {
        ToolsCore.gotoSpecialProducts(activity);
    }

    private void openBestSellers(BaseSliderView slider) {
        ToolsCore.gotoBestSellerProducts(activity);
    }

    private void openNewProducts(BaseSliderView slider) {
        ToolsCore.gotoNewProducts(activity);
    }

    private void openNewProductsFromView(View view) {
        ToolsCore.gotoNewProducts(activity);
    }

    private void openNewFromHeader(View view) {
        ToolsCore.gotoNewProducts(activity);
    }

    private void openBestSellersFromHeader(View view) {
        ToolsCore.gotoBestSellerProducts(activity);
    }

    private void openBestSellersFromView(View view) {
        ToolsCore.gotoBestSellerProducts(activity);
    }

    private void openSpecialFromHeader(View view) {
        ToolsCore.gotoSpecialProducts(activity);
    }

    private void openSpecialFromView(View view) {
        ToolsCore.gotoSpecialProducts(activity);
    }

    /**
     * The header's more button uses the layout's id_category, not an id_object as banners and
     * slides do.
     */
    private void openCategoryMore(LayoutCore.Layout layout, View view) {
        ToolsCore.gotoCategoryPage(activity, layout.id_category, layout.name);
    }

    private void openBannerCategory(LayoutCore.Banner layout, View view) {
        ToolsCore.gotoCategoryPage(activity, layout.id_object, layout.name);
    }

    private void openBannerPage(LayoutCore.Banner layout, View view) {
        activity.openProductById(layout.id_object, layout.name);
    }

    private void openBannerLink(LayoutCore.Banner layout, View view) {
        layout.openLink(activity);
    }

    private void openManufacturerBanner(LayoutCore.Banner layout, View view) {
        ToolsCore.gotoManufacturerPage(activity, layout.id_object, layout.name);
    }

    private void openCategories(View view) {
        ToolsCore.gotoCategories(activity, null);
    }

    private void measureAndAddLayouts() {
        // getWidth is only non-zero after the container's layout pass, which is why this runs from
        // the post in layoutWhenReady.
        containerWidth = container.getWidth();
        addLayouts();
    }

    /**
     * Waits until the container has been laid out, then measures it and renders the layouts.
     */
    public void layoutWhenReady() {
        // Nothing clears the container first, so calling this twice adds every section twice.
        container.post(() -> measureAndAddLayouts());
    }

    private void addSlideGroup(LayoutCore.Layout layout) {
        LayoutCore.SlideGroup slide_group = layout.slide_group;
        // layout.slide_group must not be null, as it is read without a check; a missing or empty
        // slide list adds nothing.
        if (slide_group.slides == null || slide_group.slides.size() == 0) {
            return;
        }
        // The configured height is in dp; 0 means the height is derived from the slide images
        // below.
        int height;
        switch (screenSize) {
            case Mobile:
                height = slide_group.height_in_mobile;
                break;
            case Phablet:
                height = slide_group.height_in_phablet;
                break;
            default:
                height = slide_group.height_in_tablet;
                break;
        }
        boolean sameSize = true;
        // Scans all slides, noting whether they share one image size and keeping the size of the
        // tallest. Example: images of 1200x400 and 1200x600 give sameSize false and 1200x600; with
        // 1032 pixels of usable width the slider gets 1032 * 600 / 1200 = 516px.
        if (height == 0) {
            int tempWidth = slide_group.slides.get(0).image.width;
            int tempHeight = slide_group.slides.get(0).image.height;
            for (int i = 1; i < slide_group.slides.size(); ++i) {
                LayoutCore.ImageBase layoutImage = slide_group.slides.get(i);
                if (layoutImage.image.width != tempWidth || layoutImage.image.height != tempHeight) {
                    sameSize = false;
                }
                if (layoutImage.image.height > tempHeight) {
                    tempWidth = layoutImage.image.width;
                    tempHeight = layoutImage.image.height;
                }
            }
            // Usable width is the measured container width minus the start and end paddings,
            // converted from dp.
            int desiredWidth = containerWidth - ToolsCore.dpToPx(slide_group.padding_start) - ToolsCore.dpToPx(slide_group.padding_end);
            // An image width below 1 would divide by zero, so the height becomes 0 and the slider
            // takes no vertical space.
            if (tempWidth < 1) {
                height = 0;
            } else {
                height = (desiredWidth * tempHeight) / tempWidth;
            }
        } else {
            // An explicit height is converted to pixels and sameSize is cleared, so each slide's
            // own scale type and background color apply.
            height = ToolsCore.dpToPx(height);
            sameSize = false;
        }
        SliderLayout slider_layout = new SliderLayout(activity);
        LinearLayout.LayoutParams header_params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height);
        // Top and bottom are set as plain margins, while start and end are relative and swap in
        // right-to-left layouts.
        header_params.setMargins(0, ToolsCore.dpToPx(slide_group.padding_top), 0, ToolsCore.dpToPx(slide_group.padding_bottom));
        header_params.setMarginStart(ToolsCore.dpToPx(slide_group.padding_start));
        header_params.setMarginEnd(ToolsCore.dpToPx(slide_group.padding_end));
        slider_layout.setLayoutParams(header_params);
        slider_layout.setIndicatorVisibility((slide_group.show_indicator == 1) ? PagerIndicator.IndicatorVisibility.Visible : PagerIndicator.IndicatorVisibility.Invisible);
        boolean show_background = (slide_group.show_indicator_background == 1);
        for (LayoutCore.ImageBase slide : layout.slide_group.slides) {
            // When all slides share one size the slide background color is passed as 0; otherwise
            // each slide's color_bg is parsed.
            TextSliderView slider = new TextSliderView(activity, show_background, ((sameSize) ? 0 : ToolsCore.fromHtml(slide.color_bg)));
            BaseSliderView.ScaleType scaleType;
            // Same-size slides always use Fit; otherwise scale_type 1 gives CenterCrop, 2 Fit and
            // any other value CenterInside.
            if (sameSize) {
                scaleType = BaseSliderView.ScaleType.Fit;
            } else {
                switch (slide.scale_type) {
                    case 1:
                        scaleType = BaseSliderView.ScaleType.CenterCrop;
                        break;
                    case 2:
                        scaleType = BaseSliderView.ScaleType.Fit;
                        break;
                    default:
                        scaleType = BaseSliderView.ScaleType.CenterInside;
                        break;
                }
            }
            slider.image(slide.image.url)
                    .setScaleType(scaleType);
            // Action codes: 1 opens a category, 2 a product, 3 and 4 the entry's link, 5 a
            // manufacturer, 6 special offers, 7 best sellers and 8 new products; any other value
            // leaves the slide without a click listener.
            switch (slide.action) {
                case 1:
                    slider.setOnSliderClickListener((BaseSliderView sliderView) -> openSlideCategory(slide, sliderView));
                    break;
                case 2:
                    slider.setOnSliderClickListener((BaseSliderView sliderView) -> openSlidePage(slide, sliderView));
                    break;
                case 3:
                case 4:
                    slider.setOnSliderClickListener((BaseSliderView sliderView) -> openSlideLink(slide, sliderView));
                    break;
                case 5:
                    slider.setOnSliderClickListener((BaseSliderView sliderView) -> ToolsCore.gotoManufacturerPage(activity, slide.id_object, slide.name));
                    break;
                case 6:
                    slider.setOnSliderClickListener(this::openSpecialProducts);
                    break;
                case 7:
                    slider.setOnSliderClickListener(this::openBestSellers);
                    break;
                case 8:
                    slider.setOnSliderClickListener(this::openNewProducts);
                    break;
            }
            slider_layout.addSlider(slider);
        }
        container.addView(slider_layout);
    }

    private void addBannerGroup(LayoutCore.Layout layout) {
        LayoutCore.BannerGroup banner_group = layout.banner_group;
        // A missing group or banner list adds nothing.
        if (banner_group == null || banner_group.banners == null) {
            return;
        }
        // First pass: banners are packed into rows of cells by width percentage; bannerIndexes
        // records the position of each kept banner, as skipped banners leave gaps that the second
        // pass must not count.
        ArrayList<ArrayList<LayoutCore.BannerGroup.BannerCell>> rows = new ArrayList<>();
        int rowIndex = -1;
        // Starting at 100 makes the first kept banner always open a new row.
        int currentWidth = 100;
        ArrayList<Integer> bannerIndexes = new ArrayList<>();
        for (int i = 0; i < banner_group.banners.size(); ++i) {
            LayoutCore.Banner banner = banner_group.banners.get(i);
            int width;
            int height;
            switch (screenSize) {
                case Mobile:
                    width = banner.width_in_mobile;
                    height = banner.height_in_mobile;
                    break;
                case Phablet:
                    width = banner.width_in_phablet;
                    height = banner.height_in_phablet;
                    break;
                default:
                    width = banner.width_in_tablet;
                    height = banner.height_in_tablet;
                    break;
            }
            // Banners with no width for this screen size, or with a zero image dimension, are
            // skipped, which also keeps the aspect-ratio division below from dividing by zero.
            if (width == 0 || banner.image.width == 0 || banner.image.height == 0) {
                continue;
            }
            bannerIndexes.add(i);
            // A new row opens when the banner would push the row past 100 percent. Example widths
            // 50, 50, 60, 40: the first two fill row 0 exactly, 100 + 60 exceeds 100, so 60 and 40
            // form row 1.
            if (currentWidth > 0 && (currentWidth + width) > 100) {
                rows.add(new ArrayList<>());
                ++rowIndex;
                currentWidth = 0;
            }
            LayoutCore.BannerGroup.BannerCell banner_cell = banner_group.new BannerCell();
            banner_cell.widthInPercent = width;
            // Cell height is in pixels here; 0 means the height is later derived from the image's
            // aspect ratio.
            banner_cell.height = ToolsCore.dpToPx(height);
            rows.get(rowIndex).add(banner_cell);
            currentWidth += width;
        }
        // When every banner was skipped, no group layout is added.
        if (rows.size() == 0) {
            return;
        }
        LinearLayout banner_group_layout = new LinearLayout(activity);
        banner_group_layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        banner_group_layout.setOrientation(LinearLayout.VERTICAL);
        // Relative padding, so start and end follow the layout direction.
        banner_group_layout.setPaddingRelative(
                ToolsCore.dpToPx(banner_group.padding_start),
                ToolsCore.dpToPx(banner_group.padding_top),
                ToolsCore.dpToPx(banner_group.padding_end),
                ToolsCore.dpToPx(banner_group.padding_bottom)
        );
        int containerWidthLocal = containerWidth - ToolsCore.dpToPx(banner_group.padding_start) - ToolsCore.dpToPx(banner_group.padding_end);
        // Second pass: cells are visited in the same order as they were added, so this single
        // counter over bannerIndexes maps each cell back to its banner.
        int bannerIndex = 0;
        for (int i = 0; i < rows.size(); ++i) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            // n cells in a row leave n - 1 gaps. Example: 1000px usable, 2 cells and 8dp spacing
            // (24px at density 3) give a 976px row, so a 50 percent cell is 488px wide.
            int rowWidth = containerWidthLocal - ((rows.get(i).size() - 1) * ToolsCore.dpToPx(banner_group.horizontal_spacing));
            int maxHeight = 0;
            for (int j = 0; j < rows.get(i).size(); ++j) {
                int imageIdx = bannerIndexes.get(bannerIndex);
                LayoutCore.BannerGroup.BannerCell banner_cell = rows.get(i).get(j);
                LayoutCore.Banner banner = banner_group.banners.get(imageIdx);
                int marginStart;
                if (j == 0) {
                    marginStart = 0;
                } else {
                    marginStart = ToolsCore.dpToPx(banner_group.horizontal_spacing);
                }
                int imageWidth = (rowWidth * banner_cell.widthInPercent) / 100;
                int currentHeight;
                if (banner_cell.height == 0) {
                    // Derived height keeps the image's aspect ratio: a 600x300 image in a 488px
                    // cell is 300 * 488 / 600 = 244px tall.
                    currentHeight = (banner.image.height * imageWidth) / banner.image.width;
                } else {
                    currentHeight = banner_cell.height;
                }
                // The row takes the height of its tallest cell, and every cell uses MATCH_PARENT,
                // so all images in a row share that height.
                if (currentHeight > maxHeight) {
                    maxHeight = currentHeight;
                }
                ImageView currentImageView = new ImageView(activity);
                currentImageView.setBackgroundColor(ToolsCore.fromHtml(banner.color_bg));
                LinearLayout.LayoutParams image_params = new LinearLayout.LayoutParams(imageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                ++bannerIndex;
                image_params.setMarginStart(marginStart);
                currentImageView.setLayoutParams(image_params);
                // FIT_CENTER is kept for derived heights; only fixed-height cells honor
                // scale_type, 1 for CENTER_CROP and 2 for FIT_XY.
                ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                if (banner_cell.height != 0) {
                    switch (banner.scale_type) {
                        case 1:
                            scaleType = ImageView.ScaleType.CENTER_CROP;
                            break;
                        case 2:
                            scaleType = ImageView.ScaleType.FIT_XY;
                            break;
                    }
                }
                // Same action codes as the slides: 1 category, 2 product, 3 and 4 link, 5
                // manufacturer, 6 specials, 7 best sellers, 8 new products; others are not
                // clickable.
                switch (banner.action) {
                    case 1:
                        currentImageView.setOnClickListener((View view) -> openBannerCategory(banner, view));
                        break;
                    case 2:
                        currentImageView.setOnClickListener((View view) -> openBannerPage(banner, view));
                        break;
                    case 3:
                    case 4:
                        currentImageView.setOnClickListener((View view) -> openBannerLink(banner, view));
                        break;
                    case 5:
                        currentImageView.setOnClickListener((View view) -> openManufacturerBanner(banner, view));
                        break;
                    case 6:
                        currentImageView.setOnClickListener(this::openSpecialFromView);
                        break;
                    case 7:
                        currentImageView.setOnClickListener(this::openBestSellersFromView);
                        break;
                    case 8:
                        currentImageView.setOnClickListener(this::openNewProductsFromView);
                        break;
                }
                row.addView(currentImageView);
                // The image is loaded after the view is in the row, with the banner's own corner
                // radius and the chosen scale type.
                ImageLoader.loadRounded(
                        activity,
                        banner.image.url,
                        currentImageView,
                        0,
                        null,
                        banner.corner_radius,
                        scaleType
                );
            }
            int marginTop;
            // The vertical spacing goes only between rows, never above the first one.
            if (i == 0) {
                marginTop = 0;
            } else {
                marginTop = ToolsCore.dpToPx(banner_group.vertical_spacing);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    maxHeight
            );
            rowParams.setMargins(0, marginTop, 0, 0);
            row.setLayoutParams(rowParams);
            banner_group_layout.addView(row);
        }
        container.addView(banner_group_layout);
    }

    private void addSliderSection(LayoutCore.Layout layout) {
        // Without products neither the header nor the slider is added.
        if (layout.products == null || layout.products.size() == 0) {
            return;
        }
        // The header is shown only when no_header is 0; the slider is added either way.
        if (layout.no_header == 0) {
            addProductHeader(layout);
        }
        addProductSliderSection(layout);
    }

    private void addProductSliderSection(LayoutCore.Layout layout) {
        addProductSlider(activity, container, layout, screenSize, containerWidth);
    }

    private void addProductHeader(LayoutCore.Layout layout) {
        // Inflated with the container as parent but not attached, so it gets the container's
        // layout params; it is added by hand at the end.
        ConstraintLayout product_slider_header = (ConstraintLayout) activity.getLayoutInflater().inflate(
                R.layout.product_list_header,
                container,
                false
        );
        TextView product_header_text = product_slider_header.findViewById(R.id.productListHeaderTitle);
        TextView more_button_view = product_slider_header.findViewById(R.id.productListHeaderMore);
        setTextAndStyle(product_header_text, layout.name);
        boolean more_button_show = layout.product_display_more == 1;
        if (more_button_show) {
            // product_slider_type picks the more target: "" opens the layout's category, "news"
            // new products, "best_sellers" best sellers and "specials" special offers; any other
            // type hides the button.
            switch (layout.product_slider_type) {
                case "":
                    more_button_view.setOnClickListener((View view) -> openCategoryMore(layout, view));
                    break;
                case "news":
                    more_button_view.setOnClickListener(this::openNewFromHeader);
                    break;
                case "best_sellers":
                    more_button_view.setOnClickListener(this::openBestSellersFromHeader);
                    break;
                case "specials":
                    more_button_view.setOnClickListener(this::openSpecialFromHeader);
                    break;
                default:
                    more_button_view.setVisibility(View.GONE);
                    more_button_show = false;
                    break;
            }
        }
        // Text, colors, 3dp rounded background and padding are set only for a button that stays
        // visible.
        if (more_button_show) {
            more_button_view.setText(layout.product_more_text);
            more_button_view.setTextColor(ToolsCore.fromHtml(layout.product_more_fg));
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(ToolsCore.dpToPx(3));
            gradientDrawable.setColor(ToolsCore.fromHtml(layout.product_more_bg));
            more_button_view.setBackground(gradientDrawable);
            more_button_view.setPadding(
                    defaultMargin,
                    smallMargin,
                    defaultMargin,
                    smallMargin
            );
        }
        container.addView(product_slider_header);
    }

    private void addCategoryButtons(LayoutCore.Layout layout) {
        CardView card = (CardView) activity.getLayoutInflater().inflate(
                R.layout.categories_button,
                container,
                false
        );
        // The card background and both texts take the entry's own colors rather than the theme
        // colors.
        card.setCardBackgroundColor(ToolsCore.fromHtml(layout.color_bg));
        TextView nameTextView = card.findViewById(R.id.categoriesButtonTextView);
        TextView iconTextView = card.findViewById(R.id.categoriesButtonIcon);
        iconTextView.setTextColor(ToolsCore.fromHtml(layout.color_fg));
        nameTextView.setTextColor(ToolsCore.fromHtml(layout.color_fg));
        nameTextView.setText(layout.name);

        container.addView(card);
        // A tap opens the category list, with null passed as the second argument.
        card.setOnClickListener(this::openCategories);
    }

    /**
     * Populates a category button-grid row.
     */
    private void addCategoryGrid(LayoutCore.Layout layout) {
        int itemsPerRow;
        switch (screenSize) {
            case Mobile:
                itemsPerRow = layout.items_in_mobile;
                break;
            case Phablet:
                itemsPerRow = layout.items_in_phablet;
                break;
            default:
                itemsPerRow = layout.items_in_tablet;
                break;
        }

        // Margins on both sides are removed before dividing. Example: 1080px at density 3 minus 2
        // * 24px is 1032px; 4 items give 258px each, and a count below 1 divides by 1.
        int itemWidth = (containerWidth - defaultMargin - defaultMargin) / ((itemsPerRow < 1) ? 1 : itemsPerRow);

        RecyclerView buttons = new RecyclerView(activity);
        buttons.setHasFixedSize(true);
        buttons.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttons.setAdapter(new RoundImageAdapter(activity, layout, itemWidth));
        buttons.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        // The strip is wrapped in a CardView with 8dp margins on all sides, which the strip itself
        // does not get.
        CardView card_view = new CardView(activity);
        LinearLayout.LayoutParams rows_params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rows_params.setMargins(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
        card_view.setLayoutParams(rows_params);
        card_view.addView(buttons);

        container.addView(card_view);
    }

    /**
     * Populates a category image-grid row.
     */
    private void addCategoryRow(LayoutCore.Layout layout) {
        int itemsPerRow;
        int sliderHeight;
        switch (screenSize) {
            case Mobile:
                itemsPerRow = layout.items_in_mobile;
                sliderHeight = layout.height_in_mobile;
                break;
            case Phablet:
                itemsPerRow = layout.items_in_phablet;
                sliderHeight = layout.height_in_phablet;
                break;
            default:
                itemsPerRow = layout.items_in_tablet;
                sliderHeight = layout.height_in_tablet;
                break;
        }
        int marginWidth = smallMargin;
        // Only the 4dp start and end margins are removed. Example: 1080px at density 3 minus 2 *
        // 12px is 1056px; 3 items give 352px each.
        int containerWidthLocal = containerWidth - marginWidth - marginWidth;

        int itemWidth = containerWidthLocal / ((itemsPerRow < 1) ? 1 : itemsPerRow);
        // Height is in dp, 250dp when unset or not positive, converted to pixels for the row's
        // fixed height.
        sliderHeight = ToolsCore.dpToPx((sliderHeight > 0) ? sliderHeight : 250);

        RecyclerView row = new RecyclerView(activity);
        row.setHasFixedSize(true);
        LinearLayout.LayoutParams rows_params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sliderHeight
        );
        rows_params.setMargins(marginWidth, defaultMargin, marginWidth, defaultMargin);
        row.setLayoutParams(rows_params);
        CategorySliderAdapter categoryAdapter;
        // Image stretching and name display are on only when their fields are exactly 1;
        // name_position is passed unchanged.
        categoryAdapter = new CategorySliderAdapter(activity, layout.categories, itemWidth, (layout.stretch_image == 1), layout.display_name == 1, layout.name_position);
        row.setAdapter(categoryAdapter);
        row.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        container.addView(row);
    }

    /**
     * Populates a manufacturer logo row.
     */
    private void addManufacturerRow(LayoutCore.Layout layout) {
        int itemsPerRow;
        switch (screenSize) {
            case Mobile:
                itemsPerRow = layout.items_in_mobile;
                break;
            case Phablet:
                itemsPerRow = layout.items_in_phablet;
                break;
            default:
                itemsPerRow = layout.items_in_tablet;
                break;
        }
        int marginWidth = smallMargin;
        int containerWidthLocal = containerWidth - marginWidth - marginWidth;
        // Same width rule as addCategoryRow; the row's height wraps its content instead of being
        // fixed.
        int itemWidth = containerWidthLocal / ((itemsPerRow < 1) ? 1 : itemsPerRow);

        RecyclerView roundImages = new RecyclerView(activity);
        roundImages.setHasFixedSize(true);
        LinearLayout.LayoutParams rows_params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rows_params.setMargins(marginWidth, defaultMargin, marginWidth, defaultMargin);
        roundImages.setLayoutParams(rows_params);
        roundImages.setAdapter(new ManufacturerRoundImageAdapter(activity, layout, itemWidth));
        roundImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        container.addView(roundImages);
    }

    private void openCategorySlide(LayoutCore.ImageBase layout, BaseSliderView slider) {
        // Opens the category page for the slide's id_object, as openSlideCategory does.
        ToolsCore.gotoCategoryPage(activity, layout.id_object, layout.name);
    }

    /**
     * Returning true marks the long press as handled; replaceWithVideoWebView uses it.
     */
    private static boolean consumeLongClick(View v) {
        return true;
    }

    /**
     * Same result as consumeLongClick; replaceWithWebView uses it.
     */
    private static boolean consumeLongClickAlt(View v) {
        return true;
    }
}
