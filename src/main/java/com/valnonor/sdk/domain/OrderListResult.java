package com.valnonor.sdk.domain;

import java.util.List;

/**
 * One page of the account's orders: a is "1" on success, b is the message and c holds the page.
 */
public class OrderListResult {

    private String a;
    private String b;
    /**
     * Read c only when a is "1". b gives the message.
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
     * A page of orders, newest first; last_page is the number of the final page, counting from 1.
     */
    public static class CBean {

        /**
         * Counts from 1: a last_page of 4 means pages 1 to 4. A missing value reads as 0.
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
         * One order; every field is display text.
         */
        public static class DataBean {

            private String orderId;
            /**
             * Display text, shown as sent and not parsed.
             */
            private String money;
            private String payName;
            private String dateline;

            public String getOrderId() {
                return orderId;
            }

            public String getMoney() {
                return money;
            }

            public String getPayName() {
                return payName;
            }

            public String getDateline() {
                return dateline;
            }
        }
    }
}
