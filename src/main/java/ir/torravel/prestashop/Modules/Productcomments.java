/*
 * Product review payloads: the comment list with its criteria and display settings, plus replies
 * to voting on, reporting and adding a comment. Each Response class carries its payload in a data
 * field. Comment is used both for list items and for the single new comment returned after adding.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class Productcomments
{
    public class Comment
    {
        public int id_product_comment = 0;
        public int id_parent = 0;
        public int level = 0;
        public String title = null;
        /**
         * grade is a float, like the averageTotal fields below.
         */
        public float grade = 0;
        public String name = null;
        public String date_add_display = null;
        public String content = null;
        public String reply = null;
        /**
         * The can_vote, can_report and can_reply flags are ints that default to 0.
         */
        public int can_vote = 0;
        public int vote_up = 0;
        public int vote_down = 0;
        public int can_report = 0;
        public int can_reply = 0;
    }
    public class Criterion
    {
        public int id_product_comment_criterion = 0;
        public String name = null;
    }
    public class GetProductCommentsData extends DataCore
    {
        public int id_product = 0;
        public ArrayList<Comment> comments = null;
        public ArrayList<Criterion> criterions = null;
        public float default_criterion_value = 0;
        public int button_add_style = 0;
        /**
         * Colors and labels come as Strings, with one bg and fg pair each for vote up, vote down,
         * report and reply.
         */
        public String empty_color = null;
        public String fill_color = null;
        public String empty_action = null;
        public String info = null;
        public float averageTotal = 0;
        public int can_add_comment = 0;
        public String add_warning = null;
        public String order_way = null;
        public String report_confirmation_text = null;
        public int can_display_vote_up = 0;
        public int can_display_vote_down = 0;
        public String vote_up_bg = null;
        public String vote_up_fg = null;
        public String vote_down_bg = null;
        public String vote_down_fg = null;
        public String report_text = null;
        public String report_bg = null;
        public String report_fg = null;
        public String reply_text = null;
        public String reply_bg = null;
        public String reply_fg = null;
        public String reward_message = null;
        public int need_title = 0;
        public int logged = 0;
        public int id_product_comment = 0;
        public String reply_to = null;
    }
    public class GetProductCommentsResponse extends ResponseCore
    {
        public GetProductCommentsData data = null;
    }
    public class VoteProductCommentsData extends DataCore
    {
        /**
         * A vote reply returns the comment id with its can_vote flag and both vote counts.
         */
        public int id_product_comment = 0;
        public int can_vote = 0;
        public int vote_up = 0;
        public int vote_down = 0;
        public String message = null;
    }
    public class VoteProductCommentsResponse extends ResponseCore
    {
        public VoteProductCommentsData data = null;
    }
    public class ReportProductCommentsData extends DataCore
    {
        public int id_product_comment = 0;
        public String message = null;
    }
    public class ReportProductCommentsResponse extends ResponseCore
    {
        public ReportProductCommentsData data = null;
    }
    public class AddProductCommentsData extends DataCore
    {
        /**
         * An add reply repeats can_add_comment, add_warning, info and averageTotal from the list
         * payload, alongside the new comment.
         */
        public int can_add_comment = 0;
        public String add_warning = null;
        public int moderation_active = 0;
        public String info = null;
        public float averageTotal = 0;
        public Comment comment = null;
        public String message = null;
    }
    public class AddProductCommentsResponse extends ResponseCore
    {
        public AddProductCommentsData data = null;
    }
}
