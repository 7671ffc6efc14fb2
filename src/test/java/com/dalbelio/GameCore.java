package com.dalbelio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalbelio.chains.GooglePlayF2PMainActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import device.Device;

/** What the tests see of the running app: the native core's reported calls and other logs. */
public final class GameCore {

    /** The calls that the native game core stand-in reported, in order. */
    public static List<String> calls() {
        return logs("game-core");
    }

    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until the core reports call, for 5 s at most. */
    public static void await(String call) throws InterruptedException {
        for (int i = 0; i < 500 && !calls().contains(call); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no " + call + " in " + calls(), calls().contains(call));
    }

    /** The main activity as the app starts it: the launcher intent, the splash, what it starts. */
    @SuppressWarnings("unchecked")
    public static ActivityController<GooglePlayF2PMainActivity> startMain() throws ClassNotFoundException {
        return (ActivityController<GooglePlayF2PMainActivity>) Device.start(shadowOf(Device.launch().get()).getNextStartedActivity());
    }
}
