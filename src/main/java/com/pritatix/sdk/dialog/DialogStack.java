package com.pritatix.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The open login screens, one over the other. Only the top one is visible: push hides the current
 * top and shows the new one, pop dismisses the top and shows the one beneath it again.
 */
public class DialogStack {
    private static final String TAG = "DialogStack";

    private final Stack<Dialog> mStack = new Stack<>();

    public static DialogStack getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final DialogStack INSTANCE = new DialogStack();
    }

    public void push(Dialog dialog, Activity activity) {
        try {
            if (!mStack.isEmpty() && mStack.peek() != dialog) {
                mStack.peek().hide();
            }
            mStack.remove(dialog);
            mStack.push(dialog);
            Log.d(TAG, "push " + dialog.getClass().getSimpleName() + ", size " + mStack.size());
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pop(Activity activity) {
        try {
            if (mStack.isEmpty()) {
                return;
            }
            Dialog top = mStack.pop();
            Log.d(TAG, "pop " + top.getClass().getSimpleName() + ", size " + mStack.size());
            top.dismiss();
            if (!mStack.isEmpty()) {
                mStack.peek().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the dialog is on the stack (a screen that shows itself joins the stack at the bottom).
     */
    public boolean contains(Dialog dialog) {
        return mStack.contains(dialog);
    }

    /**
     * Dismisses every screen on the stack, used when a login has ended.
     */
    public void clear() {
        List<Dialog> dialogs = new ArrayList<>(mStack);
        mStack.clear();
        Log.d(TAG, "clear " + dialogs.size());
        for (Dialog dialog : dialogs) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
