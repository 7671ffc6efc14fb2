/*
 * Tests how the main activity passes its events to registered helpers, and its audio focus
 * handling. Recorder registers two helpers before super.onCreate; they log each call into one
 * shared list and answer onActivityResult and onBackPressed with the shared claim flag, so tests
 * see the order of calls and when the activity stops passing an event on. The audio tests drive
 * onAudioFocusChange and the shadow of main.am, idle the main looper to run delayed retries, and
 * read the abandon and request calls from calls().
 */
package com.dalbelio.helpers;

import static com.dalbelio.GameCore.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import com.dalbelio.GameCore;
import com.dalbelio.chains.GooglePlayF2PMainActivity;
import com.dalbelio.googleplaybilling.GooglePlayBillingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JSNativeActivityTest {

    /** The main activity with two recording helpers registered ahead of its own. */
    public static class Recorder extends GooglePlayF2PMainActivity {
        /**
         * Shared by both Recording helpers, so entries show the order between them as well as
         * within each.
         */
        final List<String> events = new ArrayList<>();
        /**
         * One answer for both helpers; false lets an event go on past them.
         */
        boolean claim;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            registerHelper(new Recording("a"));
            registerHelper(new Recording("b"));
            super.onCreate(savedInstanceState);
        }

        /**
         * An inner class so its methods can write to events and read claim of the enclosing
         * activity.
         */
        class Recording extends BasicHelper {
            final String name;

            Recording(String name) {
                this.name = name;
            }

            public void onCreate(Activity activity, Bundle state) { events.add(name + ".create"); }
            public void onStart(Activity activity) { events.add(name + ".start"); }
            public void onResume(Activity activity) { events.add(name + ".resume"); }
            public void onPause(Activity activity) { events.add(name + ".pause"); }
            public void onStop(Activity activity) { events.add(name + ".stop"); }
            public void onDestroy(Activity activity) { events.add(name + ".destroy"); }

            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                events.add(name + ".result" + requestCode);
                return claim;
            }

            public boolean onBackPressed() {
                events.add(name + ".back");
                return claim;
            }
        }
    }

    @Test
    public void everyHelperGetsTheLifecycleInRegistrationOrder() {
        ActivityController<Recorder> controller = Robolectric.buildActivity(Recorder.class).setup();
        Recorder recorder = controller.get();
        // With claim false both helpers see request code 5, a first and then b.
        shadowOf(recorder).callOnActivityResult(5, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        // Only a and b are logged, since helpers registered by the base class do not record; a
        // comes before b in every step, destroy included.
        assertEquals(List.of("a.create", "b.create", "a.start", "b.start", "a.resume", "b.resume", "a.result5", "b.result5",
                "a.pause", "b.pause", "a.stop", "b.stop", "a.destroy", "b.destroy"), recorder.events);
    }

    @Test
    public void backPressReachesTheBaseClassOnlyWhenNoHelperClaimsIt() {
        Recorder recorder = Robolectric.buildActivity(Recorder.class).setup().get();
        recorder.claim = true;
        // A helper claiming the back press keeps the base class from finishing the activity.
        recorder.onBackPressed();
        assertFalse(recorder.isFinishing());
        recorder.claim = false;
        // With no claim both helpers are asked before the base class finishes the activity.
        recorder.onBackPressed();
        assertTrue(recorder.events.toString(), recorder.events.containsAll(List.of("a.back", "b.back")));
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void audioFocusFollowsItsChangesAndRetriesAfterATransientLoss() throws Exception {
        GooglePlayF2PMainActivity main = GameCore.startMain().get();
        int before = calls().size();
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A transient loss abandons focus and schedules a request for later; with the next request
        // set to fail, the retry within two seconds adds no call.
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(main.am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of("onAbandonAudioFocus()", "onRequestAudioFocus()", "onAbandonAudioFocus()"), calls().subList(before, calls().size()));
        // Once requests are granted, the retry is tried again and records onRequestAudioFocus
        // within two more seconds.
        shadowOf(main.am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("onRequestAudioFocus()", calls().get(calls().size() - 1));
    }

    @Test
    public void onlyOneFocusRetryRunsAndNoneWhilePaused() throws Exception {
        ActivityController<GooglePlayF2PMainActivity> controller = GameCore.startMain();
        GooglePlayF2PMainActivity main = controller.get();
        int before = calls().size();
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Two transient losses, one allowing ducking, each abandon focus, but only one request
        // follows: the second loss adds no second retry.
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of("onAbandonAudioFocus()", "onAbandonAudioFocus()", "onRequestAudioFocus()"), calls().subList(before, calls().size()));
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Paused before the retry is due, the activity records nothing after the abandon even four
        // seconds on.
        controller.pause();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("onAbandonAudioFocus()", calls().get(calls().size() - 1));
        // Requests fail during the resume itself and are granted only afterwards; the last call
        // two seconds later is still expected to be a focus request.
        shadowOf(main.am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        controller.resume();
        shadowOf(main.am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("onRequestAudioFocus()", calls().get(calls().size() - 1));
    }

    @Test
    public void deviceInfoAndHelperLookup() throws Exception {
        GooglePlayF2PMainActivity main = GameCore.startMain().get();
        // getUUID returns the device's ANDROID_ID setting.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", main.getUUID());
        // Lookup by a supertype works: BasicHelper finds the same billing helper, and a class no
        // helper extends gives null.
        assertSame(main.findHelper(GooglePlayBillingHelper.class), main.findHelper(BasicHelper.class));
        assertNull(main.findHelper(String.class));
    }
}
