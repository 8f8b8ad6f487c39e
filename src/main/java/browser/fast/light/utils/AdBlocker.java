package browser.fast.light.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import browser.fast.light.R;

/**
 * Blocks requests to the ad hosts listed in res/raw/ad_hosts (one host per line, '#' starts a
 * comment line). A host blocks its subdomains too.
 */
public class AdBlocker {
    private static volatile Set<String> sAdHosts = new HashSet<>();

    /** Loads the host list shipped with the app. */
    public static void init(Context context) {
        Set<String> hosts = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.ad_hosts), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim().toLowerCase(Locale.ROOT);
                if (!line.isEmpty() && !line.startsWith("#")) {
                    hosts.add(line);
                }
            }
        } catch (IOException e) {
            // An unreadable list blocks nothing.
        }
        sAdHosts = hosts;
    }

    /** True when the URL's host or any of its parent domains is a listed ad host. */
    public static boolean isAd(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        Set<String> hosts = sAdHosts;
        while (true) {
            if (hosts.contains(host)) {
                return true;
            }
            int dot = host.indexOf('.');
            if (dot < 0) {
                return false;
            }
            host = host.substring(dot + 1);
        }
    }

    /** An empty response that takes the place of a blocked request. */
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }
}
