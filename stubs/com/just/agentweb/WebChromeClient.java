// Small working replacement of AgentWeb's WebChromeClient: the app's chrome client base, which
// drives the progress bar and asks the permission interceptor about geolocation.
package com.just.agentweb;

import android.Manifest;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {
    AgentWeb mAgentWeb;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mAgentWeb != null) {
            mAgentWeb.onProgressChanged(newProgress);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        PermissionInterceptor interceptor = mAgentWeb == null ? null : mAgentWeb.getPermissionInterceptor();
        boolean intercepted = interceptor != null && interceptor.intercept(origin,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, "Location");
        callback.invoke(origin, !intercepted, false);
    }
}
