// Stand-in for Yandex AppMetrica (not served here): plain stand-in, written from the app's callers: records and logs, sends nothing.
package com.yandex.metrica;

/**
 * Carries the settings set on the builder into public fields; a setting never given stays null,
 * and toString, which this stub's YandexMetrica.activate logs, leaves out the API key.
 */
public final class YandexMetricaConfig {
    public final String apiKey;
    public final String appVersion;
    public final Boolean crashReporting;
    public final Boolean installedAppCollecting;
    public final Boolean locationTracking;
    public final Boolean nativeCrashReporting;

    private YandexMetricaConfig(Builder b) {
        apiKey = b.apiKey;
        appVersion = b.appVersion;
        crashReporting = b.crashReporting;
        installedAppCollecting = b.installedAppCollecting;
        locationTracking = b.locationTracking;
        nativeCrashReporting = b.nativeCrashReporting;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    @Override
    public String toString() {
        return "YandexMetricaConfig{appVersion=" + appVersion + ", crashReporting=" + crashReporting + ", installedAppCollecting="
                + installedAppCollecting + ", locationTracking=" + locationTracking + ", nativeCrashReporting=" + nativeCrashReporting + "}";
    }

    public static final class Builder {
        private final String apiKey;
        private String appVersion;
        private Boolean crashReporting;
        private Boolean installedAppCollecting;
        private Boolean locationTracking;
        private Boolean nativeCrashReporting;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder withCrashReporting(boolean enabled) {
            crashReporting = enabled;
            return this;
        }

        public Builder withInstalledAppCollecting(boolean enabled) {
            installedAppCollecting = enabled;
            return this;
        }

        public Builder withLocationTracking(boolean enabled) {
            locationTracking = enabled;
            return this;
        }

        public Builder withNativeCrashReporting(boolean enabled) {
            nativeCrashReporting = enabled;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}
