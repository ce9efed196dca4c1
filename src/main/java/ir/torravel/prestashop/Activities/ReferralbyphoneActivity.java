/*
 * Shows a phone-referral programme in three tabs: information, invitations and friends. The tabs
 * are built from referralData, a static response the caller must set before starting this
 * activity, and onCreate finishes at once when it is null. Each tab fragment is given
 * referralData. After this activity changes the invitations, by a resend's new date or a newly
 * added invitation, it calls invitationsFragment.updateContent(). New invitations go through
 * AddInvitationActivity, which gets the data through its own static field and returns the new
 * invitation as JSON.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.FragmentListPagerAdapter;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Referralbyphone;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.referralbyphone.ReferralFriendsFragment;
import ir.torravel.prestashop.referralbyphone.ReferralInformationFragment;
import ir.torravel.prestashop.referralbyphone.ReferralInvitationsFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferralbyphoneActivity extends BaseWebActivity {
    /**
     * Static, so it is set by the caller before launch and shared with the fragments. It stays set
     * after this activity closes.
     */
    public static Referralbyphone.GetReferralbyphoneResponse referralData;
    public static String title;
    TabLayout tabLayout;
    ViewPager viewPager;
    public ReferralInformationFragment informationFragment;
    public ReferralInvitationsFragment invitationsFragment;
    public ReferralFriendsFragment friendsFragment;

    private void handleResendResponse(String responseJson) {
        Referralbyphone.ResendReferralbyphoneResponse response =
                ToolsCore.jsonDecode(responseJson, Referralbyphone.ResendReferralbyphoneResponse.class);

        if(response != null) {
            if(response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
                return;
            } else if(response.data != null) {
                if(!response.data.hasError) {

                    // Finds the resent invitation by id and updates only its date_display. The
                    // info message is shown even when no invitation matches.
                    for(int i = 0; i < referralData.data.invitations.size(); i++) {
                        if(referralData.data.invitations.get(i).id_referralbyphone == response.data
                                .id_referralbyphone) {
                            referralData.data.invitations.get(i).date_display = response.data.date_display;
                            invitationsFragment.updateContent();
                            break;
                        }
                    }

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

    private void setupTabs() {
        tabLayout = findViewById(R.id.referralbyphoneTabs);
        viewPager = findViewById(R.id.referralbyphoneContainer);

        informationFragment = new ReferralInformationFragment();
        informationFragment.setResponse(referralData);

        invitationsFragment = new ReferralInvitationsFragment();
        invitationsFragment.setResponse(referralData);

        friendsFragment = new ReferralFriendsFragment();
        friendsFragment.setResponse(referralData);

        ArrayList<Fragment> fragments = new ArrayList<>();
        // Right-to-left layouts reverse the page order, so Information sits at the right edge.
        if (G.getLocalization().is_rtl == 1) {
            fragments.add(friendsFragment);
            fragments.add(invitationsFragment);
            fragments.add(informationFragment);
        } else {
            fragments.add(informationFragment);
            fragments.add(invitationsFragment);
            fragments.add(friendsFragment);
        }

        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

        // These two listeners keep the pager and the tabs in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // set tab titles
        ArrayList<String> titles = new ArrayList<>();
        // Titles are added in the same order as the fragments. In right-to-left mode the last
        // page, which holds Information, is selected first.
        if (G.getLocalization().is_rtl == 1) {
            // right to left. Order: Friends, Invitations, Information
            titles.add(referralData.data.translate("Friends"));
            titles.add(referralData.data.translate("Invitations"));
            titles.add(referralData.data.translate("Information"));
            viewPager.setCurrentItem(tabLayout.getTabCount() - 1);
        } else {
            // left to right. Order: Information, Invitations, Friends
            titles.add(referralData.data.translate("Information"));
            titles.add(referralData.data.translate("Invitations"));
            titles.add(referralData.data.translate("Friends"));
            viewPager.setCurrentItem(0);
        }

        for (int i = 0; i < titles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // A missing tab at an index leaves that title unused.
            if (tab != null)
                tab.setText(titles.get(i));
        }

        HomeLayoutRenderer.styleTabLayout(tabLayout);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String fnName, String json) {
        boolean isValid = super.onWebServiceResponse(success, requestTag, fnName, json);

        // Answers the base class rejects return false with no extra message here.
        if(!isValid) {
            return false;
        }

        switch (fnName) {
            case "resend_referralbyphone":
                handleResendResponse(json);
                break;
        }

        return true;
    }

    public void resendInvitation(int id_referralbyphone) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_referralbyphone", String.valueOf(id_referralbyphone));
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "resend_referralbyphone",
                params);
    }

    public void openAddInvitation() {
        // A non-empty invitation_warning blocks adding and is shown instead.
        if(!ToolsCore.isNullOrEmpty(referralData.data.invitation_warning)) {
            ToolsCore.displayWarning(referralData.data.invitation_warning);
        } else {
            // The data is handed over through a static field rather than intent extras, under
            // request code 1.
            AddInvitationActivity.referralData = referralData.data;
            Intent intent = new Intent(this, AddInvitationActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK && data != null) {
            if(requestCode == 1) {
                //add invitation
                Referralbyphone.AddReferralbyphoneData response = ToolsCore.jsonDecode(
                        data.getStringExtra("data"), Referralbyphone.AddReferralbyphoneData.class);

                if(response == null) return;

                // The new invitation is appended to the end of the shared list.
                referralData.data.invitations.add(response.invitation);

                invitationsFragment.updateContent();
                ToolsCore.displayInfo(response.message);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without data set by the caller there is nothing to show, so the activity closes.
        if(referralData == null) {
            finish();
            return;
        }

        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_referralbyphone);
        HomeLayoutRenderer.setupToolbar(this, title);
        setupTabs();
    }
}
