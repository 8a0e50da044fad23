/*
 * Wraps Weibo sharing for the host app. init must run first, because it fills the static activity,
 * API object and callback that every other method reads; a share or install check before init
 * dereferences a null mWBAPI. Each share method records the share type on the calling thread. It
 * then builds a WeiboMultiMessage on a new thread and passes it to shareMessage. The host's
 * onActivityResult forwards the result intent so the SDK can report through the stored
 * WBShareActivity callback. The lifecycle hooks do nothing.
 */
package com.privirix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.sdk.Toolkit.RUtil;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

public class WeiboDelegate{

    private static Activity sActivity = null;

    private static final String TAG = "WeiboDelegate";
    /**
     * This is read once when the class loads; shareImage resolves local image names relative to
     * this directory.
     */
    private static final String WRITABLE_PATH = ToolUtil.getWritablePath();

    private static IWBAPI mWBAPI = null;
    private static WbShareCallback callBack = null;
    /**
     * No code here changes this, so every shareMessage call passes false as its last argument.
     */
    private static boolean IS_CLIENT_ONLY = false;
    /**
     * This is shared across calls and overwritten by each share method before its worker starts,
     * so a quick second share replaces the type a pending callback will report.
     */
    private static int sShareType ;

    public void init(Activity activity,Boolean debug){
        
        sActivity = activity;
        // The app key comes from manifest metadata named "WeiboAppKey" and is combined with the
        // fixed redirect URL and scope below.
        String weiboAppKey = ToolUtil.FindManifestData("WeiboAppKey");
        // 授权信息
        String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
        String SCOPE =
                "email,direct_messages_read,direct_messages_write,"
                        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "follow_app_official_microblog,"
                        + "invitation_write";
        /**
         * 创建微博开放接口入口类对象
         *
         * @param context    应用程序上下文环境
         * @param appKey     应用申请的appkey
         * @param redirecUrl 应用回调页
         * @param scope      应用申请的高级权限
         */
        AuthInfo authInfo = new AuthInfo(sActivity, weiboAppKey, REDIRECT_URL, SCOPE);
        mWBAPI = WBAPIFactory.createWBAPI(sActivity);
        // 把 appKey 设置进去
        mWBAPI.registerApp(sActivity, authInfo, new SdkListener() {
            @Override
            public void onInitSuccess(){
                Log.d(TAG, "WBAPIFactory registerApp success");
            }

            @Override
            public void onInitFailure(Exception e){
                Log.d(TAG, "WBAPIFactory registerApp fail");
                e.printStackTrace();
            }
        });
        // This instance is the receiver that onActivityResult passes to doResultIntent.
        callBack = new WBShareActivity();
        Log.d(TAG, "Register weibo app init");
    }

    public static boolean isWeiboAppInstalled(){
    	// Throws NullPointerException if init has not run, since mWBAPI starts null.
    	return mWBAPI.isWBAppInstalled();
    }

    public static IWBAPI getShareAPI(){
    	return mWBAPI;
    }

    public static int getShareType(){
    	return sShareType;
    }

    public static void shareText(final String text,int shareType){
    	sShareType = shareType;
        Runnable r = new Runnable()
        {
            @Override
            public void run(){
                TextObject textObj = new TextObject();
                textObj.text = text;
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        		weiboMessage.textObject = textObj;
        		mWBAPI.shareMessage(sActivity, weiboMessage, IS_CLIENT_ONLY);
            }
        };
        // Each call starts its own thread, and nothing orders concurrent shares.
        new Thread(r).start();
    }

    public static void shareImage(final String text, final String image, final String imageUrl ,int shareType){
    	Log.d(TAG, "shareImage:image = " + image + ", imageUrl = " + imageUrl);
    	sShareType = shareType;
    	Runnable r = new Runnable()
        {
            @Override
            public void run(){
            	Bitmap bitmap = null;
            	TextObject textObj = new TextObject();
                textObj.text = text;
                // A local file name wins over a URL. For example, with image "a.png" and a URL
                // both given, only WRITABLE_PATH + "/a.png" is decoded.
                if (!TextUtils.isEmpty(image)){
                	String imagePath = WRITABLE_PATH + "/" + image;
                	Log.d(TAG, "image path is " + imagePath);
            		bitmap = BitmapFactory.decodeFile(imagePath);
            	} else if(!TextUtils.isEmpty(imageUrl)){
                	Log.d(TAG, "image url is " + imageUrl);
            		try {
            			// The download blocks this worker thread. Any exception is logged and
            			// posted, and it leaves bitmap null.
            			InputStream is = new URL(imageUrl).openStream();
            			if (is != null) {
                        	bitmap = BitmapFactory.decodeStream(is);
                        	is.close();
                        }
                    }catch (Exception e) {
                    	ToolUtil.postErrorLog(TAG, "shareImage Exception:"+ e.getMessage()+", imageUrl: "+imageUrl);
                        e.printStackTrace();
                    }
            	}

            	// Lua is told the download phase ended before the bitmap is checked, so it hears
            	// this on failure too.
            	ToolUtil.callGlobalLuaCallBack("onShareImageDownloaded", "");

            	// If both sources are empty or decoding yields null, the user sees the
            	// load_image_failed string and nothing is shared.
            	if (bitmap == null){
            		Log.w(TAG, "load image failed");
            		ToolUtil.showMessage(RUtil.getResIdentifier(sActivity, "load_image_failed", "string"));
            		ToolUtil.postErrorLog(TAG, "shareImage: load image failed. imageUrl = " + imageUrl);
            	} else {
                	ImageObject imageObj = new ImageObject();
                	imageObj.setImageData(bitmap);
                    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                    weiboMessage.textObject = textObj;
                    weiboMessage.imageObject = imageObj;
            		mWBAPI.shareMessage(sActivity, weiboMessage, IS_CLIENT_ONLY);
            	}
            }
        };
        new Thread(r).start();
    }

    public static void shareLinkURL(final String title, final String desc, final String pageUrl ,int shareType){
    	sShareType = shareType;
    	Runnable r = new Runnable()
        {
            @Override
            public void run(){
            	WebpageObject mediaObject = new WebpageObject();
            	// Each share gets a fresh random identifier.
            	mediaObject.identify = UUID.randomUUID().toString();
            	mediaObject.title = title;
            	mediaObject.description = desc;
            	mediaObject.actionUrl = pageUrl;
            	mediaObject.defaultText = "";
		    	Context context = sActivity.getApplicationContext();
            	// The thumbnail is the app's "icon" drawable, compressed as JPEG at quality 85. If
            	// decoding or compressing throws, the catch leaves thumbData unset and the message
            	// is still shared.
            	Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),  RUtil.getDrawable(context, "icon"));
                ByteArrayOutputStream baos = null;
                try {
                	baos = new ByteArrayOutputStream();
                	bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    mediaObject.thumbData = baos.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
					try {
						if (baos != null) {
							baos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                WeiboMultiMessage weiboMsg = new WeiboMultiMessage();
                weiboMsg.mediaObject = mediaObject;

                mWBAPI.shareMessage(sActivity, weiboMsg, IS_CLIENT_ONLY);
            }
        };
        new Thread(r).start();
    }


	public void onActivityResult(Integer requestCode, Integer resultCode, Intent data){
		// Only the intent is used, not the codes, so any result reaching this method is offered to
		// the SDK with the stored callback.
		mWBAPI.doResultIntent(data, callBack);
	}

	/**
	 * These lifecycle hooks are empty.
	 */
	public void onStop() {
	}

	public void onDestroy()
	{
	}

	public void onPause() {
	}

	public void onResume() {
	}


	public void onStart() {
	}
}
