/*
 * Shares the product image shown on the current view pager page through the system share chooser.
 * shareImage takes the cached drawable for the current page. checkPermissionThenShare asks for
 * storage write permission on Android M and later. saveAndShare writes the bitmap into the media
 * store and launches the chooser with that image URI. The drawable field carries the image between
 * these steps, including across the permission round trip. The hosting activity must forward
 * permission results to onRequestPermissionsResult for sharing to resume after a grant.
 */
package ir.torravel.prestashop.Classes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;

import java.io.OutputStream;

public class ShareImageHelper {

    private Activity activity;
    private ViewPager viewPager;
    private DrawablePagerAdapter pagerAdapter;
    private String productName;
    private String productLink;

    public ShareImageHelper(Activity activity, ViewPager viewPager, DrawablePagerAdapter pagerAdapter, String productName, String productLink) {
        this.activity = activity;
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.productName = productName;
        this.productLink = productLink;
    }

    @SuppressLint("NewApi")
    private void requestStoragePermission(DialogInterface dialog, int which) {
        // Request code 128 must match the case handled in onRequestPermissionsResult.
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 128);
    }

    /**
     * Below M the permission comes with installation, so the image is saved straight away. On M
     * and later without the permission, an explanation dialog is shown whose OK button requests
     * it, and sharing continues only when the result comes back.
     */
    private void checkPermissionThenShare() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ToolsCore.showDialogOk(activity,
                        Tr.trans("Before sharing image, in order to save it on storage we need write permission. Please grant required permission."),
                        this::requestStoragePermission, null);
                return;
            }
        }
        saveAndShare();
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("InlinedApi")
    private void saveAndShare() {
        // The drawable stored by shareImage must be a BitmapDrawable. Any other Drawable type
        // makes this cast throw.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) {
            ToolsCore.operationFailed();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Creates an empty media store image entry and returns its URI. Writing the bytes comes
        // next.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            ToolsCore.operationFailed();
            return;
        }
        try {
            OutputStream outstream;
            outstream = activity.getContentResolver().openOutputStream(uri);
            // Quality 100 is the highest JPEG quality. Any exception while opening or writing the
            // stream stops the share with the failure message.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            if (outstream != null) {
                outstream.close();
            }
        } catch (Exception ex) {
            ToolsCore.operationFailed();
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // The subject and text templates come from configuration. Placeholders are replaced, and a
        // null or empty name or link becomes an empty string; an empty template omits that extra.
        // Example: "See {product_name}" with the name "Mug" gives "See Mug".
        if (!ToolsCore.isNullOrEmpty(G.getConfiguration().share_image_subject)) {
            share.putExtra(Intent.EXTRA_SUBJECT,
                    G.getConfiguration().share_image_subject.replace("{product_name}", ToolsCore.isNullOrEmpty(productName) ? "" : productName));
        }
        if (!ToolsCore.isNullOrEmpty(G.getConfiguration().share_image_text)) {
            share.putExtra(Intent.EXTRA_TEXT,
                    G.getConfiguration().share_image_text.replace("{product_name}", ToolsCore.isNullOrEmpty(productName) ? "" : productName)
                            .replace("{product_link}", ToolsCore.isNullOrEmpty(productLink) ? "" : productLink));
        }
        activity.startActivity(Intent.createChooser(share, Tr.trans("Share using...")));
    }

    /**
     * Set by shareImage and read by saveAndShare. It is a field so it survives the asynchronous
     * permission request.
     */
    Drawable drawable;

    public void shareImage() {
        int index = viewPager.getCurrentItem();
        // A negative index means the cache has no entry for this page yet. Sharing starts only
        // when a non-null drawable is cached; otherwise the user is asked to wait.
        if (pagerAdapter.drawableCache.indexOfKey(index) >= 0) {
            drawable = pagerAdapter.drawableCache.get(index);
            if (drawable != null) {
                checkPermissionThenShare();
                return;
            }
        }
        ToolsCore.displayInfo(Tr.trans("Please wait until the picture is fully loaded."));
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 128:
                // An empty results array, as when the request is cancelled, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAndShare();
                } else {
                    ToolsCore.displayInfo(Tr.trans("Permission was not granted."));
                }
                break;
        }
    }

}
