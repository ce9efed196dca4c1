/*
 * Custom view that draws a horizontal track with two draggable thumbs, selecting a min–max range
 * inside absolute bounds and snapped to a step. Values map linearly to x positions between startX
 * and endX, which are inset from the padding by the thumb radius. On touch-down the nearer thumb
 * is picked, and each move passes through xToValue and the clamping setters, so the selected min
 * never passes the selected max. The current values are drawn above the thumbs and optional labels
 * below the track, and onMeasure reserves room for both.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class RangeSeekBar extends View {

    /**
     * Identifies which thumb, if any, is being dragged.
     */
    private static final int NO_THUMB = 0;
    private static final int MIN_THUMB = 1;
    private static final int MAX_THUMB = 2;

    /**
     * The defaults give a range of 0 to 100 with step 1, fully selected.
     */
    private float absoluteMinValue = 0;
    private float absoluteMaxValue = 100;
    private float step = 1;
    private float selectedMinValue = 0;
    private float selectedMaxValue = 100;

    /**
     * Drawn under the track at the left and right padding edges; null skips them.
     */
    private String minLabel = null;
    private String maxLabel = null;
    private int textAboveThumbsColor = Color.WHITE;
    private int lineColor = Color.GRAY;
    /**
     * setTextAboveThumbsColor overwrites this color and thumbColor too.
     */
    private int rangeColor = Color.rgb(51, 181, 229);
    private int thumbColor = Color.rgb(51, 181, 229);

    /**
     * Pixel sizes computed from the screen density in init.
     */
    private float thumbRadius;
    private float lineHeight;
    private float textSize;
    private float textOffset;
    private int pressedThumb = NO_THUMB;
    /**
     * Last layout params applied. MIN_VALUE makes the first setLayoutParams call always apply.
     */
    private int appliedWidth = Integer.MIN_VALUE, appliedHeight = Integer.MIN_VALUE;
    private Rect appliedMargins = new Rect();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RangeSeekBar(Context context) {
        super(context);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        textSize = 14 * density;
        textOffset = 6 * density;
        paint.setTextSize(textSize);
        setFocusable(true);
    }

    public void setMinLabel(String label) {
        minLabel = label;
        invalidate();
    }

    public void setMaxLabel(String label) {
        maxLabel = label;
        invalidate();
    }

    public void setTextAboveThumbsColor(int color) {
        textAboveThumbsColor = color;
        rangeColor = color;
        thumbColor = color;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    /**
     * The max is raised to the min if it is lower, a step of 0 or less becomes 1, and the
     * selection resets to the full range. For example, (10, 5, 0) gives a fixed range of 10 to 10
     * with step 1.
     */
    public void setRangeValues(float minValue, float maxValue, float stepValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = Math.max(minValue, maxValue);
        step = stepValue > 0 ? stepValue : 1;
        selectedMinValue = absoluteMinValue;
        selectedMaxValue = absoluteMaxValue;
        invalidate();
    }

    /**
     * Clamped between absoluteMinValue and the current selected max. With a selected max of 60,
     * asking for 80 gives 60.
     */
    public void setSelectedMinValue(float value) {
        selectedMinValue = Math.max(absoluteMinValue, Math.min(value, selectedMaxValue));
        invalidate();
    }

    /**
     * Clamped between the current selected min and absoluteMaxValue.
     */
    public void setSelectedMaxValue(float value) {
        selectedMaxValue = Math.min(absoluteMaxValue, Math.max(value, selectedMinValue));
        invalidate();
    }

    public Float getSelectedMinValue() {
        return selectedMinValue;
    }

    public Float getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public Float getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public Float getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Skips super when the same params object comes back with unchanged width, height and margins,
     * which avoids a new layout pass. Params without margins count as zero margins.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        ViewGroup.MarginLayoutParams m = params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) params : null;
        Rect margins = m == null ? new Rect() : new Rect(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        if (params == getLayoutParams() && params.width == appliedWidth && params.height == appliedHeight && margins.equals(appliedMargins))
            return;
        appliedWidth = params.width;
        appliedHeight = params.height;
        appliedMargins = margins;
        super.setLayoutParams(params);
    }

    /**
     * Width defaults to 200dp when unspecified, otherwise it takes the given size. Height is the
     * padding plus two text lines, two offsets and the thumb diameter. EXACTLY overrides it and
     * AT_MOST caps it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (200 * getResources().getDisplayMetrics().density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            width = MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineOfText = fm.descent - fm.ascent;
        int height = (int) (getPaddingTop() + lineOfText + textOffset + thumbRadius * 2 + textOffset + lineOfText + getPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            height = MeasureSpec.getSize(heightMeasureSpec);
        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    /**
     * Thumb centers stay at least one radius inside the padding, so the whole circle is drawn.
     */
    private float startX() {
        return getPaddingLeft() + thumbRadius;
    }

    private float endX() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    /**
     * A zero range maps every value to startX. With a range of 0 to 100, startX 24 and endX 224,
     * the value 25 gives 24 + 0.25 * 200 = 74.
     */
    private float valueToX(float value) {
        float range = absoluteMaxValue - absoluteMinValue;
        float ratio = range <= 0 ? 0 : (value - absoluteMinValue) / range;
        return startX() + ratio * (endX() - startX());
    }

    /**
     * The ratio is clamped to the track, the value is snapped to the step counting from
     * absoluteMinValue, and the result is clamped again. With a range of 0 to 100, step 5, startX
     * 24, endX 224 and x = 110: the ratio is 0.43, the value 43, and 43/5 = 8.6 rounds to 9,
     * giving 45.
     */
    private float xToValue(float x) {
        float width = endX() - startX();
        if (width <= 0)
            return absoluteMinValue;
        float ratio = Math.max(0, Math.min(1, (x - startX()) / width));
        float value = absoluteMinValue + ratio * (absoluteMaxValue - absoluteMinValue);
        value = absoluteMinValue + Math.round((value - absoluteMinValue) / step) * step;
        return Math.max(absoluteMinValue, Math.min(absoluteMaxValue, value));
    }

    /**
     * Whole numbers print without a decimal part, so 45.0 gives "45" and 2.5 gives "2.5".
     */
    private String formatValue(float value) {
        if (value == (long) value)
            return String.valueOf((long) value);
        return String.valueOf(value);
    }

    /**
     * centerY uses the same stack as onMeasure: top padding, one text line, the offset, then the
     * radius. Drawing order is the track, the selected range, the thumbs, the values and then the
     * labels, so later items paint over earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineOfText = fm.descent - fm.ascent;
        float centerY = getPaddingTop() + lineOfText + textOffset + thumbRadius;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(lineColor);
        rect.set(startX(), centerY - lineHeight / 2, endX(), centerY + lineHeight / 2);
        canvas.drawRect(rect, paint);

        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        paint.setColor(rangeColor);
        rect.set(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2);
        canvas.drawRect(rect, paint);

        drawThumb(canvas, minX, centerY, pressedThumb == MIN_THUMB);
        drawThumb(canvas, maxX, centerY, pressedThumb == MAX_THUMB);

        paint.setColor(textAboveThumbsColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // Baseline placed so the text's descent ends textOffset above the top of the thumb.
        float aboveY = centerY - thumbRadius - textOffset - fm.descent;
        canvas.drawText(formatValue(selectedMinValue), minX, aboveY, paint);
        // When both values are equal, only one value is drawn, so the two texts do not overlap.
        if (selectedMaxValue != selectedMinValue)
            canvas.drawText(formatValue(selectedMaxValue), maxX, aboveY, paint);

        // Subtracting the (negative) ascent puts the top of the text textOffset below the thumb.
        float belowY = centerY + thumbRadius + textOffset - fm.ascent;
        if (minLabel != null) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(minLabel, getPaddingLeft(), belowY, paint);
        }
        if (maxLabel != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(maxLabel, getWidth() - getPaddingRight(), belowY, paint);
        }
    }

    /**
     * The pressed thumb is dark gray, otherwise thumbColor. A white dot of a third of the radius
     * marks its center.
     */
    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? Color.DKGRAY : thumbColor);
        canvas.drawCircle(x, y, thumbRadius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, thumbRadius / 3, paint);
    }

    /**
     * A disabled view consumes no touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float minDistance = Math.abs(x - valueToX(selectedMinValue));
                float maxDistance = Math.abs(x - valueToX(selectedMaxValue));
                // Picks the closer thumb. On a tie, which happens when both thumbs sit together, a
                // touch to their left takes the min thumb and any other takes the max, so the
                // range can open in either direction.
                if (minDistance < maxDistance || (minDistance == maxDistance && x < valueToX(selectedMinValue)))
                    pressedThumb = MIN_THUMB;
                else
                    pressedThumb = MAX_THUMB;
                setPressed(true);
                ViewParent parent = getParent();
                // Stops a scrolling parent from taking over the drag.
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NO_THUMB)
                    moveThumb(x);
                return true;
            // Applies the final position, clears the press state and reports a click.
            case MotionEvent.ACTION_UP:
                if (pressedThumb != NO_THUMB)
                    moveThumb(x);
                pressedThumb = NO_THUMB;
                setPressed(false);
                performClick();
                invalidate();
                return true;
            // A cancel clears the press state without moving any thumb.
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = NO_THUMB;
                setPressed(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Does nothing when no thumb is pressed.
     */
    private void moveThumb(float x) {
        float value = xToValue(x);
        if (pressedThumb == MIN_THUMB)
            setSelectedMinValue(value);
        else if (pressedThumb == MAX_THUMB)
            setSelectedMaxValue(value);
    }
}
