/*
 * A compound button: a LinearLayout that inflates the custom_button layout, which holds a
 * container with an icon text view and a label text view. The constructor reads custom XML
 * attributes for small text, icon, text and vertical orientation, then inflates and fills the
 * views. Click listeners, padding and enabled state are forwarded to the inner container and
 * labels. The inflated flag keeps the constructor, setTexts and onFinishInflate from inflating the
 * layout twice.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.prestashop.G;
import ir.torravel.prestashop.R;

public class CustomButton extends LinearLayout implements View.OnClickListener {
    
    TextView labelView, iconView;
    LinearLayout container;
    
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }
    
    /// flag that indicates that we have inflated the layout,
    // we use it to make sure we don't inflate view twice
    boolean inflated = false;
    
    boolean smallText = false;
    
    boolean vertical = false;
    
    /**
     * Attributes are matched by name only, ignoring namespace. Unknown names are skipped, and
     * boolean attributes default to false.
     */
    private void readAttributes(AttributeSet aset) {
        String text = null, icon = null;
        
        if (aset != null) {
            for (int i = 0; i < aset.getAttributeCount(); i++) {
                switch (aset.getAttributeName(i)) {
                    case "custom_button_small_text":
                        smallText = aset.getAttributeBooleanValue(i, false);
                        break;
                    case "custom_button_icon":
                        icon = aset.getAttributeValue(i);
                        break;
                    case "custom_button_text":
                        text = aset.getAttributeValue(i);
                        break;
                    case "custom_button_vertical":
                        vertical = aset.getAttributeBooleanValue(i, false);
                        break;
                }
            }
        }
        
        inflateLayout();
        
        // A null text or icon hides its view, so an XML button with no custom_button_icon shows
        // only the label.
        setTexts(text, icon);
        
        // Small labels are fixed at 11sp; the icon size is unchanged.
        if (smallText)
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        
        container.setOrientation(vertical ? VERTICAL : HORIZONTAL);
    }
    
    private void inflateLayout() {
        if (inflated)
            return;
        // The flag is set before inflating, so later calls return early.
        inflated = true;
        
        inflate(getContext(), R.layout.custom_button, this);
        container = findViewById(R.id.customButtonContainer);
        labelView = findViewById(R.id.customButtonText);
        iconView = findViewById(R.id.customButtonIcon);
    }
    
    public void makeBold() {
        // Passing the current typeface keeps the font family and only adds bold.
        labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
    }
    
    /**
     * sets the label and the icon texts; a null value hides the matching view.
     */
    public void setTexts(String text, String icon) {
        if (!inflated)
            inflateLayout();
        
        if (icon == null)
            iconView.setVisibility(GONE);
        else {
            iconView.setText(icon);
            iconView.setVisibility(VISIBLE);
        }
        
        if (text == null)
            labelView.setVisibility(GONE);
        else {
            labelView.setText(text);
            labelView.setVisibility(VISIBLE);
        }
    }
    
    /**
     * When is_rtl is 0, the container is laid out right-to-left while the icon and label stay
     * left-to-right. For an RTL locale this is reversed, which flips where the icon sits beside
     * the label.
     */
    public void updateLayoutDirection() {
        if (G.getLocalization().is_rtl == 0) {
            container.setLayoutDirection(LAYOUT_DIRECTION_RTL);
            iconView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            labelView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        } else {
            container.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            iconView.setLayoutDirection(LAYOUT_DIRECTION_RTL);
            labelView.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        }
    }
    
    public String getIcon() {
        // Returns whatever text the icon view holds, even when the icon is hidden.
        return iconView.getText().toString();
    }
    
    @Override
    public void onClick(View view) {
        // Forwards the click to the container, which triggers the listener installed through
        // setOnClickListener.
        container.performClick();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflateLayout();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Enabled state is pushed to every inner view so that both the container and the text
        // views reflect it.
        super.setEnabled(enabled);
        container.setEnabled(enabled);
        labelView.setEnabled(enabled);
        iconView.setEnabled(enabled);
    }
    
    public void setIconSize(float value) {
        iconView.setTextSize(value);
    }
    
    public void setMinLines(int value) {
        iconView.setMinLines(value);
        labelView.setMinLines(value);
    }
    
    public void setMinWidth(int value) {
        container.setMinimumWidth(value);
    }
    
    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener goes on the inner container, so clicks anywhere on that container reach it.
        container.setOnClickListener(l);
    }
    
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding is applied to the inner container rather than to this outer layout.
        container.setPadding(left, top, right, bottom);
    }
    
    public void setText(String text) {
        // Passing a null icon hides any icon that was shown before.
        setTexts(text, null);
    }
    
    public void setTextColor(Integer value) {
        labelView.setTextColor(value);
        iconView.setTextColor(value);
    }
    
    public void setTypeface(Typeface typeface) {
        labelView.setTypeface(typeface);
    }
}
