package com.privirix.sdk;

public enum QCPermissionStatus {
    // 已授权
    PERMISSION_GRANTED,
    // 未授权: 还没申请过, 或被拒绝但还可以再申请
    PERMISSION_DENIED,
    // 拒绝授权并且选择不再提示
    PERMISSION_DISABLED
}
