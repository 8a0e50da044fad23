/*
 * Lists usernames in the rows the superclass builds from the given layout and text view id, and
 * adds a delete action to each row. getView wires the row's lt_tv_delete view to delete, either at
 * once or after the positive button of an AlertDialog when setNeedConfirm(true) was called. delete
 * removes the name from the adapter's list first and then tells the optional OnDeleteListener, so
 * the listener runs after the row is gone.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pritatix.sdk.util.ResUtil;

import java.util.List;

/**
 * Rows of the username history popup: the username and a delete button. A delete asks first
 * when setNeedConfirm(true), then drops the row and tells the listener.
 */
public class HistoryListAdapter extends ArrayAdapter<String> {
    private static final String TAG = "HistoryListAdapter";

    private final Activity mActivity;
    private OnDeleteListener mDeleteListener;
    /**
     * False by default, so a tap deletes without asking.
     */
    private boolean mNeedConfirm = false;

    public interface OnDeleteListener {
        void delete(String username);
    }

    public HistoryListAdapter(Activity activity, int itemLayoutId, int textViewId, List<String> usernames) {
        super(activity, itemLayoutId, textViewId, usernames);
        mActivity = activity;
    }

    public void setDeleteListener(OnDeleteListener listener) {
        mDeleteListener = listener;
    }

    public void setNeedConfirm(boolean needConfirm) {
        mNeedConfirm = needConfirm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass reuses convertView and fills the text view with getItem(position).
        View view = super.getView(position, convertView, parent);
        final String username = getItem(position);
        // A row layout without lt_tv_delete gets no delete action.
        View deleteView = view.findViewById(ResUtil.getId(mActivity, "lt_tv_delete"));
        if (deleteView != null) {
            // The listener is set again on every bind, so a recycled row deletes the username it
            // shows now; that name is captured as a final local.
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNeedConfirm) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle("温馨提示")
                                .setMessage("确定删除账号 " + username + " 的登录记录吗？")
                                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        delete(username);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .create()
                                .show();
                    } else {
                        delete(username);
                    }
                }
            });
        }
        return view;
    }

    private void delete(String username) {
        Log.d(TAG, "delete " + username);
        // ArrayAdapter.remove drops the first equal entry and refreshes the list. If a name
        // appears twice, one tap removes only one row.
        remove(username);
        // The listener is optional. Without one, the row is still removed from the adapter.
        if (mDeleteListener != null) {
            mDeleteListener.delete(username);
        }
    }
}
