package com.dalbelio.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of every helper that JSNativeActivity registers; it hands each of them the activity's
 * lifecycle calls. Every call does nothing by default.
 */
public abstract class BasicHelper {

	public void onCreate(Activity activity, Bundle savedInstanceState) {
	}

	public void onStart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	/**
	 * @return true when this helper handled the result
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * @return true when this helper handled the back press
	 */
	public boolean onBackPressed() {
		return false;
	}
}
