/*
 * Immutable record built by HttpDataUtil.realInfo; fields missing from the JSON arrive as empty
 * strings and age as 0.
 */
package com.zalmevik.higame.sdk.bean;

/**
 * 实名认证信息：服务器返回的脱敏姓名、脱敏身份证号和年龄。
 */
public class RealInfoReply {
    private String realName;
    private String idNum;
    private int age;

    public RealInfoReply(String realName, String idNum, int age) {
        this.realName = realName;
        this.idNum = idNum;
        this.age = age;
    }

    public String getRealName() {
        return realName;
    }

    public String getIdNum() {
        return idNum;
    }

    public int getAge() {
        return age;
    }
}
