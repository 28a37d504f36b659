package com.melbebex.www.jcprintersdk.callback;

/**
 * 打印机连接状态回调
 */
public interface Callback {

    /**
     * 连接成功
     *
     * @param address 打印机地址
     */
    void onConnectSuccess(String address);

    /**
     * 连接断开
     */
    void onDisConnect();

    /**
     * 心跳超时，打印机无响应
     */
    void onHeartDisConnect();

    /**
     * 盒盖状态变化
     */
    void onCoverStatus(int coverStatus);

    /**
     * 电量变化
     */
    void onElectricityChange(int powerLevel);

    /**
     * 纸张状态变化
     */
    void onPaperStatus(int paperStatus);
}
