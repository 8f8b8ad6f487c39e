// Small working replacement of AgentWeb's NestedScrollAgentWebView: the WebView that the app puts
// under its app bar; only its constructor is called.
package com.just.agentweb;

import android.content.Context;
import android.webkit.WebView;

public class NestedScrollAgentWebView extends WebView {
    public NestedScrollAgentWebView(Context context) {
        super(context);
    }
}
