// Stand-in for the Pangle (穿山甲/GroMore) ad SDK class
// com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot: mediation settings of an ad request. The
// stand-in plays no sound and has no bidding, so the settings are accepted and have no effect.
// Called members only.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {

    public static class Builder {

        public Builder setExtraObject(String key, Object value) {
            return this;
        }

        public Builder setMuted(boolean muted) {
            return this;
        }

        public Builder setVolume(float volume) {
            return this;
        }

        public Builder setBidNotify(boolean bidNotify) {
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot();
        }
    }
}
