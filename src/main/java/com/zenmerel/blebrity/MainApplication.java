package com.zenmerel.blebrity;

import android.content.Context;
import android.content.SharedPreferences;

import com.orm.SugarApp;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.util.UUID;

/**
 * The application named in the manifest. Sugar needs it to be a SugarApp, and the models reach
 * the application context through getContext().
 */
public class MainApplication extends SugarApp {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        // Without an adapter Logger prints nothing. Clearing first keeps one adapter when the
        // application is created again in the same process.
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());

        // The install's UUID is written once, on the first start, and read by the customer
        // service screen and the subscription check.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.key_preferences), Context.MODE_PRIVATE);
        if (sharedPref.getString(getString(R.string.key_user_uuid), null) == null) {
            sharedPref.edit().putString(getString(R.string.key_user_uuid), UUID.randomUUID().toString()).apply();
        }
    }
}
