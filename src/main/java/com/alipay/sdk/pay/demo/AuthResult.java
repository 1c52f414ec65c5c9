package com.alipay.sdk.pay.demo;

import android.text.TextUtils;

import java.util.Map;

/**
 * The answer of AuthTask.authV2: resultStatus, result and memo. The result is a string of
 * key=value pairs joined by '&', such as result_code="200"&auth_code="xxx"; the flag strips the
 * quotes around a value.
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        // A null or empty result leaves resultCode null; resultStatus is still read.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        // Each result_code pair overwrites the last, so if the key appears twice the later value
        // wins.
        for (String pair : result.split("&")) {
            if (pair.startsWith("result_code=")) {
                resultCode = pair.substring("result_code=".length());
                // The length check keeps a lone quote from reaching substring(1, 0), which would
                // throw; "\"200\"" becomes "200".
                if (removeBrackets && resultCode.length() >= 2 && resultCode.startsWith("\"") && resultCode.endsWith("\"")) {
                    resultCode = resultCode.substring(1, resultCode.length() - 1);
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }
}
