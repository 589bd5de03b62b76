package com.zalmevik.hitv.hicloud.bean.global;

/**
 * Stand-in for the account SDK's error bean: the error code and its name from the sign-in stand-in;
 * the platform replies (hiphone.paysdk.bean) carry the same bean.
 */
public class ErrorInfo {
    private final String errorCode;
    private final String errorName;

    public ErrorInfo(String errorCode, String errorName) {
        this.errorCode = errorCode;
        this.errorName = errorName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorName;
    }
}
