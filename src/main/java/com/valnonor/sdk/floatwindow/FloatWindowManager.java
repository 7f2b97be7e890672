package com.valnonor.sdk.floatwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.OnLogoutListener;
import com.valnonor.sdk.ui.HomePageWindow;
import com.valnonor.sdk.util.ImageLoader;
import com.valnonor.sdk.util.MResource;

/**
 * The float ball over the game: a tap hides it and opens the home page, whose closing shows it
 * again while the float-ball switch is on.
 */
public class FloatWindowManager {

    /**
     * The game's listener, told once when the user switches account.
     */
    public static OnLogoutListener logoutListener;

    /**
     * Kept from the last show so release removes the ball from the window it was added to.
     */
    private static WindowManager windowManager;

    /**
     * Null before show and after release; hide and the home-page callback check for that.
     */
    private static TextView floatView;

    public static void show(final Activity activity) {
        windowManager = activity.getWindowManager();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // An application window tied to the activity, so it needs no overlay permission and goes
        // when the activity does.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal, so keys and touches outside the ball reach the game.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Docked at the middle of the left edge.
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        params.width = ImageLoader.dip2px(activity, 48);
        params.height = ImageLoader.dip2px(activity, 48);

        floatView = new TextView(activity);
        floatView.setBackgroundResource(MResource.getIdByName(activity, "drawable", "valnonor_float_ball"));
        floatView.setGravity(Gravity.CENTER);
        floatView.setTextColor(Color.WHITE);
        floatView.setText("我的");
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden, not removed, so the close callback can show the same view again.
                hide();
                HomePageWindow.show(activity, new HamePageMessage() {
                    @Override
                    public void sendMessage(boolean bol) {
                        // floatView is null after release. While the switch is off, the ball stays
                        // hidden.
                        if (ValnonorSDKAppService.showFloatWindow && floatView != null) {
                            floatView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        // Each show replaces floatView, so hide and release reach only the newest ball.
        windowManager.addView(floatView, params);
    }

    public static void hide() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the ball from the window and forgets it.
     */
    public static void release() {
        if (floatView != null) {
            // Set whenever floatView is, since show assigns both.
            windowManager.removeView(floatView);
            floatView = null;
        }
    }
}
