package com.valnonor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valnonor.sdk.domain.OnLogoutListener;
import com.valnonor.sdk.floatwindow.FloatWindowManager;
import com.valnonor.sdk.ui.HomePageWindow;

/**
 * The SDK's start: the game calls getInstance once it has signed the user in, which reads the
 * game's ids and settings and shows the float ball.
 */
public class ValnonorSDKManager {
    private static ValnonorSDKManager instance;

    private ValnonorSDKManager(Activity activity, OnLogoutListener listener) {
        try {
            // If the package lookup fails, the ids keep their previous values, which start as
            // null.
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // aapt stores numeric values as integers, so they are read back as text.
            ValnonorSDKAppService.gameId = String.valueOf(metaData.get("VALNONOR_GAMEID"));
            // A missing key gives the text "null", not a null reference.
            ValnonorSDKAppService.appId = String.valueOf(metaData.get("VALNONOR_APPID"));
            ValnonorSDKAppService.agentId = String.valueOf(metaData.get("VALNONOR_AGENTID"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // False when the preference was never stored.
        ValnonorSDKAppService.isQuickLogin = activity.getSharedPreferences("user_setting", Context.MODE_PRIVATE)
                .getBoolean("isquicklogin", false);
        // Stored before the ball appears, so every page opened from the ball sees it.
        FloatWindowManager.logoutListener = listener;
        FloatWindowManager.show(activity);
    }

    /**
     * The first call starts the SDK; later calls return the same manager and ignore the arguments.
     */
    public static synchronized ValnonorSDKManager getInstance(Activity activity, OnLogoutListener listener) {
        // Synchronized so that two first calls cannot both build a manager and add two balls.
        if (instance == null) {
            instance = new ValnonorSDKManager(activity, listener);
        }
        return instance;
    }

    /**
     * Closes the home page and its pages if open, signs the user out and forgets the manager, so
     * the next getInstance starts afresh.
     */
    public void recycle() {
        // Null when the home page was never opened.
        if (HomePageWindow.instance != null) {
            HomePageWindow.instance.removeAllViews();
        }
        ValnonorSDKAppService.userInfo = null;
        // The next getInstance runs the constructor again: it rereads the ids and adds a new ball.
        instance = null;
    }
}
