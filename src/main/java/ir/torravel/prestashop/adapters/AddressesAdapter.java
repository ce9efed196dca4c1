/*
 * Shows a list of customer addresses in a RecyclerView, one inflated address_item row per entry.
 * The adapter overrides hand off to inflateItem to build rows and bindItem to fill them. Each row
 * shows the alias as a heading and the display text, and routes Edit, Delete and whole-row clicks
 * back to the owning AddressesActivity, which edits or confirms deletion. The list is held by
 * reference, so its current size is what getItemCount reports.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.AddressesActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.AddressCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.AddressViewHolder> {
    /**
     * Receives every edit and delete request; the adapter itself never changes the address list.
     */
    private AddressesActivity activity;
    private ArrayList<AddressCore.Address> addresses;

    /**
     * Caches the row's child views so bindItem can fill a recycled row without looking them up
     * again.
     */
    class AddressViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView aliasLabel;
        TextView addressLabel;
        CustomButton editButton;
        CustomButton deleteButton;

        AddressViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            aliasLabel = itemView.findViewById(R.id.addressItemLabelAlias);
            addressLabel = itemView.findViewById(R.id.addressItemLabelAddress);
            editButton = itemView.findViewById(R.id.addressItemButtonEdit);
            deleteButton = itemView.findViewById(R.id.addressItemButtonDelete);
        }
    }

    public AddressesAdapter(AddressesActivity activity, ArrayList<AddressCore.Address> addresses) {
        this.activity = activity;
        this.addresses = addresses;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }
    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        bindItem(holder, position);
    }
    @Override
    public int getItemCount() {
        return addresses.size();
    }
    /**
     * Uses the position as the id, so an id names a slot in the list rather than a particular
     * address; removing the first address gives the former second one the id 0.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public AddressViewHolder inflateItem(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.address_item, parent, false);
        return new AddressViewHolder(view);
    }
    /**
     * Text, style and listeners are all set again on every bind, because a recycled holder still
     * carries the previous row's content.
     */
    public void bindItem(AddressViewHolder holder, int position) {
        AddressCore.Address address = addresses.get(position);

        HomeLayoutRenderer.setHeadingText(holder.aliasLabel, address.alias);
        HomeLayoutRenderer.setTextAndStyle(holder.addressLabel, address.address_display);

        holder.editButton.setTexts(Tr.trans("Edit"), "\uE808");
        holder.deleteButton.setTexts(Tr.trans("Delete"), "\ue807");

        HomeLayoutRenderer.styleDefaultButton(holder.editButton, true);
        HomeLayoutRenderer.styleDefaultButton(holder.deleteButton, true);

        // Listeners are replaced on each bind and capture the address itself rather than the
        // position, so a click reports the address that was shown in that row.
        holder.editButton.setOnClickListener((View view) -> onEditClick(address, view));
        holder.deleteButton.setOnClickListener((View view) -> onDeleteClick(address, view));
        // Tapping anywhere on the row does the same as the Edit button.
        holder.itemView.setOnClickListener((View view) -> onEditClick(address, view));
    }

    private void onEditClick(AddressCore.Address address, View view) {
        activity.openAddressEditor(address);
    }
    private void onDeleteClick(AddressCore.Address address, View view) {
        activity.confirmDelete(address);
    }
}
