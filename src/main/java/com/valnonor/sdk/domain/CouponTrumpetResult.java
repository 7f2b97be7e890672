package com.valnonor.sdk.domain;

import java.util.List;

/**
 * Sub-accounts offered for one coupon: a is "1" on success, b is the message and c lists the
 * sub-accounts.
 */
public class CouponTrumpetResult {

    private String a;
    private String b;
    /**
     * Read c only when a is "1"; otherwise b gives the reason.
     */
    private List<CBean> c;

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public List<CBean> getC() {
        return c;
    }

    /**
     * One sub-account. isReceived is 1 when this sub-account already holds the coupon, else 0.
     */
    public static class CBean {

        private int id;
        private String name;
        /**
         * An int, so a missing value reads as 0, not holding.
         */
        private int isReceived;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getIsReceived() {
            return isReceived;
        }
    }
}
