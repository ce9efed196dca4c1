/*
 * Lists wish-list products as cards, each showing the name, optional attributes and reference, a
 * cover image and a delete button. Taps go back to the CartBaseActivity: the card opens the
 * product page, and the delete button asks the activity to confirm removal with the holder's
 * current adapter position. Text direction of every label follows the localization's is_rtl flag.
 */
package ir.torravel.prestashop.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Classes.CartBaseActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutRenderer;
import ir.torravel.prestashop.Classes.ImageLoader;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class WishProductAdapter extends RecyclerView.Adapter<WishProductAdapter.WishProductHolder> {

    /**
     * The activity supplies this list; the adapter reads it by position and never changes it.
     */
    private final ArrayList<ProductCore.CartProduct> products;
    /**
     * Receives the open-product and confirm-delete calls.
     */
    private CartBaseActivity activity;

    @Override public int getItemCount() {
        return products.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public WishProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.my_product_item, parent, false);
        return new WishProductHolder(v);
    }

    @Override public void onBindViewHolder(WishProductHolder holder, int position) {
        bindProduct(holder, position);
    }

    public WishProductAdapter(final CartBaseActivity activity, final ArrayList<ProductCore.CartProduct> products) {
        this.activity = activity;
        this.products = products;
    }

    private void openProduct(ProductCore.CartProduct product, View v) {
        activity.openProductPage(product.id_product, product.id_product_attribute, product.name);
    }

    private void deleteProduct(ProductCore.CartProduct product, WishProductHolder holder, View v) {
        // getAdapterPosition is read at click time instead of the bound position, so the index
        // stays right after rows above it were removed.
        activity.confirmDelete(product.id_product, product.id_product_attribute, product.name, holder.getAdapterPosition());
    }

    public void bindProduct(WishProductHolder holder, int position) {
        final ProductCore.CartProduct product = products.get(position);
        HomeLayoutRenderer.setTextAndStyle(holder.nameLabel, product.name);
        // is_rtl 1 gives right-to-left, any other value left-to-right.
        holder.nameLabel.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

        // Empty attributes or reference hide their label; each label is shown again when a later
        // product has one, since holders are reused.
        if (ToolsCore.isNullOrEmpty(product.attributes)) {
            holder.attributesLabel.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(holder.attributesLabel, product.attributes);
            holder.attributesLabel.setTextDirection(
                    G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR
            );

            holder.attributesLabel.setVisibility(View.VISIBLE);
        }

        if (ToolsCore.isNullOrEmpty(product.reference)) {
            holder.referenceLabel.setVisibility(View.GONE);
        } else {
            HomeLayoutRenderer.setTextAndStyle(holder.referenceLabel, product.reference);
            holder.referenceLabel.setTextDirection(
                    G.getLocalization().is_rtl == 1 ?
                            View.TEXT_DIRECTION_RTL :
                            View.TEXT_DIRECTION_LTR
            );

            holder.referenceLabel.setVisibility(View.VISIBLE);

        }

        // The delete button gets no label text, only the second string, and is styled as an icon
        // button.
        holder.deleteButton.setTexts(null, "\ue807");
        HomeLayoutRenderer.styleIconButton(holder.deleteButton, true);
        holder.deleteButton.setOnClickListener(v -> deleteProduct(product, holder, v));

        // The configuration maps "home" to an image type, and the product's cover map gives the
        // image of that type.
        String imageType = G.getConfiguration().image_types.get("home");
        final ImageCore.Image image = product.cover.get(imageType);

        // When the cover has no image of that type, no load is started.
        if (image != null)
            ImageLoader.load(activity, image.url, holder.imageView);

        // The whole card opens the product page, keyed by product id and attribute id.
        holder.card.setOnClickListener(v -> openProduct(product, v));
    }

    /**
     * Caches the card, its three labels, the delete button and the image view once per inflated
     * card.
     */
    class WishProductHolder extends RecyclerView.ViewHolder {
        CardView card;

        TextView nameLabel;

        TextView attributesLabel;

        TextView referenceLabel;

        CustomButton deleteButton;

        ImageView imageView;

        WishProductHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.wishProductItemContainer);
            nameLabel = itemView.findViewById(R.id.wishProductItemLabelName);
            attributesLabel = itemView.findViewById(R.id.wishProductItemLabelAttributes);
            referenceLabel = itemView.findViewById(R.id.wishProductItemLabelReference);
            deleteButton = itemView.findViewById(R.id.wishProductItemButtonDelete);
            imageView = itemView.findViewById(R.id.wishProductItemImageView);
        }
    }
}
