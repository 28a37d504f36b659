package com.melbebex.www.jcprintersdk.printerInterface;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 打印机信息获取接口
 */
public interface PrinterInfoGetter {

    /**
     * 打印机是否支持RFID识别
     *
     * @return true 支持  false 不支持
     */
    boolean isSupportGetPrinterSuccessRfid();

    /**
     * 打印机是否支持打印历史记录
     *
     * @return true 支持  false 不支持
     */
    boolean isSupportGetPrinterHistory();

    /**
     * 打印机是否支持设置耗材
     *
     * @return true 支持  false 不支持
     */
    boolean isSupportSetMaterial();

    /**
     * 打印机是否支持写入RFID
     *
     * @return true 支持  false 不支持
     */
    boolean isPrinterSupportrWriteRfid();


    /**
     * 获取打印机耗材类型
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     * @return 耗材类型
     */
    int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机浓度
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     */
    int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机电量
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     */
    int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback);



    /**
     * 获取蓝牙mac地址
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     * @return 蓝牙mac地址
     */
    String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机Sn号
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     * @return SN号
     */
    String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印语言
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     */
    int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印速度
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     */
    int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印模式
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     */
    int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印软件版本
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     * @return 打印机软件版本
     */
    String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印硬件版本
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     * @return 打印机硬件版本
     */
    String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机自动关机时间
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @param callback     封装的回调（成功或者失败）
     * @return 打印机自动关机时间
     */
    int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机网络状态
     *
     * @param outputStream 打印机输出流 
     * @param inputStream  打印机输入流
     * @param callback     封装的回调（成功或者失败）
     */
    int getPrinterNetworkState(OutputStream outputStream,InputStream inputStream,Callback callback);



    /**
     * 获取RFID参数
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机入流
     * @param callback     回调（成功或者失败）
     * @param rfidType     RFID读取类型
     * @return 数据
     */
    HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String rfidType);


    /**
     * 获取RFID参数  连续读取
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机入流
     * @param callback     回调（成功或者失败）
     * @return 数据
     */
    List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String rfidType);


    /**
     * 获取rfid读取成功次数
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机入流
     * @param callback     回调（成功或者失败）
     * @return 次数
     */
    HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机信息
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @param callback     状态返回
     * @return 打印机信息
     */
    PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback);


    /**
     * 获取打印机历史打印记录
     *
     * @param outputStream    打印机输出流
     * @param inputStream     打印机输入流
     * @param callback        封装的回调（成功或者失败）
     */
    HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback);

}
