package com.pritatix.sdk.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on to the wrapped listener, dropping the clicks that follow it within
 * INTERVAL_MILLIS, so that a double tap does not send a request twice.
 */
public class ClickProxy implements View.OnClickListener {
    private static final long INTERVAL_MILLIS = 500;

    private final View.OnClickListener mOrigin;
    private long mLastClickTime = -INTERVAL_MILLIS;

    public ClickProxy(View.OnClickListener origin) {
        mOrigin = origin;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - mLastClickTime < INTERVAL_MILLIS) {
            return;
        }
        mLastClickTime = now;
        if (mOrigin != null) {
            mOrigin.onClick(v);
        }
    }
}
