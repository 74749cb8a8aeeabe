/*
 * Presents a data list as a fixed run of virtual pages for an endlessly looping banner. Subclasses
 * call setData to record the item count and build each page in setView. instantiateItem maps a
 * virtual page to an item by modulo and wires its clicks to the listener. finishUpdate jumps the
 * pager away from the first and last virtual pages without animation.
 */
package com.pririvan.totalk.view.banner;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public abstract class BannerPagerAdapter<T> extends PagerAdapter {

    /**
     * Virtual page count for any non-empty data, independent of its size.
     */
    private static final int BANNER_SIZE = 100;
    /**
     * Item count from setData; -1 until that is called.
     */
    public int size = -1;
    public OnItemClickListener2 l;
    /**
     * Item index of the page most recently built by instantiateItem, which need not be the page on
     * screen.
     */
    private int position;


    public interface OnItemClickListener2 {
        void onItemClick(int pos);
    }

    @Override
    public int getCount() {
        // No pages for an empty or null list, where instantiateItem's modulo would divide by zero.
        return size == 0 ? 0 : BANNER_SIZE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    // Jumps back from the first or last page so the banner appears to loop endlessly.
    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.size <= 1) {
            return;
        }
        ViewPager pager = (ViewPager) container;
        int current = pager.getCurrentItem();
        // With 4 items, page 0 shows item 0 and jumps to page 4, which also shows item 0; page 99
        // shows item 3 and jumps to page 3.
        if (current == 0) {
            pager.setCurrentItem(this.size, false);
        } else if (current == 99) {
            pager.setCurrentItem(size - 1, false);
        }
    }

    public int getPosition() {
        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        position %= size;
        this.position = position;
        View view = setView(position);
        container.addView(view);
        // Copy of the reduced index, needed because the parameter is reassigned and so cannot be
        // captured by the lambda.
        int pos = position;
        view.setOnClickListener(v -> {
            if (l != null) {
                l.onItemClick(pos);
            }
        });
        return view;
    }

    public abstract View setView(int position);

    public void setData(List<T> data) {
        // Only the count is kept; the subclass holds the items it renders in setView.
        this.size = data == null ? 0 : data.size();
    }

    public void setOnItemClickListener(OnItemClickListener2 onItemClickListener) {
        this.l = onItemClickListener;
    }
}
