package com.valnonor.sdk.domain;

import java.util.List;

/**
 * One page of news and strategy articles; current and pageCount count from 1.
 */
public class GongLueResult {

    /**
     * Both count from 1. The page where current equals pageCount is the last one.
     */
    private int current;
    private int pageCount;
    private List<ListBean> list;

    public int getCurrent() {
        return current;
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<ListBean> getList() {
        return list;
    }

    /**
     * One article; tag is a label such as "活动" or "新闻", url the page to open.
     */
    public static class ListBean {

        private String title;
        /**
         * Shown as sent; values other than the examples above can arrive.
         */
        private String tag;
        private String url;
        private String pic;
        private String time;

        public String getTitle() {
            return title;
        }

        public String getTag() {
            return tag;
        }

        public String getUrl() {
            return url;
        }

        public String getPic() {
            return pic;
        }

        public String getTime() {
            return time;
        }
    }
}
