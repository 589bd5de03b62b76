/*
 * Mutable holder whose fields are set one by one through setters; nothing is checked or defaulted,
 * so any field never set stays null.
 */
package com.zalmevik.higame.sdk.bean;

/**
 * 汇付宝网页/插件支付所需参数，由上传交易信息返回的 JSON 填入。
 */
public class HeewResponse {
    /**
     * Kept with the underscore in its name, as the getter and setter pair show.
     */
    private String redirect_url;
    /**
     * Only written here; no getter returns it.
     */
    private String hyAuthUid;
    private String agentBillId;
    private String agentId;
    private String hyTokenId;

    public String getRedirect_url() {
        return redirect_url;
    }

    public void setRedirect_url(String redirect_url) {
        this.redirect_url = redirect_url;
    }

    public void setHyAuthUid(String hyAuthUid) {
        this.hyAuthUid = hyAuthUid;
    }

    public String getAgentBillId() {
        return agentBillId;
    }

    public void setAgentBillId(String agentBillId) {
        this.agentBillId = agentBillId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getHyTokenId() {
        return hyTokenId;
    }

    public void setHyTokenId(String hyTokenId) {
        this.hyTokenId = hyTokenId;
    }
}
