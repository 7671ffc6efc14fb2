package com.dalbelio.helpers;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

public class JSNativeActivity extends NativeActivity implements
		OnAudioFocusChangeListener {
	
	private static final String TAG = "com.dalbelio.helpers." + JSNativeActivity.class.getSimpleName();
	public AudioManager am;
	private boolean mUseGPGameServices = false;
	private boolean mHasAudioFocus = false;
	private CountDownTimer mAudioFocusTimer;
	private List<BasicHelper> mHelpers = new ArrayList<BasicHelper>();

	private static JSNativeActivity instance;
	public static JSNativeActivity getInstance() {
		return instance;
	}

	// #region Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that anything running during NativeActivity's own startup
		// already sees this instance.
		instance = this;
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Helpers must be registered before this loop, for example by a subclass ahead of
		// super.onCreate, or they never get onCreate.
		for (BasicHelper helper : mHelpers) {
			helper.onCreate(this, savedInstanceState);
		}

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mHasAudioFocus = requestAudioFocus();

		mDecorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SetImmersiveSticky();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean processed = false;

		for (BasicHelper helper : mHelpers) {
			// The |= does not short-circuit, so every helper sees the result; the base class
			// handles it only if none claimed it.
			processed |= helper.onActivityResult(this, requestCode, resultCode, data);
		}

		if (!processed) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		for (BasicHelper helper : mHelpers) {
			helper.onDestroy(this);
		}

		abandonAudioFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();

		for (BasicHelper helper : mHelpers) {
			helper.onPause(this);
		}

		// Focus is dropped on every pause and requested again in onResume; a pending retry stops.
		abandonAudioFocus();
		if (mAudioFocusTimer != null) {
			mAudioFocusTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		for (BasicHelper helper : mHelpers) {
			helper.onResume(this);
		}

		mHasAudioFocus = requestAudioFocus();
		// A retry that the pause stopped is done once focus is back, else it starts again.
		if (mAudioFocusTimer != null) {
			if (mHasAudioFocus) {
				mAudioFocusTimer = null;
			} else {
				startAudioFocusCountdownTimer();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		for (BasicHelper helper : mHelpers) {
			helper.onStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		for (BasicHelper helper : mHelpers) {
			helper.onStop(this);
		}
	}

	@Override
	public void onBackPressed() {
		boolean processed = false;

		for (BasicHelper helper : mHelpers) {
			processed |= helper.onBackPressed();
		}

		if (!processed) {
			super.onBackPressed();
		}
	}

	// #endregion

	// #region Device info
	public String getUUID() {
		return Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// #endregion

	// #region AudioFocus

	private static native void onRequestAudioFocus();

	private static native void onAbandonAudioFocus();

	public boolean requestAudioFocus() {
		// Native code is notified only when focus was actually granted.
		boolean hasFocus = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
		Log.d(TAG, "requestAudioFocus(): " + hasFocus);
		if (hasFocus) {
			onRequestAudioFocus();
		}
		return hasFocus;
	}

	public boolean abandonAudioFocus() {
		boolean releasedFocus = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.abandonAudioFocus(this));
		Log.d(TAG, "abandonAudioFocus()");
		if (releasedFocus) {
			onAbandonAudioFocus();
		}
		return releasedFocus;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			Log.d(TAG, "AUDIOFOCUS_GAIN");
			// Requesting again on gain tells native code that sound may resume.
			mHasAudioFocus = requestAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			Log.d(TAG, "AUDIOFOCUS_LOSS");
			// Lost focus for an unbounded amount of time
			abandonAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
			// Lost focus for a short time
			abandonAudioFocus();

			// need to restart after a short time
			startAudioFocusCountdownTimer();

			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			// Lost focus for a short time, but it's ok to keep playing
			// at an attenuated level
			abandonAudioFocus();

			// need to restart after a short time
			startAudioFocusCountdownTimer();

			break;
		default:
			Log.d(TAG, "Unrecognized audiofocus change");
			break;
		}

	}

	private void startAudioFocusCountdownTimer() {
		// A single 2-second interval. On failure it re-arms itself, retrying every 2 seconds until
		// focus is granted; a newer loss replaces the pending retry.
		if (mAudioFocusTimer != null) {
			mAudioFocusTimer.cancel();
		}
		mAudioFocusTimer = new CountDownTimer(2000, 2000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				mHasAudioFocus = requestAudioFocus();
				if (!mHasAudioFocus) {
					// if we fail to regain audio focus try again
					startAudioFocusCountdownTimer();
				} else {
					mAudioFocusTimer = null;
				}
			}
		}.start();
	}
	
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Reapplied whenever the window regains focus, because the system can clear these flags
		// while the window is away.
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			SetImmersiveSticky();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	private void SetImmersiveSticky() {
		if (mDecorView != null) {
			mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	// #endregion

	// #region Helpers
	private View mDecorView;

	/**
	 * Returns the first registered helper of that type, subclasses included, or null.
	 */
	public BasicHelper findHelper(Class<?> type) {
		for (BasicHelper helper : mHelpers) {
			if (type.isInstance(helper)) {
				return helper;
			}
		}

		return null;
	}
	
	/**
	 * Registration order is the order in which helpers receive every lifecycle callback.
	 */
	protected void registerHelper(BasicHelper helper) {
		mHelpers.add(helper);
	}

	// #endregion
}
