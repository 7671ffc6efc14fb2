// The device that hosts the app here: Robolectric. It installs the Play Store stand-in, launches
// the app's launcher intent, starts the activity that the splash screen starts, and runs it until
// it is closed. `mvn test -Dtest=Device -Drobolectric.logging=stdout` is the app's start.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Device {

    /** Launches the app as the launcher does; returns the splash screen's controller. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        return start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
    }

    /** Starts the activity that intent names, as the system does. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    @Test
    public void run() throws Exception {
        PlayStore.install(RuntimeEnvironment.getApplication(), new PlayStore());
        Activity splash = launch().get();
        ActivityController<? extends Activity> main = start(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().destroy();
    }
}
