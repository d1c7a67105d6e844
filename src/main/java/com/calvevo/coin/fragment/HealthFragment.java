/*
 * Shows a fixed web page inside a WebView nested in a NestedScrollView, with JavaScript and zoom
 * enabled. Every link followed inside the page is loaded in the same WebView. The outer scroll
 * view is put back at the top after the first load request and after each navigation.
 */
package com.calvevo.coin.fragment;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.runny.earn.R;
import com.calvevo.coin.common.BaseFragment;

public class HealthFragment extends BaseFragment {
    private View rootView;
    private NestedScrollView scrollView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_health, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.nested_scroll_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Picks the default zoom from screen density: a high-density (240 dpi) screen gets FAR,
        // medium gets MEDIUM and low gets CLOSE. Any other density, such as xhdpi, keeps the
        // MEDIUM value set before the switch.
        int mDensity = getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        switch (mDensity) {
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            default:
                break;
        }
        settings.setSupportZoom(true);// 支持缩放
        settings.setBuiltInZoomControls(true);// 启用内置缩放装置
        settings.setDisplayZoomControls(false);// 隐藏原生的缩放控件
        settings.setDefaultZoom(zoomDensity); // 设置WebView默认缩放比例
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置排版方式
        // Wide viewport plus overview mode makes a page that is wider than the screen start zoomed
        // out to fit its width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webView.loadUrl("https://www.health-news.example/category/%E5%81%A5%E5%BA%B7%E8%B3%87%E8%A8%8A/");
        // Scrolls the outer container to the top as the page starts loading.
        scrollView.scrollTo(0, 0);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebView.HitTestResult result = view.getHitTestResult();
                if (result != null && result.getType() != WebView.HitTestResult.SRC_ANCHOR_TYPE){
                }
                // Every URL, whatever the hit-test type, is loaded in this same WebView, and
                // returning true stops the system from handing it to another app; the scroll is
                // reset so the new page starts at the top.
                view.loadUrl(url);
                scrollView.scrollTo(0, 0);
                return true;
            }
        });
        return rootView;
    }
}
