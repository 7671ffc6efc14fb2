/*
 * Robolectric tests of app start: the application's analytics setup, the splash screen handing off
 * to the main activity, the splash's checks of its configured main activity, and the main
 * activity's helpers, window flags and sound lifecycle. The checks read what the app logged
 * through GameCore's logs and calls.
 */
package com.dalbelio;

import static com.dalbelio.GameCore.calls;
import static com.dalbelio.GameCore.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerProperties;
import com.dalbelio.applovin.AppLovinAdProvider;
import com.dalbelio.chains.BuildConfig;
import com.dalbelio.chains.GooglePlayF2PMainActivity;
import com.dalbelio.facebook.FBHelper;
import com.dalbelio.googleplaybilling.GooglePlayBillingHelper;
import com.dalbelio.helpers.notifications.NotificationsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.InvalidParameterException;
import java.util.List;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAppsFlyerAndAppMetrica() throws Exception {
        // The AppsFlyer key and the single AppMetrica activation, with a 300 s session timeout,
        // are in place before any activity runs. Starting the main activity then resumes a session
        // named by its class.
        assertEquals(BuildConfig.AF_API_KEY, AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        assertEquals(List.of("activate(YOUR_APPMETRICA_API_KEY, sessionTimeout=300)"), logs("AppMetrica"));
        GameCore.startMain();
        assertTrue(logs("AppMetrica").contains("resumeSession(" + GooglePlayF2PMainActivity.class.getName() + ")"));
    }

    @Test
    public void splashShowsItsLayoutStartsTheMainActivityAndFinishes() throws Exception {
        // The launcher intent must open the splash, which shows one content view, starts the main
        // activity and finishes itself.
        Activity splash = Device.launch().get();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertNotNull(splash.findViewById(android.R.id.content));
        assertEquals(1, ((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GooglePlayF2PMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashRejectsAMissingOrWrongMainActivity() throws Exception {
        // No class name gives InvalidParameterException, a class that is not an Activity gives
        // ClassCastException, and an unknown class gives a RuntimeException.
        assertThrows(InvalidParameterException.class, () -> splashWithMainActivity(null));
        assertThrows(ClassCastException.class, () -> splashWithMainActivity(String.class.getName()));
        assertThrows(RuntimeException.class, () -> splashWithMainActivity("com.dalbelio.NoSuchActivity"));
    }

    /**
     * Rewrites the splash's manifest metadata in the shadow package manager before creating the
     * splash, so it reads the given name.
     */
    private static void splashWithMainActivity(String className) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class), PackageManager.GET_META_DATA);
        info.metaData.putString("com.dalbelio.main_activity", className);
        shadowOf(pm).addOrUpdateActivity(info);
        Robolectric.buildActivity(SplashScreenActivity.class).create();
    }

    @Test
    public void mainActivityStartsItsHelpersAndStops() throws Exception {
        ActivityController<GooglePlayF2PMainActivity> controller = GameCore.startMain();
        GooglePlayF2PMainActivity main = controller.get();
        // Each of these helpers must be registered with the main activity.
        for (Class<?> helper : List.of(GooglePlayBillingHelper.class, FBHelper.class, NotificationsHelper.class, AppLovinAdProvider.class)) {
            assertNotNull(main.findHelper(helper));
        }
        assertTrue(logs("AppEventsLogger").contains("activateApp(com.dalbelio.chains, YOUR_FACEBOOK_APP_ID)"));
        assertTrue(((AppLovinAdProvider) main.findHelper(AppLovinAdProvider.class)).isRewardedReady());
        // Keep-screen-on and immersive-sticky flags must both be set.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals(List.of("init(com.dalbelio.chains)"), logs("FMOD"));
        // Starting requests audio focus twice. Destroying then closes FMOD once and abandons focus
        // twice, after the requests.
        assertEquals(List.of("onRequestAudioFocus()", "onRequestAudioFocus()"), calls());

        // Pause, stop and destroy run in lifecycle order, so the close calls come last.
        controller.pause().stop().destroy();
        assertEquals(List.of("init(com.dalbelio.chains)", "close()"), logs("FMOD"));
        assertEquals(List.of("onRequestAudioFocus()", "onRequestAudioFocus()", "onAbandonAudioFocus()", "onAbandonAudioFocus()"), calls());
    }
}
