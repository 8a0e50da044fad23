// Stand-in for the Pangle (穿山甲/GroMore) ad SDK class
// com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig: the app subclasses it to give its
// privacy choices. Called members only.
package com.bytedance.sdk.openadsdk.mediation.init;

public abstract class MediationPrivacyConfig implements IMediationPrivacyConfig {
}
