/*
 * Renders a product's comments and their replies as RecyclerView rows, each indented by its
 * nesting level. Shop-wide display settings come from the GetProductCommentsData object: star
 * colors, vote, report and reply button colors and texts, and whether vote buttons appear at all.
 * Per-comment flags then decide which buttons are shown or enabled. Every optional section is
 * switched on or off explicitly during binding because rows are recycled. Vote, report and reply
 * taps go to ProductCommentsActivity with the comment id, and reply also passes the author's name.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.ProductCommentsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class ProductCommentsAdapter extends RecyclerView.Adapter<ProductCommentsAdapter.ProductCommentViewHolder> {

    private ProductCommentsActivity activity;
    /**
     * Holds the styling and permission settings shared by all rows; the rows themselves come from
     * the separate comments list.
     */
    private Productcomments.GetProductCommentsData data;
    /**
     * The caller's list object is kept as passed, and row count and binding both read it directly.
     */
    private final ArrayList<Productcomments.Comment> comments;
    /**
     * Converted once when the adapter is built and applied to all four action buttons on every
     * bind.
     */
    private final int padding = ToolsCore.dpToPx(8);

    public ProductCommentsAdapter(ProductCommentsActivity activity, Productcomments.GetProductCommentsData data, ArrayList<Productcomments.Comment> comments) {
        this.activity = activity;
        this.data = data;
        this.comments = comments;
    }

    private void onReplyClick(Productcomments.Comment comment, View view) {
        // The author's name goes along with the id so the reply screen can show whom it answers.
        activity.openReply(comment.id_product_comment, comment.name);
    }

    private void onReportClick(Productcomments.Comment comment, View view) {
        activity.confirmReport(comment.id_product_comment);
    }

    private void onVoteDownClick(Productcomments.Comment comment, View view) {
        // Both vote handlers call the same activity method, differing only in the boolean: false
        // for down, true for up.
        activity.voteComment(comment.id_product_comment, false);
    }

    private void onVoteUpClick(Productcomments.Comment comment, View view) {
        activity.voteComment(comment.id_product_comment, true);
    }

    @Override
    public int getItemCount() {
        // The count is taken directly from the comments list, so it must not be null.
        return comments.size();
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids follow row order rather than comment ids.
        return i;
    }

    public ProductCommentViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_comment_item, viewGroup, false);
        return new ProductCommentViewHolder(v);
    }

    public void bindItem(ProductCommentViewHolder viewHolder, int i) {
        final Productcomments.Comment itemModel = comments.get(i);
        // A base of 8dp applies to every row, and replies add 16dp per level. For example, level 0
        // gives dpToPx(8), and level 2 gives dpToPx(8) + dpToPx(32).
        int margin = ToolsCore.dpToPx(8);
        // replies are indented by their nesting level
        int marginStart = itemModel.level > 0 ? margin + ToolsCore.dpToPx(itemModel.level * 16) : margin;
        ((RecyclerView.LayoutParams) viewHolder.rootView.getLayoutParams()).setMarginStart(marginStart);
        // The header shows when there is a title or a nonzero grade. So a grade of 4 with an empty
        // title still shows the stars, and an empty title with grade 0 hides the whole head.
        if (!ToolsCore.isNullOrEmpty(itemModel.title) || itemModel.grade != 0) {
            HomeLayoutRenderer.setHeadingText(viewHolder.titleLabel, itemModel.title);
            // Text direction is set from the localization rather than left to the text content.
            viewHolder.titleLabel.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            viewHolder.ratingBar.setRating(itemModel.grade);
            viewHolder.ratingBar.setStarBackgroundColor(ToolsCore.fromHtml(data.empty_color));
            viewHolder.ratingBar.setFillColor(ToolsCore.fromHtml(data.fill_color));
            if (G.getLocalization().is_rtl == 1) viewHolder.ratingBar.setGravity(SimpleRatingBar.Gravity.Right);
            viewHolder.head.setVisibility(View.VISIBLE);
        } else {
            viewHolder.head.setVisibility(View.GONE);
        }
        HomeLayoutRenderer.setTextAndStyle(viewHolder.nameLabel, itemModel.name);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.dateAddLabel, itemModel.date_add_display);
        HomeLayoutRenderer.setTextAndStyle(viewHolder.contentLabel, itemModel.content);
        // The reply check uses isNullOrWhiteSpace, so a reply of only spaces also hides the label.
        // This is stricter than the isNullOrEmpty check on the title.
        if (ToolsCore.isNullOrWhiteSpace(itemModel.reply)) {
            viewHolder.replyLabel.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(viewHolder.replyLabel, itemModel.reply);
            viewHolder.replyLabel.setVisibility(View.VISIBLE);
        }
        // The name follows the localization direction, like the title.
        viewHolder.nameLabel.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        // The vote-up button appears only if the shop allows it. The comment's can_vote then
        // decides whether it is clickable, so a comment that cannot be voted on still shows its
        // count on a disabled button.
        if (data.can_display_vote_up == 1) {
            if (itemModel.can_vote == 1) {
                viewHolder.voteUpButton.setOnClickListener(view -> onVoteUpClick(itemModel, view));
                viewHolder.voteUpButton.setEnabled(true);
            } else viewHolder.voteUpButton.setEnabled(false);
            // %3s left-pads the count to three characters. For example, 5 becomes "  5" and 42
            // becomes " 42", while 1234 stays "1234", so small counts take equal width.
            viewHolder.voteUpButton.setTexts(String.format("%3s", itemModel.vote_up), "\ue81d");
            viewHolder.voteUpButton.setPadding(padding, padding, padding, padding);
            viewHolder.voteUpButton.setBackground(HomeLayoutRenderer.buildBackground(data.vote_up_bg));
            viewHolder.voteUpButton.setTextColor(ToolsCore.fromHtml(data.vote_up_fg));
            viewHolder.voteUpButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.voteUpButton.setVisibility(View.GONE);
        }

        // Same two-level check as vote-up, using the shop's vote-down setting and the same
        // per-comment can_vote flag.
        if (data.can_display_vote_down == 1) {
            if (itemModel.can_vote == 1) {
                viewHolder.voteDownButton.setOnClickListener(view -> onVoteDownClick(itemModel, view));
                viewHolder.voteDownButton.setEnabled(true);
            } else viewHolder.voteDownButton.setEnabled(false);
            viewHolder.voteDownButton.setTexts(String.format("%3s", itemModel.vote_down), "\ue81e");
            viewHolder.voteDownButton.setPadding(padding, padding, padding, padding);
            viewHolder.voteDownButton.setBackground(HomeLayoutRenderer.buildBackground(data.vote_down_bg));
            viewHolder.voteDownButton.setTextColor(ToolsCore.fromHtml(data.vote_down_fg));
            viewHolder.voteDownButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.voteDownButton.setVisibility(View.GONE);
        }

        // Report depends only on the comment's own flag; its label and colors come from the
        // shop-wide data.
        if (itemModel.can_report == 1) {
            viewHolder.reportButton.setTexts(data.report_text, "\ue81f");
            viewHolder.reportButton.setPadding(padding, padding, padding, padding);
            viewHolder.reportButton.setBackground(HomeLayoutRenderer.buildBackground(data.report_bg));
            viewHolder.reportButton.setTextColor(ToolsCore.fromHtml(data.report_fg));
            viewHolder.reportButton.setOnClickListener(view -> onReportClick(itemModel, view));
            viewHolder.reportButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reportButton.setVisibility(View.GONE);
        }

        // Reply depends only on the comment's can_reply flag, and it uses the shop-wide reply text
        // and colors.
        if (itemModel.can_reply == 1) {
            viewHolder.replyButton.setTexts(data.reply_text, "\uf112");
            viewHolder.replyButton.setPadding(padding, padding, padding, padding);
            viewHolder.replyButton.setBackground(HomeLayoutRenderer.buildBackground(data.reply_bg));
            viewHolder.replyButton.setTextColor(ToolsCore.fromHtml(data.reply_fg));
            viewHolder.replyButton.setOnClickListener(view -> onReplyClick(itemModel, view));
            viewHolder.replyButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.replyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public ProductCommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(ProductCommentViewHolder productCommentViewHolder, int i) {
        bindItem(productCommentViewHolder, i);
    }

    class ProductCommentViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        View head;
        TextView titleLabel;
        TextView nameLabel;
        TextView dateAddLabel;
        TextView contentLabel;
        TextView replyLabel;
        CustomButton voteDownButton;
        CustomButton voteUpButton;
        CustomButton replyButton;
        CustomButton reportButton;
        SimpleRatingBar ratingBar;

        ProductCommentViewHolder(View v) {
            super(v);
            // The root view is kept so bindItem can change its RecyclerView layout params to set
            // the indent margin.
            rootView = v;
            head = v.findViewById(R.id.productCommentItemHead);
            titleLabel = v.findViewById(R.id.productCommentItemLabelTitle);
            nameLabel = v.findViewById(R.id.productCommentItemLabelName);
            dateAddLabel = v.findViewById(R.id.productCommentItemLabelDateAdd);
            contentLabel = v.findViewById(R.id.productCommentItemLabelContent);
            replyLabel = v.findViewById(R.id.productCommentItemLabelReply);
            voteDownButton = v.findViewById(R.id.productCommentItemButtonVoteDown);
            voteUpButton = v.findViewById(R.id.productCommentItemButtonVoteUp);
            replyButton = v.findViewById(R.id.productCommentItemButtonReply);
            reportButton = v.findViewById(R.id.productCommentItemButtonReport);
            ratingBar = v.findViewById(R.id.productCommentItemRatingBar);
        }
    }
}
