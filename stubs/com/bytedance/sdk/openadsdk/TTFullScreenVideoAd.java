// Stand-in for the Pangle (穿山甲/GroMore) ad SDK class com.bytedance.sdk.openadsdk.TTFullScreenVideoAd: a
// loaded interstitial (full-screen video). Showing it plays no video here: the listener hears onAdShow,
// onVideoComplete and onAdClose, each posted on the main looper in that order. Called members only.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationFullScreenManager;

public class TTFullScreenVideoAd {

    private final MediationFullScreenManager mMediationManager;
    private FullScreenVideoAdInteractionListener mListener;

    TTFullScreenVideoAd(String codeId) {
        mMediationManager = new MediationFullScreenManager(codeId);
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public MediationFullScreenManager getMediationManager() {
        return mMediationManager;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        mListener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        final FullScreenVideoAdInteractionListener listener = mListener;
        if (listener == null) {
            return;
        }
        AdMainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
            }
        });
        AdMainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoComplete();
            }
        });
        AdMainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClose();
            }
        });
    }
}
