// Stand-in for the Pangle (穿山甲/GroMore) ad SDK's mediation manager of a reward video (the return type of
// TTRewardVideoAd.getMediationManager(), named MediationRewardManager here). Called members only.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationRewardManager {

    private final String mSlotId;
    private boolean mDestroyed;

    public MediationRewardManager(String slotId) {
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
