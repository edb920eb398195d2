/*
 * Static helpers: view fade animations, default request and analytics parameters, device and
 * network checks, time and angle formatting, a sorted query-string builder and a delayed callback.
 * None keep state between calls, though the network check can show a toast and logEvent sends to
 * Flurry.
 */
package com.zenmerel.blebrity.Models;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenmerel.blebrity.BuildConfig;
import com.zenmerel.blebrity.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class Utils {
	/**
	 * Visibility is set to VISIBLE only in onAnimationEnd, so the view's own visibility is
	 * unchanged while the alpha runs from 0 to 1 over duration milliseconds.
	 */
	public static void fadeIn(final View view, long duration) {
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(duration);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}
		});

		view.startAnimation(animation);
	}

	/**
	 * Setting GONE at the end keeps the view hidden, since a view animation without fill-after
	 * restores full alpha when it finishes.
	 */
	public static void fadeOut(final View view, long duration) {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(duration);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});

		view.startAnimation(animation);
	}

	public static HashMap<String, String> getDefaultRequestParams() {
		HashMap<String, String> params = new HashMap<>();

		params.put("origin", "all");
		params.put("api_version", String.valueOf(Config.API_VERSION));

		// Dev builds add refresh=1 to every request built from these defaults.
		if(Config.IS_DEV) {
			params.put("refresh", "1");
		}

		return params;
	}

	public static boolean isEmulator() {
		return "google_sdk".equals( Build.PRODUCT ) || Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
			|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86")
			|| Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isAvailable = false;

		// With no ConnectivityManager it returns false without a toast; with one, any
		// non-connected state shows the no-internet toast before returning false.
		if(connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			isAvailable = info != null && info.isConnectedOrConnecting();

			if(!isAvailable) {
				Toast.makeText(context, context.getString(R.string.error_no_internet_connection), Toast.LENGTH_SHORT).show();
			}
		}

		return isAvailable;
	}

	public static void logEvent(String eventName, HashMap<String, String> params) {
		HashMap<String, String> defaultParams = new HashMap<>();

		defaultParams.put("api_version", String.valueOf(Config.API_VERSION));
		defaultParams.put("app_version", getVersion());

		// Caller params are copied after the defaults, so a caller key such as app_version
		// overrides the built-in value.
		if(params != null) {
			defaultParams.putAll(params);
		}

		FlurryAgent.logEvent(eventName, defaultParams);
	}

	/**
	 * Minutes are not capped: 125 gives 02:05 and 3600 gives 60:00.
	 */
	public static String timeString(int totalSeconds) {
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;

		return String.format(Locale.getDefault(),"%02d:%02d", minutes, seconds);
	}


	// Builds a "key=value&..." string with the keys in ascending order.
	public static String sortRequestParams(HashMap<String, String> params) {
		// Keys are compared with String.compareTo, so uppercase sorts before lowercase; origin=all
		// and api_version=3 give api_version=3&origin=all. Values are not URL-encoded.
		int size = params.keySet().size();
		String[] keys = new String[size];

		int index = 0;

		Iterator<String> iterator = params.keySet().iterator();
		while(iterator.hasNext()) {
			keys[index] = iterator.next();
			index++;
		}

		for(int i = 0; i < size; i++) {
			for(int j = i + 1; j < size; j++) {
				if(keys[i].compareTo(keys[j]) > 0) {
					String t = keys[i];
					keys[i] = keys[j];
					keys[j] = t;
				}
			}
		}

		String result = "";
		for(int i = 0; i < size; i++) {
			result += keys[i] + "=" + params.get(keys[i]) + "&";
		}

		// Drops the trailing ampersand; an empty map leaves an empty string and substring(0, -1)
		// throws StringIndexOutOfBoundsException.
		result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * For example, π/2 radians gives 90.
	 */
	public static float degrees(float radians) {
		return (float) (radians * (180 / Math.PI));
	}

	public static String getVersion() {
		return BuildConfig.VERSION_NAME;
	}

	public interface UtilsDelayInterface {
		void run();
	}

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
	 * thread that has one, and the callback runs on that thread.
	 */
	public static void delay(final UtilsDelayInterface delayInterface, long milliseconds) {
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				delayInterface.run();
			}
		}, milliseconds);
	}
}
