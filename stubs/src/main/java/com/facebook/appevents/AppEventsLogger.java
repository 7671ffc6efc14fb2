// Stand-in for the Facebook SDK's app events: logs the activation with the app id (tag "AppEventsLogger").
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Application application, String applicationId) {
        Log.i("AppEventsLogger", "activateApp(" + application.getPackageName() + ", " + applicationId + ")");
    }
}
