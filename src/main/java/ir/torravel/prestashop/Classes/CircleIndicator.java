/*
 * Shows one small indicator view per page of an attached ViewPager and highlights the current
 * page. Sizes, drawables and animators come from XML attributes or configure(), and initDefaults
 * fills any unset value and loads four animators: an in/out pair for page changes and
 * zero-duration copies used when building indicators. setViewPager builds the indicators and
 * registers pageChangeListener, whose onPageSelected moves the highlight from the old index to the
 * new one. The DataSetObserver from getDataSetObserver rebuilds the indicators when the page count
 * changes.
 */
package ir.torravel.prestashop.Classes;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import ir.torravel.prestashop.R;

public class CircleIndicator extends LinearLayout {
    private ViewPager viewPager;
    /**
     * Negative width, height and margin mean "not set", and initDefaults replaces each with 5dp in
     * pixels.
     */
    private int margin = -1;
    private int indicatorWidth = -1;
    private int indicatorHeight = -1;
    private int animatorResId = R.animator.scale_with_alpha;
    /**
     * Zero means there is no separate reverse animator, so loadReverseAnimator plays animatorResId
     * backwards through ReverseInterpolator.
     */
    private int reverseAnimatorResId = 0;
    private int indicatorResId = R.drawable.white_radius;
    private int unselectedIndicatorResId = R.drawable.white_radius;
    private Animator animatorOut;
    private Animator animatorIn;
    /**
     * The immediate pair are zero-duration copies of the out and in animators. They put freshly
     * built indicators straight into their end state.
     */
    private Animator immediateAnimatorOut;
    private Animator immediateAnimatorIn;

    /**
     * Index of the indicator drawn as selected. -1 means none, so onPageSelected has no previous
     * indicator to animate out.
     */
    private int currentPosition = -1;
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (viewPager.getAdapter() == null || viewPager.getAdapter().getCount() <= 0) {
                return;
            }

            // Running animators are ended before being retargeted, so the indicator they were
            // moving is left in its final state rather than halfway.
            if (animatorOut.isRunning()) {
                animatorOut.end();
                animatorOut.cancel();
            }

            if (animatorIn.isRunning()) {
                animatorIn.end();
                animatorIn.cancel();
            }

            // The previously selected indicator gets the unselected drawable and the out
            // animation. getChildAt returns null for an index past the last child, and that case
            // is skipped.
            if (currentPosition >= 0) {
                View currentIndicator;
                currentIndicator = getChildAt(currentPosition);
                if (currentIndicator != null) {
                    currentIndicator.setBackgroundResource(unselectedIndicatorResId);
                    animatorOut.setTarget(currentIndicator);
                    animatorOut.start();
                }
            }

            View selectedIndicator;
            selectedIndicator = getChildAt(position);
            if (selectedIndicator != null) {
                selectedIndicator.setBackgroundResource(indicatorResId);
                animatorIn.setTarget(selectedIndicator);
                animatorIn.start();
            }

