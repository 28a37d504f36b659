package com.melbebex.www.jcprintersdk;

import android.app.Application;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印机API
 * */
public class PrinterSdk {
  /**
   * 打印机主体
   * */
  public static PrinterSdk api;
  //打印任务线程池
  public static ExecutorService executorService;
  /**
   * Every wrapper method below delegates to this printer; it is created once per PrinterSdk and
   * never replaced.
   */
  public final JCPrinter jcPrinter;

  public PrinterSdk(Callback callback) {
    jcPrinter = new JCPrinter(callback);
  }

  /**
   * The callback is used only by the call that creates the singleton; later calls ignore their
   * argument, so use setCallBack to change it.
   */
  public static PrinterSdk getInstance(Callback callback) {
    // The field is not volatile, so this double check relies on the first call happening before
    // other threads read the instance.
    if (api == null) {
      synchronized (PrinterSdk.class) {
        if (api == null) {
          //单例双重校验
          api = new PrinterSdk(callback);
        }
      }
    }
    return api;
  }

  /**
   * 生成打印预览图
   *
   * @param param 打印参数
   * @param labelWidth 标签宽度
   * @param labelHeight 标签高度
   * @param dpi 分辨率
   *
   * @return ImageParam
   */
  @SuppressWarnings("all")
  public static ImageParam generatePrintPreviewImage(String param, float labelWidth, float labelHeight, int dpi) {
    return JcImageSdkApi.generatePrintPreviewImage(param, labelWidth, labelHeight, dpi);
  }

  /**
   * 是否开启日志功能
   * @param isOpen true 开启，false，关闭
   * */
  public static void setLog(boolean isOpen){
    LogFileUtils.logSwitch(isOpen);
  }

  /**
   * 初始化
   */
  public boolean init(Application application) {
    return jcPrinter.initFonts(application);
  }

  /**
   * 设置回调接口
   *
   * @param callback 回调
   */
  public void setCallBack(Callback callback) {
    jcPrinter.setCallback(callback);
  }

  /**
   * 初始化图片处理模块
   * @param licensePath 第一个路径参数
   * @param fileFullPath 第二个路径参数
   * @return 结果
   */
  public int initImageProcessingDefault(String licensePath, String fileFullPath) {
    return jcPrinter.initImageProcessing(licensePath, fileFullPath);
  }

  /**
   * 通过地址连接设备
   *
   * @param macAddress 设备mac地址
   * @return 连接结果
   */
  public int openPrinterByAddress(String macAddress) {
    return jcPrinter.connectByAddress(macAddress);
  }

  /**
   * 是否连接
   * @return 连接状态
   * */
  public int isConnection(){
    return jcPrinter.ensureConnected();
  }
  /**
   * 查询打印机固件版本
   *
   * @return 固件版本
   */
  public String getPrinterSoftWareVersion() {
    return jcPrinter.getSoftwareVersion();
  }

  /**
   * 查询打印机硬件版本
   *
   * @return 硬件版本
   */
  public String getPrinterHardWareVersion() {
    return jcPrinter.getHardwareVersion();
  }

  /**
   * 查询打印机密度
   *
   * @return 密度等级
   */
  public int getPrinterDensity() {
    return jcPrinter.getPrinterDensity2();
  }

  /**
   * 获取打印机速度
   *
   * @return 速度等级
   */
  public int getPrinterSpeed() {
    return jcPrinter.getPrinterSpeed2();
  }

  /**
   * 获取打印机电量
   *
   * @return 电量
   */
  public int getPrinterElectricity() {
    return jcPrinter.getPrinterElectricity2();
  }

  /**
   * 获取设备连接打印机语言
   *
   * @return 语言
   */
  public int getPrinterLanguage() {
    return jcPrinter.getPrinterLanguage2();
  }

  /**
   * 获取设备倍率
   *
   * @return 倍率
   */
  public float getMultiple() {
    return jcPrinter.getDotsPerMm();
  }

  /**
   * 查询打印机标签类型
   *
   * @return 标签类型
   */
  public int getLabelType() {
    return jcPrinter.getLabelType2();
  }

