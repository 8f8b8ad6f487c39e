// Small working replacement of AgentWeb's UI controller: told about main-frame errors.
package com.just.agentweb;

import android.webkit.WebView;

public abstract class AbsAgentWebUIController {
    /** Called after AgentWeb has shown its error layout for a failed main frame. */
    public abstract void onMainFrameError(WebView view, int errorCode, String description, String failingUrl);
}
