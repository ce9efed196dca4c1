/*
 * Shows saved carts from a Keyuppsavedcarts data object, one card per cart with its name, number,
 * total and date plus three buttons. Every caption and button text is translated through
 * data.translate. Load, Delete and a tap on the card go back to the activity with the saved-cart
 * id, and Delete also passes the name. Download opens the cart's url through ToolsCore.openLink.
 * The adapter reads data.carts directly, so it reflects whatever that list holds whenever the
 * RecyclerView asks.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.torravel.prestashop.Activities.KeyuppsavedcartsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.Keyuppsavedcarts;
import ir.torravel.prestashop.R;

public class KeyuppsavedcartsAdapter extends RecyclerView.Adapter<KeyuppsavedcartsAdapter.SavedCartViewHolder> {
    private KeyuppsavedcartsActivity activity;
    private Keyuppsavedcarts.KeyuppsavedcartsData data;

    class SavedCartViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadows the inherited itemView field but holds the same view, which receives the
         * whole-card click.
         */
        View itemView;
        TextView nameLabel;
        TextView numberLabel;
        TextView number;
        TextView totalLabel;
        TextView total;
        TextView dateLabel;
        TextView date;
        CustomButton loadButton;
        CustomButton downloadButton;
        CustomButton deleteButton;

        SavedCartViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameLabel = itemView.findViewById(R.id.keyuppsavedcartsItemLabelName);
            numberLabel = itemView.findViewById(R.id.keyuppsavedcartsItemLabelNumberLabel);
            number = itemView.findViewById(R.id.keyuppsavedcartsItemLabelNumber);
            totalLabel = itemView.findViewById(R.id.keyuppsavedcartsItemLabelTotalLabel);
            total = itemView.findViewById(R.id.keyuppsavedcartsItemLabelTotal);
            dateLabel = itemView.findViewById(R.id.keyuppsavedcartsItemLabelDateLabel);
            date = itemView.findViewById(R.id.keyuppsavedcartsItemLabelDate);
            loadButton = itemView.findViewById(R.id.keyuppsavedcartsItemButtonLoad);
            downloadButton = itemView.findViewById(R.id.keyuppsavedcartsItemButtonDownload);
            deleteButton = itemView.findViewById(R.id.keyuppsavedcartsItemButtonDelete);
        }
    }

    public KeyuppsavedcartsAdapter(KeyuppsavedcartsActivity activity, Keyuppsavedcarts.KeyuppsavedcartsData data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public SavedCartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }
    @Override
    public void onBindViewHolder(SavedCartViewHolder holder, int position) {
        bindItem(holder, position);
    }
    @Override
    public int getItemCount() {
        // Reads data.carts on every call, so data and its cart list must be non-null once the
        // adapter is attached.
        return data.carts.size();
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when carts before an item are removed.
        return position;
    }

    public SavedCartViewHolder inflateItem(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.keyuppsavedcarts_saved_cart_item, parent, false);
        return new SavedCartViewHolder(view);
    }
    /**
     * Each bind rewrites every text and every listener, so a recycled holder keeps nothing from
     * its previous cart.
     */
    public void bindItem(SavedCartViewHolder holder, int position) {
        Keyuppsavedcarts.Cart cart = data.carts.get(position);

        HomeLayoutRenderer.setTextAndStyle(holder.nameLabel, cart.name);
        HomeLayoutRenderer.setTextAndStyle(holder.numberLabel, data.translate("Number"));
        // id_cart is shown as the number, while the buttons and the card click use the separate
        // id_keyuppsavedcarts field.
        HomeLayoutRenderer.setTextAndStyle(holder.number, String.valueOf(cart.id_cart));
        HomeLayoutRenderer.setTextAndStyle(holder.totalLabel, data.translate("Total"));
        HomeLayoutRenderer.setTextAndStyle(holder.total, cart.total_display);
        HomeLayoutRenderer.setTextAndStyle(holder.dateLabel, data.translate("Date"));
        HomeLayoutRenderer.setTextAndStyle(holder.date, cart.date_add_display);

        // setTexts receives the translated caption plus a fixed second string that differs per
        // button.
        holder.loadButton.setTexts(data.translate("Load"), "\ue802");
        holder.downloadButton.setTexts(data.translate("Download"), "\ue805");
        holder.deleteButton.setTexts(data.translate("Delete"), "\ue807");

        HomeLayoutRenderer.styleDefaultButton(holder.loadButton, true);
        HomeLayoutRenderer.styleDefaultButton(holder.downloadButton, true);
        HomeLayoutRenderer.styleDefaultButton(holder.deleteButton, true);

        holder.loadButton.setOnClickListener((View view) -> onLoadClick(cart, view));
        holder.downloadButton.setOnClickListener((View view) -> onDownloadClick(cart, view));
        holder.deleteButton.setOnClickListener((View view) -> onDeleteClick(cart, view));
        // The card listener sits on the whole item view; taps on the three buttons go to the
        // buttons' own listeners instead.
        holder.itemView.setOnClickListener((View view) ->  onItemClick(cart, view));
    }

    private void onLoadClick(Keyuppsavedcarts.Cart cart, View view) {
        // Only asks the activity to confirm; nothing is loaded here.
        activity.confirmLoad(cart.id_keyuppsavedcarts);
    }
    private void onDownloadClick(Keyuppsavedcarts.Cart cart, View view) {
        // Opens the cart's url with 0 and the cart name as openLink's remaining arguments; no
        // activity callback is involved.
        ToolsCore.openLink(activity, cart.url, 0, cart.name);
    }
    private void onDeleteClick(Keyuppsavedcarts.Cart cart, View view) {
        // Passes the name as well as the id, unlike the load and invoice requests.
        activity.confirmDelete(cart.id_keyuppsavedcarts, cart.name);
    }
    private void onItemClick(Keyuppsavedcarts.Cart cart, View view) {
        activity.requestInvoice(cart.id_keyuppsavedcarts);
    }
}
