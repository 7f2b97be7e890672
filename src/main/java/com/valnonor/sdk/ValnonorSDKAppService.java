package com.valnonor.sdk;

import com.valnonor.sdk.domain.UserInfo;

/**
 * Static state read across the SDK: the signed-in user, the game's ids and the SDK's switches.
 */
public class ValnonorSDKAppService {

    /**
     * Null before sign-in and again after ValnonorSDKManager.recycle.
     */
    public static UserInfo userInfo;

    public static String gameId;
    public static String appId;
    public static String agentId;

    /**
     * 1 once the payment that WaitConfirmationDialog waits for is confirmed.
     */
    public static int payStatus;

    public static boolean waitingConfirmation;

    /**
     * Read when the home page closes; while false, the float ball stays hidden.
     */
    public static boolean showFloatWindow = true;

    public static boolean isQuickLogin;

    public static boolean isSwitchAccount;
}
