/*
 * RecyclerView adapter for account menu options, with one row per option showing its title and an
 * optional text icon. A tap closes the drawer, when one was given, and then maps the option's
 * action string to a call on the hosting BaseWebActivity, passing the option title. The
 * two-argument constructor leaves the drawer null.
 */
package ir.torravel.prestashop.adapters;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Classes.BaseWebActivity;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.AccountOptionCore;
import ir.torravel.prestashop.CoreClasses.NotificationChannelCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class AccountOptionsAdapter extends RecyclerView.Adapter<AccountOptionsAdapter.AccountOptionHolder> {

    /**
     * Stored as the reference the caller passed, and getItemCount reads its current size, so
     * changes made by the caller need a notify call.
     */
    private final ArrayList<AccountOptionCore.AccountOption> options;
    private BaseWebActivity activity;
    /**
     * Null when built with the two-argument constructor; taps then skip closing the drawer.
     */
    private DrawerLayout drawer;

    public AccountOptionsAdapter(BaseWebActivity activity, ArrayList<AccountOptionCore.AccountOption> options) {
        this(activity, options, null);
    }

    public AccountOptionsAdapter(BaseWebActivity activity, ArrayList<AccountOptionCore.AccountOption> options, DrawerLayout drawer) {
        this.activity = activity;
        this.options = options;
        this.drawer = drawer;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public AccountOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.account_option_item, parent, false);
        return new AccountOptionHolder(v);
    }

    /**
     * The icon is text set with setText, and it is hidden when null or empty. Visibility is set in
     * both branches because a recycled holder may carry the previous row's state.
     */
    @Override
    public void onBindViewHolder(AccountOptionHolder holder, int position) {
        final AccountOptionCore.AccountOption option = options.get(position);
        HomeLayoutRenderer.setTextAndStyle(holder.title, option.title);
        if (ToolsCore.isNullOrEmpty(option.icon)) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setText(option.icon);
            HomeLayoutRenderer.applyDefaultTextColor(holder.icon);
            holder.icon.setVisibility(View.VISIBLE);
        }
        // Re-set on every bind, so the listener always refers to the option now shown.
        holder.container.setOnClickListener(v -> onOptionClick(option, v));
    }

    /**
     * The drawer is closed before the action runs.
     */
    private void onOptionClick(AccountOptionCore.AccountOption option, View v) {
        if (drawer != null) {
            drawer.closeDrawers();
        }
        runAction(option.action, option.title);
    }

    /**
     * A null action is ignored, and an unknown string matches no case, so nothing happens. Most
     * actions get the title to use; the ACCOUNT, LOGOUT and NOTIFICATION_CHANNELS cases do not
     * pass it.
     */
    private void runAction(String action, String title) {
        if (action == null) {
            return;
        }
        switch (action) {
            case AccountOptionCore.AccountActions.ALERTS:
                activity.requestAlerts(title);
                break;
            case AccountOptionCore.AccountActions.IDENTITY:
                activity.openIdentity(title);
                break;
            case AccountOptionCore.AccountActions.PASSWORD:
                activity.openPassword(title);
                break;
            case AccountOptionCore.AccountActions.ADDRESSES:
                activity.requestCustomerAddresses(title);
                break;
            case AccountOptionCore.AccountActions.ORDER_HISTORY:
                activity.requestCustomerOrders(title);
                break;
            case AccountOptionCore.AccountActions.DISCOUNT:
                activity.requestCustomerCartRules(title);
                break;
            case AccountOptionCore.AccountActions.WISHLIST:
                activity.requestWishProducts(title);
                break;
            case AccountOptionCore.AccountActions.ACCOUNT:
                ToolsCore.gotoUserAccount(activity);
                break;
            case AccountOptionCore.AccountActions.LOGOUT:
                activity.logout();
                break;
            case AccountOptionCore.AccountActions.NOTIFICATION_CHANNELS:
                NotificationChannelCore.askUserChannels(activity, false);
                break;
            case AccountOptionCore.AccountActions.MODULE_LOYALTY:
                activity.requestLoyalty(title);
                break;
            case AccountOptionCore.AccountActions.MODULE_REFERRALBYPHONE:
                activity.requestReferralbyphone(title);
                break;
            case AccountOptionCore.AccountActions.MODULE_KEYUPPSAVEDCARTS:
                activity.requestSavedCarts(title);
                break;
            case AccountOptionCore.AccountActions.MODULE_PREPAYMENT:
                activity.requestPrepayment(title);
                break;
            case AccountOptionCore.AccountActions.IPRESTAPAYMENT_ORDERS:
                activity.requestPaymentOrders(title);
                break;
        }
    }

    /**
     * Looks up the row's views once per holder, so binding does not search the layout again.
     */
    class AccountOptionHolder extends RecyclerView.ViewHolder {
        View container;
        TextView icon;
        TextView title;

        AccountOptionHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.accountOptionItemContainer);
            icon = itemView.findViewById(R.id.accountOptionItemIcon);
            title = itemView.findViewById(R.id.accountOptionItemTitle);
        }
    }
}
