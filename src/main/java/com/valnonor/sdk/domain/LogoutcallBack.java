package com.valnonor.sdk.domain;

/**
 * Passed to the game on logout; username is the account that logged out.
 */
public class LogoutcallBack {

    /**
     * Public and set directly; no constructor fills it.
     */
    public String username;
}
