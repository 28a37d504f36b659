package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.util.HashMap;

/**
 * Drawing calls pass straight to JcImageSdkApi on the caller's thread. Image submission goes to
 * the shared executor instead.
 */
public class JCPrintApi extends PrinterSdk {

    public static JCPrintApi jcPrint;

    public JCPrintApi(Callback callback){
        super(callback);
    }

    /**
     * 获取实例
     *
     * @return JCPrintApi
     */
    public static JCPrintApi getInstance(Callback callback) {
        if (null == jcPrint) {
            synchronized (JCPrintApi.class) {
                if (null == jcPrint) {
                    jcPrint = new JCPrintApi(callback);
                }
            }
        }
        return jcPrint;
    }

    /**
     * 图片传送打印任务
     *
     * @param printCount        打印份数
     * @param bitmap            打印的图片数据
     * @param printDensity      浓度 [-2~3]
     * @param printSpeed        速度 [1~5]
     * @param pageOffset        偏移量（是否压缩长度）
     * @param mPageWidth        纸张宽度
     * @param mPageHeight       纸张高度
     * @param progressThreshold 图片二值化处理的阈值
     * @param imageName         图片名（必须包含后缀名，如xsd.png）
     */
    public void commitImageData(final int printCount, final Bitmap bitmap, final int printDensity, final int printSpeed, final int pageOffset, final int mPageWidth, final int mPageHeight, final int progressThreshold, final int printMode, final String imageName) {
        // Runs later on PrinterSdk.executorService. The method returns before the data is sent,
        // and exceptions in the task never reach the caller.
        PrinterSdk.executorService.execute(() -> jcPrinter.commitData(printCount, bitmap, printDensity, printSpeed, pageOffset, mPageWidth, mPageHeight, progressThreshold, printMode, imageName));
    }

    /**
     * 初始化创建图形元素：线(Line)
     *
     * @param startPointX X轴上的开始点
     * @param startPointY Y轴上的开始点
     * @param endPointX   X轴上的结束点
     * @param endPointY   Y轴上的结束点
     * @param lineColor   线的颜色
     * @param lineType    线的粗细
     * @param lineParams  线的弯曲程度、角度等
     */
    public void drawLabelLine(float startPointX, float startPointY, float endPointX, float endPointY, int lineColor, int lineType, float[] lineParams) {
        JcImageSdkApi.DrawLableLine(startPointX, startPointY, endPointX, endPointY, lineColor, lineType, lineParams);
    }

    /**
     * 初始化画板
     *
     * @param width           绘制画板的宽度
     * @param height          绘制画板的高度
     * @param backgroundColor 绘制画板底色
     * @param name            绘制画板名文件名
     */
    public void drawEmptyLabel(float width, float height, int backgroundColor, String name) {
        // Width, height and name are handed to JcImageSdkApi unchanged, with no checks here.
        JcImageSdkApi.InitDrawingBoard(width, height, backgroundColor, name);
    }

    /**
     * 初始化创建图形元素：文字(text)
     *
     * @param x                   图形中点x坐标
     * @param y                   图形中点y坐标
     * @param width               图形宽度
     * @param height              图形高度
     * @param content             字体的内容
     * @param typeface            字体的样式
     * @param fontSize            字体的大小
     * @param fontColor           字体的颜色
     * @param horizontalAlignment 字体的水平对齐方式(左靠，居中，右靠)
     * @param verticalAlignment   字体的垂直对齐方式(上靠，居中，下靠)
     * @param direction           字体的方向
     * @param backgroundGapV      背景框内顶部到元素顶部的距离
     * @param backgroundGapH      背景框内左边到元素左边的距离
     * @param styleBoolean        字体的样式(粗体、大写、下划线)
     */
    public void drawLabelText(float x, float y, float width, float height, String content, String typeface, float fontSize, int fontColor, int horizontalAlignment, int verticalAlignment, int direction, float backgroundGapV, float backgroundGapH, boolean[] styleBoolean) {
        JcImageSdkApi.DrawLableText(x, y, width, height, content, typeface, fontSize, fontColor, horizontalAlignment, verticalAlignment, direction, backgroundGapV, backgroundGapH, styleBoolean);
    }

    /**
     * 初始化创建图形元素：图片(Image)
     *
     * @param imagePath    图片路径
     * @param x            图形的开始点x坐标
     * @param y            图形的开始点y坐标
     * @param width        图形的宽度
     * @param height       图形的高度
     * @param rotate       图片的旋转角度
     * @param Mirroring    图像镜像的方式（正常，左右镜像，上下镜像）
     * @param transparency 图片的透明度
     */
    public void drawLabelImage(String imagePath, float x, float y, float width, float height, int rotate, int Mirroring, float transparency) {
        JcImageSdkApi.DrawLableImage(imagePath, x, y, width, height, rotate, Mirroring, transparency);
    }

