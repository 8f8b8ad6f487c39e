// Small working replacement of AgentWeb's default UI controller: AgentWeb itself shows the error
// layout, so nothing more is done here.
package com.just.agentweb;

import android.webkit.WebView;

public class AgentWebUIControllerImplBase extends AbsAgentWebUIController {
    @Override
    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
