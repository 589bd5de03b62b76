/*
 * Holds the startup configuration passed to HiGameSDK.init: the caller sets the app key, app
 * secret, ad app id, orientation, biz id and GuoPan app id on a Builder through chained setters,
 * then build() copies them into a new HiGameSettings whose getters only read them back. Any value
 * not set on the Builder stays null, except orientation, which defaults to 0.
 */
package com.zalmevik.higame.sdk.bean;

/**
 * HiGame的初始信息
 */
public class HiGameSettings {

    private String appkey;
    private String appSecret;

    private int orientation = 0;
    private String bizId;
    private String appId;
    private String guoPanAppId;

    /**
     * Private, so build() is the only way to get an instance; values are copied when build() runs,
     * so later Builder calls do not change an instance already built.
     */
    private HiGameSettings(Builder builder) {
        appkey = builder.appkey;
        appSecret = builder.appSecret;
        appId = builder.appId;
        orientation = builder.orientation;
        bizId = builder.bizId;
        guoPanAppId = builder.guoPanAppId;
    }

    /**
     * 获取appkey
     *
     * @return appkey
     */

    public String getAppkey() {
        // Returns the value given to Builder.appKey, or null if it was never set.
        return appkey;
    }

    /**
     * 获取AppSecret
     *
     * @return AppSecret
     */

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * 获取屏幕方向
     *
     * @return 屏幕方向的枚举值
     */

    public int getOrientation() {
        // 0 unless Builder.orientation was called; the meaning of each value is up to whatever
        // reads it.
        return orientation;
    }

    /**
     * biz_id
     *
     * @return biz_id
     */

    public String getBizId() {
        return bizId;
    }

    /**
     * 广告的app_id
     *
     * @return 广告的app_id
     */

    public String getAppId() {
        // Filled from Builder.adAppId, not from a setter named appId.
        return appId;
    }

    /**
     * 果盘的app_id
     *
     * @return 果盘的app_id
     */

    public String getGuoPanAppId() {
        return guoPanAppId;
    }

    /**
     * HiGameSettings.Builder
     */
    public static class Builder {
        private String appkey;
        private String appSecret;

        /**
         * Starts at 0, so build() without orientation() yields orientation 0.
         */
        private int orientation = 0;
        private String bizId;
        private String appId;
        private String guoPanAppId;

        /**
         * appkey
         *
         * @param appKey appkey
         * @return HiGameSettings.Builder
         */
        public HiGameSettings.Builder appKey(String appKey) {
            this.appkey = appKey;
            return this;
        }

        /**
         * AppSecret
         *
         * @param appSecret AppSecret
         * @return HiGameSettings.Builder
         */
        public HiGameSettings.Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * adAppId
         *
         * @param appId adAppId
         * @return HiGameSettings.Builder
         */
        public HiGameSettings.Builder adAppId(String appId) {
            // Stores into appId, the field that getAppId returns.
            this.appId = appId;
            return this;
        }

        /**
         * orientation
         *
         * @param orientation orientation
         * @return HiGameSettings.Builder
         */
        public HiGameSettings.Builder orientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * bizId
         *
         * @param bizId bizId
         * @return HiGameSettings.Builder
         */
        public HiGameSettings.Builder bizId(String bizId) {
            this.bizId = bizId;
            return this;
        }

        /**
         * 果盘appId
         *
         * @param guoPanAppId 果盘appId
         * @return HiGameSettings.Builder
         */
        public Builder guoPanAppId(String guoPanAppId) {
            this.guoPanAppId = guoPanAppId;
            return this;
        }

        /**
         * 根据Builder中的配置生成HiGameSettings
         *
         * @return HiGameSettings
         */
        public HiGameSettings build() {
            // Each call makes a fresh instance, so one Builder can produce several settings
            // objects, each a snapshot of the values at that moment.
            return new HiGameSettings(this);
        }
    }
}
