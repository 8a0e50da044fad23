package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.PrivacyPolicyDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Pieces shared by the login and account screens: the phone/account input row, the agreement
 * checkbox and the toast of a failed answer.
 */
public class CommonViewUtil {
    /** The agreement checkbox of each screen, by dialog name, for setAgreementBtn. */
    private static final Map<String, CheckBox> sAgreementBoxes = new HashMap<>();

    /**
     * Wires the input row (layout part item_area_phone_num).
     *
     * @param isShowHistory whether the history button shows; it calls historyClick
     * @return "phoneNumEdit" the EditText, "ivIcon" the row's icon
     */
    public static Map<String, View> getPhoneItem(Activity activity, View areaPhoneItem, boolean isShowHistory, View.OnClickListener historyClick) {
        Map<String, View> views = new HashMap<>();
        EditText phoneNumEdit = areaPhoneItem.findViewById(ResUtil.getId(activity, "lt_et_phone_num"));
        ImageView ivIcon = areaPhoneItem.findViewById(ResUtil.getId(activity, "lt_iv_phone_icon"));
        View history = areaPhoneItem.findViewById(ResUtil.getId(activity, "lt_tv_history"));
        if (isShowHistory && historyClick != null) {
            history.setVisibility(View.VISIBLE);
            history.setOnClickListener(historyClick);
        } else {
            history.setVisibility(View.GONE);
        }
        views.put("phoneNumEdit", phoneNumEdit);
        views.put("ivIcon", ivIcon);
        return views;
    }

    /**
     * Keeps spaces out of the field.
     */
    public static void setEditTextInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.subSequence(start, end).toString();
                if (text.contains(" ")) {
                    return text.replace(" ", "");
                }
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }

    /**
     * Draws the agreement checkbox of the screen (ids lt_cb_agreement, lt_tv_user_agreement,
     * lt_tv_privacy_policy in root). onChange gets the new ticked state.
     */
    public static void setAgreement(final Activity activity, View root, String dialogName, Boolean isAgree, final Callable<Boolean> onChange) {
        CheckBox checkBox = root.findViewById(ResUtil.getId(activity, "lt_cb_agreement"));
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(Boolean.TRUE.equals(isAgree));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (onChange != null) {
                    onChange.call(isChecked);
                }
            }
        });
        sAgreementBoxes.put(dialogName, checkBox);

        View userAgreement = root.findViewById(ResUtil.getId(activity, "lt_tv_user_agreement"));
        userAgreement.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PrivacyPolicyDialog(activity, false, false).show(3, null);
            }
        }));
        View privacyPolicy = root.findViewById(ResUtil.getId(activity, "lt_tv_privacy_policy"));
        privacyPolicy.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PrivacyPolicyDialog(activity, false, true).show(1, null);
            }
        }));
    }

    /**
     * Ticks (or clears) the agreement checkbox of the named screen.
     */
    public static void setAgreementBtn(Activity activity, String dialogName, boolean agree) {
        CheckBox checkBox = sAgreementBoxes.get(dialogName);
        if (checkBox != null) {
            checkBox.setChecked(agree);
        }
    }

    /**
     * Shows a failed answer: the server message followed by "(status)".
     */
    public static void showFailMsg(BaseBean baseBean) {
        String status = baseBean.getStatus();
        String temp = PreCheck.isAnyBlankOrNull(status) ? "" : "(" + status + ")";
        ToastUtils.show(baseBean.getMessage() + temp);
    }

    public static void setViewVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
