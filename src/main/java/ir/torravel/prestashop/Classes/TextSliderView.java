/*
 * A slider page that inflates its own text layout, colors the image area's background and hands
 * the view to the base slider class for event binding and display.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.torravel.prestashop.R;

public class TextSliderView extends com.daimajia.slider.library.SliderTypes.BaseSliderView {

    private final boolean showDescription;
    private int backgroundColor;

    TextSliderView(Context context, boolean showDescription, int backgroundColor) {
        super(context);
        this.showDescription = showDescription;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.render_type_text, null);
        ImageView target = v.findViewById(R.id.daimajia_slider_image);
        // Hiding the description only clears the description layout's background; the layout
        // itself stays in place.
        if (!showDescription) {
            final LinearLayout descLayout =  v.findViewById(R.id.description_layout);
            descLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        // The color shows wherever the loaded image does not cover the image view.
        target.setBackgroundColor(backgroundColor);
        bindEventAndShow(v, target);
        return v;
    }
}
