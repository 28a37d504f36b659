// Stand-in for the Alipay SDK's EnvUtils (billing service not part of this build): which Alipay environment to pay in.
package com.alipay.sdk.app;

public class EnvUtils {

    public enum EnvEnum {
        ONLINE, SANDBOX
    }

    private static EnvEnum sEnv = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum env) {
        // Only stored here; in the SDK, SANDBOX sends payments to the sandbox.
        sEnv = env;
    }
}
