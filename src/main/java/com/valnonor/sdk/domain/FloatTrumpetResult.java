package com.valnonor.sdk.domain;

import java.util.List;

/**
 * Sub-accounts of the logged-in user: a is "1" on success and c lists them.
 */
public class FloatTrumpetResult {

    private String a;
    private List<CBean> c;

    public String getA() {
        return a;
    }

    public List<CBean> getC() {
        return c;
    }

    /**
     * One sub-account: its numeric id and its nickname.
     */
    public static class CBean {

        /**
         * Numeric here, while UserInfo.trumpetusername holds a sub-account id as text.
         */
        private int accountId;
        private String name;

        public int getAccountId() {
            return accountId;
        }

        public String getName() {
            return name;
        }

        /**
         * The only setter here; the id stays as the reply gave it.
         */
        public void setName(String name) {
            this.name = name;
        }
    }
}
