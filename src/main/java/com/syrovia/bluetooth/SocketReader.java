package com.syrovia.bluetooth;

import com.syrovia.common.Logger;

import java.io.InputStream;

public abstract class SocketReader {
    public static final Logger logger = Logger.getLogger("Bluetooth.SocketReader");

    // 读取打印机数据的输入流
    public final InputStream stream;

    public SocketReader(InputStream stream) {
        this.stream = stream;

        // 数据读取线程
        Thread thread = new SocketReadThread(this);
        thread.setPriority(8);
        thread.start();
    }
}
