package com.valnonor.sdk.domain;

/**
 * Set by the game to learn when the user logs out from the user centre.
 */
public interface OnLogoutListener {

    /**
     * callBack.username names the account that logged out.
     */
    void logoutSuccess(LogoutcallBack callBack);
}
