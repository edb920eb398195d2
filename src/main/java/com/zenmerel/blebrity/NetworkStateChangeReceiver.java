package com.zenmerel.blebrity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;

/**
 * Receives connectivity changes. The screens register an inline subclass that calls through to
 * this and then reloads what they need.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("Network state changed: " + intent.getAction());
    }
}
