package com.valnonor.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.ValnonorSDKManager;
import com.valnonor.sdk.domain.LogoutcallBack;
import com.valnonor.sdk.domain.OnLogoutListener;
import com.valnonor.sdk.domain.UserInfo;

/**
 * The example game: the host's part only. It signs in and starts the SDK, whose float ball then
 * opens the user centre.
 */
public class ExampleGameActivity extends Activity {

    /**
     * Who logged out last, as the game's listener heard it.
     */
    public static String loggedOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sign-in stand-in: the platform's sign-in is not rebuilt, so the game signs in as the
        // stub server's seed account by filling the SDK's user info.
        UserInfo user = new UserInfo();
        user.username = "player01";
        user.uid = "880001";
        user.trumpetusername = "1001";
        // Filled before getInstance, so the SDK starts with a user in place.
        ValnonorSDKAppService.userInfo = user;

        // Only the first call in the process starts the SDK. A recreated activity calls again, but
        // its listener is ignored.
        ValnonorSDKManager.getInstance(this, new OnLogoutListener() {
            @Override
            public void logoutSuccess(LogoutcallBack callBack) {
                // Kept in a static so code outside the activity can read it after the callback.
                loggedOut = callBack.username;
                System.out.println("logged out: " + callBack.username);
            }
        });
    }
}
