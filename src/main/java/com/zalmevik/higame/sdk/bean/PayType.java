/*
 * Describes one pay type; channel and configId can only be seen through toString, while payType is
 * read back, for example by PayAdapter to name the row.
 */
package com.zalmevik.higame.sdk.bean;

/**
 * 一种支付方式：渠道、配置ID和类型（alipay、wechatpay、unipay、message）。
 */
public class PayType {
    private int channel;
    private int configId;
    private String payType;

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setConfigId(int configId) {
        this.configId = configId;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * Gives, for example, PayType{channel=1, configId=2, payType=alipay}.
     */
    @Override
    public String toString() {
        return "PayType{channel=" + channel + ", configId=" + configId + ", payType=" + payType + "}";
    }
}
