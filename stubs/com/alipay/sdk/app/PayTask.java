// Stand-in for the payment SDK's PayTask (com.alipay.sdk.app), a billing service that cannot be had
// here. No money can move, so pay() answers "not paid" (resultStatus 6001) for every order string;
// only a test's own call to setResultStatus makes it answer another status, such as 9000 (paid).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String NOT_PAID = "6001";
    private static volatile String resultStatus = NOT_PAID;

    /** For tests only: the status the following pay() calls answer; null goes back to not paid. */
    public static void setResultStatus(String status) {
        resultStatus = status == null ? NOT_PAID : status;
    }

    public PayTask(Activity activity) {
    }

    /** Blocks like the SDK does and answers "resultStatus={…};memo={…};result={…}". */
    public String pay(String orderInfo) {
        String status = resultStatus;
        boolean paid = "9000".equals(status);
        return "resultStatus={" + status + "};memo={" + (paid ? "" : "未支付") + "};result={"
                + (paid ? orderInfo + "&success=\"true\"" : "") + "}";
    }
}
