package com.valnonor.sdk.domain;

/**
 * Data for the home page of the user centre: a is "1" on success and c holds user, game and post
 * details.
 */
public class MainfragmentResult {

    private String a;
    /**
     * Read c only when a is "1". uinfo, ginfo and post are null when the reply leaves them out.
     */
    private CBean c;

    public String getA() {
        return a;
    }

    public CBean getC() {
        return c;
    }

    /**
     * The user's details, the game's rebate text and the current activity post.
     */
    public static class CBean {

        private UinfoBean uinfo;
        private GinfoBean ginfo;
        private PostBean post;

        public UinfoBean getUinfo() {
            return uinfo;
        }

        public GinfoBean getGinfo() {
            return ginfo;
        }

        public PostBean getPost() {
            return post;
        }

        /**
         * Balances are display text; systemMsgNum is the unread count; id_card and mobile are "1"
         * when verified or bound, else "0".
         */
        public static class UinfoBean {

            private String avatar;
            private String money;
            private String couponBalance;
            private String welfareBalance;
            /**
             * An int, so a missing count reads as 0, meaning no unread messages.
             */
            private int systemMsgNum;
            private String newMsg;
            /**
             * Compared as text, "1" or "0", not as booleans; the same holds for mobile.
             */
            private String id_card;
            private String mobile;

            public String getAvatar() {
                return avatar;
            }

            public String getMoney() {
                return money;
            }

            public String getCouponBalance() {
                return couponBalance;
            }

            public String getWelfareBalance() {
                return welfareBalance;
            }

            public int getSystemMsgNum() {
                return systemMsgNum;
            }

            public String getNewMsg() {
                return newMsg;
            }

            public String getId_card() {
                return id_card;
            }

            public String getMobile() {
                return mobile;
            }
        }

        /**
         * The game's rebate description.
         */
        public static class GinfoBean {

            private String fanli;

            public String getFanli() {
                return fanli;
            }
        }

        /**
         * The current activity post; url is the page to open.
         */
        public static class PostBean {

            /**
             * Null when the reply has no post URL.
             */
            private String url;

            public String getUrl() {
                return url;
            }
        }
    }
}
