/*
 * Holds printer parameters (firmware and hardware version strings, head width, printing accuracy,
 * head alignment and RFID flags) as a mutable bean with public fields plus accessors. Fields start
 * at "-1", -1 or false, except isSupportGetPrinterInfo, which starts at -3. refreshData puts those
 * starting values back, and setData copies all eight fields from another instance. A shared static
 * instance marks a printer without support: it has "-3" in both version strings and -3 in every
 * int field.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印机信息
 */
public class PrinterInfo {

  /**
   * 固件版本
   */
  public String printerSoftwareVersion = "-1";
  /**
   * 硬件版本
   */
  public String printerHardwareVersion = "-1";
  /**
   * 打印头宽度
   */
  public int printerHeadWidth = -1;
  /**
   * 打印精度
   */
  public int printingAccuracy = -1;
  /**
   * 打印头对准情况
   */
  public int printHeadAlignment = -1;
  /**
   * 是否支持RFID
   */
  public boolean isSupportRfid = false;

  /**
   * 是否支持获取打印机参数
   */
  public int isSupportGetPrinterInfo = -3;
  /**
   * 是否支持rfid写入
   */
  public boolean isPrinterSupportrWriteRfid = false;

  /**
   * A single shared instance whose fields are public and have setters, so any caller that changes
   * it changes it for every other holder of this reference.
   */
  public static final PrinterInfo NO_SUPPORT_PRINTERI_NFO=new PrinterInfo();

  static {
    NO_SUPPORT_PRINTERI_NFO.setPrinterSoftwareVersion("-3");
    NO_SUPPORT_PRINTERI_NFO.setPrinterHardwareVersion("-3");
    NO_SUPPORT_PRINTERI_NFO.setPrintHeadAlignment(-3);
    NO_SUPPORT_PRINTERI_NFO.setPrintingAccuracy(-3);
    NO_SUPPORT_PRINTERI_NFO.setPrinterHeadWidth(-3);
    NO_SUPPORT_PRINTERI_NFO.setPrinterSupportrWriteRfid(false);
    NO_SUPPORT_PRINTERI_NFO.setSupportRfid(false);
    NO_SUPPORT_PRINTERI_NFO.setIsSupportGetPrinterInfo(-3);
  }


  public int getIsSupportGetPrinterInfo() {
    return isSupportGetPrinterInfo;
  }

  public int getPrintHeadAlignment() {
    return printHeadAlignment;
  }

  public String getPrinterHardwareVersion() {
    return printerHardwareVersion;
  }

  /**
   * Parses the stored version text, so the default "-1" gives -1.0 and "-3" gives -3.0. Text that
   * is not a single decimal number, such as "1.2.3", throws NumberFormatException, and a null
   * version throws NullPointerException.
   */
  public double getPrinterHardwareVersionNumber() {
    return Double.parseDouble(printerHardwareVersion);
  }

  public int getPrinterHeadWidth() {
    return printerHeadWidth;
  }

  public String getPrinterSoftwareVersion() {
    return printerSoftwareVersion;
  }

  /**
   * Same parsing as the hardware version, applied to the firmware string, with the same exceptions
   * on non-numeric or null text.
   */
  public double getPrinterSoftwareVersionNumber() {
    return Double.parseDouble(printerSoftwareVersion);
  }

  public int getPrintingAccuracy() {
    return printingAccuracy;
  }

  public boolean isPrinterSupportrWriteRfid() {
    return isPrinterSupportrWriteRfid;
  }

  public boolean isSupportRfid() {
    return isSupportRfid;
  }

  /**
   * Restores the field initializer values. isSupportGetPrinterInfo returns to -3, not -1, to match
   * its declaration.
   */
  public void refreshData() {
    this.printerSoftwareVersion = "-1";
    this.printerHardwareVersion= "-1";
    this.printerHeadWidth = -1;
    this.printingAccuracy = -1;
    this.printHeadAlignment = -1;
    this.isSupportRfid = false;
    this.isSupportGetPrinterInfo = -3;
    this.isPrinterSupportrWriteRfid = false;
  }

  /**
   * Overwrites all eight fields from the argument. A null argument throws NullPointerException
   * before any field changes. The version strings are shared by reference.
   */
  public void setData(PrinterInfo printerInfo) {
    this.printerSoftwareVersion = printerInfo.getPrinterSoftwareVersion();
    this.printerHardwareVersion= printerInfo.getPrinterHardwareVersion();
    this.printerHeadWidth = printerInfo.getPrinterHeadWidth();
    this.printingAccuracy = printerInfo.getPrintingAccuracy();
    this.printHeadAlignment = printerInfo.getPrintHeadAlignment();
    this.isSupportRfid = printerInfo.isSupportRfid;
    this.isSupportGetPrinterInfo = printerInfo.isSupportGetPrinterInfo;
    this.isPrinterSupportrWriteRfid = printerInfo.isPrinterSupportrWriteRfid;
  }

  public void setIsSupportGetPrinterInfo(int isSupportGetPrinterInfo) {
    this.isSupportGetPrinterInfo = isSupportGetPrinterInfo;
  }

  public void setPrintHeadAlignment(int printHeadAlignment) {
    this.printHeadAlignment = printHeadAlignment;
  }

  public void setPrinterHardwareVersion(String printerHardwareVersion) {
    this.printerHardwareVersion = printerHardwareVersion;
  }

  public void setPrinterHeadWidth(int printerHeadWidth) {
    this.printerHeadWidth = printerHeadWidth;
  }

  public void setPrinterSoftwareVersion(String printerSoftwareVersion) {
    this.printerSoftwareVersion = printerSoftwareVersion;
  }

  public void setPrinterSupportrWriteRfid(boolean printerSupportrWriteRfid) {
    isPrinterSupportrWriteRfid = printerSupportrWriteRfid;
  }

  public void setPrintingAccuracy(int printingAccuracy) {
    this.printingAccuracy = printingAccuracy;
  }

  public void setSupportRfid(boolean supportRfid) {
    isSupportRfid = supportRfid;
  }

  /**
   * Lists all eight fields in declaration order and quotes the two version strings.
   */
  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("PrinterInfo{");
    sb.append("printerSoftwareVersion='").append(printerSoftwareVersion).append('\'');
    sb.append(", printerHardwareVersion='").append(printerHardwareVersion).append('\'');
    sb.append(", printerHeadWidth=").append(printerHeadWidth);
    sb.append(", printingAccuracy=").append(printingAccuracy);
    sb.append(", printHeadAlignment=").append(printHeadAlignment);
    sb.append(", isSupportRfid=").append(isSupportRfid);
    sb.append(", isSupportGetPrinterInfo=").append(isSupportGetPrinterInfo);
    sb.append(", isPrinterSupportrWriteRfid=").append(isPrinterSupportrWriteRfid);
    sb.append('}');
    return sb.toString();
  }
}
