// Stand-in for the Pangle (穿山甲/GroMore) ad SDK class
// com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo: which network and slot served the
// shown ad. In the stand-in the Pangle network itself serves the requested code id, with no bidding.
// Called members only.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationAdEcpmInfo {

    private final String mSlotId;

    MediationAdEcpmInfo(String slotId) {
        mSlotId = slotId;
    }

    public String getSlotId() {
        return mSlotId;
    }

    /** 0: waterfall, no bidding. */
    public int getReqBiddingType() {
        return 0;
    }

    public String getEcpm() {
        return "0";
    }

    public String getSdkName() {
        return "pangle";
    }
}
