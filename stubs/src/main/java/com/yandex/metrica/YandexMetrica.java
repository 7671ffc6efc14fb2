// Stand-in for the AppMetrica SDK: it keeps the config it is activated with and, with activity
// auto-tracking on, reports (Log, tag "AppMetrica") each activity that the session resumes and pauses.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class YandexMetrica {
    private static final String TAG = "AppMetrica";
    private static YandexMetricaConfig config;

    public static void activate(Context context, YandexMetricaConfig config) {
        YandexMetrica.config = config;
        Log.i(TAG, "activate(" + config.apiKey + ", sessionTimeout=" + config.sessionTimeout + ")");
    }

    public static void enableActivityAutoTracking(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                Log.i(TAG, "resumeSession(" + activity.getClass().getName() + ")");
            }

            public void onActivityPaused(Activity activity) {
                Log.i(TAG, "pauseSession(" + activity.getClass().getName() + ")");
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
