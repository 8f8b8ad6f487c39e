// Small working replacement of AgentWeb over android.webkit.WebView: a builder that puts a WebView
// (in a frame with a progress bar and, after a main-frame error, the error layout) into a parent,
// applies the settings object and the clients, and loads the first URL.
package com.just.agentweb;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class AgentWeb {
    /** Accepted for the builder chain; no JavaScript interfaces are added, so nothing is checked. */
    public enum SecurityType { STRICT_CHECK }

    private final Activity mActivity;
    private final Builder b;
    private WebView mWebView;
    private FrameLayout mFrame;
    private ProgressBar mIndicator;
    private View mErrorView;
    private boolean mMainFrameFailed;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static Builder with(Fragment fragment) {
        return new Builder(fragment.getActivity());
    }

    private AgentWeb(Builder builder) {
        mActivity = builder.activity;
        b = builder;
    }

    public AgentWeb ready() {
        return this;
    }

    /**
     * Puts the web view into the parent at the given index, applies settings and clients, then
     * loads url when it is not empty.
     */
    public AgentWeb go(String url) {
        mWebView = b.webView != null ? b.webView : new WebView(mActivity);
        mFrame = new FrameLayout(mActivity);
        mFrame.addView(mWebView, new FrameLayout.LayoutParams(-1, -1));
        if (b.indicator) {
            mIndicator = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
            int height = (int) (3 * mActivity.getResources().getDisplayMetrics().density);
            mFrame.addView(mIndicator, new FrameLayout.LayoutParams(-1, height, Gravity.TOP));
        }
        b.parent.addView(mFrame, b.index, b.layoutParams);
        IAgentWebSettings settings = b.settings != null ? b.settings : new AbsAgentWebSettings() {
            @Override
            protected void bindAgentWebSupport(AgentWeb agentWeb) {
            }
        };
        b.settings = settings;
        settings.toSetting(mWebView);
        if (settings instanceof AbsAgentWebSettings) {
            ((AbsAgentWebSettings) settings).bindAgentWebSupport(this);
        }
        WebViewClient webViewClient = b.webViewClient != null ? b.webViewClient : new WebViewClient();
        webViewClient.mAgentWeb = this;
        mWebView.setWebViewClient(webViewClient);
        WebChromeClient chromeClient = b.webChromeClient != null ? b.webChromeClient : new WebChromeClient();
        chromeClient.mAgentWeb = this;
        mWebView.setWebChromeClient(chromeClient);
        load(url);
        return this;
    }

    private void load(String url) {
        hideErrorView();
        if (url != null && !url.isEmpty()) {
            mWebView.loadUrl(url);
        }
    }

    /** Goes back in the web view's history; false when there is nothing to go back to. */
    public boolean back() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public WebCreator getWebCreator() {
        return new WebCreator();
    }

    public UrlLoader getUrlLoader() {
        return new UrlLoader();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    public IAgentWebSettings getAgentWebSettings() {
        return b.settings;
    }

    PermissionInterceptor getPermissionInterceptor() {
        return b.permissionInterceptor;
    }

    void onProgressChanged(int progress) {
        if (mIndicator != null) {
            mIndicator.setProgress(progress);
            mIndicator.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the error layout over the web view, then tells the UI controller. */
    void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
        mMainFrameFailed = true;
        if (b.errorLayout != 0) {
            if (mErrorView == null) {
                mErrorView = LayoutInflater.from(mActivity).inflate(b.errorLayout, mFrame, false);
                View reload = b.reloadId == -1 ? mErrorView : mErrorView.findViewById(b.reloadId);
                reload.setOnClickListener(v -> {
                    hideErrorView();
                    mWebView.reload();
                });
                mFrame.addView(mErrorView, new FrameLayout.LayoutParams(-1, -1));
            }
            mErrorView.setVisibility(View.VISIBLE);
        }
        b.uiController.onMainFrameError(view, errorCode, description, failingUrl);
    }

    /** A page that finished without a main-frame error takes the error layout away. */
    void onPageFinished() {
        if (!mMainFrameFailed) {
            hideErrorView();
        }
        mMainFrameFailed = false;
    }

    private void hideErrorView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    public class WebCreator {
        public WebView getWebView() {
            return mWebView;
        }
    }

    public class UrlLoader {
        public void loadUrl(String url) {
            load(url);
        }
    }

    public class WebLifeCycle {
        public void onResume() {
            mWebView.onResume();
            mWebView.resumeTimers();
        }

        public void onDestroy() {
            mWebView.stopLoading();
            if (mFrame.getParent() != null) {
                ((ViewGroup) mFrame.getParent()).removeView(mFrame);
            }
            mFrame.removeAllViews();
            mWebView.destroy();
        }
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private int index;
        private ViewGroup.LayoutParams layoutParams;
        private boolean indicator;
        private IAgentWebSettings settings;
        private WebView webView;
        private WebChromeClient webChromeClient;
        private WebViewClient webViewClient;
        private PermissionInterceptor permissionInterceptor;
        private int errorLayout;
        private int reloadId = -1;
        private AbsAgentWebUIController uiController = new AgentWebUIControllerImplBase();

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams lp) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = lp;
            return this;
        }

        /** Shows a thin progress bar over the top of the web view while a page loads. */
        public Builder useDefaultIndicator() {
            indicator = true;
            return this;
        }

        public Builder setAgentWebWebSettings(IAgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient client) {
            webChromeClient = client;
            return this;
        }

        public Builder setWebViewClient(WebViewClient client) {
            webViewClient = client;
            return this;
        }

        /** Asked before a page is granted a permission (geolocation). */
        public Builder setPermissionInterceptor(PermissionInterceptor interceptor) {
            permissionInterceptor = interceptor;
            return this;
        }

        public Builder setSecurityType(SecurityType type) {
            return this;
        }

        /** The layout shown after a main-frame error; a click on reloadId (-1: anywhere) reloads. */
        public Builder setMainFrameErrorView(int layoutRes, int reloadId) {
            errorLayout = layoutRes;
            this.reloadId = reloadId;
            return this;
        }

        public Builder setAgentWebUIController(AbsAgentWebUIController controller) {
            uiController = controller;
            return this;
        }

        /** Accepted for the builder chain; the app's own client decides about other schemes. */
        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }
}
