// Small working replacement of AgentWeb's DefaultWebClient: only the way to open other apps' pages.
package com.just.agentweb;

public class DefaultWebClient {
    public enum OpenOtherPageWays { ASK }
}
