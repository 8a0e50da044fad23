package com.pritatix.sdk.channel.pritatix.constant;

/**
 * Names of the login screens' resources, looked up with ResUtil.
 */
public class ResId {

    public static class id {
        /** the username TextView of a history row (layout lt_pop_user_item) */
        public static final String lt_tv_username = "lt_tv_username";
        /** the ListView of the history popup (layout lt_pop_user) */
        public static final String lt_lv_user = "lt_lv_user";
    }
}
