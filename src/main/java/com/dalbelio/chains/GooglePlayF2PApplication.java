/*
 * Starts the app-wide analytics once per process, before any activity: AppsFlyer tracking is
 * initialised and started, then AppMetrica is activated with a session timeout of 300 and set to
 * track activity lifecycles automatically.
 */
package com.dalbelio.chains;

import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerLib;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class GooglePlayF2PApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        final AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        // The null second argument attaches no conversion data listener.
        appsFlyerLib.init(BuildConfig.AF_API_KEY,
                null,
                getApplicationContext());
        appsFlyerLib.startTracking(this);

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
                .withSessionTimeout(300).build();
        YandexMetrica.activate(getApplicationContext(), config);

        YandexMetrica.enableActivityAutoTracking(this);
    }
}
