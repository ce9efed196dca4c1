package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.widget.ImageView;

import com.b.a.ac;

import ir.torravel.prestashop.AppConfig;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.R;

public class ImageLoader {

    private static String applyUrlScheme(String imageUrl) {
        if (imageUrl != null) {
            if (AppConfig.useHttp && imageUrl.contains("https://"))
                imageUrl = imageUrl.replace("https://", "http://");
            if (AppConfig.useHttps && !imageUrl.contains("https://"))
                imageUrl = imageUrl.replace("http://", "https://");
            if (AppConfig.removeWww && imageUrl.contains("://www."))
                imageUrl = imageUrl.replace("://www.", "://");
            if (AppConfig.addWww && !imageUrl.contains("://www."))
                imageUrl = imageUrl.replace("://", "://www.");
        }
        return imageUrl;
    }

    public static void load(Context context, String url, ImageView image) {
        if (ToolsCore.isNullOrEmpty(url))
            return;
        try {
            com.b.a.t.a(context)
                    .a(applyUrlScheme(url))
                    .a(image);
        } catch (Exception ignored) {

        }
    }

    public static void loadWithPlaceholder(Context context, String imageUrl, ImageView view, int placeholderImg) {
        if(ToolsCore.isNullOrEmpty(imageUrl)){
            com.b.a.t.a(context)
                    .a(R.drawable.placeholder).a().a(view);
        }
        try {
            com.b.a.t.a(context)
                    .a(applyUrlScheme(imageUrl))
                    .a(placeholderImg).a(view);
        } catch (Exception ignored) {

        }
    }

    public static void load(Context context, String imageUrl, ImageView view,
                            int placeholder, int requestFailedPlaceholder) {
        if (ToolsCore.isNullOrEmpty(imageUrl))
            return;
        try {
            com.b.a.t.a(context)
                    .a(applyUrlScheme(imageUrl))
                    .a(placeholder)
                    .b(requestFailedPlaceholder).a(view);
        } catch (Exception ignored) {

        }
    }

    public static void loadRounded(Context context, String imageUrl, ImageView view,
                                   int cornerRadius, String borderColor, int borderWidth) {
        ac transformation = new com.makeramen.roundedimageview.b()
                .a(ToolsCore.fromHtml(borderColor))
                .c(cornerRadius)
                .b(borderWidth)
                .a();
        try {
            if (ToolsCore.isNullOrEmpty(imageUrl)) {
                com.b.a.t.a(context)
                        .a(R.drawable.placeholder)
                        .a(transformation)
                        .a().a(view);
            } else {
                com.b.a.t.a(context)
                        .a(applyUrlScheme(imageUrl))
                        .a(R.drawable.placeholder)
                        .b(R.drawable.placeholder)
                        .a(transformation)
                        .a().a(view);
            }

        } catch (Exception ignored) {

        }
    }

    public static void loadRounded(Context context, String imageUrl, ImageView view,
                                   int cornerRadius, String borderColor, int borderWidth, ImageView.ScaleType scaleType) {
        ac transformation = new com.makeramen.roundedimageview.b()
                .a(ToolsCore.fromHtml(borderColor))
                .c(cornerRadius)
                .b(borderWidth)
                .a(scaleType)
                .a();
        try {
            com.b.a.t.a(context)
                    .a(applyUrlScheme(imageUrl))
                    .a(R.drawable.placeholder)
                    .a(transformation).a(view);
        }catch (Exception ignored){
        }
    }

    public static void loadTransformed(Context context, String imageUrl, ImageView view, ac transformation) {
        try {
            com.b.a.t.a(context)
                    .a(applyUrlScheme(imageUrl))
                    .a(transformation).a(view);
        } catch (Exception ignored) {

        }

    }

}
