package com.melbebex.www.jcprintersdk.printerInterface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.PrintProgress;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印业务接口
 */
public interface PrintTask {

    /**
     * 提交数据
     *
     * @param printProgress 打印数据传输回调
     * @param title         打印标题
     * @param packageName
     */
    void commitData(PrintProgress printProgress, String title, String packageName);

    /**
     * 提交任务
     *
     * @param filePath   文件路径
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     */
    void commitJob(@NonNull String deviceId, @NonNull String filePath, @NonNull String data, OutputStream outputStream, InputStream inputStream);


    /**
     * 单独提交起拍信息检测数据
     *
     * @param emptyPageStartup    起拍起始页码
     * @param totalQuantityOfPrints 打印总份数
     * @param totalPages            打印总页数
     * @param title                 打印任务标题
     * @param outputStream          打印输出流
     * @param inputStream           打印输入流
     * @param printProgress         打印状态回调
     */
    void commitJob(boolean emptyPageStartup, int totalQuantityOfPrints, int totalPages, String title, OutputStream outputStream, InputStream inputStream, PrintCallback printProgress);


    /**
     * 获取当前页码
     *
     * @return 当前页码
     */
    int getPageIndex();

    /**
     * 获取当前打印任务对象
     *
     * @return 当前打印任务对象
     */
    PrintProgress getPagePrintTask();

    /**
     * 获取打印预览
     *
     */
    @Deprecated
    Bitmap getPreview();

    /**
     * 毫米转像素
     *
     * @param mm 毫米
     * @return 像素
     */
    int mm2Pix(double mm);

    /**
     * 开始打印任务（初始化打印数据）
     *
     * @param width    打印宽度 毫米
     * @param height   打印高度 毫米
     * @param density  打印密度
     * @param top      顶边距 毫米
     * @param bottom   底边距 毫米
     * @param left     左边据 毫米
     * @param right    右边距 毫米
     */
    void startJob(double width, double height, int density, double top, double bottom, double left, double right);


    /**
     * 暂停
     *
     * @param inputStream  打印机输入流
     * @param outputStream 打印机输出流
     */
    void pause(InputStream inputStream, OutputStream outputStream);


    /**
     * 恢复
     *
     * @param inputStream  打印机输入流
     * @param outputStream 打印机输出流
     */
    void resume(InputStream inputStream, OutputStream outputStream);