  /**
   * 获取设备序列号
   *
   * @return sn，设备序列号
   */
  public String getPrinterSn() {
    return jcPrinter.getSerialNumber();
  }

  /**
   * 获取机器类型
   *
   * @return 机器类型
   */
  public int getPrinterType() {
    return jcPrinter.getPrinterModel();
  }

  /**
   * 获取设备连接打印模式
   *
   * @return 打印模式
   */
  public int getPrinterMode() {
    return jcPrinter.getPrintMode2();
  }

  /**
   * 获取蓝牙地址
   * @return MAC地址
   * */
  public String getPrinterBluetoothAddress() {
    return jcPrinter.getBluetoothAddress();
  }

  /**
   * 获取RFID参数
   * */
  public HashMap<String, Object> getPrinterRfidParameter() {
    return jcPrinter.getRfidParameters();
  }

  /*
   *获取RFID成功打印次数
   * @return 结果
   */
  public HashMap<String, Object> getPrinterRfidSuccessTimes() {
    return jcPrinter.getRfidSuccessTimes();
  }

  /**
   * 获取关机时间
   *
   * @return 时间
   */
  public int getAutoShutDownTime() {
    return jcPrinter.getAutoShutDownTime2();
  }

  /**
   * 判断打印机是否支持RFID打印
   * */
  public boolean isSupportRFID(){
    return jcPrinter.isSupportRfid();
  }
  /**
   * 设置打印语言
   *
   * @param language 语言
   * @return 结果
   */
  public int setPrintLanguage(int language) {
    return jcPrinter.setLanguage(language);
  }

  /**
   * 设置标签类型
   *
   * @param labelType 标签类型
   * @return 结果
   */
  public int setLabelType(int labelType) {
    return jcPrinter.setLabelType2(labelType);
  }

  /**
   * 设置密度等级
   *
   * @param density 密度等级
   * @return 结果
   */
  public int setPrinterDensity(int density) {
    return jcPrinter.setDensity(density);
  }

  /**
   * 设置速度等级
   *
   * @param speed 速度等级
   * @return 结果
   */
  public int setPrinterSpeed(int speed) {
    return jcPrinter.setSpeed(speed);
  }

  /**
   * 设置标签材质
   *
   * @param material 标签材质
   * @return 结果
   */
  public int setLabelMaterial(int material) {
    return jcPrinter.setLabelMaterial2(material);
  }

  /**
   * 设置自动关机时间
   *
   * @param shutDownTime 时间
   * @return 结果
   */
  public int setPrinterAutoShutdownTime(int shutDownTime) {
    return jcPrinter.setAutoShutDownTime(shutDownTime);
  }

  /**
   * 设置 打印机出纸条数
   *
   * @param total 条数
   */
  public void setTotalQuantityOfPrints(int total) {
    jcPrinter.setTotalQuantity(total);
  }

  /**
   * 标签定位校准
   *
   * @param calibrationMode 校准模式
   * @return 结果
   */
  public int setPositioningCalibration(int calibrationMode) {
    return jcPrinter.calibratePosition(calibrationMode);
  }

  /**
   * 重置打印机
   *
   * @return 结果
   */
  public int setPrinterReset() {
    return jcPrinter.resetPrinter();
  }

  /**
   * 提交数据
   * @param imageUris 图片地址
   * @param printerImageProcessingInfo 图片处理信息
   */
  public void commitData(List<String> imageUris, List<String> printerImageProcessingInfo) {
    // Pages are queued only after startJob has created the pool and before endJob or cancelJob
    // shut it down; otherwise the data is silently dropped.
    if (executorService != null && !executorService.isShutdown()) {
      // 从图片处理信息中取出 epc，没有则为空字符串
      List<String> epcList = new ArrayList<>();
      // A null info list throws here. An entry that is not valid JSON, or lacks
      // "printerImageProcessingInfo", is skipped and adds no epc, so epcList can end up shorter
      // than the info list.
      for (String info : printerImageProcessingInfo) {
        try {
          JSONObject processingInfo = new JSONObject(info).getJSONObject("printerImageProcessingInfo");
          if (processingInfo == null) {
            continue;
          }
          // An entry without "epc" adds an empty string, which keeps the epc list aligned with the
          // well-formed info entries.
          if (processingInfo.has("epc")) {
            epcList.add(processingInfo.getString("epc"));
            continue;
          }
          epcList.add("");
        } catch (JSONException ignored) {
        }
      }
      // The single-thread pool runs this after startJob2 and after any earlier commits, keeping
      // pages in submission order.
      executorService.execute(() -> jcPrinter.commitTextData(imageUris, printerImageProcessingInfo, epcList));
    }
  }

