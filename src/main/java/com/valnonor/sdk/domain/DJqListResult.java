package com.valnonor.sdk.domain;

import java.util.List;

/**
 * One page of vouchers of one type: a is "1" on success, b is the message and c holds the page.
 */
public class DJqListResult {

    private String a;
    private String b;
    /**
     * Read c only when a is "1". b carries the message either way.
     */
    private CBean c;

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public CBean getC() {
        return c;
    }

    /**
     * A page of vouchers; last_page is the number of the final page, counting from 1.
     */
    public static class CBean {

        /**
         * Counts from 1: a last_page of 2 means pages 1 and 2. A missing value reads as 0.
         */
        private int last_page;
        private List<DataBean> data;

        public int getLast_page() {
            return last_page;
        }

        public List<DataBean> getData() {
            return data;
        }

        /**
         * One voucher; every field is display text.
         */
        public static class DataBean {

            /**
             * Display text, not a number, so it is shown as sent.
             */
            private String coupon;
            private String game_name;
            private String end_time;

            public String getCoupon() {
                return coupon;
            }

            public String getGame_name() {
                return game_name;
            }

            public String getEnd_time() {
                return end_time;
            }
        }
    }
}
