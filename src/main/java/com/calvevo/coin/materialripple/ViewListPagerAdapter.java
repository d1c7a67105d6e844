/*
 * Pages through a fixed list of views, one page per view. A view is added to the ViewPager
 * container when its page is created and removed when the page is destroyed. The view itself is
 * the page key that isViewFromObject compares. A view must have no other parent when its page is
 * created, or addView throws.
 */
package com.calvevo.coin.materialripple;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {


    //界面列表
    private List<View> views;

    public ViewListPagerAdapter(List<View> views) {
        this.views = views;
    }


    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView(views.get(position));
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(views.get(position));
        return views.get(position);
    }
}
