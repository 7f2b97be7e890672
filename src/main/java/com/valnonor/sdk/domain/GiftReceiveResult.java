package com.valnonor.sdk.domain;

/**
 * Reply to a gift claim: a is "1" on success, b is the message and c the gift code.
 */
public class GiftReceiveResult {

    private String a;
    private String b;
    /**
     * Use the code only when a is "1".
     */
    private String c;

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public String getC() {
        return c;
    }
}
