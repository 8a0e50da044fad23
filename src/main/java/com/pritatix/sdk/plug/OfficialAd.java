/*
 * Plugs a mediated ad SDK (TTAdSdk) into the host's plugin framework so the game can show rewarded
 * videos and full-screen interstitials through one entry point. init reads local flags, then
 * fetches a remote config whose app id and slot ids start the SDK asynchronously; start parses the
 * game's JSON request, loads the chosen ad type and shows it as soon as it is cached. SDK listener
 * callbacks, reports and direct errors all post status codes to mHandler, which turns each into a
 * JSON string for the game's Callable. Every step is also sent as a report log built by
 * makeReportLogData.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.google.gson.Gson;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.constant.AdStatusEnum;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.AdConfigUtil;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * OfficialAd.java
 * 广告sdk扩展类,此类实现广告初始化，请求加载，资源释放等操作。
 * 支持激励视频与插屏广告。
 */
public class OfficialAd extends ToolPlug implements PlugManager.IActivityActionListener {

	// 上下文
	private Context mCtx;
	
	// 广告配置id
	private String mAdPosId;

    /**
     * Interstitial slot id from the remote config's "interstitial" key; start checks it only when
     * an interstitial is requested.
     */
    private String mInsertAdPosId;

    /**
     * Passed to every AdSlot as the orientation: starts at 2 in init and is reset by initAdUnitId
     * once the remote config arrives, so a later device rotation is not picked up.
     */
    private int mOrientation;

    /**
     * Recreated from the current context on each load, so a new start call always loads through a
     * fresh native loader.
     */
    private TTAdNative mTTAdNativeLoader;

    /**
     * The interstitial currently shown; kept so its mediation manager can be destroyed when the
     * next one is cached or in onDestroy.
     */
    private TTFullScreenVideoAd mTTFullScreenVideoAd;

    /**
     * Both interstitial listeners are built once and then reused for every load; they read the
     * slot fields when they fire, not when they were created.
     */
    private TTFullScreenVideoAd.FullScreenVideoAdInteractionListener mTTFullScreenVideoAdInteractionListener;
    private TTAdNative.FullScreenVideoAdListener mTTFullScreenVideoListener;

	/**
	 * The rewarded ad currently shown; replaced, with the old one destroyed, each time a new one
	 * is cached, and read by printShowRewardAdInfo for the winning network's details.
	 */
	private TTRewardVideoAd mTTRewardVideoAd;

    private TTRewardVideoAd.RewardAdInteractionListener mTTRewardVideoAdInteractionListener;
    private TTAdNative.RewardVideoAdListener mTTRewardVideoLoadListener;
	
	/**
	 * When set from the local "adsVip" flag, start skips loading entirely and reports a closed and
	 * rewarded ad at once.
	 */
	private boolean mIsAdsVip;

    /**
     * Set only from the TTAdSdk.start callback, which runs some time after init returns; a start
     * call before that answers with ERROR.
     */
    private boolean mIsInitSuccess;

    private boolean mIsDebug;

    /**
     * Receives every status JSON built by mHandler; start keeps the previous one when passed null.
     */
    private Callable<Object> mCallable;

    /**
     * Per-request values copied from the start JSON; nulls become empty strings so the report data
     * never holds null for them.
     */
    private Object mUserId;
    private Object mPlace;
    private Object mExtendInfo;
    /**
     * Filled from the shown ad's ECPM info in printShowRewardAdInfo and reset to empty on each
     * start, so reports before the show carry blanks.
     */
    private String mPlaceCode;
    private String mBidingType;
    private String mPreEcpm;


