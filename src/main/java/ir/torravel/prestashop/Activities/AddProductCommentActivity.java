/*
 * Shows a review form for one product, built from a JSON payload that the launching intent carries
 * under "jsonGetProductCommentsData". onCreate decodes that payload before anything else, because
 * the toolbar title, the button text, the labels and which fields appear all come from it. Views
 * are then bound, and the form gets one rating bar per criterion. Submitting posts the text fields
 * and the ratings to the "add_product_comments" web service. The reply arrives through
 * onWebServiceResponse, and on success the activity finishes with RESULT_OK, returning the
 * re-encoded response data in the "data" extra.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class AddProductCommentActivity extends BaseWebActivity {

    TextView titleLabel, contentLabel, customerNameLabel, rewardMessageLabel, rewardSymbolLabel;
    EditText titleBox, contentBox, customerNameBox;
    Button submitButton;
    LinearLayout criterionContainer;
    View rewardContainer;

    /**
     * Maps each criterion's id_product_comment_criterion to its rating bar. populateForm fills it
     * and submitComment reads it, so two criteria with the same id keep only the last bar.
     */
    SparseArray<SimpleRatingBar> criterionRatingBars = new SparseArray<>();
    /**
     * Set by loadCommentsData. bindViews and populateForm dereference it, so it must be decoded
     * first.
     */
    Productcomments.GetProductCommentsData commentsData;

    private void onSubmitClick(View v) {
        submitComment();
    }

    /**
     * Errors are checked at two levels: the top-level hasError, then data.hasError. A reply that
     * fails to decode, or one with no data, falls through to operationFailed.
     */
    private void handleAddCommentResponse(String response) {
        Productcomments.AddProductCommentsResponse res = ToolsCore.jsonDecode(response, Productcomments.AddProductCommentsResponse.class);
        if (res != null) {
            if (res.hasError) {
                ToolsCore.displayErrors(this, res.errors);
                return;
            }

            if (res.data != null) {
                if (!res.data.hasError) {
                    Intent intent = new Intent();
                    // The data part is encoded again, not the raw reply, so the caller gets only
                    // the inner payload.
                    intent.putExtra("data", ToolsCore.jsonEncode(res.data));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    ToolsCore.displayErrors(this, res.data.errors);
                }
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void loadCommentsData() {
        // Extract data from activity's intent
        Bundle bundle = getIntent().getExtras();
        // The activity must be started with extras that hold the comments payload; getString below
        // is called on this bundle.
        assert bundle != null;
        String data = bundle.getString("jsonGetProductCommentsData");
        commentsData = ToolsCore.jsonDecode(data, Productcomments.GetProductCommentsData.class);
    }

    private void bindViews() {
        // Find views by their id
        criterionContainer = findViewById(R.id.addProductCommentCriterionContainer);

        rewardContainer = findViewById(R.id.productCommentsRewardContainer);
        rewardMessageLabel = findViewById(R.id.productCommentsLabelRewardMessage);
        rewardSymbolLabel = findViewById(R.id.productCommentsLabelRewardSymbol);

        titleLabel = findViewById(R.id.addProductCommentLabelTitle);
        contentLabel = findViewById(R.id.addProductCommentLabelContent);
        customerNameLabel = findViewById(R.id.addProductCommentLabelCustomerName);

        titleBox = findViewById(R.id.addProductCommentTextBoxTitle);
        contentBox = findViewById(R.id.addProductCommentTextBoxContent);
        customerNameBox = findViewById(R.id.addProductCommentTextBoxCustomerName);

        submitButton = findViewById(R.id.addProductCommentButtonAdvance);

        submitButton.setText(commentsData.translate("Post comment"));
        submitButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        submitButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void populateForm() {
        // Fill fields with comments data

        if (ToolsCore.isNullOrEmpty(commentsData.reward_message))
            rewardContainer.setVisibility(View.GONE);
        else {
            HomeLayoutRenderer.setTextAndStyle(rewardMessageLabel, commentsData.reward_message);
            HomeLayoutRenderer.applyDefaultTextColor(rewardSymbolLabel);
            rewardContainer.setVisibility(View.VISIBLE);
        }

        HomeLayoutRenderer.setTextAndStyle(titleLabel, commentsData.translate("Comment title"));
        HomeLayoutRenderer.setTextAndStyle(contentLabel, commentsData.translate("Comment content"));

        // When the title is not needed, only the title views are hidden. submitComment still sends
        // "title" with whatever the hidden box holds, normally empty text.
        if (commentsData.need_title == 0) {
            titleLabel.setVisibility(View.GONE);
            titleBox.setVisibility(View.GONE);
        }

        // A logged-in customer (logged == 1) enters no name. submitComment sends customer_name
        // only when logged is 0.
        if (commentsData.logged == 1) {
            customerNameLabel.setVisibility(View.GONE);
            customerNameBox.setVisibility(View.GONE);
        } else
            HomeLayoutRenderer.setTextAndStyle(customerNameLabel, commentsData.translate("Your name"));

        if (commentsData.criterions != null && commentsData.criterions.size() > 0) {
            LayoutInflater inflater = getLayoutInflater();

            for (Productcomments.Criterion criterion : commentsData.criterions) {
                // attachToRoot is false, so criterionContainer supplies only the layout params.
                // The row is added explicitly further down.
                View container = inflater.inflate(R.layout.add_product_comment_criterion, criterionContainer, false);

                TextView label = container.findViewById(R.id.addProductCommentCriterionLabel);
                HomeLayoutRenderer.setTextAndStyle(label, criterion.name);
                label.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

                SimpleRatingBar ratingBar = container.findViewById(R.id.addProductCommentCriterionRatingBar);

                // Every bar starts at default_criterion_value. If the user leaves a bar alone,
                // that value is what gets submitted, provided it rounds into 1..5.
                ratingBar.setRating(commentsData.default_criterion_value);

                // The pressed colours match the normal ones, so touching a star does not change
                // how it looks.
                ratingBar.setStarBackgroundColor(ToolsCore.fromHtml(commentsData.empty_color));
                ratingBar.setPressedStarBackgroundColor(ToolsCore.fromHtml(commentsData.empty_color));
                ratingBar.setFillColor(ToolsCore.fromHtml(commentsData.fill_color));
                ratingBar.setPressedFillColor(ToolsCore.fromHtml(commentsData.fill_color));

                if (G.getLocalization().is_rtl == 1)
                    ratingBar.setGravity(SimpleRatingBar.Gravity.Right);

                criterionContainer.addView(container);
                criterionRatingBars.put(criterion.id_product_comment_criterion, ratingBar);
            }
        }
    }

    private void submitComment() {
        // Send request to server
        HashMap<String, String> data = new HashMap<>();

        data.put("id_product", String.valueOf(commentsData.id_product));
        data.put("title", titleBox.getText().toString());
        data.put("content", contentBox.getText().toString());

        if (commentsData.logged == 0)
            data.put("customer_name", customerNameBox.getText().toString());

        HashMap<Integer, Integer> criterions = new HashMap<>();

        // SparseArray is walked by index with keyAt/valueAt. Ratings are rounded: 3.5 becomes 4
        // and is sent, while 0.4 becomes 0 and the criterion is left out.
        for (int i = 0; i < criterionRatingBars.size(); i++) {
            int key = criterionRatingBars.keyAt(i);
            int rating = Math.round(criterionRatingBars.valueAt(i).getRating());

            if (rating > 0 && rating <= 5)
                criterions.put(key, rating);
        }

        // The criterion map travels as a JSON string inside a single form field.
        data.put("criterion", ToolsCore.jsonEncode(criterions));
        // The handle is kept in pendingRequest, which is inherited from BaseWebActivity.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "add_product_comments", data);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String webServiceName, String response) {
        // If the base class returns false, the response is not handled here.
        if (!super.onWebServiceResponse(success, requestTag, webServiceName, response)) return false;

        switch (webServiceName) {
            case "add_product_comments":
                handleAddCommentResponse(response);
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before setContentView inflates the layout.
        HomeLayoutRenderer.applyLayoutDirection(this);

        setContentView(R.layout.activity_add_product_comment);

        // Must come before setupToolbar, which already calls commentsData.translate.
        loadCommentsData();
        HomeLayoutRenderer.setupToolbar(this, commentsData.translate("Write a review"));
        bindViews();
        populateForm();
    }
}
