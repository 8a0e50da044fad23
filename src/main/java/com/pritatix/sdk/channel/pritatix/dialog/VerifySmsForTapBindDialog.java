/*
 * Reuses the SMS verification dialog to bind a Tap account to an existing account. The overridden
 * sendDownCode requests a code with type TAPTAP_BIND. On STATUS_LOGIN_MT it replaces the inherited
 * code details and redraws the content and the negative button. goLogin sends the entered code,
 * the Tap union id and the inherited mAccount to tapBindLtAccount, then passes the raw reply to
 * the constructor's callable. Click reports get a binding prefix, and the dialog name is kept in
 * this class.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.widget.Toast;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Map;

public class VerifySmsForTapBindDialog extends VerifySmsDialog {
    /**
     * Field initializers run after the superclass constructor, so this default is in place once
     * construction ends, even if that constructor called setIDialogName.
     */
    private String mIDialogName = "VerifySmsForTapBindDialog";

    private Activity mActivity;
    private String mTapUnionId;
    private Callable<BaseBean> mCallable;

    public VerifySmsForTapBindDialog(Activity activity, MtCodeBean mtCodeBean, String username,String  tapUnionId,final Callable<BaseBean> callable) {
        super(activity,mtCodeBean,username);
        mActivity = activity;
        mTapUnionId = tapUnionId;

        mCallable = callable;
    }

    @Override
    protected void goLogin(String code) {
        try {
            BaseUtil.i(mIDialogName, "用户已发送的验证码》" + code);

            CommonHttpService.getInstance().tapBindLtAccount(mActivity,mTapUnionId,mAccount, code,"mo", new Callable<BaseBean>() {
                @Override
                public void call(BaseBean param) {
                    try{
                        // The reply is forwarded unchecked, including null. A null mCallable, or
                        // one that throws, ends in the error toast.
                        mCallable.call(param);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        ToastUtils.show("绑定雷霆账号异常-202");
                    }
                }
            });



        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("绑定雷霆账号异常-203");
        }
    }

    @Override
    protected void sendDownCode(){
        Map<String,Object> map = new HashMap<>();
        map.put("username", mAccount);
        map.put("type", "TAPTAP_BIND");
        CommonHttpService.getInstance().sendTapBindPhoneCode(mActivity, map, new Callable<BaseBean>(){
            @Override
            public void call(BaseBean param) {
                try{
                    if(param==null){
                        ToastUtils.show(ResUtil.getString(mActivity, "lt_data_format_msg"));
                        return;
                    }
                    int authCode = Integer.parseInt(param.getStatus());
                    // Only STATUS_LOGIN_MT counts as success here. Other statuses show the server
                    // message unless it is blank, and a null reply or a non-numeric status shows
                    // an error toast.
                    if(authCode==CommonHttpService.STATUS_LOGIN_MT){
                        Gson gson = new Gson();
                        // The new details replace the inherited mMtCodeBean before refreshContent
                        // and setNegBtn redraw from it.
                        mMtCodeBean = gson.fromJson(param.getData(),MtCodeBean.class);
                        refreshContent();
                        setNegBtn();
                    }else {
                        if(!PreCheck.isAnyBlankOrNull(param.getMessage())){
                            Toast.makeText(mActivity,param.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(mActivity, "发送失败，请稍后再试(-2010)",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void shushuClickReport(Activity activity, String eventValue) {
        ShushuLogHelper.getInstance().clickReport(activity, "TapTap绑定短信上行-"+eventValue);
    }

    @Override
    public void setIDialogName(String name) {
        mIDialogName = name;

    }

    @Override
    public String getIDialogName() {
        return mIDialogName;
    }
}
