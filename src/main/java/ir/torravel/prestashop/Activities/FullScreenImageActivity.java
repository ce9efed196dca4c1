/*
 * Shows a product's images full screen in a swipeable pager, with an optional horizontal thumbnail
 * strip and share button. onCreate reads the intent extras, binds views, builds adapters and then
 * the share helper, and each step uses fields set by the ones before it. imageData holds two
 * parallel lists: firstStrings feed the thumbnails and secondStrings feed the pager, so both are
 * reversed together in RTL and the start position is mirrored. The pager drives the thumbnail
 * scroll through a page listener, and onImageIndexChanged moves the pager the other way.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ir.torravel.prestashop.Classes.HackyViewPager;
import ir.torravel.prestashop.Classes.PagerTransformer;
import ir.torravel.prestashop.Classes.ShareImageHelper;
import ir.torravel.prestashop.Classes.StringLists;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.FullScreenImagePagerAdapter;
import ir.torravel.prestashop.adapters.ImageAdapter;
import ir.torravel.prestashop.callbacks.ActivityHost;

import java.util.Collections;

public class FullScreenImageActivity extends AppCompatActivity implements ActivityHost {
    /**
     * Defaults to false, so the share button is hidden unless the "canShare" extra is true.
     */
    boolean canShare = false;
    int currentPosition;
    String productName, productLink;
    StringLists imageData;
    ImageAdapter thumbnailAdapter;
    FullScreenImagePagerAdapter pagerAdapter;
    HackyViewPager viewPager;
    RecyclerView thumbnailList;
    LinearLayout thumbnailContainer;
    Button shareButton, closeButton;
    ShareImageHelper imageSharer;

    private void onCloseClicked(View view) {
        finish();
    }

    private void onShareClicked(View view) {
        share();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        canShare = intent.getBooleanExtra("canShare", false);
        productName = intent.getStringExtra("productName");
        productLink = intent.getStringExtra("productLink");

        String jsonImageData = intent.getStringExtra("jsonImageData");
        // A missing or empty "jsonImageData" extra yields an empty StringLists instead of
        // decoding.
        imageData = !ToolsCore.isNullOrEmpty(jsonImageData) ? ToolsCore.jsonDecode(jsonImageData, StringLists.class) : new StringLists();
        currentPosition = intent.getIntExtra("position", 0);
        if (G.getLocalization().is_rtl == 1) {
            reverseImageOrder();
        }
    }

    // In RTL the images are shown in reverse order, so the start position is mirrored too
    private void reverseImageOrder() {
        Collections.reverse(imageData.firstStrings);
        Collections.reverse(imageData.secondStrings);
        // With 5 images and start position 1, the mirrored index is 5 - 1 - 1 = 3, which is the
        // same image after both lists are reversed.
        currentPosition = imageData.firstStrings.size() - 1 - currentPosition;
    }

    private void bindViews() {
        viewPager = findViewById(R.id.activityFullScreenImageViewPager);
        // Each page change scrolls the thumbnail strip to the same index so the selected image
        // stays in view.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                thumbnailList.scrollToPosition(position);
            }
        });
        thumbnailList = findViewById(R.id.activityFullScreenImageRecyclerView);
        thumbnailContainer = findViewById(R.id.activityFullScreenImageRecyclerViewContainer);
        shareButton = findViewById(R.id.activityFullScreenImageButtonShare);
        shareButton.setOnClickListener(view -> onShareClicked(view));
        closeButton = findViewById(R.id.activityFullScreenImageButtonClose);
        closeButton.setOnClickListener(view -> onCloseClicked(view));
    }

    private void setupAdapters() {
        pagerAdapter = new FullScreenImagePagerAdapter(this, imageData.secondStrings);
        viewPager.setAdapter(pagerAdapter);
        // Set after the adapter so the requested page exists; the transformer is applied to page
        // transitions from then on.
        viewPager.setCurrentItem(currentPosition);
        viewPager.setPageTransformer(true, new PagerTransformer());

        // The strip is used only for two or more images; with one or none the whole container is
        // hidden and thumbnailAdapter stays null.
        if (imageData.firstStrings.size() > 1) {
            thumbnailAdapter = new ImageAdapter(this, imageData.firstStrings);
            thumbnailList.setAdapter(thumbnailAdapter);
            thumbnailList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            thumbnailList.setHasFixedSize(true);
            thumbnailList.scrollToPosition(currentPosition);
        } else {
            thumbnailContainer.setVisibility(View.GONE);
        }
    }

    private void setupShare() {
        if (canShare) {
            shareButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.icon_share_image_f));
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // The helper is built whether or not sharing is enabled, and onRequestPermissionsResult
        // forwards to it without a null check.
        imageSharer = new ShareImageHelper(this, viewPager, pagerAdapter, productName, productLink);
    }

    private void share() {
        imageSharer.shareImage();
    }

    @Override
    public void onImageIndexChanged(int position) {
        if (viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
        }
    }

    public void toggleThumbnails() {
        // With fewer than two images the strip was hidden and never given an adapter, so the
        // toggle does nothing.
        if (imageData.firstStrings.size() < 2) {
            return;
        }
        thumbnailContainer.setVisibility(thumbnailContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        HomeLayoutRenderer.applyLayoutDirection(this);
        readIntentExtras();
        bindViews();
        setupAdapters();
        setupShare();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and grant results are passed on to the share helper after the
        // superclass has handled them.
        imageSharer.onRequestPermissionsResult(requestCode, grantResults);
    }
}
