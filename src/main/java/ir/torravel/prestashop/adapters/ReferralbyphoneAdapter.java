/*
 * Lists either pending invitations or registered friends, chosen once by the mode passed to the
 * constructor. Mode 0 picks data.invitations and the pending_friend layout. Any other value picks
 * data.friends and the registered_friend layout. The same mode decides which views the holder
 * looks up and which fields bindItem fills, so these three must agree. Pending rows have a resend
 * button that calls back into the activity. removeItem lets the activity drop a row from the shown
 * list.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.ReferralbyphoneActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Referralbyphone;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class ReferralbyphoneAdapter extends RecyclerView.Adapter<ReferralbyphoneAdapter.ReferralViewHolder> {
    private ReferralbyphoneActivity activity;
    private Referralbyphone.GetReferralbyphoneData data;
    /**
     * 0 means pending invitations, anything else registered friends; fixed for the adapter's life.
     */
    private int mode;
    private ArrayList<Referralbyphone.Friend> friends;

    class ReferralViewHolder extends RecyclerView.ViewHolder {
        TextView nameLabel;
        TextView identityLabel;
        TextView identity;
        TextView dateLabel;
        TextView date;
        CustomButton resendButton;
        TextView ordersCountLabel;
        TextView ordersCount;
        TextView friendsCountLabel;
        TextView friendsCount;

        /**
         * Only the views of the given mode are looked up, so the others stay null. bindItem
         * touches only the views that belong to the same mode.
         */
        ReferralViewHolder(View itemView, int mode) {
            super(itemView);
            if (mode == 0) {
                nameLabel = itemView.findViewById(R.id.pendingFriendLabelName);
                identityLabel = itemView.findViewById(R.id.pendingFriendLabelIdentityLabel);
                identity = itemView.findViewById(R.id.pendingFriendLabelIdentity);
                dateLabel = itemView.findViewById(R.id.pendingFriendLabelDateLabel);
                date = itemView.findViewById(R.id.pendingFriendLabelDate);
                resendButton = itemView.findViewById(R.id.pendingFriendButtonResend);
            }
            else {
                nameLabel = itemView.findViewById(R.id.registeredFriendLabelName);
                identityLabel = itemView.findViewById(R.id.registeredFriendLabelIdentityLabel);
                identity = itemView.findViewById(R.id.registeredFriendLabelIdentity);
                dateLabel = itemView.findViewById(R.id.registeredFriendLabelDateLabel);
                date = itemView.findViewById(R.id.registeredFriendLabelDate);
                ordersCountLabel = itemView.findViewById(R.id.registeredFriendLabelOrdersCountLabel);
                ordersCount = itemView.findViewById(R.id.registeredFriendLabelOrdersCount);
                friendsCountLabel = itemView.findViewById(R.id.registeredFriendLabelFriendsCountLabel);
                friendsCount = itemView.findViewById(R.id.registeredFriendLabelFriendsCount);
            }
        }
    }

    public ReferralbyphoneAdapter(ReferralbyphoneActivity activity, Referralbyphone.GetReferralbyphoneData data, int mode) {
        this.activity = activity;
        this.data = data;
        this.mode = mode;
        // Keeps a reference to the list inside data, not a copy, so removeItem also removes the
        // entry from data.invitations or data.friends.
        this.friends = mode == 0 ? data.invitations : data.friends;
    }

    @Override
    public ReferralViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }
    @Override
    public void onBindViewHolder(ReferralViewHolder holder, int position) {
        bindItem(holder, position);
    }
    @Override
    public int getItemCount() {
        return friends.size();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    public ReferralViewHolder inflateItem(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // viewType is ignored; the layout depends only on the adapter-wide mode.
        View view = layoutInflater.inflate(mode == 0 ? R.layout.pending_friend : R.layout.registered_friend, parent, false);
        return new ReferralViewHolder(view, mode);
    }
    public void bindItem(ReferralViewHolder holder, int position) {
        Referralbyphone.Friend friend = friends.get(position);
        HomeLayoutRenderer.setTextAndStyle(holder.nameLabel, friend.name);
        // Direction follows the app localization: is_rtl equal to 1 gives right-to-left, and any
        // other value gives left-to-right. It is set on every bind so recycled rows match the
        // current setting.
        holder.nameLabel.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        HomeLayoutRenderer.setTextAndStyle(holder.identityLabel, friend.identity_label);
        HomeLayoutRenderer.setTextAndStyle(holder.identity, friend.identity);
        HomeLayoutRenderer.setTextAndStyle(holder.dateLabel, friend.date_label);
        HomeLayoutRenderer.setTextAndStyle(holder.date, friend.date_display);

        if (mode == 0) {
            holder.resendButton.setTexts(data.translate("Resend invitation"), "\ue823");
            // The second styling argument is true only when data.can_send_invitations equals 1, so
            // the resend button's styling follows that flag.
            HomeLayoutRenderer.styleDefaultButton(holder.resendButton, data.can_send_invitations == 1);
            holder.resendButton.setOnClickListener((View view) -> onResendClick(friend, view));
        }
        else {
            // Registered rows show translated captions with the friend's order count and
            // sponsored-customer count, both converted with String.valueOf.
            HomeLayoutRenderer.setTextAndStyle(holder.ordersCountLabel, data.translate("Placed orders"));
            HomeLayoutRenderer.setTextAndStyle(holder.ordersCount, String.valueOf(friend.orders_count));
            HomeLayoutRenderer.setTextAndStyle(holder.friendsCountLabel, data.translate("Sponsored customers"));
            HomeLayoutRenderer.setTextAndStyle(holder.friendsCount, String.valueOf(friend.sponsored_friend_count));
        }
    }

    /**
     * Removes from the shared list first and then notifies, so getItemCount already reports the
     * smaller size when the RecyclerView reacts. position must be a valid index, or
     * ArrayList.remove throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        friends.remove(position);
        notifyItemRemoved(position);
    }

    private void onResendClick(Referralbyphone.Friend friend, View view) {
        // Sends only the invitation's id_referralbyphone to the activity.
        activity.resendInvitation(friend.id_referralbyphone);
    }
}
