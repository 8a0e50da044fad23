/*
 * Entry activity of the app: it sets ToolUtil.currentActivity, then builds and initializes the
 * channel, WeChat, Weibo and Getui delegates, and passes each lifecycle callback on to them in a
 * fixed order. The delegate fields are assigned only in onCreate, so every later callback depends
 * on onCreate having run first. onNewIntent reaches only the channel delegate. Activity results
 * skip the WeChat delegate. Permission results skip the Weibo delegate and give the WeChat
 * delegate a boxed copy of the grant array.
 */
package com.privirix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ChannelDelegate;
import com.WechatDelegate;
import com.privirix.getui.GetuiDelegate;
import com.privirix.sdk.Toolkit.ToolUtil;

/**
 * The start: sets ToolUtil.currentActivity before the delegates load (their static initialisers
 * read ToolUtil.getWritablePath()), inits the four delegates and forwards its lifecycle calls.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    private ChannelDelegate mChannelDelegate;
    private WechatDelegate mWechatDelegate;
    private WeiboDelegate mWeiboDelegate;
    private GetuiDelegate mGetuiDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any delegate is constructed: while currentActivity is null,
        // getWritablePath returns the JVM temp folder instead of the app's files folder.
        ToolUtil.currentActivity = this;

        mChannelDelegate = new ChannelDelegate();
        mWechatDelegate = new WechatDelegate();
        mWeiboDelegate = new WeiboDelegate();
        mGetuiDelegate = new GetuiDelegate();

        mChannelDelegate.init();
        mWechatDelegate.init(this, false);
        WechatDelegate.initSdk();
        mWeiboDelegate.init(this, false);
        mGetuiDelegate.init(this, false);
        Log.d(TAG, "delegates inited");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle method calls super first, then the delegates in the same order: channel,
        // WeChat, Weibo, Getui.
        mChannelDelegate.onStart();
        mWechatDelegate.onStart();
        mWeiboDelegate.onStart();
        mGetuiDelegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mChannelDelegate.onResume();
        mWechatDelegate.onResume();
        mWeiboDelegate.onResume();
        mGetuiDelegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mChannelDelegate.onPause();
        mWechatDelegate.onPause();
        mWeiboDelegate.onPause();
        mGetuiDelegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mChannelDelegate.onStop();
        mWechatDelegate.onStop();
        mWeiboDelegate.onStop();
        mGetuiDelegate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mChannelDelegate.onDestroy();
        mWechatDelegate.onDestroy();
        mWeiboDelegate.onDestroy();
        mGetuiDelegate.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mChannelDelegate.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The WeChat delegate gets no activity results here; WeChat's answers are delivered to
        // WXEntryActivity.
        mChannelDelegate.onActivityResult(requestCode, resultCode, data);
        mWeiboDelegate.onActivityResult(requestCode, resultCode, data);
        mGetuiDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mChannelDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // WechatDelegate takes boxed results (Integer[]).
        Integer[] boxedResults = new Integer[grantResults.length];
        // This is a one-to-one copy, e.g. {0, -1} becomes Integer[]{0, -1}; an empty grant array
        // gives an empty copy and the loop does not run.
        for (int i = 0; i < grantResults.length; i++) {
            boxedResults[i] = grantResults[i];
        }
        mWechatDelegate.onRequestPermissionsResult(requestCode, permissions, boxedResults);
        // Getui receives the original int array; the Weibo delegate is not told of permission
        // results at all.
        mGetuiDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
