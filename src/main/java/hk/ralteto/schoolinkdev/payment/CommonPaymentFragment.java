/*
 * Exposes payment entry points to a web page through JavaScript-interface methods. Each method
 * takes a JSON parameter object and a bridge completion handler that carries the result back to
 * the page. The two Alipay paths build an order string and run the blocking PayTask on a new
 * thread, then complete the handler with the SDK's result map serialized as JSON. The WeChat path
 * stores its handler in paymentCallback and sends a PayReq through wxApi; the answer arrives later
 * in onResp, which completes that stored handler. wxApi is created in onActivityCreated, so that
 * lifecycle step must come before any WeChat payment.
 */
package hk.ralteto.schoolinkdev.payment;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public abstract class CommonPaymentFragment extends BaseOAuthWebFragment implements IWXAPIEventHandler {

    /**
     * Set in onActivityCreated and used by makePaymentBocWechat, so it must exist before that
     * method is called.
     */
    public IWXAPI wxApi;
    /**
     * Holds the handler of the latest WeChat request; a newer call replaces it, and onDestroy
     * clears it.
     */
    public CompletionHandler paymentCallback;

    @JavascriptInterface
    public void makePaymentAlipay(Object paramObj, final CompletionHandler handler) {

        // use the Alipay production environment
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        // The cast expects the bridge to deliver an org.json JSONObject.
        JSONObject paramJson = (JSONObject) paramObj;
        try {
            // Appends the quoted signature and a fixed RSA2 sign type to the order spec, e.g.
            // orderSpec a=1 and signedString XYZ give a=1&sign="XYZ"&sign_type="RSA2". A missing
            // key throws JSONException, which is only logged, so the handler is not completed.
            final String orderInfo = String.format("%s&sign=\"%s\"&sign_type=\"RSA2\"", paramJson.getString("orderSpec"), paramJson.getString("signedString"));
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {

                    PayTask alipay = new PayTask(getActivity());
                    // payV2 blocks until the Alipay flow ends, which is why it runs on its own
                    // thread; the second argument is the SDK's show-loading flag.
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    JsonObject obj = new JsonObject();
                    // Copies every result entry into a Gson object so the page receives one JSON
                    // string rather than a Java map.
                    for (Map.Entry<String, String> entry : result.entrySet())
                        obj.addProperty(entry.getKey(), entry.getValue());

                    obj.toString();
                    // Completes from the worker thread, not the UI thread.
                    handler.complete(obj.toString());
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void makePaymentBocAlipay(Object paramObj, final CompletionHandler handler) {

        // use the Alipay production environment
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        JSONObject paramJson = (JSONObject) paramObj;
        try {
            // Unlike makePaymentAlipay, the order string arrives already signed and goes to the
            // SDK unchanged.
            final String orderInfo = paramJson.getString("orderString");
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {

                    PayTask alipay = new PayTask(getActivity());
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    JsonObject obj = new JsonObject();
                    for (Map.Entry<String, String> entry : result.entrySet())
                        obj.addProperty(entry.getKey(), entry.getValue());

                    obj.toString();
                    handler.complete(obj.toString());
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void makePaymentBocWechat(Object paramObj, CompletionHandler handler) {

        try {
            // Stored before parsing so onResp can answer it; if a key is missing, no request is
            // sent and the handler is never completed.
            this.paymentCallback = handler;
            JSONObject paramJson = (JSONObject) paramObj;
            PayReq req = new PayReq();
            req.appId = paramJson.getString("appid");
            req.partnerId = paramJson.getString("partnerid");
            req.prepayId = paramJson.getString("prepayid");
            req.nonceStr = paramJson.getString("noncestr");
            req.timeStamp = paramJson.getString("timestamp");
            req.packageValue = paramJson.getString("package");
            req.sign = paramJson.getString("sign");
            // Returns at once; the payment outcome is not available here and arrives later through
            // onResp.
            wxApi.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
    }

    @Override
    public void onDestroy() {
        // Dropped so a WeChat response arriving after destruction fails the null check in onResp
        // and is ignored.
        this.paymentCallback = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 8193) {
            int grantResult = grantResults[0];
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

        // 5: WeChat pay response
        if (baseResp.getType() == 5 && this.paymentCallback != null) {

            // The code is sent as text, e.g. errCode 0 becomes "0"; a null errStr is stored by
            // Gson as JSON null.
            JsonObject obj = new JsonObject();
            obj.addProperty("errCode", Integer.toString(baseResp.errCode));
            obj.addProperty("errStr", baseResp.errStr);

            // The handler stays stored after completing, so a later response of the same type
            // would complete it again.
            this.paymentCallback.complete(obj.toString());
        }
    }
}
