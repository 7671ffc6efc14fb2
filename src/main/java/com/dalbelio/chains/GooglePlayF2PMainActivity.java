/*
 * Hosts the game. It loads the FMOD and game-core native libraries when the class is first
 * initialised, registers billing, Facebook, local notification and AppLovin ad helpers with the
 * JSNativeActivity base, and keeps FMOD initialised for the activity's lifetime.
 */
package com.dalbelio.chains;

import android.os.Bundle;

import com.dalbelio.SplashScreenActivity;
import com.dalbelio.applovin.AppLovinAdProvider;
import com.dalbelio.facebook.FBHelper;
import com.dalbelio.googleplaybilling.GooglePlayBillingHelper;
import com.dalbelio.helpers.JSNativeActivity;
import com.dalbelio.helpers.notifications.NotificationsHelper;

import org.fmod.FMOD;

public class GooglePlayF2PMainActivity extends JSNativeActivity {

    /**
     * Given to the billing helper, which handles only activity results carrying this code and
     * passes them to its IAB handler.
     */
    private static final int IAP_REQUEST_CODE = 1;

    static {
        System.loadLibrary("fmod");
        System.loadLibrary("game-core-lib");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerHelper(new GooglePlayBillingHelper(this, IAP_REQUEST_CODE, BuildConfig.GOOGLE_BILLING_PUBLIC_API_KEY));
        registerHelper(new FBHelper(this, getResources().getString(R.string.facebook_app_id), "doodlematch"));
        registerHelper(new NotificationsHelper(this, SplashScreenActivity.class, R.drawable.local_notification_icon, R.string.app_name));
        //Initialize Adds
        registerHelper(new AppLovinAdProvider("YOUR_APPLOVIN_AD_UNIT_ID"));

        super.onCreate(savedInstanceState);

        // FMOD starts after the base onCreate and is closed before the base onDestroy, so teardown
        // mirrors setup in reverse order.
        FMOD.init(this);
    }

    @Override
    public void onDestroy() {
        FMOD.close();

        super.onDestroy();
    }

}
