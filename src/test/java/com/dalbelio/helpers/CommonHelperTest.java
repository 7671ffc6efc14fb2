/*
 * Robolectric tests of CommonHelper's static calls on the main activity that GameCore.startMain
 * builds: values read from the device, the package and its manifest, a round trip through the
 * preferences, and the dialog, browser, store and mail intents, the soft keyboard and screen
 * orientation.
 */
package com.dalbelio.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;

import com.dalbelio.GameCore;
import com.dalbelio.chains.GooglePlayF2PMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CommonHelperTest {

    @Test
    public void valuesFromTheDeviceThePackageAndThePreferences() throws Exception {
        GooglePlayF2PMainActivity main = GameCore.startMain().get();
        assertEquals(Locale.getDefault().getLanguage(), CommonHelper.getCurrentLocale());
        // Package name, version and manifest metadata come from the app's build, so these expected
        // values change with it.
        assertEquals("com.dalbelio.chains", CommonHelper.getPackageName(main));
        assertEquals("1.0.14-google", CommonHelper.getVersionName(main));
        assertEquals(14, CommonHelper.getVersionCode(main));
        assertEquals("YOUR_FACEBOOK_APP_ID", CommonHelper.getMetadataValue(main, "com.facebook.sdk.ApplicationId"));
        // With the application's metadata cleared, the lookup falls back to an empty string
        // instead of failing.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo.metaData = null;
        assertEquals("", CommonHelper.getMetadataValue(main, "com.facebook.sdk.ApplicationId"));
        // The helper truncates the float density, e.g. 160.5 dpi gives 160, which the cast
        // reproduces.
        assertEquals((int) main.getResources().getDisplayMetrics().xdpi, CommonHelper.getXDPI(main));
        assertEquals((int) main.getResources().getDisplayMetrics().ydpi, CommonHelper.getYDPI(main));
        assertEquals(main.getCacheDir().getAbsolutePath(), CommonHelper.getCacheDir(main));

        // Keys not yet written give back the default passed in; the same keys are written below
        // and read again.
        assertEquals("none", CommonHelper.readPreferencesString(main, "name", "none"));
        assertEquals(-1, CommonHelper.readPreferencesInt(main, "level", -1));
        assertTrue(CommonHelper.readPreferencesBoolean(main, "sound", true));
        CommonHelper.writePreferencesString(main, "name", "Ann");
        CommonHelper.writePreferencesInt(main, "level", 7);
        CommonHelper.writePreferencesBoolean(main, "sound", false);
        assertEquals("Ann", CommonHelper.readPreferencesString(main, "name", "none"));
        assertEquals(7, CommonHelper.readPreferencesInt(main, "level", -1));
        assertFalse(CommonHelper.readPreferencesBoolean(main, "sound", true));
    }

    @Test
    public void dialogsScreensKeyboardAndOrientation() throws Exception {
        GooglePlayF2PMainActivity main = GameCore.startMain().get();
        CommonHelper.showDialog(main, "Title", "Message");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Message", shadowOf(dialog).getMessage());

        CommonHelper.openURL(main, "https://example.org/");
        // getNextStartedActivity takes started intents in order, so each check must follow the
        // call that starts it.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/"), view.getData());
        CommonHelper.openNookStore(main, "2940000");
        Intent nook = shadowOf(main).getNextStartedActivity();
        assertEquals("com.bn.sdk.shop.details", nook.getAction());
        assertEquals("2940000", nook.getStringExtra("product_details_ean"));
        CommonHelper.sendMail(main, "a@b.c", "Subject", "Body");
        // The started intent is a chooser whose EXTRA_INTENT holds the mail itself.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The shadow input method manager tracks soft input visibility, so showing and hiding can
        // be checked directly.
        CommonHelper.showKeyboard(main, true);
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        CommonHelper.showKeyboard(main, false);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // Locking and unlocking set the activity's requested orientation, which it then reports
        // back.
        CommonHelper.lockDeviceOrientation(main);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, main.getRequestedOrientation());
        CommonHelper.unlockDeviceOrientation(main);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, main.getRequestedOrientation());
    }
}
