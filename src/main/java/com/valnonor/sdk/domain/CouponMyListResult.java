package com.valnonor.sdk.domain;

import java.util.List;

/**
 * One page of the coupons held by the account's sub-accounts; c holds the page.
 */
public class CouponMyListResult {

    /**
     * Null when the reply has no c field.
     */
    private CBean c;

    public CBean getC() {
        return c;
    }

    /**
     * A page of coupons; last_page is the number of the final page, counting from 1.
     */
    public static class CBean {

        /**
         * Counts from 1: a last_page of 3 means pages 1, 2 and 3 exist. A missing value reads as
         * 0.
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
         * One held coupon and the sub-account holding it; amount and useCondition are display
         * text.
         */
        public static class DataBean {

            /**
             * Shown beside the coupon, since one account holds coupons through several
             * sub-accounts.
             */
            private String account_name;
            private String amount;
            private String useCondition;
            private String gameName;
            private String end;

            public String getAccount_name() {
                return account_name;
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
        }
    }
}
