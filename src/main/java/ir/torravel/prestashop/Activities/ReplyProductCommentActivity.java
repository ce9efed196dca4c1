/*
 * Lets the user write a reply to one product comment and posts it as add_product_comments. The
 * form is built from the GetProductCommentsData JSON that ProductCommentsActivity.openReply puts
 * in the intent, with id_product_comment and reply_to already set to the comment being answered.
 * On success the response data goes back as JSON under "data" with RESULT_OK and the screen
 * closes. Errors are shown and the form stays open.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.R;

import java.util.HashMap;

public class ReplyProductCommentActivity extends BaseWebActivity {
    /**
     * Decoded in readExtras. The toolbar, findViews, fillLabels and submitComment all read it.
     */
    Productcomments.GetProductCommentsData commentData;
    TextView toLabel;
    TextView contentLabel;
    TextView customerNameLabel;
    EditText toTextBox;
    EditText contentTextBox;
    EditText customerNameTextBox;
    Button submitButton;

    private void onSubmitClick(View v) {
        submitComment();
    }

    private void handleAddCommentResponse(String responseJson) {
        Productcomments.AddProductCommentsResponse response =
                ToolsCore.jsonDecode(responseJson, Productcomments.AddProductCommentsResponse.class);

        // Errors are checked at two levels, the envelope and then data. A null response or null
        // data ends in operationFailed.
        if(response != null) {
            if(response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
                return;
            } else if(response.data != null) {
                if(!response.data.hasError) {
                    Intent intent = new Intent();
                    // ProductCommentsActivity decodes this extra as AddProductCommentsData under
                    // request code 2.
                    intent.putExtra("data", ToolsCore.jsonEncode(response.data));
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                    return;
                }
            }
        }

        ToolsCore.operationFailed();
    }

    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        commentData = ToolsCore.jsonDecode(extras.getString("jsonGetProductCommentsData"),
                Productcomments.GetProductCommentsData.class);
    }

    private void findViews() {
        toLabel = findViewById(R.id.replyProductCommentLabelTo);
        contentLabel = findViewById(R.id.replyProductCommentLabelContent);
        customerNameLabel = findViewById(R.id.replyProductCommentLabelCustomerName);
        toTextBox = findViewById(R.id.replyProductCommentTextBoxTo);
        contentTextBox = findViewById(R.id.replyProductCommentTextBoxContent);
        customerNameTextBox = findViewById(R.id.replyProductCommentTextBoxCustomerName);
        submitButton = findViewById(R.id.replyProductCommentButtonAdvance);

        // Button and label texts come from the translations carried in the comment data.
        submitButton.setText(commentData.translate("Post comment"));
        submitButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        submitButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void fillLabels() {
        HomeLayoutRenderer.setTextAndStyle(toLabel, commentData.translate("Reply to"));
        HomeLayoutRenderer.setTextAndStyle(contentLabel, commentData.translate("Reply"));
        // The reply-to name is only displayed and is not sent with the reply.
        toTextBox.setText(commentData.reply_to);

        // Logged-in users (logged 1) do not see the name field.
        if (commentData.logged == 1) {
            customerNameLabel.setVisibility(View.GONE);
            customerNameTextBox.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(customerNameLabel, commentData.translate("Your name"));
        }
    }

    private void submitComment() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product", String.valueOf(commentData.id_product));
        // The id of the comment being answered, as set by openReply.
        params.put("id_product_comment", String.valueOf(commentData.id_product_comment));
        params.put("content", contentTextBox.getText().toString());
        // The typed name is sent only when logged is 0.
        if(commentData.logged == 0) {
            params.put("customer_name", customerNameTextBox.getText().toString());
        }

        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "add_product_comments", params);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String fnName, String json) {
        boolean isValid = super.onWebServiceResponse(success, requestTag, fnName, json);

        // Answers the base class rejects return false with no extra message here.
        if(!isValid) {
            return false;
        }

        switch (fnName) {
            case "add_product_comments":
                handleAddCommentResponse(json);
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_reply_product_comment);
        // readExtras must come first, because the toolbar title, findViews and fillLabels all read
        // commentData.
        readExtras();
        HomeLayoutRenderer.setupToolbar(this, commentData.translate("Write a reply"));
        findViews();
        fillLabels();
    }
}
