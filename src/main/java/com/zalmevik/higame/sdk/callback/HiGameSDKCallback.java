/*
 * Result callback for SDK calls, receiving either a typed success reply or a message with an
 * integer code such as the KeyConstant failure codes.
 */
package com.zalmevik.higame.sdk.callback;

public interface HiGameSDKCallback<D> {

    void onSuccess(D reply);

    void onFailure(String msg, int code);
}
