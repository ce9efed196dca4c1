/*
 * Loads images into views with Picasso, first rewriting each URL's scheme and www prefix according
 * to global retry flags. Variants add placeholders, an error image, rounded corners with a border,
 * or a caller-supplied transformation. Each variant silently drops any exception thrown while
 * building the request.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class ImageLoader {
    private static String applyUrlScheme(String imageUrl) {
        if (imageUrl != null) {
            if (G.retriedAfterSslError && imageUrl.contains("https://"))
                imageUrl = imageUrl.replace("https://", "http://");
            if (G.retriedWithHttps && !imageUrl.contains("https://"))
                imageUrl = imageUrl.replace("http://", "https://");
            if (G.retriedWithoutWww && imageUrl.contains("://www."))
                imageUrl = imageUrl.replace("://www.", "://");
            if (G.retriedWithWww && !imageUrl.contains("://www."))
                imageUrl = imageUrl.replace("://", "://www.");
        }
        return imageUrl;
    }

    public static void load(Context context, String url, ImageView image) {
        // Empty or null URLs return without touching the view, so it keeps whatever it already
        // showed.
        if (ToolsCore.isNullOrEmpty(url))
            return;
        try {
            Picasso.with(context)
                    .load(applyUrlScheme(url))
                    .into(image);
        } catch (Exception ignored) {

        }
    }

    public static void loadWithPlaceholder(Context context, String imageUrl, ImageView view, int placeholderImg) {
        // An empty URL shows the placeholder drawable fitted to the view, not the placeholder
        // passed in.
        if(ToolsCore.isNullOrEmpty(imageUrl)){
            Picasso.with(context)
                    .load(R.drawable.placeholder).fit().into(view);
            return;
        }
        try {
            Picasso.with(context)
                    .load(applyUrlScheme(imageUrl))
                    .placeholder(placeholderImg).into(view);
        } catch (Exception ignored) {

        }
    }

    public static void load(Context context, String imageUrl, ImageView view,
                            int placeholder, int requestFailedPlaceholder) {
        if (ToolsCore.isNullOrEmpty(imageUrl))
            return;
        try {
            Picasso.with(context)
                    .load(applyUrlScheme(imageUrl))
                    .placeholder(placeholder)
                    .error(requestFailedPlaceholder).into(view);
        } catch (Exception ignored) {

        }
    }

    public static void loadRounded(Context context, String imageUrl, ImageView view,
                                   int borderWidth, String borderColor, int cornerRadius) {
        // The corner radius is given in dp, and the border color string goes through
        // ToolsCore.fromHtml.
        Transformation transformation = new com.makeramen.roundedimageview.RoundedTransformationBuilder()
                .borderColor(ToolsCore.fromHtml(borderColor))
                .borderWidth(borderWidth)
                .cornerRadiusDp(cornerRadius)
                .build();
        try {
            // An empty URL still gets the rounded placeholder. Otherwise the same placeholder
            // stands in while loading and on error.
            if (ToolsCore.isNullOrEmpty(imageUrl)) {
                Picasso.with(context)
                        .load(R.drawable.placeholder)
                        .transform(transformation)
                        .fit().into(view);
            } else {
                Picasso.with(context)
                        .load(applyUrlScheme(imageUrl))
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .transform(transformation)
                        .fit().into(view);
            }

        } catch (Exception ignored) {

        }
    }

    public static void loadRounded(Context context, String imageUrl, ImageView view,
                                   int borderWidth, String borderColor, int cornerRadius, ImageView.ScaleType scaleType) {
        // Unlike the other rounded variant, this one passes the scale type to the transformation
        // and does not call fit, so the image is not resized to the view first.
        Transformation transformation = new com.makeramen.roundedimageview.RoundedTransformationBuilder()
                .borderColor(ToolsCore.fromHtml(borderColor))
                .borderWidth(borderWidth)
                .cornerRadiusDp(cornerRadius)
                .scaleType(scaleType)
                .build();
        try {
            Picasso.with(context)
                    .load(applyUrlScheme(imageUrl))
                    .placeholder(R.drawable.placeholder)
                    .transform(transformation).into(view);
        }catch (Exception ignored){
        }
    }

    public static void loadTransformed(Context context, String imageUrl, ImageView view, Transformation transformation) {
        try {
            Picasso.with(context)
                    .load(applyUrlScheme(imageUrl))
                    .transform(transformation).into(view);
        } catch (Exception ignored) {

        }

    }

}