            currentPosition = position;
        }
    };

    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (viewPager == null) {
                return;
            }

            PagerAdapter adapter = viewPager.getAdapter();
            int newCount = adapter.getCount();
            int currentCount = getChildCount();
            // Indicators are rebuilt only when the page count differs from the number of child
            // views. An unchanged count keeps the current indicators and selection.
            if (newCount == currentCount) {
                // No change
                return;
            } else if (currentPosition < newCount) {
                // If the remembered selection still fits the new count, it is replaced by the
                // pager's current item; otherwise it is cleared to -1.
                currentPosition = viewPager.getCurrentItem();
            } else {
                currentPosition = -1;
            }

            createIndicators();
        }
    };

    public CircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Rebuilds one indicator per page from the adapter's count. A count of zero or less leaves the
     * layout empty.
     */
    private void createIndicators() {
        removeAllViews();
        int count = viewPager.getAdapter().getCount();
        if (count <= 0) {
            return;
        }
        int currentItem = viewPager.getCurrentItem();
        int orientation = getOrientation();

        // The current item starts selected and every other page unselected, with the zero-duration
        // animators setting each end state without visible motion. For example, three pages with
        // item 1 current give unselected, selected, unselected.
        for (int i = 0; i < count; i++) {
            if (currentItem == i) {
                addIndicator(orientation, indicatorResId, immediateAnimatorIn);
            } else {
                addIndicator(orientation, unselectedIndicatorResId, immediateAnimatorOut);
            }
        }
    }

    /**
     * The shared animator may still be running on an earlier indicator, so it is ended first and
     * that indicator keeps its final state.
     */
    private void addIndicator(int orientation, int indicatorBackgroundResId,
    Animator animator) {
        if (animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        View indicator = new View(getContext());
        indicator.setBackgroundResource(indicatorBackgroundResId);
        addView(indicator, indicatorWidth, indicatorHeight);
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();

        // The configured margin spaces indicators along the layout direction, and a fixed 4dp pads
        // them across it. For example, a 5dp margin at density 2 gives 10 pixels on each side, so
        // neighbours sit 20 pixels apart.
        if (orientation == HORIZONTAL) {
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            lp.topMargin = dpToPx(4);
            lp.bottomMargin = dpToPx(4);
        } else {
            lp.leftMargin = dpToPx(4);
            lp.rightMargin = dpToPx(4);
            lp.topMargin = margin;
            lp.bottomMargin = margin;
        }

        indicator.setLayoutParams(lp);

        animator.setTarget(indicator);
        animator.start();
    }

    /**
     * Must run after the resource ids are set, because the animators are inflated from
     * animatorResId and reverseAnimatorResId.
     */
    private void initDefaults(Context context) {
        indicatorWidth = (indicatorWidth < 0) ? dpToPx(5) : indicatorWidth;
        indicatorHeight = (indicatorHeight < 0) ? dpToPx(5) : indicatorHeight;
        margin = (margin < 0) ? dpToPx(5) : margin;

        animatorResId = (animatorResId == 0) ? R.animator.scale_with_alpha :
        animatorResId;

        animatorOut = loadReverseAnimator(context);
        immediateAnimatorOut = loadReverseAnimator(context);
        immediateAnimatorOut.setDuration(0);

        animatorIn = loadAnimator(context);
        immediateAnimatorIn = loadAnimator(context);
        immediateAnimatorIn.setDuration(0);

        indicatorResId = (indicatorResId == 0) ? R.drawable.white_radius :
        indicatorResId;
        // Checked after indicatorResId has its fallback, so an unset unselected drawable copies
        // the resolved selected one.
        unselectedIndicatorResId = (unselectedIndicatorResId == 0) ? indicatorResId :
        unselectedIndicatorResId;
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        initDefaults(context);
    }

    private Animator loadAnimator(Context context) {
        return AnimatorInflater.loadAnimator(context, animatorResId);
    }

    /**
     * With no attribute set, the method returns before touching orientation or gravity.
     * CircleIndicator(Context) passes null and takes this path.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
        indicatorWidth = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, -1);
        indicatorHeight = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, -1);
        margin = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, -1);

        animatorResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator,
        R.animator.scale_with_alpha);
        reverseAnimatorResId = typedArray.getResourceId(
        R.styleable.CircleIndicator_ci_animator_reverse, 0);

        indicatorResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable,
        R.drawable.white_radius);
        unselectedIndicatorResId = typedArray.getResourceId(
        R.styleable.CircleIndicator_ci_drawable_unselected, indicatorResId);

        int orientation = typedArray.getInt(R.styleable.CircleIndicator_ci_orientation, -1);
        // Any orientation value other than VERTICAL, including a missing one, becomes HORIZONTAL.
        // A missing gravity becomes CENTER.
        setOrientation(orientation == VERTICAL ? VERTICAL : HORIZONTAL);

        int gravity = typedArray.getInt(R.styleable.CircleIndicator_ci_gravity, -1);
        setGravity(gravity >= 0 ? gravity : Gravity.CENTER);

        typedArray.recycle();
    }

    /**
     * Create and load reverse animator
     */
    private Animator loadReverseAnimator(Context context) {
        Animator animator;

        if (reverseAnimatorResId == 0) {
            animator = AnimatorInflater.loadAnimator(context, animatorResId);
            animator.setInterpolator(new ReverseInterpolator());
        } else {
            animator = AnimatorInflater.loadAnimator(context, reverseAnimatorResId);
        }

        return animator;
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 5dp at density 1.5 gives 7.5 + 0.5
     * = 8.
     */
    public int dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    public void configure(int indicatorWidth, int indicatorHeight, int indicatorMargin) {
        this.configure(indicatorWidth, indicatorHeight, indicatorMargin, R.animator.scale_with_alpha,
        0, R.drawable.white_radius, R.drawable.white_radius);
    }

    /**
     * Only stores values and reloads animators. Indicators already built keep their old size,
     * margins and drawables until createIndicators runs again.
     */
    public void configure(int indicatorWidth, int indicatorHeight, int indicatorMargin,
    int animatorId, int animatorReverseId, int indicatorBackgroundId,
    int indicatorUnselectedBackgroundId) {
        this.indicatorWidth = indicatorWidth;
        this.indicatorHeight = indicatorHeight;
        margin = indicatorMargin;

        animatorResId = animatorId;
        reverseAnimatorResId = animatorReverseId;
        indicatorResId = indicatorBackgroundId;
        unselectedIndicatorResId = indicatorUnselectedBackgroundId;

        initDefaults(getContext());
    }

    public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }

    /**
     * Removing before adding keeps the listener from being registered twice on repeated calls.
     */
    @Deprecated
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (viewPager == null) {
            throw new NullPointerException("can not find Viewpager , setViewPager first");
        }
        viewPager.removeOnPageChangeListener(listener);
        viewPager.addOnPageChangeListener(listener);
    }

    /**
     * Nothing is built or registered when the pager or its adapter is null. The position is reset
     * so no stale indicator is animated out, and onPageSelected is then called directly to animate
     * the current indicator in.
     */
    public void setViewPager(ViewPager view) {
        viewPager = view;
        if (viewPager != null && viewPager.getAdapter() != null) {
            currentPosition = -1;
            createIndicators();
            viewPager.removeOnPageChangeListener(pageChangeListener);
            viewPager.addOnPageChangeListener(pageChangeListener);
            pageChangeListener.onPageSelected(viewPager.getCurrentItem());
        }
    }

    /**
     * Mirrors animation progress so an animator runs backwards: 0 maps to 1, 0.25 to 0.75 and 1 to
     * 0.
     */
    private class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float value) {
            return Math.abs(1.0f - value);
        }
    }
}
