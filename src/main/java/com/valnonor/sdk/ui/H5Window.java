/*
 * Shows a floating panel with a title bar, a close button and a WebView that opens the given URL,
 * and gives the caller the inflated root view to attach. The create method builds a new instance
 * each time; the constructor inflates the layout into the static windowView, then loads the slide
 * animations, shows the content layout with the entry animation and finally sets up the WebView.
 * Each of those steps looks up children of windowView, so the inflation must come first. Closing
 * plays the exit animation and, 500 ms later, reports false through the HamePageMessage so its
 * owner can react.
 */
package com.valnonor.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.util.MResource;

class H5Window {
    /**
     * Posts the delayed close message; it is created with the object and so uses the looper of the
     * constructing thread.
     */
    private Handler handler = new Handler();
    private HamePageMessage message;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Static so that create can return the view the constructor just inflated; it always points at
     * the most recently built panel.
     */
    private static LinearLayout windowView;
    private String url;
    private Animation inAnimation;
    private Animation outAnimation;
    private RelativeLayout sumLayout;
    private WebView webView;
    private ImageView cancelButton;
    private String title;
    private TextView titleView;
    private ValueCallback<Uri[]> fileCallback;


    H5Window(Context context, HamePageMessage message, String url, String title) {
        this.message = message;
        this.context = context;
        this.url = url;
        this.title = title;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller decides where the view is attached and with what
        // layout params.
        windowView = (LinearLayout) inflater.inflate(MResource.getIdByName(this.context, "layout", "valnonor_sdk_float_h5"), null);
        // initAnimations must run before showSumLayout, which attaches inAnimation, and
        // showSumLayout before any close click, since the close handler animates sumLayout.
        initAnimations();
        showSumLayout();
        initWebView();
    }

    /**
     * Both branches build a new instance, so a second call never reuses the earlier panel; the
     * view returned is the one the new constructor inflated.
     */
    public static LinearLayout create(Context context, HamePageMessage message, String url, String title) {
        if (windowView == null) {
            new H5Window(context, message, url, title);
        } else {
            windowView = null;
            new H5Window(context, message, url, title);
        }
        return windowView;
    }

    private void initAnimations() {
        // Landscape uses the homepage_in and homepage_out animations, portrait the variants ending
        // in 2.
        if (!HomePageWindow.isPortrait) {
            inAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_in"));
            outAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_out"));
        } else {
            inAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_in2"));
            outAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_out2"));
        }

        // Fill-after keeps the last animation frame applied, so the panel stays where the
        // animation leaves it instead of jumping back.
        inAnimation.setFillEnabled(true);
        inAnimation.setFillAfter(true);
        outAnimation.setFillEnabled(true);
        outAnimation.setFillAfter(true);
    }

    private void initWebView() {
        webView = windowView.findViewById(MResource.getIdByName(context, "id", "wv_content"));
        cancelButton = windowView.findViewById(MResource.getIdByName(context, "id", "iv_cancel"));
        titleView = windowView.findViewById(MResource.getIdByName(context, "id", "tv_charge_title"));
        titleView.setText(title);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops repeated taps during the 500 ms wait from posting
                // several close messages.
                cancelButton.setClickable(false);
                sumLayout.setAnimation(outAnimation);
                sumLayout.setVisibility(View.INVISIBLE);
                // The delay gives the exit animation time to run before the owner is told to close
                // the panel.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        message.sendMessage(false);
                    }
                }, 500);
            }
        });
        WebSettings s = webView.getSettings();
        // Wide viewport together with overview mode honours the page's viewport tag and zooms out
        // so the page fits the WebView width.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onShowFileChooser(
                    WebView mWebView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams)
            {
                fileCallback = filePathCallback;
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);//启用js
        webView.getSettings().setLoadsImagesAutomatically(true); // 自动加载图片
        webView.getSettings().setAppCacheEnabled(false);//关闭webview缓存
        webView.getSettings().setDomStorageEnabled(true);//开启DOM缓存
        // Set after the earlier client, this one is the client the WebView uses, so its URL
        // filtering applies to every link the page follows.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            /**
             * 注释:这个方法的返回值决定了超链接在本webview中执行还是打开外部的浏览器执行
             * 返回的是false就执行本类的操作，遇到超链接会在本webview里加载页面
             * 返回的是true表示自己处理了超链接的点击操作，可以是打开其他activity也可以是通过
             * loadurl()在本webview中加载网页，但都返回true了
             * 那么就不会在本webview里加载页面了，点击超链接的时候webview里不会有变化，
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only http and https links load inside this WebView. Every other scheme returns
                // true, so the WebView does not navigate to it; phone and QQ links open their apps.
                if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    // The prefix checks are independent, and a URL matches at most one of them,
                    // because "mqqapi:" does not start with "mqq:". If no app can handle the
                    // intent, the exception is only logged and the link is still reported as
                    // handled.
                    if (url.startsWith("tel:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (url.startsWith("mqq:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (url.startsWith("mqqapi:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                // Returning false lets the WebView load http and https pages in place.
                return false;
            }
        });
        // 加载需要显示的网页url
        webView.loadUrl(url);
    }

    /**
     * Finds the content layout, stores it for the close handler and starts the entry animation by
     * making it visible; inAnimation must already be loaded.
     */
    public void showSumLayout() {
        sumLayout = windowView.findViewById(MResource.getIdByName(context, "id", "sum_lin"));
        sumLayout.setAnimation(inAnimation);
        sumLayout.setVisibility(View.VISIBLE);
    }
}
