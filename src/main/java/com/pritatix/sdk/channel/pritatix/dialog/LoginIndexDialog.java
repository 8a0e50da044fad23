/*
 * Shows the first login screen, where the user types a phone number or account name and picks SMS
 * login, account-and-password login or Tap login. The constructor registers a callback that runs
 * once the layout is built. That callback runs initView, which finds the views and decides whether
 * the Tap row shows, and then initAction, which attaches the click handlers. The SMS and Tap paths
 * need the agreement flag first, and ask for it through the privacy dialog if it is unset. The SMS
 * path then calls doNextStep, whose server status picks the next dialog, and a lazily built popup
 * lists saved usernames that fill the input when picked.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.joybox.sdk.http.util.LogUtils;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.business.oneclicklogin.OneClickLoginHelper;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.constant.ResId;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.PhoneCodeLoginPresenter;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.channel.pritatix.view.HistoryListAdapter;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginIndexDialog extends CommonScaleDialog {


    private EditText mPhoneNumEdit;
    private Activity mContext;
    /**
     * History dropdown, built on first open by createUserPop. Null means the next open rebuilds
     * it, which is why doNextStep and dismiss clear it.
     */
    private PopupWindow mPopupWindow;
    private Button nextStep;
    private LinearLayout accountLogin;
    private ImageView mIvIcon;
    /**
     * Whether the agreement box is ticked. initView resets it to false, the agreement callback
     * keeps it in step with the box, and it is set to true after the privacy dialog is accepted.
     * Both the SMS and the Tap handlers read it before going on.
     */
    private Boolean mIsAgreement = false;
    private LinearLayout tapLogin;
    private View blankBetweenLtAndTap;
    private ImageView accountLoginIv;
    private TextView accountLoginTv;

    public LoginIndexDialog(Activity activity) {
        super(activity);
        mContext = activity;
        if (OneClickLoginHelper.isSupportOneClickLogin) {
            setBackType(4);
        } else {
            setBackType(2);
        }
        setTopTvType(1);
        setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                initView(view);
                initAction();
            }
        });
        setSubContentView("lt_login_index_dialog", false, 0);
        setIDialogName("LoginIndexDialog");
    }

    private void initView(View view) {
        try {
            final View areaPhoneItem = view.findViewById(ResUtil.getId(mContext, "item_area_phone_num"));
            // getPhoneItem returns the built views keyed by name. The listener passed here reports
            // the click and toggles the history popup, anchored on the whole phone row.
            Map<String, View> phoneItem = CommonViewUtil.getPhoneItem(mContext, areaPhoneItem, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShushuLogHelper.getInstance().clickReport(mContext, "显示历史账号");
                    showUserPop(areaPhoneItem);
                }
            });
            mPhoneNumEdit = (EditText) phoneItem.get("phoneNumEdit");
            CommonViewUtil.setEditTextInputSpace(mPhoneNumEdit);
            mIvIcon = (ImageView) phoneItem.get("ivIcon");


            nextStep = view.findViewById(ResUtil.getResId(mContext, "id", "lt_next_step"));
            accountLogin = view.findViewById(ResUtil.getResId(mContext, "id", "lt_account_login"));
            tapLogin = view.findViewById(ResUtil.getResId(mContext, "id", "lt_tap_login"));
            blankBetweenLtAndTap = view.findViewById(ResUtil.getResId(mContext, "id", "lt_v_blank_between_lt_and_tap"));

            // Each layout build starts unticked, and the callback keeps the flag matching the
            // checkbox that the helper draws.
            mIsAgreement = false;
            CommonViewUtil.setAgreement(mContext, view, "LoginIndexDialog", mIsAgreement, new Callable<Boolean>() {
                @Override
                public void call(Boolean isAgree) {
                    mIsAgreement = isAgree;
                }
            });

            Boolean isTapSDKInit = false;

            // Tap login is shown when the plug is supported, unless its config explicitly turns it off
            if (PlugManager.getInstance().isPlugSupport("TapCollections")) {
                Map<String, Object> plugConfig = SdkConfigManager.getInstance().getPlugConfig("tapCollections");
                if (plugConfig != null) {
                    // String.valueOf turns a missing key into "null", so only a value whose string
                    // form is exactly "0" hides the row. A value of 0 or "0" hides it, while a
                    // missing key or 1 shows it.
                    String tapLoginIsOpen = String.valueOf(plugConfig.get("tapLoginIsOpen"));
                    if (tapLoginIsOpen.equals("0")) {
                        isTapSDKInit = false;
                    } else {
                        isTapSDKInit = true;

                    }
                } else {
                    isTapSDKInit = true;
                }
            }
            accountLoginIv = view.findViewById(ResUtil.getResId(mContext, "id", "lt_account_login_iv"));
            accountLoginTv = view.findViewById(ResUtil.getResId(mContext, "id", "lt_account_login_tv"));

            // When the Tap row shows, the account-login entry switches to its alternate icon and
            // black text. Otherwise it uses the default user icon and the enabled text colour, and
            // both are resolved with dark-mode variants.
            if (isTapSDKInit) {
                if (tapLogin != null) {
                    tapLogin.setVisibility(View.VISIBLE);
                }
                if (blankBetweenLtAndTap != null) {
                    blankBetweenLtAndTap.setVisibility(View.VISIBLE);
                }
                accountLoginIv.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable", "lt_pritatix_account_login_btn_icon"));
                accountLoginTv.setTextColor(mContext.getResources().getColor(ResUtil.getResIdSupportDark(mContext, "color", "lt_common_text_black")));
            } else {
                if (tapLogin != null) {
                    tapLogin.setVisibility(View.GONE);
                }
                if (blankBetweenLtAndTap != null) {
                    blankBetweenLtAndTap.setVisibility(View.GONE);
                }
                accountLoginIv.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable", "lt_ic_diy_user"));
                accountLoginTv.setTextColor(mContext.getResources().getColor(ResUtil.getResIdSupportDark(mContext, "color", "lt_common_text_enable")));
            }


        } catch (Exception e) {
            // Any failure is printed and the rest of the setup is skipped, so later fields stay
            // unset.
            e.printStackTrace();
        }
    }


    private void initAction() {
        if (accountLogin != null) {
            accountLogin.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShushuLogHelper.getInstance().clickReport(mContext, "使用雷霆账密登录");
                    // Opens the password login dialog prefilled with the trimmed input. Unlike the
                    // other two paths, this one does not check the agreement flag.
                    DialogStack.getInstance().push(new LoginDialog(mContext, mPhoneNumEdit.getText().toString().trim()), mContext);
                }
            }));
        }
        if (tapLogin != null) {
            tapLogin.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShushuLogHelper.getInstance().clickReport(mContext, "TapTap登录按钮点击");
                    // Without agreement, the privacy dialog is shown. Its accept callback ticks
                    // the on-screen box, sets the flag and only then starts Tap login.
                    if (!mIsAgreement) {
                        SdkConfigManager.getInstance().showAgreePrivacyDialog(mContext, new Callable() {
                            @Override
                            public void call(Object param) {
                                CommonViewUtil.setAgreementBtn(mContext, "LoginIndexDialog", true);
                                mIsAgreement = true;
                                PritatixUserManager.getInstance().loginByTap();
                            }
                        });
                    } else {
                        PritatixUserManager.getInstance().loginByTap();
                    }
                }
            }));
        }
        if (nextStep != null) {
            nextStep.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShushuLogHelper.getInstance().clickReport(mContext, "短信登录");
                    final String account = mPhoneNumEdit.getText().toString().trim();
                    LogUtils.d("Account: " + account);
                    // Blank or null input stops here with a toast, before any agreement check or
                    // request.
                    if (PreCheck.isAnyBlankOrNull(account)) {
                        ToastUtils.show("请输入正确的手机号码或雷霆账号");
                        return;
                    } else {
                        // Same agreement gate as the Tap path. account is final so that the
                        // deferred callback can use it.
                        if (!mIsAgreement) {
                            SdkConfigManager.getInstance().showAgreePrivacyDialog(mContext, new Callable() {
                                @Override
                                public void call(Object param) {
                                    CommonViewUtil.setAgreementBtn(mContext, "LoginIndexDialog", true);
                                    mIsAgreement = true;
                                    doNextStep(account);
                                }
                            });
                        } else {
                            doNextStep(account);
                        }

                    }

                }
            }));
        }
    }

    /**
     * Asks the server to send a code for the account with type LOGIN_MT, then picks the next
     * screen from the integer status in the reply. A null reply shows a format toast. A
     * non-numeric status, or a missing data object in the status-0 branch, throws and ends in the
     * catch's generic toast.
     */
    public void doNextStep(final String account) {
        Map<String, Object> map = new HashMap<>();
        map.put("username", account);
        map.put("type", "LOGIN_MT");
        CommonHttpService.getInstance().sendBindPhoneMtCode(mContext, map, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean param) {
                try {
                    if (param == null) {
                        ToastUtils.show(ResUtil.getString(mContext, "lt_data_format_msg"));
                        return;
                    }
                    int authCode = Integer.parseInt(param.getStatus());
                    // Status 0: the reply's data names the phone that got the code. The code-entry
                    // presenter opens for that phone, and the account is saved to the username
                    // history.
                    if (authCode == 0) {
                        MtCodeBean mtCodeBean = JsonUtil.getInstance().fromJson(param.getData(), MtCodeBean.class);
                        new PhoneCodeLoginPresenter(mContext, account, mtCodeBean.getSendPhone(), 30000L).show();
                        PritatixUserManager.getInstance().saveLoginUsername(mContext, account);
                        // createUserPop reads the history list only once, so the popup is dropped
                        // here. It is rebuilt with the newly saved name on the next open.
                        mPopupWindow = null;
                        ShushuLogHelper.getInstance().viewReport(mContext, "短信下行登录-输入验证码", "");
                    } else if (CommonHttpService.STATUS_LOGIN_MT == authCode) {
                        Gson gson = new Gson();
                        MtCodeBean mtCodeBean = gson.fromJson(param.getData(), MtCodeBean.class);
                        if (mtCodeBean == null) {
                            ToastUtils.show(ResUtil.getString(mContext, "lt_data_format_msg"));
                            return;
                        }
                        VerifySmsDialog verifySmsDialog = new VerifySmsDialog(mContext, mtCodeBean, account);
                        DialogStack.getInstance().push(verifySmsDialog, mContext);
                        ShushuLogHelper.getInstance().viewReport(mContext, "短信上行登录", "");
                    } else if (CommonHttpService.STATUS_GO_LOGIN_PAGE_10005 == authCode) {
                        ShushuLogHelper.getInstance().viewReport(mContext, "账号名与绑定手机不一致提示", "");

                        final CustomAlertDialog builder = new CustomAlertDialog(mContext);
                        builder.setTitle("温馨提示");
                        builder.setCancelable(false);
                        builder.setMessage(param.getMessage());
                        builder.setNegativeButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ShushuLogHelper.getInstance().clickReport(mContext, "确定");
                                        builder.dismiss();

                                        DialogStack.getInstance().push(new LoginDialog(mContext, account), mContext);
                                    }
                                });
                        builder.create().show();
                    } else {
                        // Any other status shows the server message and records the failure in
                        // both login-failure logs.
                        ToastUtils.show(param.getMessage());
                        ShushuLogHelper.getInstance().ssLoginResultLog(mContext, false, "SmsMtLogin", "验证码发送失败：" + param.getMessage());
                        SdkConfigManager.getInstance().loginErrorLog(mContext, param.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("发送失败，请稍后重试(-2010)");
                }
            }
        });
    }

    /**
     * Toggles the history popup. The first call builds and shows it; later calls dismiss it if it
     * is showing, or show it again at the same offset if not.
     */
    private synchronized void showUserPop(View inputLayout) {
        if (mPopupWindow == null) {
            createUserPop(inputLayout);
            return;
        }

        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow.setFocusable(false);
        } else {
            mPopupWindow.showAsDropDown(inputLayout, mXoff, 0);
        }
    }

    /**
     * Horizontal offset and width of the popup, set in createUserPop from the icon and input
     * widths. Both stay 0 until then.
     */
    private int mXoff = 0;
    private int mPopWidth = 0;

    private void createUserPop(View inputLayout) {
        try {
            // Example: a 600 px row with an 80 px icon gives an offset of 80 and a width of 520,
            // so the popup lines up with the text field beside the icon. Without an icon it spans
            // the whole row from offset 0. Both widths read 0 if the row has not been laid out
            // yet.
            mPopWidth = inputLayout.getWidth();
            if (mIvIcon != null) {
                mXoff = mIvIcon.getWidth();
                mPopWidth = inputLayout.getWidth() - mIvIcon.getWidth();
            }
            // The list is read once. The delete listener removes names from the stored history,
            // and item clicks index into this same list.
            final List<String> list = PritatixUserManager.getInstance().getUsernameHistoryList(mContext);
            int popUserId = ResUtil.getResId(mContext, "layout", "lt_pop_user");
            int popUserAccountItemId = ResUtil.getResId(mContext, "layout", "lt_pop_user_item");
            int tvUsernameId = ResUtil.getResId(mContext, "id", ResId.id.lt_tv_username);
            int lvUserId = ResUtil.getResId(mContext, "id", ResId.id.lt_lv_user);

            Boolean isDarkMode = SdkConfigManager.getInstance().isDarkMode();
            ContextThemeWrapper contextThemeWrapper = null;
            // Inflating through a theme wrapper makes the popup rows follow the SDK's dark-mode
            // setting rather than the activity theme.
            if (isDarkMode) {
                contextThemeWrapper = new ContextThemeWrapper(mContext, ResUtil.getResId(mContext, "style", "LtDialogNight"));
            } else {
                contextThemeWrapper = new ContextThemeWrapper(mContext, ResUtil.getResId(mContext, "style", "LtDialogNormal"));
            }
            LayoutInflater layoutInflater = LayoutInflater.from(contextThemeWrapper);

            View inputView = layoutInflater.inflate(popUserId, null);
            ListView listView = inputView.findViewById(lvUserId);

            HistoryListAdapter adapter = new HistoryListAdapter(mContext, popUserAccountItemId, tvUsernameId, list);
            adapter.setDeleteListener(new HistoryListAdapter.OnDeleteListener() {
                @Override
                public void delete(String username) {
                    PritatixUserManager.getInstance().deleteUsername(mContext, username);
                }
            });
            adapter.setNeedConfirm(true);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // A bad position is printed and ignored, and the popup is dismissed either
                        // way.
                        String username = list.get(position);
                        mPhoneNumEdit.setText(username);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mPopupWindow.dismiss();
                }
            });

            // The height is three times the row height less 3 dp. For example, a 120 px row at
            // density 3, where 3 dp is about 9 px, gives (120 − 9) × 3 = 333 px.
            int popHeight = (inputLayout.getHeight() - PhoneUtil.dp2px(mContext, 3.0F)) * 3;
            // The final true makes the popup focusable, so it takes key and touch input while it
            // is open.
            mPopupWindow = new PopupWindow(inputView, mPopWidth, popHeight, true);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mPopupWindow.showAsDropDown(inputLayout, mXoff, 0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the reference means any later open builds a fresh popup instead of reusing one
        // tied to the dismissed dialog.
        mPopupWindow = null;
    }

    @Override
    public void hide() {
        super.hide();
    }
}
