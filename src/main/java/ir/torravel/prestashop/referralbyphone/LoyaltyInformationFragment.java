/*
 * Shows the loyalty summary as up to four text rows (message, categories, minimal loyalty text and
 * total points) and an optional transformation button. Each row is shown or hidden by whether its
 * text is empty. The button only appears when transformation_allowed equals 1, and a tap asks
 * LoyaltyActivity to confirm the transformation. The inflated root is kept so that updateResponse
 * can bind the same views again with new data.
 */
package ir.torravel.prestashop.referralbyphone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Loyalty;
import ir.torravel.prestashop.R;

public class LoyaltyInformationFragment extends LoyaltyFragment {
    /**
     * Null until onCreateView builds the layout, and updateResponse checks it before rebinding.
     */
    private View rootView;

    private void bindRow(View root, String text, int containerId, int labelId, int iconId) {
        // For example, a null or empty message hides the whole message row, icon included.
        if (ToolsCore.isNullOrEmpty(text)) {
            root.findViewById(containerId).setVisibility(View.GONE);
        } else {
            TextView label = root.findViewById(labelId);
            HomeLayoutRenderer.setTextAndStyle(label, text);
            TextView icon = root.findViewById(iconId);
            icon.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_text_fg));
            // Set to visible explicitly, so a row hidden by an earlier empty value comes back on a
            // later update.
            root.findViewById(containerId).setVisibility(View.VISIBLE);
        }
    }

    private void bindViews() {
        bindRow(rootView, response.data.message, R.id.loyaltyInformationMessageContainer, R.id.loyaltyInformationLabelMessage, R.id.loyaltyInformationMessageIcon);
        bindRow(rootView, response.data.categories, R.id.loyaltyInformationCategoriesContainer, R.id.loyaltyInformationLabelCategories, R.id.loyaltyInformationCategoriesIcon);
        bindRow(rootView, response.data.minimal_loyalty_text, R.id.loyaltyInformationMinimalLoyaltyContainer, R.id.loyaltyInformationLabelMinimalLoyalty, R.id.loyaltyInformationMinimalLoyaltyIcon);
        bindRow(rootView, response.data.total_points, R.id.loyaltyInformationTotalPointsContainer, R.id.loyaltyInformationLabelTotalPoints, R.id.loyaltyInformationTotalPointsIcon);

        CustomButton transformationButton = rootView.findViewById(R.id.loyaltyInformationButtonTransformation);
        // Only the exact value 1 shows the button; 0 or any other value hides it.
        if (response.data.transformation_allowed == 1) {
            transformationButton.setText(response.data.transformation_text);
            HomeLayoutRenderer.styleDefaultButton(transformationButton, true);
            // Setting the listener again on rebind replaces the old one.
            transformationButton.setOnClickListener(v -> onTransformationClick(v));
            transformationButton.setVisibility(View.VISIBLE);
        } else {
            transformationButton.setVisibility(View.GONE);
        }
    }

    private void onTransformationClick(View view) {
        activity.confirmTransformation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(response != null && response.data != null) {
            rootView = inflater.inflate(R.layout.fragment_loyalty_information, container, false);
            bindViews();
            return rootView;
        }
        // With no response yet, no view is created.
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers itself so the activity can push updates, after super.onAttach has set
        // activity.
        activity.informationFragment = this;
    }

    public void updateResponse(Loyalty.GetLoyaltyResponse response) {
        setResponse(response);
        // If the view is not built yet, the stored response is used when onCreateView runs.
        if(rootView != null) {
            bindViews();
        }
    }
}
