package com.syrovia.bluetooth;

import com.syrovia.common.Logger;

import java.io.InputStream;

public abstract class SocketReader {
    public static final Logger logger = Logger.getLogger("Bluetooth.SocketReader");

    // 读取打印机数据的输入流
    public final InputStream stream;
    // 数据读取线程
    public final Thread thread;

    /**
     * The read thread is started by the concrete reader at the end of its constructor, once its
     * parser and printer fields are set.
     */
    public SocketReader(InputStream stream) {
        this.stream = stream;

        thread = new SocketReadThread(this);
        thread.setPriority(8);
    }
}
