package com.valnonor.sdk.domain;

import java.util.List;

/**
 * One page of game server openings; current_page and last_page count from 1.
 */
public class ServerResult {

    /**
     * Both count from 1.
     */
    private int current_page;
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
     * One server opening; day, hour and server are display text.
     */
    public static class DataBean {

        /**
         * Set only on the end-of-list marker row the client adds; transient, so Gson never reads
         * it from a reply.
         */
        public transient boolean isOver;

        /**
         * Null on the marker row, which the client builds itself, so check isOver before reading
         * the fields.
         */
        private String day;
        private String hour;
        private String server;

        public String getDay() {
            return day;
        }

        public String getHour() {
            return hour;
        }

        public String getServer() {
            return server;
        }
    }
}
