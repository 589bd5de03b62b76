package com.zalmevik.hiphone.paysdk;

/**
 * Connection details of one platform service: its domain name, the session token, the SDK
 * version and the language sent with each request.
 */
public class HiPayInfo {
    private String token;
    private String version;
    private String domainName;
    private String languageId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }
}
