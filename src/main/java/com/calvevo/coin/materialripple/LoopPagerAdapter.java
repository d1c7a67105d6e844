/*
 * Makes a ViewPager seem endless by reporting Integer.MAX_VALUE pages and mapping each position to
 * a supplied view by position modulo the list size. The same view serves many positions, so it is
 * detached from any current parent before it is added again.
 */
package com.calvevo.coin.materialripple;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class LoopPagerAdapter extends PagerAdapter {
   
    private List<View> pageViews;
    /**
     * Fixed at construction; an empty list makes position % realCount throw ArithmeticException.
     */
    private int realCount;
    private final int minPages = 3;

    public LoopPagerAdapter(List<View> pageViews) {
        this.pageViews = pageViews;
        this.realCount = pageViews.size();
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // With three or fewer views, pages are left in the container; instantiateItem then moves
        // each one into place when its turn comes.
        if(pageViews.size() > minPages)
            container.removeView(pageViews.get(position % realCount));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, with 4 views, positions 1, 5 and 9 all map to view index 1.
        ViewGroup parent = (ViewGroup) pageViews.get(position % realCount).getParent();
        if (parent != null)
            parent.removeView(pageViews.get(position % realCount));

        container.addView(pageViews.get(position % realCount));
        return pageViews.get(position % realCount);
    }
}
