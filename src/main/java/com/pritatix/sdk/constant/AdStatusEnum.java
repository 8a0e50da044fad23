package com.pritatix.sdk.constant;

/**
 * 广告状态
 * The values of the states that OfficialAd posts to the caller follow ChannelDelegate.startPlugAd's
 * table: 1 load success (Lua ignores it), 2 reward, 3 play start, 4 click, 5 closed, 6 error.
 * START, LOAD, SDKREWARD and GAMEREWARD are only reported to the platform (the "type" of a report),
 * never posted to the caller.
 */
public enum AdStatusEnum {
    START(0),        // 请求开始
    LOADSUCCESS(1),  // 加载成功
    COMPLETE(2),     // 发放奖励
    SHOW(3),         // 展示
    CLICK(4),        // 点击
    CLOSE(5),        // 关闭
    ERROR(6),        // 出错
    LOAD(7),         // 开始加载
    SDKREWARD(8),    // 广告sdk验证奖励
    GAMEREWARD(9);   // 游戏发放奖励

    private final int value;

    AdStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
