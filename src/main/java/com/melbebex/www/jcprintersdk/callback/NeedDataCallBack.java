package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.PrintProgress;

import java.util.ArrayList;

/**
 * 按需取数的打印任务向队列索取下一页
 */
public interface NeedDataCallBack {

    /**
     * 打印机可以接收下一页
     */
    void need();

    /**
     * 发送失败的页，需要重新排队
     */
    void onError(ArrayList<PrintProgress> progresses);
}
