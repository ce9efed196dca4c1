/*
 * Shows plain text tags as tappable chips, and a tap opens the page for that tag. Text and
 * background colours come from the global configuration, which is read again on every bind. The
 * constructor sets the showArrow flag once for the whole adapter, so every chip either shows the
 * fixed arrow glyph or hides it. The framework callbacks cast and pass to the typed createHolder
 * and bindViewHolder.
 */
package ir.torravel.prestashop.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

import java.util.ArrayList;

public class TagAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private ArrayList<String> tags;
    /**
     * Fixed for the adapter's lifetime, so recycled holders never switch between the two arrow
     * states.
     */
    private boolean showArrow;

    public TagAdapter(Activity activity, ArrayList<String> tags, boolean showArrow) {
        this.activity = activity;
        this.tags = tags;
        this.showArrow = showArrow;
    }

    /**
     * Only the tag string is passed on for navigation; the clicked view is ignored.
     */
    private void openTag(final String tag, View v) {
        ToolsCore.gotoTagPage(activity, tag);
    }

    class TagViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView contentText;
        TextView arrowText;
        LinearLayout background;

        TagViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            contentText = itemView.findViewById(R.id.tagItemContent);
            arrowText = itemView.findViewById(R.id.tagItemArrow);
            background = itemView.findViewById(R.id.tagItemBackground);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public TagViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        // Uses the same tag_item layout and view ids as the category chips, with attachToRoot
        // false so the RecyclerView can add the view.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tag_item, viewGroup, false);
        return new TagViewHolder(view);
    }

    public void bindViewHolder(TagViewHolder viewHolder, final int i) {
        final String tag = tags.get(i);
        viewHolder.contentText.setText(tag);
        // The configured colour string is converted to a colour int on every bind, so a change in
        // configuration shows up on the next rebind.
        viewHolder.contentText.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.tag_fg));
        if(showArrow) {
            // The arrow gets the same foreground colour as the tag text.
            viewHolder.arrowText.setText("\ue814");
            viewHolder.arrowText.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.tag_fg));
        } else {
            // With showArrow false, every bind hides the arrow.
            viewHolder.arrowText.setVisibility(View.GONE);
        }
        viewHolder.background.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.tag_bg));
        // The lambda captures this bind's tag string, and a rebind replaces it.
        viewHolder.root.setOnClickListener(v -> openTag(tag, v));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TagViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
