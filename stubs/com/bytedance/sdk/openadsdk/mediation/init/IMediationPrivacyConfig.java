// Stand-in for the Pangle (穿山甲/GroMore) ad SDK interface
// com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig: privacy choices for mediated ads.
// Called members only.
package com.bytedance.sdk.openadsdk.mediation.init;

public interface IMediationPrivacyConfig {

    boolean isLimitPersonalAds();

    boolean isProgrammaticRecommend();
}
