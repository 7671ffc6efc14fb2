// Stand-in for AppMetrica's configuration: the API key and the session timeout.
package com.yandex.metrica;

/**
 * Keeps only the API key and the session timeout (10 seconds by default); the SDK's builder offers
 * many more settings.
 */
public class YandexMetricaConfig {
    public final String apiKey;
    public final int sessionTimeout;

    private YandexMetricaConfig(String apiKey, int sessionTimeout) {
        this.apiKey = apiKey;
        this.sessionTimeout = sessionTimeout;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;
        private int sessionTimeout = 10;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withSessionTimeout(int seconds) {
            sessionTimeout = seconds;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey, sessionTimeout);
        }
    }
}
