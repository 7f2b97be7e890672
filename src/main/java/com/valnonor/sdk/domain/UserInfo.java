package com.valnonor.sdk.domain;

/**
 * The logged-in user: account name, user id and the id of the current sub-account
 * (trumpetusername).
 */
public class UserInfo {

    public String username;
    public String uid;
    public String trumpetusername;
}
