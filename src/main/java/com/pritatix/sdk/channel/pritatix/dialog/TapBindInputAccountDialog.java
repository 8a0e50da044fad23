/*
 * Asks for a phone number or account name and hands the entered text to the caller's callable when
 * the submit button is pressed. The constructor sets the layout, name, title and back type, and
 * leaves the wiring of the views to initView, which runs once the sub view is created.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

public class TapBindInputAccountDialog extends CommonScaleDialog {
    private static String TAG ="TapBindAccountDialog";

    public TapBindInputAccountDialog(final Activity activity, final Callable callable) {
        super(activity);
        setSubContentView("lt_tap_bind_account_dialog", true,1);
        setIDialogName(TAG);
        setLtTitle("绑定雷霆账号");

        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int orientation) {
                TapBindInputAccountDialog.this.initView(activity,view,orientation,callable);
            }
        });
        setBackType(1);

    }
    /**
     * The raw Callable from the constructor arrives here typed as Callable<String>. A null
     * callable only logs and a blank entry shows a toast. Otherwise the untrimmed text is passed
     * on, and the dialog itself is not dismissed here.
     */
    private void initView(Activity activity,View contentView,int orientation, final Callable<String> callable) {

        final EditText editText = contentView.findViewById(ResUtil.getId(activity,"et_content"));
        Button agreeButton = contentView.findViewById(ResUtil.getId(activity,"lt_btn_submit"));

        agreeButton.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callable==null){
                    BaseUtil.i(TAG,"点击确认按钮，缺少回调！");
                    return;
                }

                String content = editText.getText().toString();

                if(PreCheck.isAnyBlankOrNull(content)){
                    ToastUtils.show("请输入手机号或雷霆账号！");
                    return;
                }

                callable.call(content);

            }
        }));

    }


    @Override
    public void dismiss() {
        super.dismiss();
    }
}
