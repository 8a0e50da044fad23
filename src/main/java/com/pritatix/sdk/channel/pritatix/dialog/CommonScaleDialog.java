package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.SystemBaseDialog;

/**
 * Frame of the login screens: a title bar with an optional back button over a content area that
 * holds the screen's own layout. The content is inflated when the dialog is created, and the
 * listener then fills it in.
 */
public class CommonScaleDialog extends Dialog {
    private static final String TAG = "CommonScaleDialog";

    private final Activity mActivity;
    private String mSubLayoutName;
    private IOnCreateSubViewListener mOnCreateSubViewListener;
    private String mIDialogName = TAG;
    private String mLtTitle = "";
    /** 1 back button that closes this screen; 2 no back (first screen); 4 back to one-click login */
    private int mBackType = 2;
    /** 1 the account-login heading instead of the screen title */
    private int mTopTvType = 0;
    private TextView mTvTitle;
    private View mBackView;

    public interface IOnCreateSubViewListener {
        void setSubViewAction(View view, int orientation);
    }

    public CommonScaleDialog(Activity activity) {
        super(activity, SystemBaseDialog.getThemeResId(activity));
        mActivity = activity;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(ResUtil.getResId(mActivity, "layout", "lt_common_scale_dialog"), null);
        mTvTitle = root.findViewById(ResUtil.getId(mActivity, "lt_tv_scale_title"));
        mBackView = root.findViewById(ResUtil.getId(mActivity, "lt_tv_scale_back"));
        mBackView.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        }));
        refreshTitleBar();

        FrameLayout content = root.findViewById(ResUtil.getId(mActivity, "lt_fl_scale_content"));
        View subView = inflater.inflate(ResUtil.getResId(mActivity, "layout", mSubLayoutName), content, false);
        content.addView(subView);
        setContentView(root);
        Log.d(TAG, mIDialogName + " created with " + mSubLayoutName);
        if (mOnCreateSubViewListener != null) {
            mOnCreateSubViewListener.setSubViewAction(subView, mActivity.getResources().getConfiguration().orientation);
        }
    }

    /**
     * A screen shown on its own (the first login screen) joins the dialog stack at the bottom, so
     * the screens pushed over it hide it and the end of a login closes it with them.
     */
    @Override
    public void show() {
        if (!DialogStack.getInstance().contains(this)) {
            DialogStack.getInstance().push(this, mActivity);
            return;
        }
        super.show();
    }

    @Override
    public void onBackPressed() {
        if (mBackType == 1) {
            onBackClick();
        }
    }

    /**
     * The back button: closes this screen and shows the one beneath it.
     */
    protected void onBackClick() {
        DialogStack.getInstance().pop(mActivity);
    }

    /**
     * @param layoutName the screen's own layout, put into the content area
     * @param isSubPage  kept for the callers (the back button follows setBackType)
     * @param pageLevel  kept for the callers
     */
    public void setSubContentView(String layoutName, boolean isSubPage, int pageLevel) {
        mSubLayoutName = layoutName;
    }

    public void setOnCreateSubViewListener(IOnCreateSubViewListener listener) {
        mOnCreateSubViewListener = listener;
    }

    public void setIDialogName(String name) {
        mIDialogName = name;
    }

    public String getIDialogName() {
        return mIDialogName;
    }

    public void setLtTitle(String title) {
        mLtTitle = title;
        refreshTitleBar();
    }

    public void setBackType(int backType) {
        mBackType = backType;
        refreshTitleBar();
    }

    public void setTopTvType(int type) {
        mTopTvType = type;
        refreshTitleBar();
    }

    private void refreshTitleBar() {
        if (mTvTitle != null) {
            mTvTitle.setText(mTopTvType == 1 ? "星河账号登录" : mLtTitle);
        }
        if (mBackView != null) {
            mBackView.setVisibility(mBackType == 1 ? View.VISIBLE : View.GONE);
        }
    }
}
