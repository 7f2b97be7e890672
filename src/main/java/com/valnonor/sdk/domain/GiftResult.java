/*
 * Holds one page of gift packs as read from a reply. No field has a setter except a pack's code,
 * so every other value stays as the reply left it, and the caller pages by comparing current_page
 * with last_page.
 */
package com.valnonor.sdk.domain;

import java.util.List;

/**
 * One page of gift packs; current_page and last_page count from 1.
 */
public class GiftResult {

    private int current_page;
    /**
     * When current_page equals last_page there is no further page to ask for; both stay 0 if the
     * reply leaves them out.
     */
    private int last_page;
    private List<DataBean> data;

    public int getCurrent_page() {
        return current_page;
    }

    public int getLast_page() {
        return last_page;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One gift pack. code is "" until this account claims it; percent is the share left, 0 to 100.
     */
    public static class DataBean {

        private int id;
        private String name;
        private String content;
        private String code;
        private int useNum;
        private int percent;
        private int surplus_num;
        private String type;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getContent() {
            return content;
        }

        public String getCode() {
            return code;
        }

        /**
         * Replaces the pack's code in place; once it holds a non-empty value the pack no longer
         * reads as unclaimed.
         */
        public void setCode(String code) {
            this.code = code;
        }

        public int getUseNum() {
            return useNum;
        }

        public int getPercent() {
            return percent;
        }

        public int getSurplus_num() {
            return surplus_num;
        }

        public String getType() {
            return type;
        }
    }
}
