package com.valnonor.sdk.domain;

/**
 * Reply with public fields. Identity checks fill code (1 on success) and data (the message);
 * adding a sub-account fills datas instead.
 */
public class ResultCode {

    /**
     * An int here but text in DatasBean.code: compare with 1 here and with "1" there.
     */
    public int code;
    public String data;
    /**
     * Null for identity checks; only a sub-account add fills it.
     */
    public DatasBean datas;

    /**
     * Outcome of adding a sub-account: code is "1" on success or "0", msg is the message.
     */
    public static class DatasBean {

        private String code;
        private String msg;

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
