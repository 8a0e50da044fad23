/*
 * Shows the logged-in user's account center as a full-screen dialog and wires each of its rows to
 * an action such as switching account, binding a phone, changing the password, opening policies,
 * scanning a QR code or contacting support. The constructor parses the JSON parameter into the
 * switch-account and password modes, reads the logged-in user and builds a SystemBaseDialog whose
 * create-view callback runs initView. initView binds the shared view fields, shifts the layout
 * around a display notch and branches on the login mode: "AuthLogin" hides most rows, and any
 * other mode runs initViewNormal, which fills each row from user state and plug configs and then
 * calls initActionNormal to attach the click handlers. It ends by asking a tool plug for the
 * unread message count to toggle the help red dot. Callers construct the object, then call show();
 * dismiss() closes it.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.manager.LtAuthLoginManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.BindPhonePresenter;
import com.pritatix.sdk.channel.pritatix.presenter.PasswordPresenter;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.StringUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.PrivacyPolicyDialog;
import com.pritatix.sdk.view.SystemBaseDialog;

import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 个人中心
 */
public class AccountCenterDialog {
    /**
     * Activity used for resource lookups, for starting intents and for runOnUiThread when async
     * callbacks change views.
     */
    private Activity mContext;
    private SystemBaseDialog mDialog;
    private SystemBaseDialog.Builder mBuilder;
    private TextView mTvUsername;
    private TextView mTvVersion;
    private TextView mTvBindPhone;
    private LinearLayout mContactHelpItem;
    private LinearLayout mAlterPwdItem;
    private LinearLayout mBindPhoneItem;
    private LinearLayout mUserAgreement;
    private LinearLayout mPrivacyPolicy;
    private LinearLayout mPrivacyCollection;
    private LinearLayout mThirdPartyCollection;
    private ImageView mHelpRedPoint;
    /**
     * Copied from the user at construction; "AuthLogin" selects the reduced layout in initView and
     * a different view report in show().
     */
    private String mLoginMode;
    /**
     * Logged-in user read once in the constructor and shared by every row setup and click handler
     * below.
     */
    private UserBean mUserBean;
    private LinearLayout mBindIdCard;
    private LinearLayout mAuthLogin;
    private LinearLayout mDestroyAccount;
    private LinearLayout mQrScanItem;
    /**
     * Only the exact value "1" makes the switch button call the one-argument switchAccount;
     * parseParam may replace this default.
     */
    private String mSwitchAccountType = "1"; //0 免切换登录 1 手动登录
    /**
     * Passed unchanged to PasswordPresenter.showModifyPwd when the user already has a password.
     */
    private String mModifyPwdType = "1"; //0有旧密码 1没有旧密码
    private LinearLayout mLoginDeviceManage;
    private LinearLayout mWelfareItem;
    private Button mSwitchAccountBtn;
    /**
     * parseParam runs first so the two mode fields are set before any click can read them. If any
     * step throws, including getLoginMode on a null user, the exception is printed and mDialog
     * stays null, so show() and dismiss() skip the dialog.
     */
    public AccountCenterDialog(String param, Activity activity) {
        try {

            this.mContext = activity;
            parseParam(param);
            mUserBean = PritatixUserManager.getInstance().getLoginUser();
            mLoginMode = mUserBean.getLoginMode();
            // The create-view callback hands over the inflated root plus confHeight and
            // notchHeight, which initView uses for the notch layout.
            mBuilder = new SystemBaseDialog.Builder(mContext)
                    .setContentView("lt_new_account_center_dialog",false)
                    .setNeedPadding(false)
                    .setOnCreateViewListener(new SystemBaseDialog.IOnCreateViewListener() {
                        @Override
                        public void setViewAction(View v, int confHeight,int notchHeight) {
                            initView(v,confHeight,notchHeight);
                        }
                    });
            mBuilder.setCanceled(true);
            mDialog = mBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All ids are resolved by name at runtime through ResUtil. The whole body sits in one try, so
     * the first failure, such as a missing view, stops the remaining setup and leaves the later
     * rows unconfigured and unwired.
     */
    private void initView(View v,int confHeight,int notchHeight) {
        try {
            ImageView btnClose = v.findViewById(ResUtil.getResId(mContext,"id","lt_iv_dialog_back"));
            btnClose.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            }));
            // findViewById returns null for ids the layout lacks. The optional rows are
            // null-checked before use, but mTvVersion and the contact, password, welfare, device
            // and delete rows are used without a check further on, so the layout must contain
            // them.
            mTvUsername = v.findViewById(ResUtil.getResId(mContext,"id","lt_tv_username"));
            mTvVersion = v.findViewById(ResUtil.getResId(mContext,"id","lt_tv_version"));
            mContactHelpItem = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_contact_helper"));
            if(mContactHelpItem!=null){
                // The red dot is looked up inside the help row, so it stays null when that row is
                // absent; both receiveUnreadMsg and the help click check it.
                mHelpRedPoint = mContactHelpItem.findViewById(ResUtil.getResId(mContext,"id","lt_red_point"));
            }
            mAlterPwdItem = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_change_password"));
            mQrScanItem = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_qr_scan")); //扫码登录
            mSwitchAccountBtn = v.findViewById(ResUtil.getResId(mContext,"id","lt_btn_switch_account"));
            mWelfareItem = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_welfare_center")); //福利中心
            mLoginDeviceManage = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_login_manage"));
            mBindPhoneItem = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_bind_phone"));
            mBindIdCard = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_bind_id_card"));
            mAuthLogin = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_auth_login"));
            mDestroyAccount = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_delete_account"));
            mPrivacyPolicy = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_privacy_policy"));
            mPrivacyCollection = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_privacy_collection"));
            mThirdPartyCollection = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_third_party_collection"));
            mUserAgreement = v.findViewById(ResUtil.getResId(mContext,"id","lt_ll_user_agreement"));
            // The dialog is dismissed before switching. A type of "1" calls switchAccount(null);
            // any other value, for example "0" from the parameter, calls switchAccount("0", null).
            if(mSwitchAccountBtn != null) {
                mSwitchAccountBtn.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShushuLogHelper.getInstance().clickReport(mContext,"切换账号");
                        dismiss();
                        if ("1".equals(mSwitchAccountType)) {
                            PritatixSDK.getInstance().switchAccount(null);
                        }else {
                            PritatixSDK.getInstance().switchAccount("0",null);
                        }
                    }
                }));
            }
            // Every row layout reuses the child ids lt_iv_icon and lt_tv_text, so each row gets
            // its icon and label by looking up those ids inside the row. getResIdSupportDark picks
            // the drawable.
            if(mUserAgreement!=null) {
                ImageView ivIcon = mUserAgreement.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
                TextView tvText = mUserAgreement.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
                ivIcon.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_agreement"));
                tvText.setText("星河用户协议");
                mUserAgreement.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShushuLogHelper.getInstance().clickReport(mContext,"雷霆用户协议");
                        // The agreement and policy rows open PrivacyPolicyDialog with different
                        // constructor flags and show() codes (false/3 here, true/1 for the policy
                        // row).
                        new PrivacyPolicyDialog(mContext,false, false).show(3, null);
                    }
                }));
            }

            if(mPrivacyPolicy!=null) {
                ImageView ivIcon = mPrivacyPolicy.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
                TextView tvText = mPrivacyPolicy.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
                ivIcon.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_policy"));
                tvText.setText("星河隐私政策");
                mPrivacyPolicy.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShushuLogHelper.getInstance().clickReport(mContext,"雷霆隐私政策");
                        new PrivacyPolicyDialog(mContext,false, true).show(1, null);
                    }
                }));
            }
            if(mPrivacyCollection!=null) {
                ImageView ivIcon = mPrivacyCollection.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
                TextView tvText = mPrivacyCollection.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
                ivIcon.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_informationlist"));
                tvText.setText("个人信息收集清单");
                mPrivacyCollection.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShushuLogHelper.getInstance().clickReport(mContext,"个人信息收集清单");
                        // Both collection-list rows go through PritatixSDK.start with their own
                        // name string and an empty parameter instead of opening a local dialog.
                        PritatixSDK.getInstance().start("PrivacyCollection", "", null);
                    }
                }));
            }
            if(mThirdPartyCollection!=null) {
                ImageView ivIcon = mThirdPartyCollection.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
                TextView tvText = mThirdPartyCollection.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
                ivIcon.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_sharedlist"));
                tvText.setText("第三方信息共享清单");
                mThirdPartyCollection.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShushuLogHelper.getInstance().clickReport(mContext,"第三方信息共享清单");
                        PritatixSDK.getInstance().start("ThirdPartyCollection", "", null);
                    }
                }));
            }
            // Precondition: lt_tv_version must exist, because setText below is not null-checked.
            String versionName = PropertiesUtil.getPropertiesValue(PropertiesUtil.SDK_VERSION_NAME);
            mTvVersion.setText(versionName);

            // With a notch and confHeight 0, the inset goes on the left: the title is padded left
            // by notchHeight, and the content's left margin becomes 14dp plus notchHeight, with
            // 12dp top and bottom and 14dp right. For example, notchHeight 80px at density 2 gives
            // a left margin of 28 + 80 = 108px. Otherwise only the title gets top padding. The
            // inner try lets a layout failure here still reach the mode setup below.
            if(notchHeight > 0) {
                try {
                    RelativeLayout topLayout = v.findViewById(ResUtil.getResId(mContext,"id","lt_account_center_title_ry"));
                    if(confHeight == 0) {
                        LinearLayout contentLayout = v.findViewById(ResUtil.getResId(mContext,"id","lt_account_center_content_ly"));
                        topLayout.setPadding(notchHeight, 0, 0, 0);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)contentLayout.getLayoutParams();
                        layoutParams.setMargins(ApkUtil.dp2px(mContext, 14)+notchHeight,ApkUtil.dp2px(mContext, 12),ApkUtil.dp2px(mContext, 14),ApkUtil.dp2px(mContext, 12));
                        contentLayout.setLayoutParams(layoutParams);
                    }else {
                        topLayout.setPadding(0, notchHeight, 0, 0);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only the exact string "AuthLogin" takes the reduced path; any other value, including
            // null, runs the full setup.
            if("AuthLogin".equals(mLoginMode)) {
                initViewAuth(v);
            }else {
                initViewNormal(v);
            }
            // Runs after the rows are bound so mHelpRedPoint is already set when the count
            // arrives. An exception in the setup above skips this call.
            receiveUnreadMsg();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the tool plug for the unread message count, sending the JSON {"method":"GetUnreadMsg"}
     * as its parameter. When getToolPlug returns null, nothing happens and the dot keeps its
     * layout state.
     */
    private void receiveUnreadMsg() {
        try {
            BaseUtil.e(ConstantUtil.TAG, "个人中心开始获取未读消息数");
            ToolPlug toolPlug = PlugManager.getInstance().getToolPlug("Qiyukf",mContext);
            if(toolPlug != null) {
                JSONObject sdkObject = new JSONObject();
                sdkObject.put("method","GetUnreadMsg");
                toolPlug.start(mContext, new Callable<Object>() {
                    @Override
                    public void call(Object s) {
                        try {
                            BaseUtil.e(ConstantUtil.TAG, s.toString());
                            // The callback value must be an Integer. A null value fails at
                            // toString and any other type fails this cast; both are caught, and
                            // the dot is left unchanged.
                            int unRead = (Integer) s;
                            if(mHelpRedPoint!=null){
                                if(unRead > 0) {
                                    mHelpRedPoint.setVisibility(View.VISIBLE);
                                }else {
                                    // INVISIBLE rather than GONE, so the dot keeps its space in
                                    // the row. A count of 0 or less hides it, and 3 shows it.
                                    mHelpRedPoint.setVisibility(View.INVISIBLE);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },sdkObject.toString());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * {
     *     "type": "0", 0 免切换登录 1 手动登录
     *     "pwdType": "0" //0有旧密码 1没有旧密码
     * }
     *
     * @param param
     */
    private void parseParam(String param) {
        try {

            // Null or blank input keeps both defaults. Invalid JSON throws inside the try, is
            // printed, and also keeps the defaults.
            if(PreCheck.isAnyBlankOrNull(param)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(param);
            // optString returns "" for a missing key, and isNoneBlankOrNull rejects that, so the
            // default stays. For example, {"type":"0"} sets the switch type to "0" and leaves
            // pwdType at "1".
            String type = jsonObject.optString("type");
            if(PreCheck.isNoneBlankOrNull(type)){
                mSwitchAccountType = type;
            }
            String oldPwdType = jsonObject.optString("pwdType");
            if(PreCheck.isNoneBlankOrNull(oldPwdType)){
                mModifyPwdType = oldPwdType;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for every mode except "AuthLogin". It has no try of its own, so an exception here goes
     * to initView's catch and skips initActionNormal and receiveUnreadMsg. The contact, password
     * and welfare rows must exist because their children are read without a null check.
     */
    private void initViewNormal(View v) {
        ImageView avatarBgImg = v.findViewById(ResUtil.getResId(mContext,"id","lt_iv_avatar_bg_real_name"));
        ImageView realNameImg = v.findViewById(ResUtil.getResId(mContext,"id","lt_iv_real_name_tag"));
        ImageView ivContactIcon = mContactHelpItem.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
        TextView tvContactHelper = mContactHelpItem.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
        ImageView ivPassWordIcon = mAlterPwdItem.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
        TextView tvPassWord = mAlterPwdItem.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
        ImageView ivWelfareIcon = mWelfareItem.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
        TextView tvWelfare = mWelfareItem.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));

        ivPassWordIcon.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_password"));
        ivContactIcon.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_customerservice"));
        ivWelfareIcon.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_gift"));
        tvWelfare.setText("福利中心");
        // The same getIsSetPwd() == 1 test in initActionNormal picks between the modify flow and
        // the set flow, so the label and the action stay consistent.
        if(mUserBean.getIsSetPwd() == 1) {
            tvPassWord.setText("修改密码");
        } else {
            tvPassWord.setText("设置密码");
        }
        tvContactHelper.setText("联系客服");
        boolean isDeviceManager = false;
        // Device management is shown only when the client config exists and getDeviceMange()
        // returns exactly "1"; a null user or config hides the row.
        if(mUserBean != null && mUserBean.getClientConfig() != null  && "1".equals(mUserBean.getClientConfig().getDeviceMange())) {
            isDeviceManager = true;
        }
        if(mLoginDeviceManage != null){
            try {
                ImageView ivDevice = mLoginDeviceManage.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
                TextView tvDevice = mLoginDeviceManage.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
                ivDevice.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_manage"));
                tvDevice.setText("登录设备管理");
                if(isDeviceManager){
                    mLoginDeviceManage.setVisibility(View.VISIBLE);
                }else {
                    mLoginDeviceManage.setVisibility(View.GONE);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(mDestroyAccount != null) {
            ImageView logoutIcon = mDestroyAccount.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
            TextView logoutTxt = mDestroyAccount.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));

            logoutIcon.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_logout"));
            logoutTxt.setText("");
        }
        if(mTvUsername != null) {
            // A username of the form "(area)number" is split on the first "(" and ")". For
            // example, "(852)91234567" shows "+852", two spaces and the formatted 91234567. Names
            // without "(" or with area "86" show no prefix.
            String username = mUserBean.getUsername();
            if(TextUtils.isEmpty(username)){
                mTvUsername.setText("个人中心");
            }else {
                String areaCode = "";
                String phoneNum = "";
                if(username.contains("(")) {
                    areaCode = username.substring(username.indexOf("(")+1,username.indexOf(")"));
                    phoneNum = username.substring(username.indexOf(")")+1);
                }else{
                    phoneNum = username;
                }

                if(TextUtils.isEmpty(areaCode) || "86".equals(areaCode)) {
                    mTvUsername.setText("星河账号："+ StringUtil.getAccountName(phoneNum));
                }else {
                    mTvUsername.setText("星河账号：+"+ areaCode + "  " +StringUtil.getAccountName(phoneNum));
                }
            }
        }
        // Hidden here and shown again only when the isNeedShowAuthLogin callback below reports
        // "fast" or "true".
        if(mAuthLogin != null) {
            mAuthLogin.setVisibility(View.GONE);
        }
        // The ID-card row is always hidden in this mode. The avatar and tag switch to the
        // real-name drawables only when that row exists in the layout.
        if(mBindIdCard!=null) {
            mBindIdCard.setVisibility(View.GONE);
            avatarBgImg.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_personal_center_realname_avatarbox"));
            realNameImg.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_personal_center_realname"));
        }
        if(mBindPhoneItem!=null) {
            ImageView ivBindphone = mBindPhoneItem.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
            ivBindphone.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_bindingphone"));
            mTvBindPhone = mBindPhoneItem.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
            // Bind "1" gives the view-bound-phone row; any other value, including null, gives the
            // bind-phone row.
            if("1".equals(mUserBean.getBind())){
                checkBindPhone(mTvBindPhone);
            }else {
                gotoBindPhone(mTvBindPhone);
            }
        }
        if(mWelfareItem != null) {
            try {
                // A null or empty "vipwelfare" config hides the welfare row. String.valueOf turns
                // a missing vipSwitch into the text "null", which is not "1", so the row is hidden
                // as well.
                Map<String, Object> conf = SdkConfigManager.getInstance().getPlugConfig("vipwelfare");
                // 福利中心入口开关
                if(conf == null || conf.size()<=0) {
                    mWelfareItem.setVisibility(View.GONE);
                } else {
                    String vipSwitch = String.valueOf(conf.get("vipSwitch"));
                    if(!PreCheck.isAnyBlankOrNull(vipSwitch) && "1".equals(vipSwitch)) {
                        mWelfareItem.setVisibility(View.VISIBLE);
                        // Built-in targets, replaced below when the config supplies non-blank
                        // downloadUrl or scheme values.
                        String downloadUrl = "https://app.example/utility/openApp.html#/download"; //下载地址
                        String scheme = "ltcapp://app.example/main/home"; //跳转app的scheme地址
                        // 描述文案
                        String descText = String.valueOf(conf.get("descText"));
                        String downloadUrlValue = String.valueOf(conf.get("downloadUrl"));
                        String schemeValue = String.valueOf(conf.get("scheme"));

                        if(!PreCheck.isAnyBlankOrNull(descText)) {
                            tvWelfare.setText(descText);
                        }
                        if(!PreCheck.isAnyBlankOrNull(downloadUrlValue)) {
                            downloadUrl = downloadUrlValue;
                        }
                        if(!PreCheck.isAnyBlankOrNull(schemeValue)) {
                            scheme = schemeValue;
                        }
                        // Copies made because the anonymous listener can only capture effectively
                        // final locals.
                        String finalScheme = scheme;
                        String finalDownloadUrl = downloadUrl;
                        mWelfareItem.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ShushuLogHelper.getInstance().clickReport(mContext,"会员福利");
                                try {
                                    // The scheme is tried first as a browsable VIEW intent in a
                                    // new task. If startActivity throws, for example
                                    // ActivityNotFoundException when no app handles the scheme,
                                    // the download URL opens instead. If that also fails, a toast
                                    // reports the feature as unavailable.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    Uri uri = Uri.parse(finalScheme);
                                    intent.setData(uri);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                } catch (Exception e) {
                                    try {
                                        //跳转到浏览器下载
                                        Uri downloadUri = Uri.parse(finalDownloadUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW,downloadUri);
                                        mContext.startActivity(intent);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                        ToastUtils.show("该功能出现异常，暂时已关闭");
                                    }

                                }
                            }
                        }));
                    } else {
                        mWelfareItem.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(mAuthLogin != null) {
            ImageView ivAuthIcon = mAuthLogin.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
            ivAuthIcon.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_authorized"));
            TextView authText = mAuthLogin.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
            authText.setText("授权登录");
            mAuthLogin.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShushuLogHelper.getInstance().clickReport(mContext,"授权登录");
                    AuthLoginPolicyDialog authLoginPolicyDialog = new AuthLoginPolicyDialog(mContext,mUserBean);
                    authLoginPolicyDialog.show(null);
                }
            }));
            // A callback value of "fast" shows the row at once and "true" shows it with a scale
            // animation; any other value leaves it hidden. Both paths post to the UI thread,
            // because view changes must run there.
            LtAuthLoginManager.isNeedShowAuthLogin(mContext, mUserBean,new Callable<Object>() {
                @Override
                public void call(Object s) {
                    if("fast".equals(String.valueOf(s))){
                        showAuthLogin();
                    }else if("true".equals(String.valueOf(s))) {
                        showAuthLoginAnimation();
                    }
                }
            });
        }

        if(mQrScanItem != null) {
            // The QR row needs both qrLoginSwitch equal to "1" and a QR plug that can be obtained;
            // otherwise it is GONE.
            Map<String, Object> qrCodeLoginConf = SdkConfigManager.getInstance().getPlugConfig("QrCodeLogin");
            String qrLoginSwitch = String.valueOf(qrCodeLoginConf.get("qrLoginSwitch"));
            if("1".equals(qrLoginSwitch)) {
                // 打开扫码登录插件
                if(hadQrLoginPlug()) {
                    mQrScanItem.setVisibility(View.VISIBLE);
                    ImageView ivQrScan = mQrScanItem.findViewById(ResUtil.getResId(mContext,"id","lt_iv_icon"));
                    TextView tvQrScan = mQrScanItem.findViewById(ResUtil.getResId(mContext,"id","lt_tv_text"));
                    ivQrScan.setImageResource(ResUtil.getResIdSupportDark(mContext, "drawable","lt_diy_personal_center_scan"));
                    tvQrScan.setText("扫码登录");
                    mQrScanItem.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShushuLogHelper.getInstance().clickReport(mContext,"AccountCenter_QrCodeLogin_click");
                            goQrScanLogin();
                        }
                    }));
                }else {
                    mQrScanItem.setVisibility(View.GONE);
                }
            } else {
                mQrScanItem.setVisibility(View.GONE);
            }
        }
        // Click handlers are attached last, after every row has its label and visibility.
        initActionNormal();
    }

    // 判断是否有扫码登录插件
    private boolean hadQrLoginPlug() {
        // Returns true only when the plug is reported as supported and getToolPlug also returns an
        // instance.
        boolean hadQrLoginPlug = false;
        if(PlugManager.getInstance().isPlugSupport("QrCodeLogin")) {
            ToolPlug toolPlug = PlugManager.getInstance().getToolPlug("QrCodeLogin",mContext);
            if(toolPlug!=null) {
                hadQrLoginPlug = true;
            }
        }

        return hadQrLoginPlug;
    }

    // 跳转到扫码登录界面
    private void goQrScanLogin(){
        // A null user only shows a toast asking the user to log in again. Otherwise the QR plug
        // starts with no callback and an empty parameter, and failures are printed.
        try {
            if(mUserBean==null){
                Toast.makeText(mContext, "登录信息已过期，请重新登录~", Toast.LENGTH_SHORT).show();
                return;
            }

            // 调用扫码登录插件
            ToolPlug toolPlug = PlugManager.getInstance().getToolPlug("QrCodeLogin",mContext);
            toolPlug.start(mContext, null, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each click queries the bind status from the server. Status "0" is a success; any other
     * status shows the server message as a toast.
     */
    private void checkBindPhone(TextView tvBindPhone) {
        if(tvBindPhone!=null){
            tvBindPhone.setText("查看已绑定手机号");
        }
        mBindPhoneItem.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(mContext,"查看已绑手机号");
                CommonHttpService.getInstance().getPhoneBindStatus(mContext, mUserBean, true,new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean baseBean) {
                        try {
                            if ("0".equals(baseBean.getStatus())) {
                                Gson gson = new Gson();
                                // Gson parses the data into a Map, so JSON booleans arrive as
                                // Boolean and the cast unboxes them. A missing isBind makes the
                                // unboxing throw, and the catch below handles it.
                                Map<String,Object> map = gson.fromJson(baseBean.getData(),Map.class);
                                boolean isBind = (boolean) map.get("isBind");
                                if(isBind){
                                    String phone = String.valueOf(map.get("phone"));
                                    // The phone is split on parentheses the same way as the
                                    // username, so "(852)91234567" shows "+852", two spaces and
                                    // the formatted number.
                                    if(phone.contains("(")) {
                                        String areaCode = phone.substring(phone.indexOf("(")+1,phone.indexOf(")"));
                                        phone = phone.substring(phone.indexOf(")")+1);
                                        ToastUtils.show("已绑手机号：+" + areaCode +"  "+ StringUtil.getAccountName(phone));
                                    }else{
                                        ToastUtils.show("已绑手机号：" + StringUtil.getAccountName(phone));
                                    }
                                }else {
                                    // When the server reports no phone, the row is relabelled and
                                    // the bind flow opens right away. Its callback switches the
                                    // label to the view text through the shared field, not a
                                    // parameter.
                                    ToastUtils.show("账号未绑定手机");
                                    mTvBindPhone.setText("去绑定手机号");
                                    BindPhonePresenter bindPhonePresenter = new BindPhonePresenter(mContext, mUserBean, "", new Callable() {
                                        @Override
                                        public void call(Object o) {
                                            if(mTvBindPhone!=null) {
                                                mTvBindPhone.setText("查看已绑手机号");
                                            }
                                        }
                                    });
                                    bindPhonePresenter.show();
                                }
                            }else {
                                ToastUtils.show(baseBean.getMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }));
    }

    /**
     * The label is set now; each click opens a fresh BindPhonePresenter whose completion callback
     * switches the label to the view-bound text.
     */
    private void gotoBindPhone(TextView tvBindPhone) {
        if(tvBindPhone!=null){
            tvBindPhone.setText("去绑定手机号");
        }
        mBindPhoneItem.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(mContext,"去绑定手机号");
                BindPhonePresenter bindPhonePresenter = new BindPhonePresenter(mContext, mUserBean, "", new Callable() {
                    @Override
                    public void call(Object o) {
                        if(tvBindPhone!=null) {
                            tvBindPhone.setText("查看已绑手机号");
                        }
                    }
                });
                bindPhonePresenter.show();
            }
        }));

    }

    /**
     * Attaches handlers to the device, contact, password and delete rows without null checks, so
     * these four rows must exist. A failure propagates up to initView's catch.
     */
    private void initActionNormal() {
        mLoginDeviceManage.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(mContext,"AccountCenter_deviceManagement_btn");
                // The dialog's callback changes the bind-phone label to the view text, using the
                // shared field.
                LoginDeviceManageDialog loginDeviceManageDialog = new LoginDeviceManageDialog(mContext,mUserBean,new Callable() {
                    @Override
                    public void call(Object o) {
                        if(mTvBindPhone!=null) {
                            mTvBindPhone.setText("查看已绑手机号");
                        }
                    }
                });
                loginDeviceManageDialog.show();
                ShushuLogHelper.getInstance().viewReport(mContext,"DeviceManagement_show_page","");
            }
        }));
        mContactHelpItem.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(mContext,"联系客服");
                PritatixSDK.getInstance().helper("","","",null);
                // Opening help clears the red dot locally; it is not re-queried until
                // receiveUnreadMsg runs again.
                if(mHelpRedPoint!=null) mHelpRedPoint.setVisibility(View.INVISIBLE);
            }
        }));
        mAlterPwdItem.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The password state is read at click time from the shared user object, and
                    // only the modify flow receives mModifyPwdType.
                    if(mUserBean.getIsSetPwd() == 1) {
                        PasswordPresenter passwordPresenter = new PasswordPresenter(mContext,mUserBean);
                        passwordPresenter.showModifyPwd(mModifyPwdType);
                        ShushuLogHelper.getInstance().clickReport(mContext,"修改密码");
                    }else {
                        PasswordPresenter passwordPresenter = new PasswordPresenter(mContext,mUserBean);
                        passwordPresenter.showSetPwd();
                        ShushuLogHelper.getInstance().clickReport(mContext,"设置密码");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }));
        mDestroyAccount.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShushuLogHelper.getInstance().clickReport(mContext,"申请删除账号");
                try {
                    // The decrypted address opens as a VIEW intent in a new task. Any decryption,
                    // parse or start failure is only printed.
                    String logOffUrl = AesUtil.decrypt("");  //注销地址
                    Uri uri = Uri.parse(logOffUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Posted to the UI thread because isNeedShowAuthLogin's callback may not run there.
     */
    private void showAuthLogin() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAuthLogin.setVisibility(View.VISIBLE);
                } catch (Exception throwable) {
                    BaseUtil.logErrorMsg(ConstantUtil.TAG, "");
                    throwable.printStackTrace();
                }
            }
        });
    }

    private void showAuthLoginAnimation() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Scales from 0.5 to 1.0 on both axes around the row's centre (pivot 0.5 of
                    // its own size) over 300 ms.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(300);
                    mAuthLogin.startAnimation(scaleAnimation);
                    mAuthLogin.setVisibility(View.VISIBLE);
                } catch (Exception throwable) {
                    BaseUtil.logErrorMsg(ConstantUtil.TAG, "");
                    // The row is still made visible when the animation setup throws, so the entry
                    // appears either way.
                    mAuthLogin.setVisibility(View.VISIBLE); //设置可见
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides username, help, password, welfare, bind-phone, ID-card, auth-login and delete rows in
     * one call. initActionNormal is not called on this path, so none of them get click handlers;
     * the policy and switch rows set up in initView keep theirs.
     */
    private void initViewAuth(View v) {
        try {
            CommonViewUtil.setViewVisibility(View.GONE, mTvUsername, mContactHelpItem, mAlterPwdItem,mWelfareItem, mBindPhoneItem, mBindIdCard, mAuthLogin, mDestroyAccount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭dialog
     */
    public void dismiss() {
        // Null check because a failed constructor leaves mDialog null.
        if(mDialog != null ) {
            mDialog.dismiss();
        }
    }

    /**
     * 显示dialog
     */
    public void show() {
        if(mDialog != null) {
            mDialog.show();
            // The window is stretched to MATCH_PARENT in both directions right after show(),
            // making the center full-screen.
            mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        // The view report is sent even when mDialog is null, and it is keyed by the same login
        // mode that chose the layout.
        if ("AuthLogin".equals(mLoginMode)) {
            ShushuLogHelper.getInstance().viewReport(mContext,"授权登录个人中心","");
        } else {
            ShushuLogHelper.getInstance().viewReport(mContext,"个人中心","");
        }
    }
}
