/*
 * Reads environment and debug-subscription switches from the app's shared preferences and builds
 * the service URLs from them. The static fields are read once when the class loads, so
 * MainApplication must already have a context by then. Later preference writes reach those fields
 * only if code assigns them. HOST_URL and RECEIPT_SERVICE_URL read the preferences on every call
 * through storedString, while SERVICE_URL is fixed at load.
 */
package com.zenmerel.blebrity.Models;

import com.zenmerel.blebrity.MainApplication;
import com.zenmerel.blebrity.R;

public class Config {
    public static final int API_VERSION        = 1;
    public static Boolean   IS_DEV             = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), 0).getBoolean(MainApplication.getContext().getString(R.string.key_environment), false);
    public static Boolean   IS_USING_DEBUG_SUBSCRIPTION       = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), 0).getBoolean(MainApplication.getContext().getString(R.string.key_is_using_debug_subscription), false);
    public static Boolean   IS_DEBUG_SUBSCRIPTION_SUBSCRIBED = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), 0).getBoolean(MainApplication.getContext().getString(R.string.key_is_debug_subscription_subscribed), false);
    /**
     * -1 when no subscription index has been stored.
     */
    public static int       USER_SUBSCRIPTION_INDEX        = MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), 0).getInt(MainApplication.getContext().getString(R.string.key_subscription_index), -1);

    // A host stored under key_host_url (e.g. a local stand-in server) wins over IS_DEV.
    public static final String HOST_URL() {
        return storedString(R.string.key_host_url, IS_DEV ? "https://devapp.api-host.example" : "https://data.api-host.example");
    }

    /**
     * Fixed from HOST_URL() at class load. Later changes to IS_DEV or to key_host_url reach
     * HOST_URL() but not this value.
     */
    public static final String SERVICE_URL     = HOST_URL() + "/api";

    // A URL stored under key_receipt_service_url wins over IS_DEV.
    public static final String RECEIPT_SERVICE_URL() { return storedString(R.string.key_receipt_service_url, IS_DEV ? "https://receipt-dev.api-host.example/api" : "https://receipt-verify.api-host.example/api"); }

    /**
     * Resolves the preference key from a string resource and returns the stored string from the
     * same preferences file as the flags above, or defaultValue when none is stored.
     */
    private static String storedString(int key, String defaultValue) {
        return MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getString(R.string.key_preferences), 0).getString(MainApplication.getContext().getString(key), defaultValue);
    }
}
