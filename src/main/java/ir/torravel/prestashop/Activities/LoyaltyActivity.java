/*
 * Shows a loyalty screen with three tab pages (information, points and vouchers) built from a
 * loyalty reply. Callers must place that reply in the static loyaltyResponse and the toolbar title
 * in loyaltyTitle before starting it. If no reply is set, onCreate finishes at once.
 * confirmTransformation asks a yes/no question from the reply, and on confirmation sends a
 * "transform_loyalty" request. A valid reply then replaces the stored one and is pushed to each of
 * the three fragments.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.FragmentListPagerAdapter;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.WebRequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.Loyalty;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.referralbyphone.LoyaltyDiscountFragment;
import ir.torravel.prestashop.referralbyphone.LoyaltyInformationFragment;
import ir.torravel.prestashop.referralbyphone.LoyaltyListFragment;

import java.util.ArrayList;

public class LoyaltyActivity extends BaseWebActivity {
    public static String loyaltyTitle;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Static and shared; it must be set before this activity starts, and it is replaced after a
     * successful transformation.
     */
    public static Loyalty.GetLoyaltyResponse loyaltyResponse;
    /**
     * The fragments are kept in fields so handleTransformResponse can push fresh data to pages
     * already built.
     */
    public LoyaltyInformationFragment informationFragment;
    public LoyaltyListFragment pointsFragment;
    public LoyaltyDiscountFragment vouchersFragment;

    /**
     * When user clicks on the transform confirm dialog button
     *
     * @param dialogInterface Dialogue interface
     * @param i               Button-id
     */
    private void onTransformConfirmed(DialogInterface dialogInterface, int i) {
        requestTransformation();
    }

    /**
     * Errors can sit on the outer reply or on its data; only a reply that passes every check
     * replaces the stored one.
     */
    private void handleTransformResponse(String reply) {
        Loyalty.GetLoyaltyResponse response = ToolsCore.jsonDecode(reply, Loyalty.GetLoyaltyResponse.class);
        if (response == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.hasError) {
            ToolsCore.displayErrors(this, response.errors);
            return;
        }
        if (response.data == null) {
            ToolsCore.operationFailed();
            return;
        }
        if (response.data.hasError) {
            ToolsCore.displayErrors(this, response.data.errors);
            return;
        }
        loyaltyResponse = response;
        // Null checks cover fragments that setupTabs has not yet created.
        if (informationFragment != null)
            informationFragment.updateResponse(loyaltyResponse);
        if (pointsFragment != null)
            pointsFragment.updateResponse(loyaltyResponse);
        if (vouchersFragment != null)
            vouchersFragment.updateResponse(loyaltyResponse);
    }

    /**
     * Sets up tabs and pager for the loyalty panels
     */
    private void setupTabs() {
        tabLayout = findViewById(R.id.loyaltyTabs);
        viewPager = findViewById(R.id.loyaltyContainer);
        informationFragment = new LoyaltyInformationFragment();
        // Each fragment gets the current reply before it is added to the pager.
        informationFragment.setResponse(loyaltyResponse);
        pointsFragment = new LoyaltyListFragment();
        pointsFragment.setResponse(loyaltyResponse);
        vouchersFragment = new LoyaltyDiscountFragment();
        vouchersFragment.setResponse(loyaltyResponse);
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        // In right-to-left layouts the order is reversed so information sits last; the titles
        // below follow the same order.
        if (G.getLocalization().is_rtl == 1) {
            fragmentList.add(vouchersFragment);
            fragmentList.add(pointsFragment);
            fragmentList.add(informationFragment);
        } else {
            fragmentList.add(informationFragment);
            fragmentList.add(pointsFragment);
            fragmentList.add(vouchersFragment);
        }
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        ArrayList<String> pagerTitles = new ArrayList<>();
        if (G.getLocalization().is_rtl == 1) {
            pagerTitles.add(loyaltyResponse.data.translate("Vouchers"));
            pagerTitles.add(loyaltyResponse.data.translate("Points"));
            pagerTitles.add(loyaltyResponse.data.translate("Information"));
            // Right-to-left starts on the last tab, so the information page shows first; with
            // three tabs this is item 2.
            viewPager.setCurrentItem(tabLayout.getTabCount() - 1);
        } else {
            pagerTitles.add(loyaltyResponse.data.translate("Information"));
            pagerTitles.add(loyaltyResponse.data.translate("Points"));
            pagerTitles.add(loyaltyResponse.data.translate("Vouchers"));
            viewPager.setCurrentItem(0);
        }
        // Titles are set by index, and any index for which getTabAt returns null is skipped.
        for (int i = 0; i < pagerTitles.size(); i++) {
            TabLayout.Tab t = tabLayout.getTabAt(i);
            if (t != null)
                t.setText(pagerTitles.get(i));
        }
        HomeLayoutRenderer.styleTabLayout(tabLayout);
    }

    /**
     * Sends transformation request to the web service
     */
    private void requestTransformation() {
        // No post data is sent; the reply is handled by handleTransformResponse.
        pendingRequest = WebRequestHelper.sendRequestWithProgress(this, "transform_loyalty", null);
    }

    @Override
    public boolean onWebServiceResponse(boolean success, String requestTag, String action, String reply) {
        // When the base class returns false the reply is not handled here and false is passed on;
        // other actions are ignored but still return true.
        if (!super.onWebServiceResponse(success, requestTag, action, reply))
            return false;
        switch (action) {
            case "transform_loyalty":
                handleTransformResponse(reply);
                break;
        }
        return true;
    }

    /**
     * Asks the user to confirm the transformation before sending it
     */
    public void confirmTransformation() {
        // The question text comes from the stored reply; a yes answer runs onTransformConfirmed,
        // which sends the request.
        ToolsCore.showDialogYesNo(this, loyaltyResponse.data.transformation_question, this::onTransformConfirmed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any layout work, because setupTabs and the toolbar title read the static
        // reply.
        if (loyaltyResponse == null) {
            finish();
            return;
        }
        HomeLayoutRenderer.applyLayoutDirection(this);
        setContentView(R.layout.activity_loyalty);
        HomeLayoutRenderer.setupToolbar(this, loyaltyTitle);
        setupTabs();
    }
}