  /**
   * 检查条形码是否符合规则
   * @param data 打印数据
   * @param barcodeType 码制编号
   * @return 错误码
   */
  public int checkBarcodeContent(String data, int barcodeType) {
    return jcPrinter.checkBarcodeFormat(data, barcodeType);
  }

  /**
   * 检查二维码是否符合规则
   * @param data 打印数据
   * @param qrcodeType 码制编号
   * @return 错误码
   */
  public int checkQrcodeContent(String data, int qrcodeType) {
    return jcPrinter.checkQrcodeFormat(data, qrcodeType);
  }

  /**
   * 开始打印工作
   *
   * @param requestCode  执行打印指令码
   * @param totalPageNum 总页数
   * @param copies       打印份数
   * @param callback     打印回调
   */
  public void startJob(int requestCode, int totalPageNum, int copies, PrintCallback callback) {
    // Each job replaces the shared pool without shutting down the previous one, so only the latest
    // job's pool is reachable by endJob, cancelJob and commitData.
    executorService = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());
    executorService.execute(() -> {
      try {
        jcPrinter.startJob(requestCode, totalPageNum, copies, callback);
      } catch (final NullPointerException e) {
        // A NullPointerException in the job is reported to the callback as code 23, 3 instead of
        // killing the worker thread silently.
        callback.onError(23, 3);
      }
    });
  }

  /**
   * 结束打印工作
   *
   * @return 结束结果：true 成功，false 失败
   */
  public boolean endJob() {
    boolean isSubmitted = false;
    try {
      // endPrint runs on the job's single thread, so it starts only after every queued commit has
      // finished; the 14 second limit covers that wait as well.
      isSubmitted = executorService.invokeAny(Collections.singletonList((Callable<Boolean>) () -> jcPrinter.endPrintJob()),
          14L, TimeUnit.SECONDS);
    } catch (final ExecutionException | InterruptedException | TimeoutException | RejectedExecutionException e) {
      PrintLog.logException(PrinterSdk.class.getSimpleName(), "endJob", e);
    } finally {
      // The pool is shut down whatever the outcome, so a new startJob is needed before more pages
      // can be committed.
      if (!executorService.isShutdown()) {
        executorService.shutdownNow();
      }
    }
    return isSubmitted;
  }

  /**
   * 取消打印工作
   *
   * @return 结果：true 成功，false 失败
   */
  public boolean cancelJob() {
    boolean isSubmitted = false;
    try {
      // Cancel waits up to 30 seconds behind queued commits; on any failure the print state is
      // reset locally so a new job can start.
      isSubmitted = executorService.invokeAny(Collections.singletonList((Callable<Boolean>) () -> jcPrinter.cancelPrintJob()),
          30000L, TimeUnit.MILLISECONDS);
    } catch (final Exception e) {
      PrintLog.logException(PrinterSdk.class.getSimpleName(), "cancelJob", e);
      jcPrinter.resetPrintState();
    } finally {
      // This null check does not protect the invokeAny call above, so calling cancelJob before any
      // startJob ends in the catch block.
      if (executorService != null) {
        executorService.shutdownNow();
      }
    }
    return isSubmitted;
  }

  /**
   * 关闭打印机连接
   */
  public void close() {
    //关闭日志文件流
    LogFileUtils.flush();
    //关闭打印机连接
    jcPrinter.close();
  }
}
