package com.valnonor.sdk.domain;

/**
 * Callback through which a page of the user centre tells its host it is closing.
 */
public interface HamePageMessage {

    /**
     * The meaning of the flag depends on the page, for example true for a verified identity or a
     * logout.
     */
    void sendMessage(boolean bol);
}
