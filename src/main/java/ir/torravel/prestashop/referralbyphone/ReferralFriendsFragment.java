/*
 * Shows the user's referred friends as a list, or a styled warning label when the response has a
 * friends_warning text. onCreateView inflates the shared friends layout only when response data
 * exists, hides the warning if it is empty, and then builds either the list or the warning.
 * onAttach registers this fragment on ReferralbyphoneActivity as friendsFragment.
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
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.ReferralbyphoneAdapter;

import java.util.ArrayList;

public class ReferralFriendsFragment extends ReferralFragment {
    RecyclerView friendsList;
    TextView warningLabel;

    private void setupFriendsList() {
        if(response.data.friends == null) {
            // Replaces a null friends list with an empty one in the response itself, so the
            // adapter always gets a list.
            response.data.friends = new ArrayList<>();
        }
        ReferralbyphoneAdapter adapter = new ReferralbyphoneAdapter(activity, response.data, 1);
        friendsList.setAdapter(adapter);
        friendsList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    private void showWarning() {
        warningLabel.setText(response.data.friends_warning);
        warningLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.warning_text_bg));
        warningLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
        // Hides the list so only the warning shows.
        friendsList.setVisibility(View.GONE);
    }

    private void updateContent() {
        if(ToolsCore.isNullOrEmpty(response.data.friends_warning)) {
            // An empty warning means the list is shown, and any non-empty warning replaces the
            // list.
            setupFriendsList();
        } else {
            showWarning();
        }
    }

    private void initViews(View view) {
        friendsList = view.findViewById(R.id.commonRecyclerView);
        warningLabel = view.findViewById(R.id.friendsLabelWarning);
        if(ToolsCore.isNullOrEmpty(response.data.friends_warning)) {
            // The label is hidden only when there is no warning text.
            warningLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (response != null && response.data != null) {
            View rootView = inflater.inflate(R.layout.fragment_referralbyphone_friends, container, false);
            initViews(rootView);
            updateContent();
            return rootView;
        }
        // With no response yet, no view is created.
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This relies on super.onAttach having set activity first.
        this.activity.friendsFragment = this;
    }
}
