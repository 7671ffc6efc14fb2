/*
 * Static Android utilities that take the current Activity. Dialogs, links, store pages, mail and
 * keyboard changes are posted with runOnUiThread, so they can be called from any thread.
 * Preference reads and writes all share one default SharedPreferences object, which is cached in a
 * static field on first use. The other methods read locale, screen density, package version,
 * manifest metadata and cache path straight from the activity. A failed package lookup is logged
 * and gives an empty string or zero instead of an exception.
 */
package com.dalbelio.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class CommonHelper {
	
	private static String TAG = "CommonHelper";	
	/**
	 * Set once by getPrefs from the application context, so the cached object does not keep the
	 * first caller's activity alive.
	 */
	private static SharedPreferences prefs;
	
	/**
	 * Only the language code is returned, without the country, e.g. "en" for an English (US)
	 * default locale.
	 */
	public static String getCurrentLocale() {
		Locale locale = Locale.getDefault();		
		return locale.getLanguage();
	}
	
	public static void showDialog(final Activity activity, final String title, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				// Back and outside taps cannot close the dialog; only the OK button dismisses it.
				builder.setCancelable(false);

				AlertDialog dialog = builder.create();
				dialog.show();

				Log.i(TAG, "showDialog title: " + title + " message: " + message);
			}
		});			
	}
	
	public static void openURL(final Activity activity, final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(i);
			}
		});
	}
	
	public static void openNookStore(final Activity activity, final String ean) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
	            // The action string and the extra key form the store's contract; the ean argument
	            // is passed unchanged as the product identifier.
	            intent.setAction("com.bn.sdk.shop.details");
	            intent.putExtra("product_details_ean", ean);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Lazy and unsynchronized; every read and write method goes through here.
	 */
	private static SharedPreferences getPrefs(final Activity activity){
		if (prefs == null) {			
			prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		}
		return prefs;
	}
	
	public static String readPreferencesString(final Activity activity, String key, String defaultValue) {
		String retval = defaultValue;
		SharedPreferences prefs = getPrefs(activity);		
		// The stored value is used only when the key exists, otherwise defaultValue is returned. A
		// key stored with a different type makes the typed getter throw ClassCastException.
		if (prefs.contains(key)) {
			retval = prefs.getString(key, defaultValue);
		}
		return retval;
	}
	
	public static int readPreferencesInt(final Activity activity, String key, int defaultValue) {
		int retval = defaultValue;
		SharedPreferences prefs = getPrefs(activity);		
		if (prefs.contains(key)) {
			retval = prefs.getInt(key, defaultValue);
		}
		return retval;
	}
	
	public static boolean readPreferencesBoolean(final Activity activity, String key, boolean defaultValue) {
		boolean retval = defaultValue;
		SharedPreferences prefs = getPrefs(activity);		
		if (prefs.contains(key)) {
			retval = prefs.getBoolean(key, defaultValue);
		}
		return retval;
	}
	
	public static boolean writePreferencesString(final Activity activity, String key, String value) {
		boolean retval = true;
		SharedPreferences prefs = getPrefs(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously before returning, so each write blocks the calling thread
		// until it is stored.
		editor.commit();
		return retval;
	}
	
	public static boolean writePreferencesInt(final Activity activity, String key, int value) {
		boolean retval = true;
		SharedPreferences prefs = getPrefs(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
		return retval;
	}
	
	public static boolean writePreferencesBoolean(final Activity activity, String key, boolean value) {
		boolean retval = true;
		SharedPreferences prefs = getPrefs(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
		return retval;
	}
	
	public static void showKeyboard(final Activity activity, final boolean show) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The decor view stands for the whole window: its token lets
				// hideSoftInputFromWindow close a keyboard opened by any view in that window.
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = activity.getWindow().getDecorView();
				if (show) {
					imm.showSoftInput(view, 0);
				} else {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				Log.i(TAG, "showKeyboard: " + show);
			}
		});
	}
	
	public static int getXDPI(final Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		// Physical pixels per inch, truncated toward zero, e.g. 320.6 becomes 320.
		return (int)metrics.xdpi;
	}
	
	public static int getYDPI(final Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int)metrics.ydpi;
	}
	
	public static String getPackageName(final Activity activity) {
		return activity.getPackageName();
	}
	
	public static String getVersionName(final Activity activity) {
		String retval = "";
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			retval = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return retval;
	}
	
	public static int getVersionCode(final Activity activity) throws NameNotFoundException
	{
		// Stays 0 when the lookup fails, because the exception is caught and logged here rather
		// than thrown to the caller.
		int retval = 0;
		try
		{
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			retval = packageInfo.versionCode;
		}
		catch(NameNotFoundException e)
		{
			Log.e(TAG, e.getMessage());
		}
		return retval;
	}

	public static String getUDID() {
		return Build.SERIAL; 
	}

	public static String getCacheDir(final Activity activity) {
		return activity.getCacheDir().getAbsolutePath();
	}
	
	public static void sendMail(final Activity activity, final String addr, final String subj, final String body) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any exception while building or starting the intent, such as no app handling
				// message/rfc822, is logged instead of escaping the UI-thread runnable.
				try {
					final Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("message/rfc822");
					email.putExtra(Intent.EXTRA_EMAIL, new String[] { addr });
					email.putExtra(Intent.EXTRA_SUBJECT, subj);
					email.putExtra(Intent.EXTRA_TEXT, body);
					email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(Intent.createChooser(email, ""));
				} catch (Exception e) {
					Log.e(TAG, "Couldn't send mail: " + e.getMessage());
				}
			}
		});
	}

	public static String getMetadataValue(Activity activity, String key)	throws NameNotFoundException {
		String retval = "";
		try {
			// GET_META_DATA is needed for metaData to be filled. Any value type becomes text
			// through toString, e.g. an integer entry 42 gives "42"; a missing key or no metadata
			// bundle gives "".
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			Object res = aBundle != null ? aBundle.get(key) : null;
			if (res != null) {
				retval = res.toString();
			}
		} catch (NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return retval;
	}
	
	public static void lockDeviceOrientation(Activity activity) {
		// Locks to the current side while still allowing the opposite side of it: landscape maps
		// to USER_LANDSCAPE, and every other value, including undefined, maps to USER_PORTRAIT.
		final int currentOrientation = activity.getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		}

	}

	public static void unlockDeviceOrientation(Activity activity) {
		// USER lets rotation follow the user's auto-rotate setting again, undoing
		// lockDeviceOrientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
}
