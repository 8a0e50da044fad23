/*
 * Names of string resources, looked up by name at runtime through ResUtil.
 */
package com.pritatix.sdk.constant;

/**
 * 资源名称 (按名称查找, 见 ResUtil)
 */
public class ResId {

    public static class string {
        public static final String lt_data_format_msg = "lt_data_format_msg";
        public static final String lt_network_abnormal_msg = "lt_network_abnormal_msg";
    }
}
