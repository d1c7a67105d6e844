package com.calvevo.coin.materialripple;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Banner that pages through the given views. With auto play it loops endlessly
 * (LoopPagerAdapter) and moves on every few seconds while its screen is shown; otherwise it holds
 * one page per view (ViewListPagerAdapter). Swiping works only when it is scrollable.
 */
public class BannerView extends FrameLayout {

    private static final int AUTO_PLAY_DELAY = 3000;

    private final ViewPager pager;
    private boolean scrollable;
    private boolean autoPlay;
    private Activity currentActivity;
    private View currentView;

    private final Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            // Pages move only while the hosting screen is live and this banner's page is shown.
            if (currentActivity != null && !currentActivity.isFinishing()
                    && currentView != null && currentView.isShown()) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
            if (autoPlay && isAttachedToWindow()) postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return scrollable && super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return scrollable && super.onTouchEvent(ev);
            }
        };
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        removeCallbacks(autoPlayTask);
        if (autoPlay) postDelayed(autoPlayTask, AUTO_PLAY_DELAY);
    }

    public void setViewList(List<View> views) {
        if (autoPlay) {
            pager.setAdapter(new LoopPagerAdapter(views));
            // Starts far from 0 so the loop can also be swiped backwards; this is page 0.
            pager.setCurrentItem(views.size() * 1000, false);
        } else {
            pager.setAdapter(new ViewListPagerAdapter(views));
        }
    }

    public void setTransformAnim(boolean transformAnim) {
        pager.setPageTransformer(true, !transformAnim ? null : new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Pages fade as they move away from the centre.
                page.setAlpha(1 - Math.min(1f, Math.abs(position)) / 2);
            }
        });
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void setCurrentView(View view) {
        this.currentView = view;
    }
}
