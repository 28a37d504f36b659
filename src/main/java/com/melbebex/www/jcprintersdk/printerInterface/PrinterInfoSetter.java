package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机信息设置接口
 */
public interface PrinterInfoSetter {

    /**
     * 设置打印标签类型
     *
     * @param name         标签类型
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @param callback     返回状态
     */
    int setLabelType(int type, String name, OutputStream outputStream, InputStream inputStream, Callback callback);

    /**
     * 设置打印浓度
     *
     * @param concentration 打印浓度
     * @param outputStream  打印机输出流
     * @param inputStream   打印机输入流
     * @param callback      返回状态
     */
    int setPrinterDensity(String productionTypeFullName, int concentration, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 设置打印模式
     *
     * @param mode         打印模式
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @param callback     返回状态
     */
    int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 设置打印机语言
     *
     * @param language     打印语言
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @param callback     返回状态
     */
    int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 设置打印机速度
     *
     * @param speed        打印速度
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @param callback     返回状态
     */
    int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 设置开机自动关机时间
     *
     * @param time         关机时间
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     */
    int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 打印机升级/降级
     *
     * @param productionTypeName 产品名字
     * @param firmwareVersion    固件版本号
     * @param firmwareName       固件名字
     * @param firmwareBody       固件数据
     * @param firmwareSub        固件校验值
     * @param inputStream        打印机入流
     * @param outputStream       打印机输出流
     * @param callback           回调
     */
    void setUpdateFirmwareRequest(String productionTypeName, String firmwareVersion, String firmwareName, byte[] firmwareBody, String firmwareSub, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback);


    /**
     * 取消打印机升级/降级
     */
    void cancelUpdateFirmwareRequest();


    /**
     * 打印机主控版升级/降级
     *
     * @param productionTypeName 产品名字
     * @param firmwareVersion    固件版本号
     * @param firmwareName       固件名字
     * @param firmwareBody       固件数据
     * @param firmwareSub        固件校验值
     * @param inputStream        打印机入流
     * @param outputStream       打印机输出流
     * @param callback           回调
     */
    void setMainControlPanelUpgrade(String productionTypeName, String firmwareVersion, String firmwareName, byte[] firmwareBody, String firmwareSub, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback);


    /**
     * 取消打印机主控版升级/降级
     */
    void cancelMainControlPanelUpgrade();


    /**
     * 打印机校准定位
     *
     * @param size         尺寸
     * @param outputStream 打印机输出流
     * @param inputStream  打印机入流
     * @param callback     回调
     * @return 回调 是否设置成功
     */
    int setPositioningCalibration(int size, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 恢复打印机出厂设置
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机入流
     * @param callback     回调
     */
    int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 打印机耗材规格设置
     *
     * @param type         耗材类型
     * @param outputStream 打印机输出流
     * @param inputStream  打印机入流
     * @param callback     回调
     * @return 回调 是否设置成功
     */
    int setLabelMaterial(int type, OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 蓝牙设备配网
     *
     * @param ssid         SSID
     * @param password     密码
     * @param outputStream 打印机输出流
     * @param inputStream  打印机入流
     * @param callback     回调
     */
    int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback);
}
