/*
 * Shows the user's loyalty discounts as a list, or a styled warning label when the response
 * carries a no_discounts_text. The data comes from the response held by LoyaltyFragment, and
 * onAttach registers this fragment on LoyaltyActivity as vouchersFragment so that the activity can
 * push new responses through updateResponse. An empty text means the list is shown, and any
 * non-empty text means the warning is shown instead.
 */
package ir.torravel.prestashop.referralbyphone;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Loyalty;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.LoyaltyDiscountAdapter;

public class LoyaltyDiscountFragment extends LoyaltyFragment {
    private RecyclerView recyclerView;
    private TextView warningLabel;
    /**
     * Stays null until the list has been set up, and updateResponse uses that to choose between
     * refreshing the list and creating it.
     */
    private LoyaltyDiscountAdapter adapter;

    private void setupList() {
        adapter = new LoyaltyDiscountAdapter(activity, response.data);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    private void showNoDiscounts() {
        warningLabel.setText(response.data.no_discounts_text);
        // Builds a background drawable from the configured warning colour, so it is not a flat
        // colour int like the text.
        warningLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.warning_text_bg));
        warningLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
        // Hides the list so only the warning takes up space.
        recyclerView.setVisibility(View.GONE);
    }

    private void updateContent() {
        if(ToolsCore.isNullOrEmpty(response.data.no_discounts_text)) {
            setupList();
        } else {
            showNoDiscounts();
        }
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.commonRecyclerView);
        warningLabel = view.findViewById(R.id.friendsLabelWarning);
        if(ToolsCore.isNullOrEmpty(response.data.no_discounts_text)) {
            // The label is hidden when there is no text, and left as the layout gives it
            // otherwise.
            warningLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no response yet, no view is created and the fragment shows nothing.
        if (response != null && response.data != null) {
            // Reuses the layout of the referral friends screen, which has the same list and
            // warning label ids.
            View rootView = inflater.inflate(R.layout.fragment_referralbyphone_friends, container, false);
            initViews(rootView);
            updateContent();
            return rootView;
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // super.onAttach must run first, because it sets activity.
        this.activity.vouchersFragment = this;
    }

    /**
     * The response is always stored, and also written into the arguments if they exist.
     */
    public void updateResponse(Loyalty.GetLoyaltyResponse response) {
        setResponse(response);
        if(adapter != null) {
            // Once an adapter exists, new data goes to it even if the new response carries a
            // no-discounts text.
            adapter.setData(response.data);
        } else if(recyclerView != null && ToolsCore.isNullOrEmpty(response.data.no_discounts_text)) {
            warningLabel.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            setupList();
        }
    }
}
