package com.valnonor.sdk.domain;

import java.util.List;

/**
 * One page of account listings on the trading board; now_page and total_page count from 1.
 */
public class DealResult {

    /**
     * Both count from 1. A now_page equal to total_page, as in 3 of 3, is the last page.
     */
    private int now_page;
    private int total_page;
    private List<ListsBean> lists;

    public int getNow_page() {
        return now_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public List<ListsBean> getLists() {
        return lists;
    }

    /**
     * One listing. id and prices are text; devicetype is "0" Android, "1" iOS or "2" both.
     */
    public static class ListsBean {

        /**
         * Text, not a number, so compare it with equals.
         */
        private String id;
        private String gamename;
        private String pic1;
        private String server;
        private String time;
        private String prices;
        private String title;
        /**
         * Compared as text: "0", "1" or "2".
         */
        private String devicetype;

        public String getId() {
            return id;
        }

        public String getGamename() {
            return gamename;
        }

        public String getPic1() {
            return pic1;
        }

        public String getServer() {
            return server;
        }

        public String getTime() {
            return time;
        }

        public String getPrices() {
            return prices;
        }

        public String getTitle() {
            return title;
        }

        public String getDevicetype() {
            return devicetype;
        }
    }
}
