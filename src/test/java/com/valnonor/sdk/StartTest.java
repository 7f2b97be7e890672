/*
 * Checks the SDK's start and teardown from the home page that SdkTestCase opens. Each test taps
 * views by resource id, then checks the window manager's view count, the ball's visibility and
 * static flags on ValnonorSDKAppService. Before windows are counted, each close waits 600 ms of
 * looper time so the 500 ms close animations have ended.
 */
package com.valnonor.sdk;

import android.content.Context;
import android.view.View;

import com.valnonor.sdk.example.ExampleGameActivity;
import com.valnonor.sdk.ui.ConfirmDialog;
import com.valnonor.sdk.ui.HomePageWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's start, the float ball, closing the home page and switching
 * account.
 */
public class StartTest extends SdkTestCase {

    @Test
    public void ballOpensHomePageAndClosingRemovesItsPagesAndBringsBallBack() {
        // Right after start, the game id is set, the ball is hidden while the home page is open,
        // and the seed account's name is shown.
        assertEquals("1001", ValnonorSDKAppService.gameId);
        assertEquals(View.GONE, ball().getVisibility());
        assertEquals("用户名: player01", text(home, "main_user"));

        // The order page adds a fourth window. Two taps on the home page's close, followed by the
        // animation wait, leave two windows, no home page instance and the ball shown again.
        tap(home, "order_lin");
        assertEquals(4, windows().size());
        tap(home, "close");
        tap(home, "close");
        idleFor(600);
        assertNull(HomePageWindow.instance);
        assertEquals(2, windows().size());
        assertEquals(View.VISIBLE, ball().getVisibility());
    }

    @Test
    public void floatBallSwitchOffKeepsBallHiddenAfterClose() {
        tap(home, "float_open_close");
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        tap(dialog.getWindow().getDecorView(), "btn_confirm");
        assertFalse(dialog.isShowing());
        assertFalse(ValnonorSDKAppService.showFloatWindow);

        tap(home, "back");
        idleFor(600);
        assertEquals(View.GONE, ball().getVisibility());
    }

    @Test
    public void floatBallSwitchCancelAndTurnBackOn() {
        tap(home, "float_open_close");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "btn_cancel");
        assertTrue(ValnonorSDKAppService.showFloatWindow);

        // With the switch already off, one tap turns it back on without a dialog: the flag is true
        // straight after the tap.
        ValnonorSDKAppService.showFloatWindow = false;
        tap(home, "float_open_close");
        assertTrue(ValnonorSDKAppService.showFloatWindow);
        tap(home, "back");
        idleFor(600);
        assertEquals(View.VISIBLE, ball().getVisibility());
    }

    @Test
    public void quickLoginSwitchIsStoredAndReadByNextStart() throws Exception {
        tap(home, "quick_open_close");
        assertTrue(game.getSharedPreferences("user_setting", Context.MODE_PRIVATE).getBoolean("isquicklogin", false));

        // The static flag is cleared by hand after switching account, so only the stored
        // preference can set it again when a new game activity starts.
        tap(home, "switch_text");
        ValnonorSDKAppService.isQuickLogin = false;
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        assertTrue(ValnonorSDKAppService.isQuickLogin);
    }

    @Test
    public void switchAccountTellsGameOnceAndTearsDown() {
        ExampleGameActivity.loggedOut = null;
        tap(home, "switch_text");
        assertEquals("player01", ExampleGameActivity.loggedOut);
        assertTrue(ValnonorSDKAppService.isSwitchAccount);
        assertNull(HomePageWindow.instance);
        assertNull(ValnonorSDKAppService.userInfo);
        // One window is left after the teardown, and a new start of the game brings back the three
        // windows that a start makes.
        assertEquals(1, windows().size());

        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        assertEquals(3, windows().size());
    }
}
