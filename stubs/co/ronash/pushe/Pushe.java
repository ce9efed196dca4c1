// Stand-in for the Pushe push-notification SDK (not served by any registry): keeps the subscribed
// channels and a generated device id in the app's preferences; no push service is reached.
package co.ronash.pushe;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Pushe {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pushe", Context.MODE_PRIVATE);
    }

    public static void initialize(Context context, boolean showDialog) {
        if (getPusheId(context) == null)
            prefs(context).edit().putString("id", UUID.randomUUID().toString().replace("-", "")).apply();
    }

    public static boolean isPusheInitialized(Context context) {
        return getPusheId(context) != null;
    }

    public static String getPusheId(Context context) {
        return prefs(context).getString("id", null);
    }

    public static Set<String> getSubscriptions(Context context) {
        return new HashSet<>(prefs(context).getStringSet("channels", new HashSet<>()));
    }

    public static void subscribe(Context context, String channel) {
        Set<String> channels = getSubscriptions(context);
        channels.add(channel);
        prefs(context).edit().putStringSet("channels", channels).apply();
    }

    public static void unsubscribe(Context context, String channel) {
        Set<String> channels = getSubscriptions(context);
        channels.remove(channel);
        prefs(context).edit().putStringSet("channels", channels).apply();
    }
}
