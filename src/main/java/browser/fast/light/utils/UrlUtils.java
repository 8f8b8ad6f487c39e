package browser.fast.light.utils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Tells addresses from search text and builds the addresses to load.
 */
public class UrlUtils {
    /** "scheme://" followed by anything, e.g. "http://a.b/c?d", "https://a.b/search?q=two words". */
    private static final Pattern WITH_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://\\S.*$");
    /**
     * A host (localhost, an IPv4 address or a domain ending in a letters-only top level), an
     * optional port and an optional path, query or fragment, e.g. "example.com", "localhost:8080".
     */
    private static final Pattern WITHOUT_SCHEME = Pattern.compile(
            "^(localhost|(\\d{1,3}\\.){3}\\d{1,3}|([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,})"
                    + "(:\\d{1,5})?([/?#]\\S*)?$");

    /** True for an address with or without scheme; false for words and phrases. */
    public static boolean isUrl(String text) {
        if (text == null) {
            return false;
        }
        String url = text.trim();
        return WITH_SCHEME.matcher(url).matches() || WITHOUT_SCHEME.matcher(url).matches();
    }

    /** The address with "http://" in front when it has no scheme. */
    public static String checkUrl(String url) {
        url = url.trim();
        return WITH_SCHEME.matcher(url).matches() ? url : "http://" + url;
    }

    /**
     * The search URL prefix of an engine named in any case (Google, Bing, Yahoo, DuckDuckGo,
     * Baidu, Yandex; Google for any other name). The caller appends the search text.
     */
    public static String getSearchUrl(String engine) {
        switch (String.valueOf(engine).toLowerCase(Locale.ROOT)) {
            case "bing":
                return "https://www.bing.com/search?q=";
            case "yahoo":
                return "https://search.yahoo.com/search?p=";
            case "duckduckgo":
                return "https://duckduckgo.com/?q=";
            case "baidu":
                return "https://www.baidu.com/s?wd=";
            case "yandex":
                return "https://yandex.ru/search/?text=";
            default:
                return "https://www.google.com/search?q=";
        }
    }
}
