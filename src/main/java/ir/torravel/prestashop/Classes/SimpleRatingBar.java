/*
 * Custom view that draws a row of five-pointed stars and fills them in proportion to a float
 * rating, and can let the user set that rating by touch. onMeasure derives starSize from the
 * measure spec. Both onDraw and the touch hit-test depend on starSize, so nothing is drawn until a
 * measure pass has run. Gravity Right mirrors the whole bar: stars are laid out from the right
 * edge, and the partial fill and touch offsets run right to left. Every assignment to rating goes
 * through normalizeRating, which keeps it between 0 and numberOfStars.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleRatingBar extends View {

    public enum Gravity {
        Left,
        Right
    }

    /**
     * Namespace of the standard android attributes, so numStars, stepSize, isIndicator and rating
     * can be set in layout XML.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int numberOfStars = 5;
    private float rating = 0;
    private float stepSize = 0.1f;
    private boolean isIndicator = false;
    private float starsSeparation;
    private float defaultStarSize;

    private int fillColor = Color.parseColor("#FFC107");
    private int starBackgroundColor = Color.parseColor("#DDDDDD");
    private int pressedFillColor = Color.parseColor("#FFA000");
    private int pressedStarBackgroundColor = Color.parseColor("#CCCCCC");
    private Gravity gravity = Gravity.Left;

    private boolean touchInProgress = false;
    private float starSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();

    public SimpleRatingBar(Context context) {
        super(context);
        init(null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        float density = getResources().getDisplayMetrics().density;
        // The gap and the default star size are 4dp and 20dp converted to pixels; at density 2
        // they become 8px and 40px.
        starsSeparation = 4 * density;
        defaultStarSize = 20 * density;
        paint.setStyle(Paint.Style.FILL);

        if (attrs != null) {
            // At least one star, which also keeps the per-star division in onMeasure from dividing
            // by zero.
            numberOfStars = Math.max(1, attrs.getAttributeIntValue(ANDROID_NS, "numStars", numberOfStars));
            stepSize = attrs.getAttributeFloatValue(ANDROID_NS, "stepSize", stepSize);
            isIndicator = attrs.getAttributeBooleanValue(ANDROID_NS, "isIndicator", isIndicator);
            // Read last so the clamp uses the numStars value already parsed above.
            rating = normalizeRating(attrs.getAttributeFloatValue(ANDROID_NS, "rating", rating));
        }
    }

    public void setStarBackgroundColor(int color) {
        starBackgroundColor = color;
        invalidate();
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setPressedStarBackgroundColor(int color) {
        pressedStarBackgroundColor = color;
        invalidate();
    }

    public void setPressedFillColor(int color) {
        pressedFillColor = color;
        invalidate();
    }

    public void setGravity(Gravity gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setRating(float rating) {
        this.rating = normalizeRating(rating);
        invalidate();
    }

    public float getRating() {
        return rating;
    }

    /**
     * Clamps to the range 0 to numberOfStars; for example, -1 becomes 0, and 7 with five stars
     * becomes 5.
     */
    private float normalizeRating(float value) {
        if (value < 0)
            return 0;
        if (value > numberOfStars)
            return numberOfStars;
        return value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Starts from the default size, takes the exact height when one is given, then only
        // shrinks to fit the width. For example, width 200px, no padding, 8px gaps and five stars
        // allow (200 - 32) / 5 = 33.6px per star.
        float size = defaultStarSize;
        if (heightMode == MeasureSpec.EXACTLY)
            size = Math.max(0, heightSize - verticalPadding);
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            float maxByWidth = (widthSize - horizontalPadding - starsSeparation * (numberOfStars - 1)) / numberOfStars;
            if (maxByWidth > 0 && maxByWidth < size)
                size = maxByWidth;
        }
        // An AT_MOST height only caps the size; it never enlarges it.
        if (heightMode == MeasureSpec.AT_MOST && size > heightSize - verticalPadding)
            size = Math.max(0, heightSize - verticalPadding);
        starSize = size;

        // The desired size is reconciled with the parent's spec by resolveSize, so an exact spec
        // still overrides it.
        int desiredWidth = Math.round(starSize * numberOfStars + starsSeparation * (numberOfStars - 1)) + horizontalPadding;
        int desiredHeight = Math.round(starSize) + verticalPadding;

        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    private float barWidth() {
        return starSize * numberOfStars + starsSeparation * (numberOfStars - 1);
    }

    private float startX() {
        // Right gravity places the end of the bar at the right padding edge.
        if (gravity == Gravity.Right)
            return getWidth() - getPaddingRight() - barWidth();
        return getPaddingLeft();
    }

    private float startY() {
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centers the star row vertically inside the padded area.
        return getPaddingTop() + (inner - starSize) / 2f;
    }

    private void buildStar(float left, float top, float size) {
        starPath.reset();
        float cx = left + size / 2f;
        // The center is nudged down by 5% of the size, and the inner radius is 40% of the outer
        // radius.
        float cy = top + size / 2f + size * 0.05f;
        float outer = size / 2f;
        float inner = outer * 0.4f;
        // Ten vertices alternate between outer and inner radius, 36 degrees apart. They start at
        // -90 degrees, so the first point faces straight up on screen.
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0)
                starPath.moveTo(x, y);
            else
                starPath.lineTo(x, y);
        }
        starPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // starSize stays 0 until onMeasure runs, and a size of 0 or less leaves nothing to draw.
        if (starSize <= 0)
            return;

        int emptyColor = touchInProgress ? pressedStarBackgroundColor : starBackgroundColor;
        int fullColor = touchInProgress ? pressedFillColor : fillColor;

        float x0 = startX();
        float top = startY();

        for (int i = 0; i < numberOfStars; i++) {
            // With Right gravity star 0 is the rightmost star, so the fill grows leftward.
            float left = (gravity == Gravity.Right)
                    ? x0 + barWidth() - starSize - i * (starSize + starsSeparation)
                    : x0 + i * (starSize + starsSeparation);
            buildStar(left, top, starSize);

            // Each star is first painted whole in the empty color, then overdrawn in the fill
            // color inside a clip.
            paint.setColor(emptyColor);
            canvas.drawPath(starPath, paint);

            // The filled portion of star i; for rating 3.4, stars 0 to 2 get 1, star 3 gets 0.4
            // and star 4 gets 0.
            float fraction = Math.min(1f, Math.max(0f, rating - i));
            if (fraction > 0) {
                // save and restore limit the clip to this one star.
                canvas.save();
                if (gravity == Gravity.Right)
                    canvas.clipRect(left + starSize * (1 - fraction), top, left + starSize, top + starSize);
                else
                    canvas.clipRect(left, top, left + starSize * fraction, top + starSize);
                paint.setColor(fullColor);
                canvas.drawPath(starPath, paint);
                canvas.restore();
            }
        }
    }

    private float ratingAt(float x) {
        // Distance into the bar from its start side; positions before the bar give 0.
        float offset = (gravity == Gravity.Right) ? startX() + barWidth() - x : x - startX();
        if (offset <= 0)
            return 0;
        float value = 0;
        for (int i = 0; i < numberOfStars; i++) {
            // A touch in the gap before star i breaks with value i, whole stars only; a touch
            // inside a star adds its fraction; past the last star the value ends at numberOfStars.
            float starStart = i * (starSize + starsSeparation);
            if (offset < starStart)
                break;
            if (offset <= starStart + starSize) {
                value = i + (offset - starStart) / starSize;
                break;
            }
            value = i + 1;
        }
        if (stepSize > 0) {
            // Rounds up to the next step: with stepSize 0.5, 2.3 becomes ceil(4.6) * 0.5 = 2.5.
            // The small subtraction keeps a value already on a step from being pushed up by float
            // error.
            value = (float) Math.ceil(value / stepSize - 0.0001f) * stepSize;
        }
        return normalizeRating(value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets indicator or disabled bars leave touches unconsumed.
        if (isIndicator || !isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchInProgress = true;
                // Stops a scrolling parent from taking over the drag while the rating follows the
                // finger.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                rating = ratingAt(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                touchInProgress = false;
                rating = ratingAt(event.getX());
                // performClick runs after the final rating is set, so a click listener reading
                // getRating sees the new value.
                performClick();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel only clears the pressed colors; the rating keeps the last value set
                // during the drag.
                touchInProgress = false;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
