// Stand-in for the Pangle (穿山甲/GroMore) ad SDK class com.bytedance.sdk.openadsdk.AdSlot: an ad request
// (code id, orientation, mediation settings). The stand-in shows no real video, so it keeps only the code
// id. Called members only.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {

    private String mCodeId;

    String getCodeId() {
        return mCodeId;
    }

    public static class Builder {
        private final AdSlot mSlot = new AdSlot();

        public Builder setCodeId(String codeId) {
            mSlot.mCodeId = codeId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) {
            return this;
        }

        public AdSlot build() {
            return mSlot;
        }
    }
}
