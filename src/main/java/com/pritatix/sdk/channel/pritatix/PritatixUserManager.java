package com.pritatix.sdk.channel.pritatix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.plug.TapCollections;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The session: the logged-in user, the history of usernames that logged in on this device, and
 * the hand-over of every login result to the game.
 */
public class PritatixUserManager {
    private static final String TAG = "PritatixUserManager";
    private static final String HISTORY_FILE = "pritatix_login_history";
    private static final String HISTORY_KEY = "usernames";
    /** Status of a banned account */
    private static final int STATUS_ACCOUNT_BAN = 10003;

    private UserBean mLoginUser;

    public static PritatixUserManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final PritatixUserManager INSTANCE = new PritatixUserManager();
    }

    public void setLoginUser(UserBean userBean) {
        mLoginUser = userBean;
    }

    /**
     * @return the logged-in user, null when logged out
     */
    public UserBean getLoginUser() {
        return mLoginUser;
    }

    public void logout() {
        Log.d(TAG, "logout " + (mLoginUser == null ? "" : mLoginUser.getUsername()));
        mLoginUser = null;
    }

    public void loginByTap() {
        TapCollections.login(PritatixSDK.getInstance().getActivity());
    }

    /**
     * Hands a login answer to the game. Status "0": the user becomes the logged-in user and joins
     * the username history, and the game gets status, message and the user's session. Any other
     * status: the game gets the failure as given. Either way the login screens close.
     */
    public void handleLoginResult(Activity activity, BaseBean baseBean, UserBean userBean) {
        try {
            String status = baseBean == null ? "-1" : baseBean.getStatus();
            JSONObject result = new JSONObject();
            result.put("status", status);
            if ("0".equals(status) && userBean != null) {
                setLoginUser(userBean);
                saveLoginUsername(activity, userBean.getUsername());
                JSONObject data = new JSONObject();
                data.put("username", userBean.getUsername());
                data.put("sid", userBean.getSid());
                data.put("token", userBean.getToken());
                data.put("loginMode", userBean.getLoginMode());
                result.put("message", PreCheck.isAnyBlankOrNull(baseBean.getMessage()) ? "登录成功" : baseBean.getMessage());
                result.put("data", data);
            } else {
                result.put("message", baseBean == null || baseBean.getMessage() == null ? "登录失败" : baseBean.getMessage());
                result.put("data", baseBean == null || baseBean.getData() == null ? "" : baseBean.getData());
            }
            Log.d(TAG, "handleLoginResult " + result);
            DialogStack.getInstance().clear();
            IPritaTixCallback callback = PritatixSDK.getInstance().getCallback();
            if (callback != null) {
                callback.loginCallBack(result.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A login answer of the account screens (code, upstream SMS, password): "0" logs in, 10003
     * goes to the ban notice, anything else is shown to the user and the screen stays.
     */
    public void handleLoginResponse(Activity activity, BaseBean baseBean, String loginMode) {
        try {
            if (baseBean == null) {
                ToastUtils.show(ResUtil.getString(activity, "lt_data_format_msg"));
                return;
            }
            int status = Integer.parseInt(baseBean.getStatus());
            if (status == 0) {
                UserBean userBean = JsonUtil.getInstance().fromJson(baseBean.getData(), UserBean.class);
                if (userBean == null) {
                    ToastUtils.show(ResUtil.getString(activity, "lt_data_format_msg"));
                    return;
                }
                if (PreCheck.isAnyBlankOrNull(userBean.getLoginMode())) {
                    userBean.setLoginMode(loginMode);
                }
                if (PreCheck.isAnyBlankOrNull(userBean.getLoginReportAction())) {
                    userBean.setLoginReportAction(loginMode);
                }
                handleLoginResult(activity, baseBean, userBean);
            } else if (status == STATUS_ACCOUNT_BAN) {
                String message = baseBean.getMessage();
                if (PreCheck.isAnyBlankOrNull(message)) {
                    message = ResUtil.getString(activity, "lt_10003");
                }
                dealAccountBan(activity, status, message, loginMode, loginMode);
            } else {
                ToastUtils.show(baseBean.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("登录失败，请稍后重试(-2011)");
        }
    }

    /**
     * A banned account: the notice tells the user why, and the game hears the failed login.
     *
     * @param loginMode         kept for the callers (a failed login hands the game no user)
     * @param loginReportAction kept for the callers
     */
    public void dealAccountBan(Activity activity, int status, String message, String loginMode, String loginReportAction) {
        Log.d(TAG, "dealAccountBan " + status + " " + message);
        try {
            final CustomAlertDialog builder = new CustomAlertDialog(activity);
            builder.setTitle("温馨提示");
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    builder.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BaseBean baseBean = new BaseBean();
        baseBean.setStatus(String.valueOf(status));
        baseBean.setMessage(message);
        baseBean.setData("");
        handleLoginResult(activity, baseBean, null);
    }

    /**
     * Puts the username first in the history (each name once).
     */
    public void saveLoginUsername(Activity activity, String username) {
        if (PreCheck.isAnyBlankOrNull(username)) {
            return;
        }
        List<String> list = getUsernameHistoryList(activity);
        list.remove(username);
        list.add(0, username);
        saveHistory(activity, list);
    }

    /**
     * @return the usernames that logged in on this device, the latest first
     */
    public List<String> getUsernameHistoryList(Activity activity) {
        List<String> list = new ArrayList<>();
        try {
            String text = preferences(activity).getString(HISTORY_KEY, "[]");
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public void deleteUsername(Activity activity, String username) {
        List<String> list = getUsernameHistoryList(activity);
        list.remove(username);
        saveHistory(activity, list);
    }

    private void saveHistory(Activity activity, List<String> list) {
        preferences(activity).edit().putString(HISTORY_KEY, new JSONArray(list).toString()).apply();
    }

    private SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences(HISTORY_FILE, Context.MODE_PRIVATE);
    }
}
