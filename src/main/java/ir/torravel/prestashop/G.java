/*
 * Application subclass whose static members hold app-wide state: the web-service settings appId,
 * wsUrl and wsKey, status and retry flags, and cached cookie, localization and configuration
 * objects. Each setter updates its cache and writes the object as JSON into the default
 * SharedPreferences. Each getter loads lazily from there and falls back to a new empty object, so
 * it never returns null. Every preferences access uses instance as the Context, and instance is
 * only assigned in onCreate.
 */
package ir.torravel.prestashop;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.ronash.pushe.Pushe;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LocalizationCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.HashMap;
import java.util.Map;

public class G extends Application {
    public static String appId;
    public static String wsUrl;
    public static String wsKey;

    public static boolean isInitialized;
    public static boolean isSetupDone;
    public static boolean isLoggedIn;
    public static boolean isCartReady;

    /**
     * This default is replaced in onCreate with the running package name followed by
     * .launchfrombrowser.
     */
    public static String backToAppAction = "ir.torravel.prestashop.launchfrombrowser";
    public static boolean retriedAfterSslError;
    public static boolean retriedWithHttps;
    public static boolean retriedWithoutWww;
    public static boolean retriedWithWww;

    /**
     * Assigned in onCreate and used as the Context for every preferences read and write.
     */
    private static G instance;
    private static CookieCore.Cookie cookie;
    private static LocalizationCore.Localization localization;
    private static ConfigurationCore.Configuration configuration;

    public static void setConfiguration(ConfigurationCore.Configuration configuration) {
        G.configuration = configuration;
        HashMap<String, String> values = new HashMap<>();
        values.put("configuration", ToolsCore.jsonEncode(configuration));
        // The value is written through immediately, so a later cold start reloads it in
        // getConfiguration.
        saveToPreferences(values);
    }

    public static void setCookie(CookieCore.Cookie cookie) {
        G.cookie = cookie;
        HashMap<String, String> values = new HashMap<>();
        values.put("cookie", ToolsCore.jsonEncode(cookie));
        saveToPreferences(values);
    }

    public static void setLocalization(LocalizationCore.Localization localization) {
        G.localization = localization;
        HashMap<String, String> values = new HashMap<>();
        values.put("localization", ToolsCore.jsonEncode(localization));
        saveToPreferences(values);
    }

    /**
     * All entries go through one editor and a single apply(), which writes to disk asynchronously.
     * Any exception, for example while instance is still null, is caught and ignored, and the
     * in-memory value stays set.
     */
    public static void saveToPreferences(HashMap<String, String> values) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(instance);
            SharedPreferences.Editor editor = sharedPref.edit();
            for (Map.Entry<String, String> item : values.entrySet()) {
                editor.putString(item.getKey(), item.getValue());
            }
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * The static isLoggedIn field is not consulted; the answer comes only from the cookie's
     * display name.
     */
    public static boolean isLoggedIn() {
        return hasCustomerDisplay();
    }

    /**
     * Returns true until onHomeLoaded sets isInitialized; nothing in this class clears it again.
     */
    public static boolean needsSplash() {
        return !isInitialized;
    }

    public static void onHomeLoaded() {
        isInitialized = true;
    }

    public static void initWebService() {
        // The current static settings are persisted first, then all four retry flags are cleared.
        saveAppSettings();
        retriedAfterSslError = false;
        retriedWithHttps = false;
        retriedWithoutWww = false;
        retriedWithWww = false;
    }

    public static boolean hasNoCookie() {
        // This checks only the in-memory cache, so it returns true before the first getCookie call
        // even when preferences hold a stored cookie.
        return cookie == null;
    }

    public static boolean hasCustomerDisplay() {
        // getCookie never returns null, so a missing cookie reads as logged out, the same as a
        // null or empty display name.
        return !ToolsCore.isNullOrEmpty(getCookie().context_customer_display);
    }

    public static CookieCore.Cookie getCookie() {
        if (cookie == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(instance);
            cookie = ToolsCore.jsonDecode(sharedPref.getString("cookie", null), CookieCore.Cookie.class);
            // The fallback cookie is cached but not written to preferences until setCookie is
            // called.
            if (cookie == null) cookie = new CookieCore().new Cookie();
        }
        return cookie;
    }

    public static ConfigurationCore.Configuration getConfiguration() {
        if (configuration == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(instance);
            configuration = ToolsCore.jsonDecode(sharedPref.getString("configuration", null), ConfigurationCore.Configuration.class);
            if (configuration == null) configuration = new ConfigurationCore().new Configuration();
        }
        return configuration;
    }

    public static LocalizationCore.Localization getLocalization() {
        if (localization == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(instance);
            localization = ToolsCore.jsonDecode(sharedPref.getString("localization", null), LocalizationCore.Localization.class);
            if (localization == null) localization = new LocalizationCore().new Localization();
        }
        return localization;
    }

    public static Context getContext()
    {
        return instance;
    }

    public static void loadAppSettings()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(instance);
        // Keys that are not stored leave the field null.
        appId = sharedPref.getString("app_id", null);
        wsUrl = sharedPref.getString("ws_url", null);
        wsKey = sharedPref.getString("ws_key", null);
    }

    public static void saveAppSettings()
    {
        HashMap<String, String> values = new HashMap<>();
        // Null values are passed on as they are, and SharedPreferences treats putString with null
        // as a removal of that key.
        values.put("app_id", appId);
        values.put("ws_url", wsUrl);
        values.put("ws_key", wsKey);
        saveToPreferences(values);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // instance must be assigned before any preferences access; loadAppSettings below depends
        // on it.
        instance = this;
        backToAppAction = getPackageName() + ".launchfrombrowser";
        Pushe.initialize(this, true);
        // If any one of the three values is null or empty, all three are reloaded from
        // preferences, replacing the two that were set.
        if (ToolsCore.isNullOrEmpty(appId) || ToolsCore.isNullOrEmpty(wsUrl) || ToolsCore.isNullOrEmpty(wsKey)) {
            loadAppSettings();
        }
    }
}
