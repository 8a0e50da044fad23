// Stand-in for the Pangle (穿山甲/GroMore) ad SDK class com.bytedance.sdk.openadsdk.TTRewardVideoAd: a loaded
// reward video. Showing it plays no video here: the listener hears onAdShow, onVideoComplete, the reward
// (onRewardVerify, onRewardArrived) and onAdClose, each posted on the main looper in that order.
// Called members only.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

public class TTRewardVideoAd {

    // The reward the stand-in's ad slot gives for one watched video.
    private static final String REWARD_NAME = "奖励";
    private static final int REWARD_AMOUNT = 1;

    private final MediationRewardManager mMediationManager;
    private RewardAdInteractionListener mListener;

    TTRewardVideoAd(String codeId) {
        mMediationManager = new MediationRewardManager(codeId);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();
    }

    /** 0: a plain reward video. */
    public int getRewardVideoAdType() {
        return 0;
    }

    public MediationRewardManager getMediationManager() {
        return mMediationManager;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        mListener = listener;
    }

    public void setRewardPlayAgainInteractionListener(RewardAdInteractionListener listener) {
        // the stand-in offers no "play again" round
    }

    public void showRewardVideoAd(Activity activity) {
        final RewardAdInteractionListener listener = mListener;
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
                listener.onRewardVerify(true, REWARD_AMOUNT, REWARD_NAME, 0, "");
                Bundle bundle = new Bundle();
                bundle.putString("reward_extra_key_reward_name", REWARD_NAME);
                bundle.putInt("reward_extra_key_reward_amount", REWARD_AMOUNT);
                listener.onRewardArrived(true, 0, bundle);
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
