/*
 * Builds the web-service endpoint and the form fields sent with a request, using global state in
 * G. getWebServiceUrl rewrites the stored URL according to retry flags and saves the result back.
 * createRequestFields merges credentials, cookie ids and caller parameters into one map.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.G;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebServiceCore {

    public static String getWebServiceUrl() {
        String url = G.wsUrl;
        if (url == null)
            return null;
        // Rewrites run in a fixed order. If both scheme flags are set, the https upgrade runs last
        // and wins; adding www likewise runs after removing it.
        if (G.retriedAfterSslError && url.startsWith("https://"))
            url = "http://" + url.substring("https://".length());
        if (G.retriedWithHttps && url.startsWith("http://"))
            url = "https://" + url.substring("http://".length());
        if (G.retriedWithoutWww && url.contains("://www."))
            url = url.replace("://www.", "://");
        if (G.retriedWithWww && !url.contains("://www."))
            url = url.replace("://", "://www.");
        // The rewritten URL replaces G.wsUrl, so later calls start from it and not from the first
        // URL.
        G.wsUrl = url;
        return url;
    }

    public static HashMap<String, String> createRequestFields(String method, HashMap<String, String> params, boolean zipOk) {
        HashMap<String, String> fields = new HashMap<>();
        putField(fields, "method", method);
        putField(fields, "ws_key", G.wsKey);
        putField(fields, "app_id", G.appId);
        if (G.getContext() != null)
            putField(fields, "version_name", ToolsCore.getVersionName(G.getContext()));
        // Cookie ids are sent only when positive, so 0 means none.
        CookieCore.Cookie cookie = G.getCookie();
        if (cookie.id_cart > 0)
            putField(fields, "id_cart", String.valueOf(cookie.id_cart));
        if (cookie.id_customer > 0)
            putField(fields, "id_customer", String.valueOf(cookie.id_customer));
        if (cookie.id_guest > 0)
            putField(fields, "id_guest", String.valueOf(cookie.id_guest));
        putField(fields, "email", cookie.email);
        putField(fields, "password", cookie.password);
        if (zipOk)
            fields.put("zip", "1");
        // Caller parameters are added last, so a key such as method given here overrides the value
        // set above.
        if (params != null)
            for (Map.Entry<String, String> item : params.entrySet())
                putField(fields, item.getKey(), item.getValue());
        return fields;
    }

    private static void putField(HashMap<String, String> fields, String key, String value) {
        // A null key or value is skipped, which leaves that field out of the map.
        if (key != null && value != null)
            fields.put(key, value);
    }

    public class GetShopInfoData extends DataCore {
        public LocalizationCore.Localization localization = null;
        public ConfigurationCore.Configuration configuration = null;
        public VersionInfoCore.VersionInfo version_info = null;
        /**
         * welcome_active and force_login are byte flags that default to 0.
         */
        public byte welcome_active = 0;
        public String welcome_title = null;
        public String welcome_text = null;
        public String welcome_button = null;
        public byte force_login = 0;
        public ArrayList<LayoutCore.Menu> menus = null;
        public ArrayList<LayoutCore.Layout> layouts = null;
        public ArrayList<LayoutCore.Fab> fabs = null;
        public BottomRibbonCore.BottomRibbonSettings ribbon = null;
    }

    public class GetShopInfoResponse extends ResponseCore {
        public GetShopInfoData data = null;
    }
}
