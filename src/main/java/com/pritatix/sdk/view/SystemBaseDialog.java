package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.ResUtil;

/**
 * A dialog whose content is a layout named by the builder. When the dialog is created, the
 * listener gets the inflated view to fill in.
 */
public class SystemBaseDialog extends Dialog {
    private static final String TAG = "SystemBaseDialog";

    private final Builder mBuilder;

    private SystemBaseDialog(Builder builder) {
        super(builder.mActivity, getThemeResId(builder.mActivity));
        mBuilder = builder;
        setCancelable(builder.mCanceled);
        setCanceledOnTouchOutside(builder.mCanceled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(ResUtil.getResId(mBuilder.mActivity, "layout", mBuilder.mLayoutName), null);
        if (mBuilder.mNeedPadding) {
            int padding = PhoneUtil.dp2px(mBuilder.mActivity, 12.0F);
            view.setPadding(padding, padding, padding, padding);
        }
        setContentView(view);
        Log.d(TAG, "onCreate " + mBuilder.mLayoutName);
        if (mBuilder.mListener != null) {
            // No notch handling here: the content has no cut-out to keep clear of.
            mBuilder.mListener.setViewAction(view, 0, 0);
        }
    }

    /**
     * The SDK's dialog theme: LtDialogNight in dark mode, LtDialogNormal otherwise.
     */
    public static int getThemeResId(Activity activity) {
        return ResUtil.getResId(activity, "style",
                Boolean.TRUE.equals(SdkConfigManager.getInstance().isDarkMode()) ? "LtDialogNight" : "LtDialogNormal");
    }

    public interface IOnCreateViewListener {
        void setViewAction(View v, int confHeight, int notchHeight);
    }

    public static class Builder {
        private final Activity mActivity;
        private String mLayoutName;
        private boolean mNeedPadding = true;
        private boolean mCanceled = false;
        private IOnCreateViewListener mListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        /**
         * @param layoutName the content layout
         * @param isFullScreen kept for the callers; the caller sizes the window after show
         */
        public Builder setContentView(String layoutName, boolean isFullScreen) {
            mLayoutName = layoutName;
            return this;
        }

        public Builder setNeedPadding(boolean needPadding) {
            mNeedPadding = needPadding;
            return this;
        }

        public Builder setOnCreateViewListener(IOnCreateViewListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setCanceled(boolean canceled) {
            mCanceled = canceled;
            return this;
        }

        public SystemBaseDialog build() {
            return new SystemBaseDialog(this);
        }
    }
}