    /**
     * 初始化创建图形元素：条形码(BarCode)
     *
     * @param x             图形中点x坐标
     * @param y             图形中点y坐标
     * @param width         图形宽度
     * @param height        图形高度
     * @param fontColor     字体颜色
     * @param content       条形码内容
     * @param moduleSize    条形码宽度
     * @param barCodeFormat 条形码类型
     * @param position      字符位置
     * @param align         对齐方式
     */
    public void drawLabelBarCode(float x, float y, float width, float height, int fontColor, String content, float moduleSize, int barCodeFormat, int position, int align) {
        JcImageSdkApi.DrawLableBarCode(x, y, width, height, fontColor, content, moduleSize, barCodeFormat, position, align);
    }

    /**
     * 初始化创建图形元素：二维码(QrCode)
     *
     * @param x              绘制图像中点X坐标
     * @param y              绘制图像中点Y坐标
     * @param width          绘制图像宽度
     * @param height         绘制图像高度
     * @param content        二维码内容
     */
    public void drawLabelQrCode(float x, float y, float width, float height, String content, int codeMarginType, int header) {
        JcImageSdkApi.DrawLableQrCode(x, y, width, height, content, codeMarginType, header);
    }

    /**
     * 初始化创建图形元素：图形(Graph)
     *
     * @param x                 图形中点x坐标
     * @param y                 图形中点y坐标
     * @param width             图形宽度
     * @param height            图形高度
     * @param fontColor         字体颜色
     * @param background        线条样式
     * @param borderWidth       线条宽度
     * @param locationX         线条弧度
     * @param startEndPointAngle 线条曲率
     * @param border            线条起始、终点角度
     */
    public void drawLabelGraph(float x, float y, float width, float height, int fontColor, int background, float borderWidth, float locationX, int startEndPointAngle, float[] border) {
        JcImageSdkApi.DrawLableGraph(x, y, width, height, fontColor, background, borderWidth, locationX, startEndPointAngle, border);
    }

    /**
     * 生成标签 JSON 数据
     */
    public byte[] generateLabelJson() {
        // Returns whatever JcImageSdkApi produces, with no copy or check here.
        return JcImageSdkApi.GenerateLableJson();
    }

    /**
     * 开始打印任务，首个参数经防伪校验后传入
     */
    public void startPrintJob(int progressThreshold, int printCount, int printDensity, PrintCallback callback) {
        // The first argument may come back as -2 from antiCounterfeit. startJob then receives that
        // instead of the caller's value.
        startJob(antiCounterfeit(progressThreshold), printCount, printDensity, callback);
    }


    /**
     * Only delegates to the parent class.
     */
    @Override
    public boolean cancelJob() {
        return super.cancelJob();
    }

    /**
     * 防伪校验
     *
     * @return int
     */
    private int antiCounterfeit(int pageOffset) {
        if (isSupportRFID()) {
            int waitSetCount = 0;
            int rFidInfo = -1;
            try {
                HashMap<String, Object> printerRfidParameter;
                do {
                    // Up to three queries are sent back to back with no delay. A missing
                    // "RfidDefaultState" keeps rFidInfo at -1, which counts as a retry.
                    printerRfidParameter = getPrinterRfidParameter();
                    Object obj = printerRfidParameter.get("RfidDefaultState");
                    if (obj != null) {
                        rFidInfo = (Integer) obj;
                    }
                    waitSetCount++;
                } while ((rFidInfo == -1 || rFidInfo == -3 || rFidInfo == -2) && waitSetCount < 3);
                // RFID 状态无效或纸张已用完时返回 -2
                if (rFidInfo != -1 && rFidInfo != -3 && rFidInfo != -2) {
                    // These casts throw if a key is missing. The catch then returns the caller's
                    // value, not -2.
                    int rfidUsedMetres = (int) printerRfidParameter.get("RfidUsedPaperMetres");
                    int rfidAllMetres = (int) printerRfidParameter.get("RfidAllPaperMetres");
                    if (rfidUsedMetres < rfidAllMetres) {
                        return pageOffset;
                    }
                }
                // Reached when every attempt left the state at -1, -2 or -3, or when the paper
                // meters are used up.
                pageOffset = -2;
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return pageOffset;
    }
}
