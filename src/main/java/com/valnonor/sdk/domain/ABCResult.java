package com.valnonor.sdk.domain;

/**
 * Plain reply of a platform call: a is "1" on success and "0" when refused, b is the message.
 */
public class ABCResult {

    /**
     * No setters; Gson fills both fields from the reply by name.
     */
    private String a;
    private String b;

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }
}
