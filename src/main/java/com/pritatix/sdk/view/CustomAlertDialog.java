package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A notice built like AlertDialog.Builder that keeps the dialog it created, so that a button
 * listener can dismiss it through the builder.
 */
public class CustomAlertDialog extends AlertDialog.Builder {
    private AlertDialog mDialog;

    public CustomAlertDialog(Activity activity) {
        super(activity);
    }

    @Override
    public AlertDialog create() {
        mDialog = super.create();
        return mDialog;
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