    /**
     * 取消
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @param callback     打印状态回调
     */
    boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);


    /**
     * 结束打印任务（清除打印数据）
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @param callback     打印状态回调
     */
    boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);


    /**
     * 开始打印任务（初始化用户任务）
     *
     * @param printProgress 批量合并打印状态回调
     */
    void startJob(@NonNull PrintCallback printProgress);


    /**
     * 开始打印任务（初始化用户任务）
     *
     * @param printProgress 批量合并打印状态回调
     * @param inputStream   打印机输入流
     * @param outputStream  打印机输出流
     */
    void startJob(@NonNull PrintCallback printProgress, InputStream inputStream, OutputStream outputStream);


    /**
     * 开始页面打印
     *
     * @param canvas      画布
     * @param splitHeight 分割高度 像素
     */
    void startPage(Canvas canvas, int splitHeight);


    /**
     * 结束页面打印
     *
     * @param splitHeight 分割高度 像素
     */
    void endPage(int splitHeight);


    /**
     * 绘制文本
     *
     * @param canvas         画布
     * @param text           文字内容
     * @param textStartX     起点x 像素
     * @param textStartY     起点y 像素
     * @param textTargetX    终点x 像素
     * @param textTargetY    终点 像素
     * @param textStartLeft  左偏移 像素
     * @param textStartTop   上偏移 像素
     * @param textSize       字体大小
     * @param textAlign      对齐样式
     * @param textColor      颜色
     * @param textStyle      字体风格
     * @param typeFaceBold   是否加粗
     * @param typefaceObject 字体对象
     */
    void drawText(Canvas canvas, String text, double textStartX, double textStartY, double textTargetX, double textTargetY, double textStartLeft, double textStartTop, float textSize, byte textAlign, int textColor, int textStyle, boolean typeFaceBold, Typeface typefaceObject);

    /**
     * Same as the drawText above, except the font is given by name instead of by a Typeface
     * object. Every other argument keeps the same order and unit (pixels for positions and
     * offsets), so the two overloads can be swapped without reordering.
     */
    void drawText(Canvas canvas, String text, double textStartX, double textStartY, double textTargetX, double textTargetY, double textStartLeft, double textStartTop, float textSize, byte textAlign, int textColor, int textStyle, boolean typeFaceBold, String fontName);


    /**
     * 绘制一维码
     *
     * @param canvas            画布
     * @param code              条码内容
     * @param codeFormat        条码格式
     * @param codeStart0X       条码起点X 像素
     * @param codeStart0Y       条码起点Y 像素
     * @param codeTargetX       条码终点X 像素
     * @param codeTargetY       条码终点Y 像素
     * @param codeStartLeft     左偏移 像素
     * @param codeStartTop      上偏移 像素
     * @param fontSize          字体大小
     * @param diaphaneityNumber 透明度
     */
    void drawBarCode(Canvas canvas, String code, int codeFormat, double codeStart0X, double codeStart0Y, double codeTargetX, double codeTargetY, double codeStartLeft, double codeStartTop, int fontSize, int diaphaneityNumber);


    /**
     * 画二维码
     *
     * @param canvas      画布
     * @param code        二维码内容
     * @param codeStart0X 二维码起点X 像素
     * @param codeStart0Y 二维码起点Y 像素
     * @param dpi         dpi
     * @param fontSize    字体大小
     */
    void drawQrCode(Canvas canvas, String code, double codeStart0X, double codeStart0Y, double dpi, int fontSize);


    /**
     * 绘制Jpg、png格式图片
     *
     * @param canvas              画布
     * @param bitmap              矢量图内容
     * @param svgTargetX          矢量图起点X 像素
     * @param svgTargetY          矢量图起点Y 像素
     * @param svgStartLeft        左偏移 像素
     * @param svgStartTop         上偏移 像素
     * @param diaphaneityDiaphane 透明度
     */
    void drawBitmap(Canvas canvas, Bitmap bitmap, double svgTargetX, double svgTargetY, double svgStartLeft, double svgStartTop, int diaphaneityDiaphane);


    /**
     * 绘制矩形
     *
     * @param canvas                    画布
     * @param rectangleStart0X          矩形起点X 像素
     * @param rectangleStart0Y          矩形起点Y 像素
     * @param rectangleTargetX          矩形终点X 像素
     * @param rectangleTargetY          矩形终点Y 像素
     * @param rectangleStartLeft        左偏移 像素
     * @param rectangleStartTop         上偏移 像素
     * @param rectangleRoundness        圆度
     * @param rectangleRoundnessColor   颜色
     * @param rectangleDiaphaneity      透明度
     */
    void drawRectangle(Canvas canvas, double rectangleStart0X, double rectangleStart0Y, double rectangleTargetX, double rectangleTargetY, double rectangleStartLeft, double rectangleStartTop, double rectangleRoundness, int rectangleRoundnessColor, int rectangleDiaphaneity);

    /**
     * Rectangle overload without the left and top offset arguments. Because every remaining
     * argument is a double or an int in the same order, dropping or adding the two offsets
     * silently shifts the meaning of the later numbers. Check call sites carefully when switching
     * between the two variants.
     */
    void drawRectangle(Canvas canvas, double rectangleStart0X, double rectangleStart0Y, double rectangleTargetX, double rectangleTargetY, double rectangleRoundness, int rectangleRoundnessColor, int rectangleDiaphaneity);

    /**
     * 绘制圆角
     *
     * @param canvas                    画布
     * @param roundRectStart0X          圆角起点X 像素
     * @param roundRectStart0Y          圆角起点Y 像素
     * @param roundRectTargetX          圆角终点X 像素
     * @param roundRectTargetY          圆角终点Y 像素
     * @param roundRectStartLeft        左偏移 像素
     * @param roundRectStartTop         上偏移 像素
     * @param roundRectRoundness        圆度
     * @param roundRectRoundnessStyleID 风格id
     * @param roundRectRoundnessColor   颜色
     * @param roundRectDiaphaneity      透明度
     */
    void drawRoundRect(Canvas canvas, double roundRectStart0X, double roundRectStart0Y, double roundRectTargetX, double roundRectTargetY, double roundRectStartLeft, double roundRectStartTop, double roundRectRoundness, double roundRectRoundnessStyleID, int roundRectRoundnessColor, int roundRectDiaphaneity);

    /**
     * Rounded-rectangle overload without the left and top offsets. As with drawRectangle, the
     * remaining doubles line up positionally with the longer form. Passing offsets to this variant
     * by mistake would be read as roundness and style id instead.
     */
    void drawRoundRect(Canvas canvas, double roundRectStart0X, double roundRectStart0Y, double roundRectTargetX, double roundRectTargetY, double roundRectRoundness, double roundRectRoundnessStyleID, int roundRectRoundnessColor, int roundRectDiaphaneity);


    /**
     * 绘制圆
     *
     * @param canvas                 画布
     * @param circleStart0X          圆起点X 像素
     * @param circleStart0Y          圆起点Y 像素
     * @param circleWidthX           圆宽度 像素
     * @param circleStartLeft        左偏移 像素
     * @param circleStartTop         上偏移 像素
     * @param circleRoundness        圆度
     * @param circleRoundnessColor   颜色
     */
    void drawCircle(Canvas canvas, double circleStart0X, double circleStart0Y, double circleWidthX, double circleStartLeft, double circleStartTop, double circleRoundness, int circleRoundnessColor);

    /**
     * Circle overload without the left and top offsets. It takes only the start point, width,
     * roundness and colour. Unlike the oval and rectangle variants, neither circle overload has a
     * transparency argument.
     */
    void drawCircle(Canvas canvas, double circleStart0X, double circleStart0Y, double circleWidthX, double circleRoundness, int circleRoundnessColor);


    /**
     * 绘制椭圆
     *
     * @param canvas                 画布
     * @param ovalStart0X            椭圆起点X 像素
     * @param ovalStart0Y            椭圆起点Y 像素
     * @param ovalTargetX            椭圆终点X 像素
     * @param ovalTargetY            椭圆终点X 像素
     * @param ovalStartLeft          左偏移 像素
     * @param ovalStartTop           上偏移 像素
     * @param ovalRoundness          圆度
     * @param ovalRoundnessColor     颜色
     * @param ovalRoundnessDiaphane 透明度
     */
    void drawOval(Canvas canvas, double ovalStart0X, double ovalStart0Y, double ovalTargetX, double ovalTargetY, double ovalStartLeft, double ovalStartTop, double ovalRoundness, int ovalRoundnessColor, int ovalRoundnessDiaphane);

    /**
     * Oval overload without the left and top offsets. Roundness, colour and transparency follow
     * the end point directly, in the same order as in the longer form.
     */
    void drawOval(Canvas canvas, double ovalStart0X, double ovalStart0Y, double ovalTargetX, double ovalTargetY, double ovalRoundness, int ovalRoundnessColor, int ovalRoundnessDiaphane);


    /**
     * 绘制线
     *
     * @param canvas                   画布
     * @param straightLineStart0X      线起点X 像素
     * @param straightLineStart0Y      线起点Y 像素
     * @param straightLineTargetX      线终点X 像素
     * @param straightLineTargetY      线终点Y 像素
     * @param straightLineStartLeft    左偏移 像素
     * @param straightLineStartTop     上偏移 像素
     * @param straightLineRoundness    圆度
     * @param straightLineColor        颜色
     */
    void drawLine(Canvas canvas, double straightLineStart0X, double straightLineStart0Y, double straightLineTargetX, double straightLineTargetY, double straightLineStartLeft, double straightLineStartTop, double straightLineRoundness, int straightLineColor);

    /**
     * Line overload without the left and top offsets. Roundness and colour follow the end point
     * directly. Neither line overload has a transparency argument.
     */
    void drawLine(Canvas canvas, double straightLineStart0X, double straightLineStart0Y, double straightLineTargetX, double straightLineTargetY, double straightLineRoundness, int straightLineColor);

    /**
     * 生成页面数据
     *
     * @param pictureType    打印数据类型
     * @param dpi            打印密度
     * @param soucrce        数据源
     * @param pictureStart0X 打印起点X 像素
     * @param pictureStart0Y 打印起点Y 像素
     * @param pictureTargetX 打印终点X 像素
     * @param pictureTargetY 打印终点X 像素
     * @param bottoming      底色
     */
    Object generatePageData(int pictureType, Bitmap soucrce, int dpi, int pictureStart0X, int pictureStart0Y, int pictureTargetX, int pictureTargetY, int bottoming, int option);

    /**
     * Same contract as the Bitmap overload above, but the source is raw bytes. The colour argument
     * is named baseColor here and bottoming there, but it holds the same position in the list. The
     * option argument is undocumented in both overloads, so callers must pass it through unchanged
     * rather than infer its meaning from one variant.
     */
    Object generatePageData(int pictureType, byte[] soucrce, int dpi, int pictureStart0X, int pictureStart0Y, int pictureTargetX, int pictureTargetY, int baseColor, int option);

    /**
     * Overload that builds page data from a file rather than an in-memory source. It takes no dpi,
     * coordinates or base colour, so whatever region and density apply must be settled by the
     * implementation. The image directory path is passed separately from the file path, and the
     * two are not assumed to be related.
     */
    Object generatePageData(String filePath, String imageDirectoryPath, int pictureType);


    /**
     * 设置用户填写的打印份数
     * @param totalQuantityOfPrints 打印机份数
     */
    void setTotalQuantityOfPrints(int totalQuantityOfPrints);
}
