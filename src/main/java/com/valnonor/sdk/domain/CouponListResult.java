package com.valnonor.sdk.domain;

import java.util.List;

/**
 * Coupons on offer to the account; c lists them.
 */
public class CouponListResult {

    /**
     * Null when the reply has no c field, so check it before iterating.
     */
    private List<CBean> c;

    public List<CBean> getC() {
        return c;
    }

    /**
     * One coupon. amount and useCondition are display text; isReceived is 1 once any sub-account
     * holds it.
     */
    public static class CBean {

        private int id;
        private String amount;
        private String useCondition;
        private String gameName;
        private String end;
        /**
         * An int, unlike the text fields, so a missing value reads as 0, not received.
         */
        private int isReceived;

        public int getId() {
            return id;
        }

        public String getAmount() {
            return amount;
        }

        public String getUseCondition() {
            return useCondition;
        }

        public String getGameName() {
            return gameName;
        }

        public String getEnd() {
            return end;
        }

        public int getIsReceived() {
            return isReceived;
        }
    }
}
