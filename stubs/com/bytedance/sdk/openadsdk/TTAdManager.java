// Stand-in for the Pangle (穿山甲/GroMore) ad SDK's ad manager (the return type of TTAdSdk.getAdManager(),
// named TTAdManager here). Its loaders answer on the main looper: an SDK that did not init or a blank code
// id gives onError; otherwise the ad is loaded and then cached (both overloads). Called members only.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadRewardVideoAd(AdSlot adSlot, final RewardVideoAdListener listener) {
                final String error = checkLoad(adSlot);
                final TTRewardVideoAd ad = new TTRewardVideoAd(adSlot.getCodeId());
                AdMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            listener.onError(20001, error);
                            return;
                        }
                        listener.onRewardVideoAdLoad(ad);
                        listener.onRewardVideoCached();
                        listener.onRewardVideoCached(ad);
                    }
                });
            }

            @Override
            public void loadFullScreenVideoAd(AdSlot adSlot, final FullScreenVideoAdListener listener) {
                final String error = checkLoad(adSlot);
                final TTFullScreenVideoAd ad = new TTFullScreenVideoAd(adSlot.getCodeId());
                AdMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            listener.onError(20001, error);
                            return;
                        }
                        listener.onFullScreenVideoAdLoad(ad);
                        listener.onFullScreenVideoCached();
                        listener.onFullScreenVideoCached(ad);
                    }
                });
            }
        };
    }

    /** The reason the load fails, or null. */
    private static String checkLoad(AdSlot adSlot) {
        String error = TTAdSdk.takeNextLoadError();
        if (error != null) {
            return error;
        }
        if (!TTAdSdk.isInitSuccess()) {
            return "sdk not init";
        }
        if (adSlot.getCodeId() == null || adSlot.getCodeId().trim().isEmpty()) {
            return "code id is empty";
        }
        return null;
    }
}
