package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * 打印任务回调
 */
public interface PrintCallback {

    /**
     * 打印进度
     *
     * @param pageIndex   当前页
     * @param quantityIndex 当前页已打印份数
     * @param customData  附加数据
     */
    void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> customData);

    /**
     * 打印错误
     */
    void onError(int errorCode);

    /**
     * 打印错误
     *
     * @param errorCode  错误码
     * @param printState 打印状态
     */
    void onError(int errorCode, int printState);

    /**
     * 取消结果
     */
    void onCancelJob(boolean isSuccess);

    /**
     * 暂停结果
     */
    void onPause(boolean isSuccess);

    /**
     * 缓冲区可以接收更多页
     *
     * @param pageIndex  下一页序号
     * @param bufferSize 可接收的页数
     */
    void onBufferFree(int pageIndex, int bufferSize);
}
