/*
 * Lists attachments held in a static list that must be filled before this screen starts. Each
 * attachment becomes one inflated row followed by a separator, and tapping a row opens its link.
 * If the list is null when the screen is created, the activity finishes at once.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.AttachmentCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class AttachmentsActivity extends BaseWebActivity {
    /**
     * Static shared state read by addAllAttachments. Callers assign it before launching this
     * activity.
     */
    static ArrayList<AttachmentCore.Attachment> attachments;
    Typeface textTypeface;
    LinearLayout attachmentsContainer;

    /**
     * Builds one row. The description is hidden when null or whitespace, and the size is hidden
     * when null or empty. RTL text direction is forced on the name and description only when
     * localization is_rtl equals 1. A separator in the configured feature_separator color is added
     * after every row, including the last.
     */
    private void addAttachmentRow(AttachmentCore.Attachment attachment) {
        View view = getLayoutInflater().inflate(R.layout.attachment, attachmentsContainer, false);

        TextView nameLabel = view.findViewById(R.id.attachmentLabelName);
        nameLabel.setTypeface(textTypeface, Typeface.BOLD);
        HomeLayoutRenderer.setTextAndStyle(nameLabel, attachment.name);

        TextView descriptionLabel = view.findViewById(R.id.attachmentLabelDescription);
        if (ToolsCore.isNullOrWhiteSpace(attachment.description)) {
            descriptionLabel.setVisibility(View.GONE);
        } else {
            descriptionLabel.setTypeface(textTypeface);
            HomeLayoutRenderer.setTextAndStyle(descriptionLabel, attachment.description);
        }

        TextView sizeLabel = view.findViewById(R.id.attachmentLabelSize);
        if (ToolsCore.isNullOrEmpty(attachment.file_size_display)) {
            sizeLabel.setVisibility(View.GONE);
        } else {
            sizeLabel.setTypeface(textTypeface);
            HomeLayoutRenderer.setTextAndStyle(sizeLabel, attachment.file_size_display);
        }

        if (G.getLocalization().is_rtl == 1) {
            nameLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
            descriptionLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        // The lambda captures this row's attachment, so each row opens its own link.
        view.setOnClickListener(v -> openAttachment(attachment));
        attachmentsContainer.addView(view);

        View h_separator = getLayoutInflater().inflate(R.layout.separator_h, attachmentsContainer, false);
        h_separator.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.feature_separator));
        attachmentsContainer.addView(h_separator);
    }

    /**
     * Passes the url, target and name to ToolsCore.openLink, which decides how the link is opened.
     */
    private void openAttachment(AttachmentCore.Attachment attachment) {
        ToolsCore.openLink(this, attachment.url, attachment.target, attachment.name);
    }

    private void setTitleFromIntent() {
        Intent intent = getIntent();
        // Without an intent the toolbar is left unset.
        if (intent == null) return;
        String title = intent.getStringExtra("title");
        HomeLayoutRenderer.setupToolbar(this, title);
    }

    private void setupAttachmentsContainer() {
        attachmentsContainer = findViewById(R.id.featuresContainer);
        // Posting defers building the rows until the container's queued work runs, after onCreate
        // has returned.
        attachmentsContainer.post(() -> addAllAttachments());
    }

    private void addAllAttachments() {
        for (AttachmentCore.Attachment attachment : attachments) {
            addAttachmentRow(attachment);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.activity_features);

        // Returning right after finish stops the typeface load and row building from running
        // against a null list.
        if (AttachmentsActivity.attachments == null) {
            finish();
            return;
        }
        // Loaded once and reused by every row. It is set here, before the posted row building
        // runs.
        textTypeface = HomeLayoutRenderer.loadTypeface(this);

        setTitleFromIntent();
        setupAttachmentsContainer();
    }
}
