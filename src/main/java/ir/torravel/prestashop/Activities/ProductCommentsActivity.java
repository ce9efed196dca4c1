/*
 * Shows a product's comments with their average rating and lets the user vote on, report, reply to
 * and add comments. onCreate reads the product id and calls loadComments, which sends
 * get_product_comments. onWebServiceResponse routes each answer by function name to a handler, and
 * a good comments answer is stored in productComments and drawn by bindComments. Votes and reports
 * patch one entry of the stored list in place and redraw its row, while new comments and replies
 * come back through onActivityResult and are inserted into the same list the adapter holds.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.ProductCommentsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductCommentsActivity extends BaseWebActivity {
    /**
     * Product whose comments are requested; it stays 0 when the intent is missing or has no
     * id_product extra.
     */
    private int productId;
    RecyclerView recyclerView;
    /**
     * Last successful get_product_comments answer. Besides the comments, its data carries the
     * screen settings used here, such as button_add_style, colours, order_way, the warning texts
     * and can_add_comment.
     */
    Productcomments.GetProductCommentsResponse productComments;
    TextView infoLabel;
    SimpleRatingBar ratingBar;
    View infoContainer;
    Button addButton;
    CustomButton headerButton;
    ProductCommentsAdapter adapter;
    String title;
    ViewGroup container;

    private void onHeaderClick(View v) {
        // The action follows viewState: 0 opens the add form, 1 retries the load, and any other
        // value does nothing.
        if (viewState == 0) {
            openAddComment();
        } else if (viewState == 1) {
            loadComments();
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null)
            return;

        title = intent.getStringExtra("title");
        productId = intent.getIntExtra("id_product", 0);
    }

    private void reportComment(int id_product_comment, DialogInterface dialog, int which) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product_comment", String.valueOf(id_product_comment));
        // The server's answer comes back through onWebServiceResponse under
        // report_product_comments and is handled by handleReportResponse.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "report_product_comments", params);
    }

    private void bindComments() {
        // button_add_style chooses where the add control appears: 0 gives only the toolbar icon, 1
        // only the round button, and 2 both. Any other value shows neither.
        if (productComments.data.button_add_style == 0 ||
                productComments.data.button_add_style == 2) {
            headerButton = findViewById(R.id.toolbarButton1);
            headerButton.setTexts(null, "\ue800");
            headerButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            headerButton.setOnClickListener(this::onAddIconClick);
            headerButton.setVisibility(View.VISIBLE);
        }

        ratingBar.setStarBackgroundColor(ToolsCore.fromHtml(productComments.data.empty_color));
        ratingBar.setFillColor(ToolsCore.fromHtml(productComments.data.fill_color));

        if (productComments.data.button_add_style == 1 ||
                productComments.data.button_add_style == 2) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_bg));
            addButton = findViewById(R.id.productCommentsButtonAdd);
            addButton.setBackground(shape);
            addButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
            addButton.setOnClickListener(this::onAddButtonClick);
            addButton.setVisibility(View.VISIBLE);
        }

        // setupAdapter must run before the size check below, because it replaces a null comments
        // list with an empty one.
        setupAdapter();

        // An empty list shows the server's empty message and action instead of the rating row.
        if (productComments.data.comments.size() == 0) {
            showEmptyMessage(productComments.data.empty_message, productComments.data.empty_action,
                    "\ue800");
        } else {
            updateInfo();
        }

        // This undoes the hiding done in loadComments, so the content appears only once it is
        // fully bound.
        progressBar.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
    }

    private void onAddButtonClick(View v) {
        openAddComment();
    }

    private void onAddIconClick(View v) {
        openAddComment();
    }

    public void openReply(int id, String replyTo) {
        // Both fields are written into the shared data before encoding, so the reply screen reads
        // the target comment id and name from the same JSON. They stay set here afterwards.
        productComments.data.id_product_comment = id;
        productComments.data.reply_to = replyTo;
        String json = ToolsCore.jsonEncode(productComments.data);
        Intent intent = new Intent(this, ReplyProductCommentActivity.class);
        intent.putExtra("jsonGetProductCommentsData", json);
        // Request code 2 makes onActivityResult handle the returned reply the same way as a newly
        // added comment.
        startActivityForResult(intent, 2);
    }

    /**
     * Linear search by comment id. It returns -1 when the id is not in the list, and callers then
     * skip the update.
     */
    private int findCommentIndex(int id_product_comment) {
        for (int i = 0; i < productComments.data.comments.size(); i++) {
            if (productComments.data.comments.get(i).id_product_comment == id_product_comment)
                return i;
        }

        return -1;
    }

    /**
     * Only can_vote, vote_up and vote_down are copied, and only the changed row is redrawn.
     */
    private void applyVote(Productcomments.VoteProductCommentsData response) {
        int index = findCommentIndex(response.id_product_comment);
        if (index > -1) {
            productComments.data.comments.get(index).can_vote = response.can_vote;
            productComments.data.comments.get(index).vote_down = response.vote_down;
            productComments.data.comments.get(index).vote_up = response.vote_up;
            adapter.notifyItemChanged(index);
        }
    }

    public void voteComment(int productCommentId, boolean like) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_product_comment", String.valueOf(productCommentId));
        // A like is sent as "1" and anything else as "0".
        params.put("value", like ? "1" : "0");
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "vote_product_comments",
                params);
    }

    private void markReported(int id_product_comment) {
        int index = findCommentIndex(id_product_comment);
        if (index > -1) {
            // Clears can_report for the reported comment and redraws only its row.
            productComments.data.comments.get(index).can_report = 0;
            adapter.notifyItemChanged(index);
        }
    }

    private void handleVoteResponse(String responseJson) {
        Productcomments.VoteProductCommentsResponse response =
                ToolsCore.jsonDecode(responseJson, Productcomments.VoteProductCommentsResponse.class);

        // Errors are checked at two levels: first the envelope's hasError, then data.hasError. A
        // null response or null data falls through to operationFailed.
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
                return;
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    applyVote(response.data);
                    ToolsCore.displayInfo(response.data.message);
                    return;
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                    return;
                }
            }
        }

        ToolsCore.operationFailed();
    }

    public void confirmReport(int id_product_comment) {
        // The report request is sent from the dialog's callback, and the question text comes from
        // the loaded data.
        ToolsCore.showDialogYesNo(this,
                productComments.data.report_confirmation_text,
                (dialog, which) -> reportComment(id_product_comment, dialog, which));
    }

    private void handleReportResponse(String responseJson) {
        Productcomments.ReportProductCommentsResponse response =
                ToolsCore.jsonDecode(responseJson, Productcomments.ReportProductCommentsResponse.class);

        // Uses the same two-level error check as handleVoteResponse, but marks the comment as
        // reported on success.
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
                return;
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    markReported(response.data.id_product_comment);
                    ToolsCore.displayInfo(response.data.message);
                    return;
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                    return;
                }
            }
        }

        ToolsCore.operationFailed();
    }

    private void setupAdapter() {
        if (productComments.data.comments == null)
            productComments.data.comments = new ArrayList<>();

        // The adapter gets the very list stored in productComments.data, so the inserts made in
        // onActivityResult show up after notifyDataSetChanged.
        adapter = new ProductCommentsAdapter(this, productComments.data, productComments.data.comments);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false));
    }

    private void updateInfo() {
        // The row is hidden only when both values are absent. For example, an empty info with
        // averageTotal 3.5 still shows the stars with a blank label.
        if (ToolsCore.isNullOrEmpty(productComments.data.info) && productComments.data.averageTotal == 0) {
            infoContainer.setVisibility(View.GONE);
        } else {
            infoLabel.setText(productComments.data.info);
            ratingBar.setRating(productComments.data.averageTotal);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    private void loadComments() {
        // When offline, no request is sent and only the error message is shown.
        if (!WebRequestHelper.isNetworkAvailable(this)) {
            showErrorMessage(Tr.trans("Please check your internet connection."));
        } else {
            // Hides the content and the empty view and shows progress until bindComments reverses
            // this.
            container.setVisibility(View.GONE);
            hideEmptyView();
            showProgress();
            HashMap<String, String> params = new HashMap<>();
            params.put("id_product", String.valueOf(productId));
            pendingRequest = WebRequestHelper.sendRequest(this, "get_product_comments", params);
        }
    }

    private void openAddComment() {
        // When can_add_comment is 0, only the server's add_warning is shown. Otherwise the whole
        // data is passed as JSON to the add screen under request code 1.
        if (productComments.data.can_add_comment == 0) {
            ToolsCore.displayWarning(productComments.data.add_warning);
            //cant as product comment
        } else {
            String json = ToolsCore.jsonEncode(productComments.data);
            //can ad as product comment
            Intent intent = new Intent(this, AddProductCommentActivity.class);
            intent.putExtra("jsonGetProductCommentsData", json);
            startActivityForResult(intent, 1);
        }
    }

    private void setupViews() {
        recyclerView = findViewById(R.id.commonRecyclerView);
        container = findViewById(R.id.productCommentsContainer);
        progressBar = findViewById(R.id.commonProgressBar);
        infoContainer = findViewById(R.id.productCommentsInfoContainer);
        infoLabel = findViewById(R.id.productCommentsLabelInfo);

        HomeLayoutRenderer.applyDefaultTextColor(infoLabel);

        ratingBar = findViewById(R.id.productCommentsRatingAverage);
        // In right-to-left layouts the average stars are aligned to the right.
        if (G.getLocalization().is_rtl == 1) {
            ratingBar.setGravity(SimpleRatingBar.Gravity.Right);
        }

        bindCommonViews();
        // The empty view's button goes through onHeaderClick, so what it does depends on
        // viewState.
        emptyViewButton.setOnClickListener(this::onHeaderClick);
    }

    //<editor-fold desc="Override functions">

    @Override
    protected void showContentView() {
        super.showContentView();
        // On top of the base behaviour, this hides the list, the rating row and the add button.
        // addButton is null unless button_add_style is 1 or 2, hence the check.
        recyclerView.setVisibility(View.GONE);
        infoContainer.setVisibility(View.GONE);
        if (addButton != null)
            addButton.setVisibility(View.GONE);
    }

    @Override
    protected void hideEmptyView() {
        super.hideEmptyView();
        // Counterpart of showContentView: it brings back the list, the rating row and the add
        // button.
        recyclerView.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
        if (addButton != null)
            addButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results that carry data are handled. Both the add screen (code 1) and
        // the reply screen (code 2) return an AddProductCommentsData JSON under the "data" extra.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1 || requestCode == 2) {
                //add product comments, or reply comment
                Bundle extras = data.getExtras();
                Productcomments.AddProductCommentsData response = ToolsCore.jsonDecode(
                        extras.getString("data"), Productcomments.AddProductCommentsData.class);

                if (response == null) return;

                // The add permission and warning are refreshed even when moderation holds the new
                // comment back.
                productComments.data.can_add_comment = response.can_add_comment;
                productComments.data.add_warning = response.add_warning;

                // With moderation active, the list and rating stay unchanged and only the message
                // is shown.
                if (response.moderation_active == 0) {
                    productComments.data.info = response.info;
                    productComments.data.averageTotal = response.averageTotal;
                    updateInfo();

                    // order_way is compared in lower case, and "desc" puts newer entries first.
                    String order_way = productComments.data.order_way.toLowerCase();
                    // A top-level comment (id_parent below 1) goes to the top in desc order and to
                    // the end otherwise.
                    if (response.comment.id_parent < 1) {
                        if (order_way.equals("desc")) {
                            productComments.data.comments.add(0, response.comment);
                        } else {
                            productComments.data.comments.add(response.comment);
                        }
                    } else {
                        int index = -1;

                        // In desc order a reply is placed directly after its parent.
                        if (order_way.equals("desc")) {
                            for (int i = 0; i < productComments.data.comments.size(); i++) {
                                if (productComments.data.comments.get(i).id_product_comment == response.comment
                                        .id_parent) {
                                    index = i + 1;
                                    break;
                                }
                            }
                        } else {
                            // In ascending order a reply goes after the last of the run made up of
                            // the parent and its existing replies. For example, in [id 5, parent
                            // 5, parent 5, id 9], a reply to 5 matches positions 0–2, so index
                            // becomes 3, and the loop stops at id 9.
                            for (int i = 0; i < productComments.data.comments.size(); i++) {
                                if (productComments.data.comments.get(i).id_product_comment == response.comment
                                        .id_parent || productComments.data.comments.get(i).id_parent == response
                                        .comment.id_parent) {
                                    index = i + 1;
                                } else if (index > -1) {
                                    break;
                                }
                            }
                        }

                        // If the parent is not in the list, the reply is not added locally.
                        if (index > -1) {
                            productComments.data.comments.add(index, response.comment);
                        }
                    }

                    // A full refresh is used because the insert position varies.
                    adapter.notifyDataSetChanged();
                    updateInfo();
                    // Shows the list again in case the empty view was up before this first comment
                    // arrived.
                    hideEmptyView();
                }

                ToolsCore.displayInfo(response.message);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout direction is applied before the content view is inflated. The extras are read
        // before the toolbar because it needs title, and the views are bound before loadComments
        // because the response handlers use them.
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_product_comments);
        readIntentExtras();
        HomeLayoutRenderer.setupToolbar(this, title);
        setupViews();
        loadComments();
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String fnName, String json) {
        boolean isValid = super.onWebServiceResponse(success, requestTag, fnName, json);

        // When the base class rejects the answer, only a failed comments load shows an in-page
        // error. Vote and report failures just return false.
        if (!isValid) {
            switch (fnName) {
                case "get_product_comments":
                    // display error messages
                    showErrorMessage(Tr.trans("Operation failed."));
                    break;
            }

            return false;
        }

        switch (fnName) {
            case "get_product_comments":
                handleCommentsResponse(json);
                break;
            case "vote_product_comments":
                handleVoteResponse(json);
                break;
            case "report_product_comments":
                handleReportResponse(json);
                break;
        }

        return true;
    }

    /**
     * Uses the same two-level error check. On success it replaces productComments as a whole and
     * rebinds the screen.
     */
    protected void handleCommentsResponse(String responseJson) {
        Productcomments.GetProductCommentsResponse response =
                ToolsCore.jsonDecode(responseJson, Productcomments.GetProductCommentsResponse.class);

        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
                return;
            } else if (response.data != null) {
                if (!response.data.hasError) {
                    productComments = response;
                    bindComments();
                    return;
                } else {
                    ToolsCore.displayErrors(this, response.data.errors);
                    return;
                }
            }
        }

        ToolsCore.operationFailed();
    }

    //</editor-fold>
}
