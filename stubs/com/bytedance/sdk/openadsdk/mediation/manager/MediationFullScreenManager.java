// Stand-in for the Pangle (穿山甲/GroMore) ad SDK's mediation manager of an interstitial (the return type of
// TTFullScreenVideoAd.getMediationManager(), named MediationFullScreenManager here). Called members only.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationFullScreenManager {

    private final String mSlotId;
    private boolean mDestroyed;

    public MediationFullScreenManager(String slotId) {
        mSlotId = slotId;
    }

    public boolean isReady() {
        return !mDestroyed;
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return new MediationAdEcpmInfo(mSlotId);
    }

    public void destroy() {
        mDestroyed = true;
    }
}
