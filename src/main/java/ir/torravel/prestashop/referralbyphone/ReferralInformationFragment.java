/*
 * Fills a read-only referral information page from the inherited response, one row per text field.
 * onCreateView returns no view when response or its data is null; otherwise it inflates the layout
 * and initViews calls bindRow once per row. bindRow either hides a row's container or writes its
 * text and colours its icon, so each row is decided on its own. onAttach stores this fragment in
 * the host's informationFragment field.
 */
package ir.torravel.prestashop.referralbyphone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class ReferralInformationFragment extends ReferralFragment {

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null view from onCreateView means the fragment shows nothing at all.
        if (response == null || response.data == null)
            return null;

        View v = inflater.inflate(R.layout.fragment_referralbyphone_information, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // Stores this instance on the host so the host can reach this page later.
        activity.informationFragment = this;
    }

    // Hides the whole row when there is no text to show
    private void bindRow (View content, String text, int container, int title, int icon) {
        // The three ids name the row's container, title and icon; null or empty text hides the
        // container, and the title and icon are then left untouched.
        if (ToolsCore.isNullOrEmpty(text)) {
            content.findViewById(container).setVisibility(View.GONE);
        } else {
            // The icon is a TextView, so it takes the configured default text foreground colour.
            HomeLayoutRenderer.setTextAndStyle(content.findViewById(title), text);

            ((TextView) content.findViewById(icon))
                    .setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
        }
    }

    private void initViews (View content) {

        bindRow(content, response.data.general_info, R.id.referralbyphoneInformationGeneralInfoContainer,
                R.id.referralbyphoneInformationLabelGeneralInfo, R.id.referralbyphoneInformationGeneralInfoIcon);

        // Only a flag value of exactly 1 shows the sponsor row; 0 or any other value hides it,
        // even when sponsor_info has text.
        if (response.data.can_send_invitations == 1) {
            bindRow(content, response.data.sponsor_info, R.id.referralbyphoneInformationSponsorInfoContainer,
                    R.id.referralbyphoneInformationLabelSponsorInfo, R.id.referralbyphoneInformationSponsorInfoIcon);
        } else {
            content.findViewById(R.id.referralbyphoneInformationSponsorInfoContainer).setVisibility(View.GONE);
        }

        bindRow(content, response.data.discount_acc, R.id.referralbyphoneInformationDiscountAccountContainer,
                R.id.referralbyphoneInformationLabelDiscountAccount, R.id.referralbyphoneInformationDiscountAccountIcon);

        bindRow(content, response.data.discount_ord, R.id.referralbyphoneInformationDiscountOrderContainer,
                R.id.referralbyphoneInformationLabelDiscountOrder, R.id.referralbyphoneInformationDiscountOrderIcon);

        bindRow(content, response.data.discount_f_ord, R.id.referralbyphoneInformationDiscountFriendOrderContainer,
                R.id.referralbyphoneInformationLabelDiscountFriendOrder, R.id.referralbyphoneInformationDiscountFriendOrderIcon);

        bindRow(content, response.data.sponsored_customers, R.id.referralbyphoneInformationSponsoredCustomersContainer,
                R.id.referralbyphoneInformationLabelSponsoredCustomers, R.id.referralbyphoneInformationSponsoredCustomersIcon);

        bindRow(content, response.data.friends_orders, R.id.referralbyphoneInformationFriendsOrdersContainer,
                R.id.referralbyphoneInformationLabelFriendsOrders, R.id.referralbyphoneInformationFriendsOrdersIcon);
    }
}
