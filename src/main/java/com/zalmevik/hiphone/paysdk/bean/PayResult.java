package com.zalmevik.hiphone.paysdk.bean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alipay's answer "resultStatus={..};memo={..};result={..}"; getResultStatus() is the code inside
 * the resultStatus braces (9000 paid, 8000 pending), null when absent.
 */
public class PayResult {
    private static final Pattern RESULT_STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");
    private String resultStatus;

    public PayResult(String rawResult) {
        Matcher m = RESULT_STATUS.matcher(rawResult == null ? "" : rawResult);
        if (m.find()) {
            resultStatus = m.group(1);
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
