/*
 * Stacks a looping BannerViewPager under a row of page-indicator dots and keeps one overlay dot in
 * step with paging. setAdapter builds one unselected dot per item in a horizontal LinearLayout.
 * After layout it adds the selected dot as the second child of the same FrameLayout, and the page
 * listener then slides it with translationX. The adapter's item count must be set through setData
 * before setAdapter, and setDotDrawables must come before setAdapter to change the dots it
 * creates. Autoplay, timing and page jumps are passed on to the pager.
 */
package com.pririvan.totalk.view.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.pririvan.totalk.R;

public class Banner extends FrameLayout {

    private BannerViewPager viewPager;
    private Context context;
    private LinearLayout dotLayout;
    private View selectedDot;
    private FrameLayout dotsFrame;
    /**
     * Index 0 is the image for unselected dots, index 1 the image for the selected dot.
     */
    private int[] dotDrawables = {R.drawable.no_selected_dot, R.drawable.selected_dot};
    private BannerPagerAdapter adapter;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        initViews();
    }

    private void initViews() {
        viewPager = new BannerViewPager(context);
        addView(viewPager);
        dotsFrame = new FrameLayout(context);
        dotLayout = new LinearLayout(context);
        dotLayout.setOrientation(LinearLayout.HORIZONTAL);
        dotLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // -1 is MATCH_PARENT both ways, so the dot row fills the frame and its gravity puts the
        // dots at bottom centre.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        dotsFrame.addView(dotLayout, params);
        addView(dotsFrame, params);

        // Moves the selected dot along with the page scroll.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Virtual page numbers run past the item count, so the modulo maps them back to an
                // item index. With 4 items, page 9, offset 0.5 and dots 30 px apart, position is 1
                // and currentX = 0.5*30 + 1*30 = 45, halfway between the second and third dot. The
                // last item is left out because scrolling on from it wraps to the first dot.
                position = position % adapter.size;
                if (selectedDot != null && position != adapter.size - 1 && adapter.size != 1) {
                    float distanceX = dotLayout.getChildAt(1).getX() - dotLayout.getChildAt(0).getX();
                    float currentX = positionOffset * distanceX + position * distanceX;
                    selectedDot.setTranslationX(currentX);
                }


            }

            @Override
            public void onPageSelected(int position) {
                position = position % adapter.size;
                // Settling on the last item, which onPageScrolled skips, places the dot exactly on
                // the last slot, e.g. 3*30 = 90 px for 4 items.
                if (selectedDot != null && position == adapter.size - 1 && adapter.size != 1) {
                    float distanceX = dotLayout.getChildAt(1).getX() - dotLayout.getChildAt(0).getX();
                    float currentX = position * distanceX;
                    selectedDot.setTranslationX(currentX);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public Banner setDotDrawables(int... drawable) {
        // Needs at least two values and uses only the first two; dots already created keep their
        // old images.
        dotDrawables[0] = drawable[0];
        dotDrawables[1] = drawable[1];
        return this;
    }

    public Banner setAdapter(BannerPagerAdapter adapter) {
        this.adapter = adapter;
        viewPager.setAdapter(adapter);
        // Page number size shows item 0, since size % size is 0, and leaves pages to the left for
        // swiping backwards.
        viewPager.setCurrentItem(this.adapter.size);
        // The selected dot is created again for the new row.
        if (selectedDot != null) {
            dotsFrame.removeView(selectedDot);
            selectedDot = null;
        }
        // With zero or one item no indicator is shown and no selected dot is queued.
        if (this.adapter.size <= 1) {
            dotLayout.removeAllViews();
            return this;
        }
        setDotGravity();
        if (dotLayout.getChildCount() != 0) {
            dotLayout.removeAllViews();
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        // 12 px gap; the dot spacing read in the page listener is the dot width plus this margin.
        params.rightMargin = 12;

        for (int i = 0; i < this.adapter.size; i++) {
            ImageView dot = new ImageView(context);
            dot.setImageDrawable(context.getResources().getDrawable(dotDrawables[0]));
            dot.setLayoutParams(params);
            dotLayout.addView(dot);
        }
        // The selected dot needs the laid-out position of the first dot.
        post(() -> addSelectedDot());

        return this;
    }

    public Banner setAutoPlay(boolean autoPlay) {
        viewPager.setAutoPlay(autoPlay);
        return this;
    }

    public Banner setOnItemClickListener(BannerPagerAdapter.OnItemClickListener2 onItemClickListener) {
        // Uses the adapter passed to setAdapter, so it must be called after that.
        this.adapter.setOnItemClickListener(onItemClickListener);
        return this;
    }

    public Banner setTime(int time) {
        viewPager.setTime(time);
        return this;
    }

    public Banner startAutoPlay() {
        // Starts only if setAutoPlay(true) was called earlier.
        if (viewPager.isAutoPlay()) {
            viewPager.startAutoPlay();
        }
        return this;
    }

    public void stopAutoPlay() {
        viewPager.stopAutoPlay();
    }

    public void setCurrentPager(int pager) {
        viewPager.setCurrentItem(pager);
    }

    public void setCurrentPager(int pager, boolean isSmooth) {
        viewPager.setCurrentItem(pager, isSmooth);
    }

    public void setDotGravity() {
        dotLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        float scale = context.getResources().getDisplayMetrics().density;
        // 10 dp converted to pixels, e.g. 30 px at density 3.
        dotsFrame.setPadding(0, 0, 0, (int) (10 * scale));
    }

    /**
     * Creates the dot if there is none and aligns it to the first dot's x, at the bottom of the frame.
     */
    private void addSelectedDot() {
        if (selectedDot == null && dotLayout.getChildCount() != 0) {
            ImageView dot = new ImageView(context);
            dot.setImageDrawable(context.getResources().getDrawable(dotDrawables[1]));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            // The first dot's x is known only after layout, which is why setAdapter posts this
            // call.
            params.leftMargin = (int) dotLayout.getChildAt(0).getX();
            params.gravity = Gravity.BOTTOM;
            dotsFrame.addView(dot, params);
            // Index 1 because dotLayout is child 0 of dotsFrame, so the new dot is the second
            // child.
            selectedDot = dotsFrame.getChildAt(1);
        }
    }

}
