// Stand-in for the Pangle (穿山甲/GroMore) ad SDK class com.bytedance.sdk.openadsdk.TTCustomController:
// the privacy switches the app hands the SDK. Called members only.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;

public abstract class TTCustomController {

    public boolean isCanUseLocation() {
        return true;
    }

    public IMediationPrivacyConfig getMediationPrivacyConfig() {
        return null;
    }
}
