/*
 * Shows the invitation list of the inherited response, or a warning that replaces it. onCreateView
 * returns no view when there is no data; otherwise initViews looks up every view and, only without
 * a warning, styles the empty state and the round add button. setupInvitationsList then either
 * shows the warning and skips the adapter, or builds the adapter and switches to the empty state
 * when there are no invitations. Both buttons open the add-invitation form through the host. The
 * host can later call updateContent or removeItem, for example after an invitation is added.
 */
package ir.torravel.prestashop.referralbyphone;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;
import ir.torravel.prestashop.adapters.ReferralbyphoneAdapter;

import java.util.ArrayList;

public class ReferralInvitationsFragment extends ReferralFragment {

    /**
     * Stays null until setupAdapter runs, and stays null on the warning path.
     */
    private ReferralbyphoneAdapter adapter;

    View emptyViewContainer;
    TextView emptyViewLabel;
    CustomButton emptyButton;

    RecyclerView recyclerView;

    Button addButton;

    TextView warningLabel;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (response == null || response.data == null)
            return null;

        View v = inflater.inflate(R.layout.fragment_referralbyphone_invitations, container, false);
        initViews(v);
        setupInvitationsList();
        return v;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        activity.invitationsFragment = this;
    }

    private void setupInvitationsList () {
        // A non-empty warning wins: no adapter is built and the list is never shown.
        if (!ToolsCore.isNullOrEmpty(response.data.invitation_warning)) {
            showWarning();
            return;
        }

        // This must run before the size check, because setupAdapter turns null invitations into an
        // empty list, so size() then reads 0 and does not fail.
        setupAdapter();

        if (response.data.invitations.size() == 0)
            showEmptyState();
    }

    private void openInvitationForm () {
        activity.openAddInvitation();
    }

    private void setupAdapter () {
        if (response.data.invitations == null)
            response.data.invitations = new ArrayList<>();

        adapter = new ReferralbyphoneAdapter(activity, response.data, 0);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    private void showWarning () {
        // The warning label is still visible here, because initViews returned before hiding it on
        // this path.
        warningLabel.setText(response.data.invitation_warning);
        warningLabel.setBackground(HomeLayoutRenderer.buildBackground(G.getConfiguration().colors.warning_text_bg));
        warningLabel.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.warning_text_fg));
        addButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyViewContainer.setVisibility(View.GONE);
    }

    private void showEmptyState () {
        recyclerView.setVisibility(View.GONE);
        emptyViewContainer.setVisibility(View.VISIBLE);
        // With no invitations, only the empty-view button offers the add action.
        addButton.setVisibility(View.GONE);
    }

    private void showList () {
        recyclerView.setVisibility(View.VISIBLE);
        emptyViewContainer.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
    }

    private void onAddButtonClick (View view) {
        openInvitationForm();
    }

    private void onEmptyButtonClick (View view) {
        openInvitationForm();
    }

    private void initViews (View content) {

        emptyViewContainer = content.findViewById(R.id.emptyViewContainer);
        emptyViewLabel = content.findViewById(R.id.emptyViewLabel);
        emptyButton = content.findViewById(R.id.emptyViewButton);
        recyclerView = content.findViewById(R.id.commonRecyclerView);
        addButton = content.findViewById(R.id.invitationsButtonAdd);
        warningLabel = content.findViewById(R.id.invitationsLabelWarning);

        // When a warning is present, the label stays visible and the empty state and add button
        // are left unstyled, because showWarning hides them.
        if (!ToolsCore.isNullOrEmpty(response.data.invitation_warning))
            return;

        warningLabel.setVisibility(View.GONE);

        HomeLayoutRenderer.setTextAndStyle(emptyViewLabel, response.data.empty_message);
        emptyButton.setTexts(response.data.empty_action, "\ue800");
        HomeLayoutRenderer.styleDefaultButton(emptyButton, true);
        emptyButton.setOnClickListener (this::onEmptyButtonClick);

        // Builds an oval filled with the default button background colour, which makes the add
        // button round.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_bg));

        addButton.setBackground(circle);
        addButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
        addButton.setOnClickListener (this::onAddButtonClick);
        // The button starts visible; showEmptyState hides it again when the list is empty.
        addButton.setVisibility(View.VISIBLE);
    }

    public void updateContent () {
        // Switches to list mode even when the list is empty, and refreshes the rows only if an
        // adapter exists.
        showList();

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void removeItem (int adapterPosition) {
        // Call this only after setupAdapter has run, because adapter is otherwise null.
        adapter.removeItem(adapterPosition);
    }
}
