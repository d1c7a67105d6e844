/*
 * Shows the support screen: a BannerView that auto-plays four drawable slides, plus two text views
 * that each open a Mintegral rewarded video when one is ready. onCreateView registers a
 * connectivity-change receiver if none is registered yet, creates and loads the video handler,
 * then builds the slides. onDestroy unregisters the receiver. Every video listener callback is
 * empty, so the reward result is not acted on here.
 */
package com.calvevo.coin.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.mintegral.msdk.videocommon.download.NetStateOnReceive;
import com.runny.earn.R;
import com.calvevo.coin.common.BaseFragment;
import com.calvevo.coin.materialripple.BannerView;

import java.util.ArrayList;
import java.util.List;

public class SupportFragment extends BaseFragment {

    private View rootView;

    BannerView banner;
    private TextView footerText;
    private TextView layoutText;
    private MTGRewardVideoHandler rewardVideoHandler;
    private NetStateOnReceive netStateReceiver;//监听网络状态的广播

    /**
     * Drawable ids turned one-to-one into ImageViews in onCreateView; their order here is the
     * slide order.
     */
    private int[] bannerImages = new int[]{R.drawable.homebanner1, R.drawable.homebanner2, R.drawable.homebanner3, R.drawable.homebanner4};
    private List<View> imageViews;// 滑动的图片集合


    /**
     * Registers netStateReceiver on the host activity at most once per fragment instance, then
     * creates the reward handler from the mintegral_reward_id resource. Any exception in either
     * step is only printed and may leave rewardVideoHandler null, which is why every use checks
     * it.
     */
    private void initRewardVideo() {
        try {
            if (netStateReceiver == null) {
                netStateReceiver = new NetStateOnReceive();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                getActivity().registerReceiver(netStateReceiver, filter);
            }
            rewardVideoHandler = new MTGRewardVideoHandler(getActivity(), getResources().getString(R.string.mintegral_reward_id));
            rewardVideoHandler.setRewardVideoListener(new RewardVideoListener() {
                @Override
                public void onLoadSuccess(String placementId) {

                }

                @Override
                public void onVideoLoadSuccess(String placementId) {

                }

                @Override
                public void onVideoLoadFail(String s) {

                }

                @Override
                public void onAdShow() {

                }

                @Override
                public void onAdClose(boolean isCompleteView, String RewardName, float RewardAmout) {
                }

                @Override
                public void onShowFail(String s) {

                }

                @Override
                public void onVideoAdClicked(String placementId) {
                }

                @Override
                public void onVideoComplete(String placementId) {

                }

                @Override
                public void onEndcardShow(String placementId) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_support, container, false);
        footerText = (TextView) rootView.findViewById(R.id.support_footer_txt);
        layoutText = (TextView) rootView.findViewById(R.id.support_layout_txt);
        // load() runs only if initRewardVideo got as far as assigning the handler.
        initRewardVideo();
        if (rewardVideoHandler != null) {
            rewardVideoHandler.load();
        }
        // 初始化banner 数据
        imageViews = new ArrayList<View>();
        // One full-size ImageView per drawable; ScaleType.CENTER centers each image without
        // scaling it.
        for (int i = 0; i < bannerImages.length; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(bannerImages[i]);
            imageViews.add(imageView);
        }

        banner = (BannerView) rootView.findViewById(R.id.banner);
        banner.setAutoPlay(true);
        // The list is passed only after all four views are added, together with the activity and
        // root view the banner is given below.
        banner.setViewList(imageViews);
        banner.setTransformAnim(true);
        banner.setCurrentActivity(getActivity());
        banner.setCurrentView(rootView);
        layoutText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap before isReady() returns true does nothing; the video is not queued for
                // later.
                if (rewardVideoHandler != null && rewardVideoHandler.isReady()) {
                    rewardVideoHandler.show("1");
                }
            }
        });
        footerText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same call as the layout text, so either view opens the same video.
                if (rewardVideoHandler != null && rewardVideoHandler.isReady()) {
                    rewardVideoHandler.show("1");
                }
            }
        });
        return rootView;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the catch only prints it, so onDestroy still completes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (netStateReceiver != null) {
                getActivity().unregisterReceiver(netStateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
