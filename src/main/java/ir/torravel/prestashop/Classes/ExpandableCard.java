/*
 * Wraps an expandable card inside a given layout. setup fills the header label, swaps in new body
 * content and shows the card collapsed. Header clicks then toggle between collapsed and expanded
 * unless the caller supplies its own listener. The header container's tag stores the state: 0 for
 * collapsed, 1 for expanded.
 */
package ir.torravel.prestashop.Classes;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.R;

public class ExpandableCard {

    private ImageView separator;
    private ConstraintLayout headContainer;
    private TextView icon, label;
    private View content;
    private LinearLayout cardRoot;
    private ViewGroup container;

    public ExpandableCard(ViewGroup layout) {
        container = layout;
        cardRoot = container.findViewById(R.id.expandableCardViewRoot);
    }

    private void onHeadClick(View v) {
        // Reads the state saved in the tag by collapse or expand. Any value other than 0
        // collapses.
        int stat = ((int)headContainer.getTag()) ;
        if(stat==0){
            expand();
        }else{
            collapse();
        }
    }

    private void bindViews(){
        headContainer =  container.findViewById(R.id.expandableCardViewHeadContainer);
        icon = container.findViewById(R.id.expandableCardViewIcon);
        label = container.findViewById(R.id.expandableCardViewLabelHead);
        separator = container.findViewById(R.id.expandableCardSeparator);
        container.setVisibility(View.VISIBLE);
    }

    private void bind(String title, View cardContent, View.OnClickListener clickListener){
        bindViews();
        HomeLayoutRenderer.setTextAndStyle(label, title);
        // The previous content view is removed before the new one is added, so repeated setup
        // calls do not stack bodies in the card.
        if(content!=null) {
            cardRoot.removeView(content);
        }
        if(cardContent!=null){
            cardRoot.addView(cardContent);
            content = cardContent;
        }
        // Every setup starts collapsed, which also sets the tag that onHeadClick reads.
        collapse();
        if(clickListener!=null){
            headContainer.setOnClickListener(clickListener);
        }else{
            headContainer.setOnClickListener(this::onHeadClick);
        }

    }

    private void collapse(){
        headContainer.setTag(0);
        icon.setText("\ue80a");
        // With content, the separator is invisible but keeps its space. Without content, it is
        // removed from layout.
        if(content!=null) {
            content.setVisibility(View.GONE);
            separator.setVisibility(View.INVISIBLE);
        }else{
            separator.setVisibility(View.GONE);
        }
    }

    public void expand(){
        headContainer.setTag(1);
        icon.setText("\ue809");
        if(content!=null){
            content.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        }else{
            separator.setVisibility(View.GONE);
        }
    }

    public void setup(String title, View cardContent, View.OnClickListener listener) {
        bind(title, cardContent, listener);
    }

}
