package com.valnonor.sdk.domain;

import java.util.List;

/**
 * One page of system messages; a page past the end has an empty data list.
 */
public class SystemMessageResult {

    /**
     * An empty list marks a page past the end. A reply with no data field leaves this null.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One message; url is the page to open and isRead tells whether it was opened before.
     */
    public static class DataBean {

        private int id;
        private String title;
        private String content;
        private String dateline;
        private String url;
        private boolean isRead;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getDateline() {
            return dateline;
        }

        public String getUrl() {
            return url;
        }

        public boolean isIsRead() {
            return isRead;
        }

        /**
         * Lets the list mark a message as read once it is opened, without reloading.
         */
        public void setIsRead(boolean isRead) {
            this.isRead = isRead;
        }
    }
}
