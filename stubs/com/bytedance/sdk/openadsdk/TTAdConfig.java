// Stand-in for the Pangle (穿山甲/GroMore) ad SDK class com.bytedance.sdk.openadsdk.TTAdConfig: the SDK's
// init settings. The stand-in keeps the app id (checked by TTAdSdk.start) and the debug flag; the other
// settings are accepted and have no effect here. Called members only.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    private String mAppId;
    private String mAppName;
    private boolean mDebug;

    String getAppId() {
        return mAppId;
    }

    String getAppName() {
        return mAppName;
    }

    boolean isDebug() {
        return mDebug;
    }

    public static class Builder {
        private final TTAdConfig mConfig = new TTAdConfig();

        public Builder appId(String appId) {
            mConfig.mAppId = appId;
            return this;
        }

        public Builder appName(String appName) {
            mConfig.mAppName = appName;
            return this;
        }

        public Builder debug(boolean debug) {
            mConfig.mDebug = debug;
            return this;
        }

        public Builder paid(boolean paid) {
            return this;
        }

        public Builder allowShowNotify(boolean allowShowNotify) {
            return this;
        }

        public Builder customController(TTCustomController controller) {
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public Builder themeStatus(int themeStatus) {
            return this;
        }

        public TTAdConfig build() {
            return mConfig;
        }
    }
}
