/*
 * Holds the reply of the available-coupon query; only the nested DataBean carries data, set once
 * through its constructor.
 */
package com.zalmevik.higame.sdk.bean;

/**
 * 可用优惠券查询结果。
 */
public class CouponAvailableInfoReply {

    /**
     * 一张可用优惠券；couponFee 与商品价格同单位（元），PayActivity 直接从价格中减去。
     */
    public static class DataBean {
        private String couponNo;
        /**
         * HttpDataUtil fills this with optInt, so a reply without couponFee gives 0, and nothing
         * is taken off the price.
         */
        private int couponFee;
        private String batchId;
        private String couponName;

        public DataBean(String couponNo, int couponFee, String batchId, String couponName) {
            this.couponNo = couponNo;
            this.couponFee = couponFee;
            this.batchId = batchId;
            this.couponName = couponName;
        }

        public String getCouponNo() {
            return couponNo;
        }

        public int getCouponFee() {
            return couponFee;
        }

        public String getBatchId() {
            return batchId;
        }

        public String getCouponName() {
            return couponName;
        }
    }
}
