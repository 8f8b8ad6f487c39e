// Small working replacement of AgentWeb's WebViewClient: the app's client base, which reports
// main-frame errors and finished pages to its AgentWeb.
package com.just.agentweb;

import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {
    AgentWeb mAgentWeb;

    /** The framework routes main-frame errors here on every API level. */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mAgentWeb != null) {
            mAgentWeb.onMainFrameError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mAgentWeb != null) {
            mAgentWeb.onPageFinished();
        }
    }
}
