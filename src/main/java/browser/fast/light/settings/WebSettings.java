/*
 * Applies browser-wide WebView settings on top of the AgentWeb defaults, reading user choices from
 * the app's private preference file. Preference changes take effect only when toSetting runs
 * again, because each one is read during that call.
 */
package browser.fast.light.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import browser.fast.light.R;

import com.just.agentweb.AbsAgentWebSettings;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.IAgentWebSettings;

public class WebSettings extends AbsAgentWebSettings {
    private Context mCtx;
    private SharedPreferences sp;

    /**
     * The preference file is opened once here, and every later read in toSetting goes through this
     * handle.
     */
    public WebSettings(Context ctx) {
        mCtx = ctx;
        sp = mCtx.getSharedPreferences(mCtx.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }


    /**
     * Left empty, so this class adds nothing when it is bound to an AgentWeb instance.
     */
    @Override
    protected void bindAgentWebSupport(AgentWeb agentWeb) {

    }

    @Override
    public IAgentWebSettings toSetting(WebView webView) {
        // Called first so that every override below is applied after the parent's setup and wins
        // over it.
        super.toSetting(webView);
        getWebSettings().setAllowFileAccess(false);
        //自适应屏幕
        getWebSettings().setUseWideViewPort(true);
        getWebSettings().setLoadWithOverviewMode(false);
        getWebSettings().setSupportZoom(true);
        getWebSettings().setBuiltInZoomControls(true);
        getWebSettings().setDisplayZoomControls(false);
        getWebSettings().setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        getWebSettings().setNeedInitialFocus(true);
        getWebSettings().setDefaultTextEncodingName("utf-8");
        getWebSettings().setDefaultFontSize(16);
        // Text zoom is stored as a percent string, so the default of 100 keeps normal size; a
        // non-numeric stored value would throw NumberFormatException here.
        getWebSettings().setTextZoom(Integer.valueOf(sp.getString(mCtx.getString(R.string.pref_key_text_zoom_size), "100")));
        getWebSettings().setGeolocationEnabled(true);

        // Only iphone, ipad and pc change the agent; the default Android, or any other value,
        // keeps the stock string. Each case swaps only the word Android, so a string containing
        // Android 10 would become iPhone 10.
        String ua = sp.getString(mCtx.getString(R.string.pref_key_user_agent), "Android");
        ua = ua.toLowerCase();
        if (ua.equals("iphone")) {
            getWebSettings().setUserAgentString(getWebSettings().getUserAgentString().replace("Android", "iPhone"));
        } else if (ua.equals("ipad")) {
            getWebSettings().setUserAgentString(getWebSettings().getUserAgentString().replace("Android", "iPad"));
        } else if (ua.equals("pc")) {
            getWebSettings().setUserAgentString(getWebSettings().getUserAgentString().replace("Android", "Windows"));
        }

        getWebSettings().setBlockNetworkImage(sp.getBoolean(mCtx.getString(R.string.pref_key_no_picture), false));
        // Incognito turns off database, DOM and app cache storage so that pages keep no data in
        // these stores.
        if (sp.getBoolean(mCtx.getString(R.string.pref_key_incognito_mode), false)) {
            getWebSettings().setDatabaseEnabled(false);
            getWebSettings().setDomStorageEnabled(false);
            getWebSettings().setAppCacheEnabled(false);
        } else {
            getWebSettings().setDatabaseEnabled(true);
            getWebSettings().setDomStorageEnabled(true);
            getWebSettings().setAppCacheEnabled(true);
        }
        return this;
    }
}
