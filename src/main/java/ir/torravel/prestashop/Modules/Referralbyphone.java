/*
 * Referral payloads: invitations and friends as Friend rows plus page texts, and replies to
 * resending and adding an invitation. Each Response class carries its payload in data.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class Referralbyphone
{
    /**
     * The same Friend type is used for the invitations list, the friends list and the single
     * invitation that an add reply returns.
     */
    public class Friend
    {
        public int id_referralbyphone = 0;
        public String name = null;
        /**
         * Labels and values come as separate pairs: identity_label with identity, and date_label
         * with date_display.
         */
        public String identity_label = null;
        public String identity = null;
        public String date_label = null;
        public String date_display = null;
        public int orders_count = 0;
        public int sponsored_friend_count = 0;
    }
    public class GetReferralbyphoneData extends DataCore
    {
        public ArrayList<Friend> invitations = null;
        public ArrayList<Friend> friends = null;
        public String invitation_warning = null;
        public String friends_warning = null;
        public String empty_action = null;
        /**
         * A byte flag that defaults to 0.
         */
        public byte can_send_invitations = 0;
        public String general_info = null;
        public String sponsor_info = null;
        public String discount_acc = null;
        public String discount_ord = null;
        public String discount_f_ord = null;
        public String sponsored_customers = null;
        public String friends_orders = null;
        public String email_or_mobile_label = null;
    }
    public class GetReferralbyphoneResponse extends ResponseCore
    {
        public GetReferralbyphoneData data = null;
    }
    public class ResendReferralbyphoneData extends DataCore
    {
        /**
         * A resend reply returns the invitation id with a date_display and a message.
         */
        public int id_referralbyphone = 0;
        public String date_display = null;
        public String message = null;
    }
    public class ResendReferralbyphoneResponse extends ResponseCore
    {
        public ResendReferralbyphoneData data = null;
    }
    public class AddReferralbyphoneData extends DataCore
    {
        public Friend invitation = null;
        public String message = null;
    }
    public class AddReferralbyphoneResponse extends ResponseCore
    {
        public AddReferralbyphoneData data = null;
    }
}
