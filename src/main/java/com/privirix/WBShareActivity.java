/*
 * Receives the result of a Weibo share: WeiboDelegate.init creates one instance, and
 * WeiboDelegate.onActivityResult hands it to the SDK, which calls onComplete, onError or onCancel.
 * Each of these logs the outcome and shows a long toast on ToolUtil.currentActivity. Only success
 * also notifies the Lua side. onCreate finishes the activity at once if the delegate has no API
 * object yet.
 */
package com.privirix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.privirix.sdk.Toolkit.ToolUtil;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBShareActivity  extends Activity implements WbShareCallback{
	private final String TAG = "WBShareActivity" ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IWBAPI wbapi = WeiboDelegate.getShareAPI();
		if (wbapi == null)
		{
			finish();
			return;
		}
	}

	@Override
	public void onComplete() {
		try
		{
			Log.d(TAG, "Weibo share success");
			// The share type is sent as a decimal string, and it is whatever the most recent share
			// call stored, so overlapping shares all report the last type.
			ToolUtil.callGlobalLuaCallBack("onWeiboShareSucc", Integer.toString(WeiboDelegate.getShareType()));
			Toast.makeText(ToolUtil.currentActivity, "分享成功", Toast.LENGTH_LONG).show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onError(UiError uiError) {
		Log.d(TAG, "Weibo share failed");
		Toast.makeText(ToolUtil.currentActivity, "分享失败", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCancel() {
		Log.d(TAG, "Weibo share cancel");
		Toast.makeText(ToolUtil.currentActivity, "分享取消", Toast.LENGTH_LONG).show();
	}
}
