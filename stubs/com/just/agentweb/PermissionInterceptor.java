// Small working replacement of AgentWeb's permission interceptor: true keeps the permission from
// the page.
package com.just.agentweb;

public interface PermissionInterceptor {
    boolean intercept(String url, String[] permissions, String action);
}
