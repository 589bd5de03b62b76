package com.zalmevik.hitv.hicloud.bean.account;

/**
 * Stand-in for the account SDK's customer bean: register type (1 phone, 2 email, else other),
 * phone, mobile, email and login name.
 */
public class CustomerInfo {
    private final int registerType;
    private final String phoneNumber;
    private final String mobilePhone;
    private final String email;
    private final String loginName;

    public CustomerInfo(int registerType, String phoneNumber, String mobilePhone, String email,
                        String loginName) {
        this.registerType = registerType;
        this.phoneNumber = phoneNumber;
        this.mobilePhone = mobilePhone;
        this.email = email;
        this.loginName = loginName;
    }

    public int getRegisterType() {
        return registerType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public String getLoginName() {
        return loginName;
    }
}
