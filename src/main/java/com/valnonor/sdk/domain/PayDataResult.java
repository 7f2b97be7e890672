/*
 * Holds a result made of an int code, a String message, three loosely typed extras and a nested
 * DataBean of amounts, labels, a coupon block and a list of payment entries. Each member is a
 * private field with a getter that returns it unchanged and a setter that stores the argument as
 * given. Nothing here validates, converts or computes values, so keeping related amounts
 * consistent is up to whoever fills the object.
 */
package com.valnonor.sdk.domain;

import java.util.List;

public class PayDataResult {

    /**
     * Primitive fields default to 0 and object fields to null, so an unset code reads as 0 and an
     * unset msg or data as null; callers must check data before reaching into it.
     */
    private int code;
    private String msg;
    private DataBean data;

    /**
     * djq, discount and ttb are typed Object, so any value is kept as is and a reader must test
     * and cast it; this top-level discount is separate from DataBean's double discount of the same
     * name.
     */
    private Object djq;

    public Object getDjq() {
        return djq;
    }

    public void setDjq(Object djq) {
        this.djq = djq;
    }

    private Object discount;

    public Object getDiscount() {
        return discount;
    }

    public void setDiscount(Object discount) {
        this.discount = discount;
    }

    private Object ttb;

    public Object getTtb() {
        return ttb;
    }

    public void setTtb(Object ttb) {
        this.ttb = ttb;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Static nested class, so it can be created without an outer PayDataResult; the outer object
     * links to it only through data.
     */
    public static class DataBean {

        private String goodsName;
        private String type;
        private String orderId;
        private String nickname;
        /**
         * Amounts mix types: money, discount, realMoney and balance are double, welfareBalance and
         * couponBalance are float, minusPercent and yhqMoney are int, so arithmetic across them
         * widens to double and an int field cannot hold a fractional part.
         */
        private double money;
        /**
         * showMinusPercent, showDiscount and showDisscountDesc are text kept apart from the
         * numeric minusPercent and discount; nothing here keeps the two forms in step.
         */
        private String showMinusPercent;

        public String getShowMinusPercent() {
            return showMinusPercent;
        }

        public void setShowMinusPercent(String showMinusPercent) {
            this.showMinusPercent = showMinusPercent;
        }

        private int minusPercent;
        private double discount;
        private String showDiscount;
        private String showDisscountDesc;
        private double realMoney;
        private double balance;
        private float welfareBalance;
        /**
         * couponType stays null until set, unlike the numeric fields beside it, which read as
         * zero.
         */
        private CouponTypeBean couponType;
        private String opencpdiscount;

        public String getOpencpdiscount() {
            return opencpdiscount;
        }

        public void setOpencpdiscount(String opencpdiscount) {
            this.opencpdiscount = opencpdiscount;
        }

        private int yhqMoney;
        /**
         * payment is null until set, and getPayment returns the stored list itself, so changes
         * made through that reference change this object.
         */
        private List<PaymentBean> payment;

        private float couponBalance;

        public float getCouponBalance() {
            return couponBalance;
        }

        public void setCouponBalance(float couponBalance) {
            this.couponBalance = couponBalance;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public void setGoodsName(String goodsName) {
            this.goodsName = goodsName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public double getMoney() {
            return money;
        }

        public void setMoney(double money) {
            this.money = money;
        }

        public int getMinusPercent() {
            return minusPercent;
        }

        public void setMinusPercent(int minusPercent) {
            this.minusPercent = minusPercent;
        }

        public double getDiscount() {
            return discount;
        }

        public void setDiscount(double discount) {
            this.discount = discount;
        }

        public String getShowDiscount() {
            return showDiscount;
        }

        public void setShowDiscount(String showDiscount) {
            this.showDiscount = showDiscount;
        }

        public String getShowDisscountDesc() {
            return showDisscountDesc;
        }

        public void setShowDisscountDesc(String showDisscountDesc) {
            this.showDisscountDesc = showDisscountDesc;
        }

        public double getRealMoney() {
            return realMoney;
        }

        public void setRealMoney(double realMoney) {
            this.realMoney = realMoney;
        }

        public double getBalance() {
            return balance;
        }

        public void setBalance(double balance) {
            this.balance = balance;
        }

        public float getWelfareBalance() {
            return welfareBalance;
        }

        public void setWelfareBalance(float welfareBalance) {
            this.welfareBalance = welfareBalance;
        }

        public CouponTypeBean getCouponType() {
            return couponType;
        }

        public void setCouponType(CouponTypeBean couponType) {
            this.couponType = couponType;
        }

        public int getYhqMoney() {
            return yhqMoney;
        }

        public void setYhqMoney(int yhqMoney) {
            this.yhqMoney = yhqMoney;
        }

        public List<PaymentBean> getPayment() {
            return payment;
        }

        public void setPayment(List<PaymentBean> payment) {
            this.payment = payment;
        }

        /**
         * Repeats the names discount and realMoney from DataBean but holds its own values; setting
         * one pair never touches the other.
         */
        public static class CouponTypeBean {

            private double discountMoney;
            private double discount;
            private double realMoney;

            public double getDiscountMoney() {
                return discountMoney;
            }

            public void setDiscountMoney(double discountMoney) {
                this.discountMoney = discountMoney;
            }

            public double getDiscount() {
                return discount;
            }

            public void setDiscount(double discount) {
                this.discount = discount;
            }

            public double getRealMoney() {
                return realMoney;
            }

            public void setRealMoney(double realMoney) {
                this.realMoney = realMoney;
            }
        }

        /**
         * Every field of a payment entry is a String, including sortNum.
         */
        public static class PaymentBean {

            private String name;
            private String payType;
            private String channel;
            private String subChannel;
            /**
             * sortNum is text, so comparing it as a string puts "10" before "9"; numeric order
             * needs parsing first.
             */
            private String sortNum;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getPayType() {
                return payType;
            }

            public void setPayType(String payType) {
                this.payType = payType;
            }

            public String getChannel() {
                return channel;
            }

            public void setChannel(String channel) {
                this.channel = channel;
            }

            public String getSubChannel() {
                return subChannel;
            }

            public void setSubChannel(String subChannel) {
                this.subChannel = subChannel;
            }

            public String getSortNum() {
                return sortNum;
            }

            public void setSortNum(String sortNum) {
                this.sortNum = sortNum;
            }
        }
    }
}
