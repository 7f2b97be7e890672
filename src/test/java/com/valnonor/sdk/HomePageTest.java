/*
 * Checks the home window that the floating ball opens. It covers the account figures and notice
 * filled from the server, the strategy rows and their paged list, the links that start the
 * platform's web pages, copying the user name, the rebate text toggle, and the dock-side switch
 * that appears only in landscape. Views are found by resource name, and results that depend on a
 * request are awaited.
 */
package com.valnonor.sdk;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnonor.sdk.dialog.ChangePasswordDialog;
import com.valnonor.sdk.floatwindow.FloatWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the home page shows and the links and switches on it.
 */
public class HomePageTest extends SdkTestCase {

    @Test
    public void showsTheAccountFromTheServer() {
        assertEquals("UID: 880001", text(home, "main_ttb"));
        assertEquals("￥100.00", text(home, "ptb_number"));
        assertEquals("￥25.00", text(home, "djq_number"));
        assertEquals("￥8.50", text(home, "fuli_number"));
        assertEquals("3", text(home, "red_point_message"));
        assertEquals(View.VISIBLE, view(home, "red_point_message").getVisibility());
        assertEquals("冬季狂欢活动开启", text(home, "new_message"));
        assertTrue(text(home, "main_fanli").startsWith("1. 单日充值满100元"));
        // The coin image arrives after the text fields, so the check waits until a bitmap drawable
        // has been set instead of reading it at once.
        waitUntil(() -> ((ImageView) view(home, "main_coin")).getDrawable() instanceof BitmapDrawable);

        // The phone is bound, so the password dialog opens instead of the refusal.
        tap(home, "change_password_lin");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChangePasswordDialog);
    }

    @Test
    public void strategyRowsAndTheMoreList() throws Exception {
        assertEquals("冬季狂欢活动开启", text(home, "main_gonglue1"));
        assertEquals("新闻", text(home, "main_li2_tag"));
        assertEquals("攻略", text(home, "main_li3_tag"));
        // Tag backgrounds are compared by the resource id they were built from, looked up by name
        // through drawable() the same way MResource resolves the SDK's resources.
        assertEquals(drawable("valnonor_red_bg"), shadowOf(view(home, "main_li1_tag").getBackground()).getCreatedFromResId());
        assertEquals(drawable("valnonor_blue"), shadowOf(view(home, "main_li2_tag").getBackground()).getCreatedFromResId());

        tap(home, "main_gonglue_more");
        View page = topWindow();
        ListView list = (ListView) view(page, "fragment_gonglue_list");
        // The first page holds six entries. A failed load of the next page leaves six, a working
        // one adds the last two for eight, and a further scroll only gives the no-more toast.
        waitUntil(() -> list.getAdapter().getCount() == 6);
        offline(() -> scrollToEnd(list));
        assertEquals(6, list.getAdapter().getCount());
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() == 8);
        assertEquals("周年庆预告", row(list, 7, "item_gonglue"));
        scrollToEnd(list);
        assertEquals("沒有更多数据", toast());

        // Tapping the last row, position 7, opens the H5 page on the strategy path ending in 8.
        list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
        View h5 = topWindow();
        assertEquals("资讯攻略", text(h5, "tv_charge_title"));
        assertEquals(server.baseUrl() + "/float/v1/page/strategy/8",
                shadowOf((WebView) view(h5, "wv_content")).getLastLoadedUrl());

        // A second pull while the first one's page is loading shows that page once.
        pull(page);
        pull(page);
        afterLoads();
        // After both pulls settle, the list must hold the first page's six entries once, not
        // twelve.
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void agreementAvatarAndRebateLinksOpenThePlatformPages() {
        tap(home, "agreement");
        Intent agreement = shadowOf(game).getNextStartedActivity();
        assertEquals("用户隐私协议", agreement.getStringExtra("title"));
        // The agreement intent is built into a real FloatWebActivity here, to check that its title
        // and URL extras reach the title bar and web view, and that back finishes the activity.
        Activity page = Robolectric.buildActivity(FloatWebActivity.class, agreement).setup().get();
        assertEquals("用户隐私协议", ((TextView) view(page.getWindow().getDecorView(), "tv_title")).getText().toString());
        assertEquals(agreement.getStringExtra("url"),
                shadowOf((WebView) view(page.getWindow().getDecorView(), "web_view")).getLastLoadedUrl());
        view(page.getWindow().getDecorView(), "iv_back").performClick();
        assertTrue(page.isFinishing());

        tap(home, "main_coin");
        // The coin opens the user-centre page with only the game id. The rebate text adds actionId
        // 6, the section that ImageLoader.openActivity documents as apply for rebate.
        assertTrue(shadowOf(game).getNextStartedActivity().getStringExtra("url").endsWith("/Home/sdkuser?gameid=1001"));
        tap(home, "main_fanli_text1");
        assertTrue(shadowOf(game).getNextStartedActivity().getStringExtra("url").endsWith("gameid=1001&actionId=6"));
    }

    @Test
    public void copiesTheUserName() {
        tap(home, "copy_user");
        ClipboardManager clipboard = game.getSystemService(ClipboardManager.class);
        assertEquals("player01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", toast());
    }

    @Test
    public void rebateTextExpandsAndCollapses() {
        TextView fanli = (TextView) view(home, "main_fanli");
        assertEquals(4, fanli.getMaxLines());
        tap(home, "main_fanli_button");
        assertEquals("收起", text(home, "main_fanli_button"));
        assertTrue(fanli.getMaxLines() > 6);
        tap(home, "main_fanli_button");
        assertEquals("查看所有福利", text(home, "main_fanli_button"));
        assertEquals(4, fanli.getMaxLines());
    }

    @Test
    public void dockSideSwitchOnlyInLandscape() {
        // In portrait the dock-side row is hidden. The window is closed and the ball clicked again
        // after the switch, so a fresh home window is built under the landscape qualifiers.
        assertEquals(View.GONE, view(home, "lin_show_direction").getVisibility());
        tap(home, "close");
        idleFor(600);

        RuntimeEnvironment.setQualifiers("+land");
        ball().performClick();
        home = topWindow();
        assertEquals(View.VISIBLE, view(home, "lin_show_direction").getVisibility());
        tap(home, "show_direction");
        // Each tap moves the window's gravity to the other side while keeping it at the top.
        assertEquals(Gravity.RIGHT | Gravity.TOP, ((WindowManager.LayoutParams) home.getLayoutParams()).gravity);
        tap(home, "show_direction");
        assertEquals(Gravity.LEFT | Gravity.TOP, ((WindowManager.LayoutParams) home.getLayoutParams()).gravity);
    }

    /**
     * Resolves a drawable's id in the game's package by name; getIdentifier gives 0 when no such
     * resource exists.
     */
    private int drawable(String name) {
        return game.getResources().getIdentifier(name, "drawable", game.getPackageName());
    }
}
