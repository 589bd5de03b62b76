package com.zalmevik.hitv.hicloud.bean.global;

/**
 * Stand-in for the account SDK's settings bean: domain, language and the token an account service
 * instance works with.
 */
public class HiSDKInfo {
    private String domainName;
    private String languageId;
    private String token;

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