	/**
	 * 此函数是初始化,在游戏启动时调用。在此函数中，通过getPlugConfig获取对应插件的配置信息，
	 * 依据这些配置信息,完成初始化操作
	 * 
	 * @param ctx
	 */
	@Override
	public void init(Context ctx) {
		super.init(ctx);
		mCtx = ctx;
        BaseUtil.logDebugMsg(ConstantUtil.TAG,"msdk 开始初始化");
        // Resetting the flags makes a repeated init start from a clean state before the configs
        // are read again.
        mIsInitSuccess = false;
        mIsAdsVip = false;
        mIsDebug = false;
        mOrientation = 2;
        try {
            // Local plugin config: only the exact string "1" turns a flag on; a missing key gives
            // "null" and leaves it off.
            Map<String, Object> configMap = SdkConfigManager.getInstance().getPlugConfig("msdkad");
            if (configMap != null && configMap.size()>0) {
                if(String.valueOf(configMap.get("adsVip")).equals("1"))  mIsAdsVip = true;
                if(String.valueOf(configMap.get("debug")).equals("1"))  mIsDebug = true;
            }
            BaseUtil.logDebugMsg(ConstantUtil.TAG,"msdk debug模式："+mIsDebug);
        }catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG,"msdk 获取debug配置失败");
            e.printStackTrace();
        }
        try {
            // The remote config is fetched asynchronously; initialization continues only in
            // success, and any failure only logs and reports, leaving mIsInitSuccess false.
            AdConfigUtil.getInstance().getConfigInfo(ctx, new AdConfigUtil.AdconfigCallback() {
                @Override
                public void success(Map<String, Object> map) {
                    try {
                        // The network settings sit under the "m" key; a missing or empty map calls
                        // this callback's own fail method.
                        Map<String, Object> configMap = (Map<String, Object>) map.get("m");
                        if (configMap != null && configMap.size() > 0) {
                            initAdUnitId();
                            String appid = String.valueOf(configMap.get("appid"));
                            String adPosId = String.valueOf(configMap.get("reward"));
                            String insertadPosId = String.valueOf(configMap.get("interstitial"));
                            // Only the app id is required here; blank reward or interstitial ids
                            // are accepted and rejected later in start for the requested type.
                            if (PreCheck.isAnyBlankOrNull(appid)) {
                                fail();
                            } else {
                                BaseUtil.logErrorMsg(ConstantUtil.TAG,"msdk 配置的appid："+appid+"，reward："+adPosId+"，interstitial："+insertadPosId);
                                plugInit(appid, adPosId, insertadPosId);
                            }
                        } else {
                            fail();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BaseUtil.logErrorMsg(ConstantUtil.TAG,"msdk 解析appid失败");
                        fail();
                    }
                }

                @Override
                public void fail() {
                    // This report runs before plugInit has stored any slot id, so mAdPosId is
                    // whatever an earlier init left.
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "获取Msdk配置信息失败");
                    reportAd(AdStatusEnum.ERROR, mAdPosId, "Msdk", "获取Msdk配置信息失败");
                }
            });
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG,"msdk 插件初始化失败");
            e.printStackTrace();
        }
	}

    /**
     * Reads the orientation from the current resources; any other value than landscape, including
     * undefined, counts as portrait (1).
     */
    private void initAdUnitId(){
        try {
            mOrientation = 1; // 竖屏
            if (mCtx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mOrientation = 2; // 横屏
            }
        }catch (Exception e){
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "msdk initAdUnitId失败");
            e.printStackTrace();
        }

    }

    /**
     * Builds the SDK config for the given app id; location access is reported as unused, while
     * personalized and programmatic recommendations are left allowed through the mediation privacy
     * config.
     */
    private TTAdConfig buildConfig(String appid) throws Exception{
        TTCustomController ttCustomController = new TTCustomController() {
            @Override
            public boolean isCanUseLocation() {
                //此处表示不会使用到location相关的api
                return false;
            }

            @Override
            public IMediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        //不限制个性化推荐
                        return false;
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        //允许程序化广告推荐
                        return true;
                    }
                };
            }
        };

        // Mediation is switched on here, which is what lets the loaded ads return a mediation
        // manager used later for readiness checks, ECPM info and destroy.
        return new TTAdConfig.Builder()
                .appId(appid)
                .appName(ApkUtil.getAppName(mCtx))
                .debug(mIsDebug)
				.paid(false)
				.allowShowNotify(true) //是否允许sdk展示通知栏提示
                .customController(ttCustomController) //隐私相关控制
                .useMediation(true) //使用聚合
                .supportMultiProcess(false) //不支持多进程
				.themeStatus(0)
				.build();
    }

	/**
	 * 初始化配置
     * @param appid
     * @param adPosId
     * @param insertadPosId
     */
    private void plugInit(String appid, String adPosId, String insertadPosId) {
        // The slot ids are stored before the SDK starts, so they are in place even if start fails
        // and mIsInitSuccess stays false.
        mAdPosId = adPosId;
        mInsertAdPosId = insertadPosId;
        try {
            //初始化sdk
            TTAdSdk.init(mCtx, buildConfig(appid));
            //启动sdk，回调中记录是否初始化成功
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"msdk init success: " + TTAdSdk.isInitSuccess());
                    mIsInitSuccess = true;
                }
                @Override
                public void fail(int code, String msg) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,String.format("msdk init fail:  code = %s , msg = %s", code, msg));
                    mIsInitSuccess = false;
                }
            });
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG,"msdk 插件初始化失败");
            e.printStackTrace();
        }
    }






	/**
	 * 此函数可直接显示相应的插件界面,游戏可直接在点击事件中调用此函数，即可显示相应界面
	 * @param ctx
	 * @param callable
	 */
	@Override
	public void start(Context ctx, Callable<Object> callable, String data) {
        // A non-null context replaces the stored one; since ads are shown with (Activity) mCtx,
        // the context passed here should be an Activity or showing fails into ERROR.
        if(ctx!=null)  mCtx=ctx;
		if(callable!=null)  mCallable = callable;
		// VIP path posts CLOSE and then COMPLETE; the handler delivers them in that order, and
		// COMPLETE carries no "data" since no report bundle is attached.
		if(mIsAdsVip){
            mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());
            mHandler.sendEmptyMessage(AdStatusEnum.COMPLETE.getValue()); //发放奖励
            return;
        }
        // Init is asynchronous, so early calls get ERROR rather than being queued until the SDK is
        // ready.
        if(!mIsInitSuccess){
            mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
			return;
        }

        String tmpType="";
        try {
            // Example: data {"adType":"2","userId":"42"} selects the interstitial; an empty or
            // unparsable map falls to the reward default below, and a parse exception lands in the
            // catch.
            Map<String, Object> rtnMap = JsonUtil.getInstance().fromJson(data, Map.class);

            if(rtnMap!=null && rtnMap.size()>0){
                tmpType = String.valueOf(rtnMap.get("adType"));
            }else{
                // Empty or missing data defaults to a reward video.
                tmpType = "1";
                rtnMap = new HashMap<String, Object>();
            }
            // These per-request values are read later by makeReportLogData, so they must be set
            // before any reportAd call below.
            Object userId = rtnMap.get("userId");
            Object place = rtnMap.get("place");
            String extendInfo  = String.valueOf(rtnMap.get("extendInfo"));
            if(place == null) place="";
            if(userId == null) userId="";
            mUserId = userId;
            mPlace = place;
            if(!PreCheck.isAnyBlankOrNull(extendInfo))
                mExtendInfo = extendInfo;
            else
                mExtendInfo = "";
            // Clearing the ECPM fields keeps a previous ad's network data out of this request's
            // reports until a new ad is shown.
            mPlaceCode = "";
            mBidingType = "";
            mPreEcpm = "";

            // Only "1" and "2" are handled; any other adType, such as "3", falls through without a
            // load or any callback message.
            if("1".equals(tmpType)){ //激励视频
                reportAd(AdStatusEnum.START, mAdPosId, "激励视频");
                if(PreCheck.isAnyBlankOrNull(mAdPosId)){
                    BaseUtil.logErrorMsg(ConstantUtil.TAG,"msdk AdPosId参数为空！！！");
                    mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                    return;
                }
                loadRewardAdWithCallback();
            }else  if("2".equals(tmpType)){  //插屏
                reportAd(AdStatusEnum.START, mInsertAdPosId, "插屏广告");
                if(PreCheck.isAnyBlankOrNull(mInsertAdPosId)){
                    BaseUtil.logErrorMsg(ConstantUtil.TAG,"msdk insertadPosId参数为空！！！");
                    mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                    return;
                }
                loadInteractionAdWithCallback();
            }

        } catch (Exception e) {
            // The catch chooses the report slot by the parsed type; a failure before adType was
            // read leaves tmpType empty and is reported as a rewarded video.
            e.printStackTrace();
            if("2".equals(tmpType)){  //插屏
                reportAd(AdStatusEnum.ERROR, mInsertAdPosId, "插屏", e.getMessage());
            }
            else{
                reportAd(AdStatusEnum.ERROR, mAdPosId, "激励视频", e.getMessage());
            }
            mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
        }
	}

    /**
     * 加载激励视频广告
     */
    private void loadRewardAdWithCallback() throws Exception{
        // Load errors are turned into an ERROR message here, so callers of this wrapper do not see
        // exceptions from loadRewardVideoAd.
        try {
            loadRewardVideoAd();
        } catch (Exception e) {
            mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
            e.printStackTrace();
        }
    }

	/**
	 * 请求广告
	 */
	private void loadRewardVideoAd() throws Exception{
        // mExtendInfo is passed through under the "pangle" key of the mediation slot for the ad
        // networks to read.
        AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(mAdPosId)
				.setOrientation(mOrientation)
				//用来透传给sdk、adn使用
				.setMediationAdSlot(new MediationAdSlot.Builder()
                        .setExtraObject("pangle", mExtendInfo)
                        .build())
				.build();
		// The loader is created from mCtx, so the context from the latest start call is the one
		// used.
		mTTAdNativeLoader = TTAdSdk.getAdManager().createAdNative(mCtx);
		// Listeners must exist before the load call, since the load listener passed next would
		// otherwise be null.
		initAdListeners();
        reportAd(AdStatusEnum.LOAD, mAdPosId, "激励视频");
        mTTAdNativeLoader.loadRewardVideoAd(adSlot, mTTRewardVideoLoadListener);

	}

    /**
     * Creates the two rewarded listeners once; later calls see them non-null and keep them, so
     * both are shared across all loads.
     */
    private void initAdListeners() {
        if(mTTRewardVideoAdInteractionListener == null) {
			//激励视频广告交互监听
            mTTRewardVideoAdInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
					//广告曝光
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback --> 显示广告 rewardVideoAd show");
                    // ECPM info is read at show time so that the SHOW report below already carries
                    // placeCode, bidingType and preEcpm.
                    printShowRewardAdInfo();
                    //上报平台广告信息
                    reportAd(AdStatusEnum.SHOW, mAdPosId, "激励视频");
                    mHandler.sendEmptyMessage(AdStatusEnum.SHOW.getValue());
                }

                @Override
                public void onAdVideoBarClick() {
					//广告点击事件
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback --> 点击广告 rewardVideoAd rewardVideoAd bar click");
                    reportAd(AdStatusEnum.CLICK, mAdPosId, "激励视频");
                    mHandler.sendEmptyMessage(AdStatusEnum.CLICK.getValue());
                }

                @Override
                public void onAdClose() {
                    //广告关闭
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback --> 关闭广告 rewardVideoAd close");
                    // Skip and video-complete also post CLOSE, so one playback can deliver CLOSE
                    // more than once to the game.
                    mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());
                }

				@Override
                public void onVideoComplete() {
                    //视频播放结束
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback --> 广告播放完成 rewardVideoAd complete");
                    reportAd(AdStatusEnum.COMPLETE, mAdPosId, "激励视频");
                    mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());
                }
				//出错
                @Override
                public void onVideoError() {
                    //视频播放错误
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback --> 广告出错 rewardVideoAd error");
                    //上报平台广告信息
                    reportAd(AdStatusEnum.ERROR, mAdPosId, "激励视频" , "广告出错,没有错误信息");
                    mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                }

				//奖励回调
				@Override
                public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle bundle) {

                    try{

                        // The reward details come as Bundle extras; they are logged only, and the
                        // reward decision rests on isRewardValid alone.
                        int code = bundle.getInt("reward_extra_key_error_code");
                        String msg = bundle.getString("reward_extra_key_error_msg");
                        String rewardName = bundle.getString("reward_extra_key_reward_name");
                        int rewardAmount = bundle.getInt("reward_extra_key_reward_amount");
                        float rewardPropose = bundle.getFloat("reward_extra_key_reward_propose");

                        BaseUtil.logDebugMsg(ConstantUtil.TAG,String.format("Callback --> rewardVideoAd onRewardArrived 奖励是否有效[%s]\n奖励类型[%s]\n奖励名称[%s]\n奖励数量[%s]\n建议奖励百分比[%s]\n",
                                isRewardValid, rewardType, rewardName, rewardAmount, rewardPropose));

						// 进行奖励发放
                        if (!isRewardValid) {
                            //验证奖励失败的原因
                            BaseUtil.logDebugMsg(ConstantUtil.TAG,String.format("发送奖励失败 code[%s] , msg[%s]", code, msg));
                        }
                        else {
                            // Only a valid reward reaches this branch; an invalid one is logged
                            // and sends no message to the game.
                            BaseUtil.logDebugMsg(ConstantUtil.TAG,"发放奖励");
                            reportAd(AdStatusEnum.SDKREWARD, mAdPosId, "激励视频");
                            // The COMPLETE message carries the GAMEREWARD report as JSON under
                            // "reportData", which mHandler parses back into the callback's "data"
                            // field.
                            Message message = mHandler.obtainMessage(AdStatusEnum.COMPLETE.getValue());
                            Map<String, Object> infoMap = makeReportLogData(AdStatusEnum.GAMEREWARD, mAdPosId, 0, "激励视频", "");
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("reportData", JsonUtil.getInstance().toJson(infoMap));
                            message.setData(bundle2);
                            mHandler.sendMessage(message);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                    }
                }

                // The reward is handled in onRewardArrived, so this callback does nothing.
                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                }

                @Override
                public void onSkippedVideo() {
                    //视频播放跳过
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback --> 点击跳过 rewardVideoAd onSkippedVideo");
                    mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());
                }
            };
        }

        //穿山甲 激励视频监听
        if(mTTRewardVideoLoadListener == null) {
            // Load listener: errors and readiness failures both end in ERROR, and a ready ad is
            // shown straight from the cache callback.
            mTTRewardVideoLoadListener = new TTAdNative.RewardVideoAdListener() {
                @Override
                public void onError(int code, String message) {
					//出错 程序异常 或 网络问题
                    try {
                        String logTmpMsg = String.format("msdk广告出错 code=%s  msg=%s", code, message);
                        BaseUtil.logErrorMsg(ConstantUtil.TAG,"Callback --> onError 激励广告信息失败错误信息: " + logTmpMsg);
                        reportAd(AdStatusEnum.ERROR, mAdPosId, "激励视频",
                                logTmpMsg);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // ERROR is posted after the try block, so the game is told even if logging or
                    // reporting throws.
                    mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                }
				//程序上数据加载成功
                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                    // A load without a cache gives no show; only onRewardVideoCached with an ad
                    // shows it.
                    String logMsg = ad!=null ? String.valueOf(ad.getRewardVideoAdType()) : "广告基础信息加载完成";
                    BaseUtil.logErrorMsg(ConstantUtil.TAG,"Callback --> onRewardVideoAdLoad:"+logMsg);
                }

				// 下载激励广告视频满足播放条件
				// 游戏开始播放的地方
                @Override
                public void onRewardVideoCached(TTRewardVideoAd rewardVideoAd) {
					//视频缓存完成
					BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback --> onRewardVideoCached");

                    // The ad is shown only when its mediation manager reports ready; otherwise the
                    // request ends with an ERROR report and message.
                    try {
						//缓存成功，展示广告
                        if(rewardVideoAd!=null && rewardVideoAd.getMediationManager()!=null && rewardVideoAd.getMediationManager().isReady()){
                            BaseUtil.logDebugMsg(ConstantUtil.TAG,"激励广告信息加载完成：准备播放:"+rewardVideoAd.getRewardVideoAdType());
                            // The previous ad's mediation manager is destroyed before the field is
                            // overwritten, so only the newest ad stays referenced.
                            if (mTTRewardVideoAd != null && mTTRewardVideoAd.getMediationManager() != null) {
                                mTTRewardVideoAd.getMediationManager().destroy();
                            }
                            mTTRewardVideoAd = rewardVideoAd;
                            mTTRewardVideoAd.setRewardAdInteractionListener(mTTRewardVideoAdInteractionListener);
                            mTTRewardVideoAd.setRewardPlayAgainInteractionListener(mTTRewardVideoAdInteractionListener);
                            // Both the interaction listener and the play-again listener are the
                            // same object, so a replay reports through the same callbacks; the
                            // cast needs mCtx to be an Activity.
                            mTTRewardVideoAd.showRewardVideoAd((Activity)mCtx);

                            reportAd(AdStatusEnum.LOADSUCCESS, mAdPosId, "激励视频");
                            mHandler.sendEmptyMessage(AdStatusEnum.LOADSUCCESS.getValue());

                        }else{
                            BaseUtil.logErrorMsg(ConstantUtil.TAG,"激励视频未准备完成");
                            reportAd(AdStatusEnum.ERROR, mAdPosId, "激励视频", "广告出错,激励视频未准备完成");
                            mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                        }
                    }catch (Exception e){
                        mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                        e.printStackTrace();
                    }
                }

                // The overload without an ad is left empty; showing depends on the one that
                // receives the ad.
                @Override
                public void onRewardVideoCached() {
                }
            };
        }
    }


    /**
     * Copies the shown ad's slot id, bidding type and ECPM into fields that every later report
     * includes; any exception is swallowed so the show callback continues.
     */
    public  void printShowRewardAdInfo() {
        //记录展示的广告平台信息，用于上报
        try {
            // Called from onAdShow, after mTTRewardVideoAd was set in the cache callback.
            if(mTTRewardVideoAd.getMediationManager()!=null) {
                MediationAdEcpmInfo showEcpm = mTTRewardVideoAd.getMediationManager().getShowEcpm();
                if(showEcpm != null) {
                    mPlaceCode = showEcpm.getSlotId();
                    mBidingType = String.valueOf(showEcpm.getReqBiddingType());
                    mPreEcpm = showEcpm.getEcpm();
                    String showEcpmInfo = showEcpm.getSdkName();
                    String log = String.format("激励广告展示的广告信息 ：代码位id = %s adnName = %s ReqBiddingType = %s ecpm = %s ", mPlaceCode, showEcpmInfo, mBidingType, mPreEcpm);
                    BaseUtil.logErrorMsg(ConstantUtil.TAG, log);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * 加载插屏广告
     */
    private void loadInteractionAdWithCallback() throws Exception{

        // Interstitials are requested muted at zero volume with bid result notification on; unlike
        // rewarded ads they get no extra object.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mInsertAdPosId)//广告位id
                .setOrientation(mOrientation)//设置横竖屏
                .setMediationAdSlot(new MediationAdSlot.Builder()
                .setMuted(true) //设置广告播放时是否有声音
                .setVolume(0.0f) //媒体音量大小
                .setBidNotify(true) //是否开启广告竞价结果回传
                .build())
                .build();
        // As with rewarded ads, a fresh loader is made from mCtx and the listeners are ensured
        // before the load call.
        mTTAdNativeLoader = TTAdSdk.getAdManager().createAdNative(mCtx);

        // 全屏视频广告播放回调
        initInterstitialFullAdListeners();

        reportAd(AdStatusEnum.LOAD, mInsertAdPosId, "插屏广告");
        mTTAdNativeLoader.loadFullScreenVideoAd(adSlot, mTTFullScreenVideoListener);

    }


    /**
     * Creates the interstitial listeners once and reuses them; they report under mInsertAdPosId as
     * it stands when each callback fires.
     */
    private void initInterstitialFullAdListeners() {
        //穿山甲 全屏视频广告
        if (mTTFullScreenVideoAdInteractionListener == null) {
            mTTFullScreenVideoAdInteractionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                @Override
                public void onAdShow() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"显示广告 InterstitialFull onAdShow");
                    reportAd(AdStatusEnum.SHOW, mInsertAdPosId, "插屏广告");

                    mHandler.sendEmptyMessage(AdStatusEnum.SHOW.getValue());
                }

                @Override
                public void onAdVideoBarClick() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"点击广告 InterstitialFull onAdVideoBarClick");
                    reportAd(AdStatusEnum.CLICK, mInsertAdPosId, "插屏广告");
                    mHandler.sendEmptyMessage(AdStatusEnum.CLICK.getValue());
                }

                @Override
                public void onAdClose() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"关闭广告 InterstitialFull onAdClose");

                    try{
                        // CLOSE is posted before COMPLETE, so the game sees them in that order on
                        // each interstitial close.
                        mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());

                        // Closing an interstitial counts as the reward point: it reports SDKREWARD
                        // and sends COMPLETE with the GAMEREWARD report attached.
                        reportAd(AdStatusEnum.SDKREWARD, mInsertAdPosId, "插屏广告");

                        Message message = mHandler.obtainMessage(AdStatusEnum.COMPLETE.getValue());
                        Map<String, Object> infoMap = makeReportLogData(AdStatusEnum.GAMEREWARD, mInsertAdPosId, 0, "插屏广告", "");
                        Bundle bundle = new Bundle();
                        Gson gson = new Gson();
                        bundle.putString("reportData", gson.toJson(infoMap));
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                    }catch (Exception e){
                        mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                        e.printStackTrace();
                    }

                }

                @Override
                public void onVideoComplete() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"InterstitialFull onVideoComplete");
                    reportAd(AdStatusEnum.COMPLETE, mInsertAdPosId, "插屏广告");
                    mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());
                }

                @Override
                public void onSkippedVideo() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"InterstitialFull onSkippedVideo");
                    mHandler.sendEmptyMessage(AdStatusEnum.CLOSE.getValue());
                }

            };
        }

        //穿山甲 全屏视频广告监听
        if(mTTFullScreenVideoListener == null) {
            // Mirrors the rewarded load listener: a ready cached ad is shown at once, everything
            // else ends in ERROR.
            mTTFullScreenVideoListener = new TTAdNative.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    try {
                        String logTmpMsg = String.format("msdk插屏广告出错 code=%s  msg=%s", code, message);
                        BaseUtil.logErrorMsg(ConstantUtil.TAG,logTmpMsg);
                        reportAd(AdStatusEnum.ERROR, mInsertAdPosId, "插屏广告", logTmpMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // As in the reward load listener, ERROR is posted whether or not the report
                    // succeeded.
                    mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback-->插屏广告加载成功 fullScreen onFullScreenVideoLoaded");
                }

                @Override
                public void onFullScreenVideoCached() {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback-->fullScreen onFullScreenVideoCached");
                }

                @Override
                public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"Callback-->插屏广告加载完成 fullScreen onFullScreenVideoCached(...)");

                    // Readiness is checked through the mediation manager; a null ad or manager
                    // goes to the else branch rather than throwing.
                    try{
                        //缓存成功，展示广告
                        if (ad != null && ad.getMediationManager()!=null && ad.getMediationManager().isReady()) {
                            if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager() != null) {
                                mTTFullScreenVideoAd.getMediationManager().destroy();
                            }
                            mTTFullScreenVideoAd = ad;
                            mTTFullScreenVideoAd.setFullScreenVideoAdInteractionListener(mTTFullScreenVideoAdInteractionListener);
                            mTTFullScreenVideoAd.showFullScreenVideoAd((Activity) mCtx);
                            // The winning network name is only logged here; the interstitial does
                            // not fill the ECPM report fields.
                            if(mTTFullScreenVideoAd.getMediationManager().getShowEcpm()!=null){
                                BaseUtil.logDebugMsg(ConstantUtil.TAG,"插屏广告信息："+mTTFullScreenVideoAd.getMediationManager().getShowEcpm().getSdkName());
                            }
                            reportAd(AdStatusEnum.LOADSUCCESS, mInsertAdPosId, "插屏广告");
                            mHandler.sendEmptyMessage(AdStatusEnum.LOADSUCCESS.getValue());

                        }else{
                            BaseUtil.logErrorMsg(ConstantUtil.TAG,"插屏广告未准备完成");
                            reportAd(AdStatusEnum.ERROR, mInsertAdPosId, "插屏广告", "广告出错,插屏广告未准备完成");
                            mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(AdStatusEnum.ERROR.getValue());

                    }
                }
            };
        }
    }

	/**
	 * 上报广告信息
	 * @param type
	 * @param placeId
	 * @param media
	 * @param placeType
     * @param error
     */
	private void reportAd(AdStatusEnum type, String placeId, int media, String placeType, String error){

        // The report map is built first and then handed to AdConfigUtil for sending.
        Map<String, Object> infoMap = makeReportLogData(type, placeId, media, placeType, error);
        AdConfigUtil.getInstance().doAdReportLog(infoMap);

    }

    /**
     * Overloads fix media at 0, and the shortest passes an empty error, which makeReportLogData
     * leaves out of the map.
     */
    private void reportAd(AdStatusEnum type, String placeId, String placeType, String error){
        reportAd(type, placeId, 0, placeType, error);
    }

    private void reportAd(AdStatusEnum type, String placeId, String placeType){
        reportAd(type, placeId, 0, placeType, "");
    }


	/**
	 * 拼接上报日志数据
	 * @param type
	 * @param placeId
	 */
	private Map<String, Object> makeReportLogData(AdStatusEnum type, String placeId, int media, String placeType, String error){
        // Fields are added in order inside the try, so an exception keeps only the keys put before
        // it.
        Map<String, Object> infoMap = new HashMap<>();

        try {
            String typeName = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
            // mUserId may be a string or a number. For channel "a" and user "42", account is
            // "a42"; a blank user gives "anull".
            String account = typeName + (PreCheck.isAnyBlankOrNull(String.valueOf(mUserId))?"null":mUserId);
            // sid is the raw user id when not blank, else the string "null", matching the suffix
            // used for account.
            Object sid = !PreCheck.isAnyBlankOrNull(String.valueOf(mUserId))?mUserId:"null";
            infoMap.put("sid", sid);
            infoMap.put("account", account);
            infoMap.put("channel", typeName);
            // The sign is an MD5 over the game property, raw user id, account, channel and
            // SdkConstant.G_2 in that order; changing the order changes every signature.
            infoMap.put("sign", MD5Util.getMD5(PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME) + mUserId + account + typeName + SdkConstant.G_2));
            infoMap.put("placeType", placeType);
            infoMap.put("place", mPlace);

            infoMap.put("media", media);
            infoMap.put("placeId", placeId);
            infoMap.put("placeCode", mPlaceCode);
            infoMap.put("bidingType", mBidingType);
            infoMap.put("preEcpm", mPreEcpm);
            // The error key is added only for non-blank text, so success reports have no error
            // field.
            if(!PreCheck.isAnyBlank(error)){
                infoMap.put("error", error);
            }

        }catch (Exception e){
            BaseUtil.logErrorMsg(ConstantUtil.TAG,"makeReportLogData fail~~");
            e.printStackTrace();
        }

        // The map from AdConfigUtil wins when present; the local map is returned only when it
        // gives null.
        Map<String, Object> logMap = AdConfigUtil.getInstance().makeAdReportLog(mCtx, type.getValue(), infoMap);
        if(logMap==null) return infoMap; // 为空则使用本地拼接的数据
        return logMap;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {

	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onDestroy() {
        // Each shown ad's mediation manager is destroyed; the fields keep their references
        // afterwards.
        if (mTTRewardVideoAd != null && mTTRewardVideoAd.getMediationManager() != null) {
            mTTRewardVideoAd.getMediationManager().destroy();
        }
        if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager() != null) {
            mTTFullScreenVideoAd.getMediationManager().destroy();
        }
	}



    /**
     * The plugin does not consume intents, so it always returns false.
     */
    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    @Override
    public void close() {

    }

    /**
     * 异步回调处理
     */
    private Handler mHandler = new Handler(){
        // Created with the no-argument Handler constructor, so messages run on the looper of the
        // thread that constructed this plugin, in the order they were posted.
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try{
                // Every message yields {"code":"<what>"}; the status value is sent as a string.
                Map<String,Object> retMap = new HashMap<String, Object>();
                retMap.put("code", String.valueOf(msg.what));
                // Only COMPLETE can carry "data", and only when a "reportData" bundle was
                // attached, as in the reward paths.
                if(msg.what == AdStatusEnum.COMPLETE.getValue()){
                    //给用户发奖励回调
                    Bundle bd = msg.getData();
                    if(bd!=null){
                        String reportData = bd.getString("reportData");
                        if(!PreCheck.isAnyBlank(reportData)){
                            Gson gson = new Gson();
                            Map<String, Object> infoMap =  gson.fromJson(reportData, Map.class);
                            if(infoMap!=null){
                                retMap.put("data", infoMap);
                            }
                        }
                    }
                }
                // Without a callable the message is dropped; nothing is queued for a later start.
                if(mCallable!=null){
                    String json = JsonUtil.getInstance().toJson(retMap);
                    // A blank serialization is replaced by an empty string before being logged and
                    // passed to the game.
                    String tmpJson =  (PreCheck.isAnyBlankOrNull(json)?"":json);
                    BaseUtil.logErrorMsg(ConstantUtil.TAG,tmpJson);
                    mCallable.call(tmpJson);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

}
