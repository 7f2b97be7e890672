/*
 * Opens each welfare and account page from the home page and checks it against the
 * StubPlatformServer's in-memory state, which serves five rows per page. Lists are read through
 * their adapters: list waits for an exact row count, and item and row draw a fresh row view for an
 * index, so taps reach that row's own listeners. Calls made straight through ApiClient change the
 * same server state the pages read. This lets a test set up held coupons or read back a random
 * gift code.
 */
package com.valnonor.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valnonor.sdk.example.ExampleGameActivity;
import com.valnonor.sdk.ui.HomePageWindow;
import com.valnonor.sdk.util.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gifts, customer service, coupons, vouchers, messages and sub-accounts.
 */
public class WelfareAndAccountPagesTest extends SdkTestCase {

    @Test
    public void giftsAreClaimedCopiedAndPaged() throws Exception {
        tap(home, "valnonor_re4");
        // Five rows is one page at the server's PAGE_SIZE of 5.
        ListView list = list(topWindow(), "gift_list", 5);
        assertEquals("VNGIFT7QK2M8", row(list, 0, "item_gift_number"));
        assertEquals("已有50人领取", row(list, 2, "item_gift_received"));
        assertEquals("剩余75%", row(list, 2, "item_gift_surplus"));
        // scrollToEnd reports the last row as visible and the list at rest, which loads page 2 and
        // brings the list to ten rows.
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("充值礼包", row(list, 5, "item_gift_name"));

        // The first tap claims the gift. The server makes a random code, so the test reads it back
        // through ApiClient instead of knowing it ahead.
        tap(item(list, 2), "item_gift_fuzhi");
        waitUntil(() -> view(item(list, 2), "item_gift_number") != null);
        String code = ApiClient.getInstance(game).getGiftList("1").getData().get(2).getCode();
        assertEquals(code, row(list, 2, "item_gift_number"));
        tap(item(list, 2), "item_gift_fuzhi");
        assertEquals(code, clipboard());
        assertEquals("复制成功，请尽早使用", toast());

        // The list loads at most one page per 2 s of real time.
        Thread.sleep(2100);
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() > 10);
        // Eleven distinct names over eleven rows show that the third page added only its one new
        // row and that no page came twice.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(row(list, i, "item_gift_name"));
        }
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(11, names.size());
        assertEquals("至尊礼包", row(list, 10, "item_gift_name"));
    }

    @Test
    public void giftClaimedWhileListRefreshesKeepsItsCode() throws Exception {
        tap(home, "valnonor_re4");
        View page = topWindow();
        ListView list = list(page, "gift_list", 5);
        // The click runs without idle, so the claim's result has not yet been run on the UI thread
        // when the pull starts. afterLoads waits for both, and the five refreshed rows must still
        // show the claimed code.
        view(item(list, 2), "item_gift_fuzhi").performClick();
        pull(page);
        afterLoads();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(ApiClient.getInstance(game).getGiftList("1").getData().get(2).getCode(), row(list, 2, "item_gift_number"));
    }

    @Test
    public void soldOutGiftClaimsNothing() throws Exception {
        tap(home, "valnonor_re4");
        ListView list = list(topWindow(), "gift_list", 5);
        assertEquals("已抢完", row(list, 1, "item_gift_fuzhi"));
        // Row 4 is claimed after the sold-out row 1. Loads run one after another, so once row 4's
        // number shows, anything row 1's tap started has also come back, and neither made a toast.
        tap(item(list, 1), "item_gift_fuzhi");
        tap(item(list, 4), "item_gift_fuzhi");
        waitUntil(() -> view(item(list, 4), "item_gift_number") != null);
        assertNull(toast());
        assertEquals("已抢完", row(list, 1, "item_gift_fuzhi"));
    }

    @Test
    public void customerServiceCopiesContactAndCloses() {
        int before = windows().size();
        tap(home, "valnonor_re5");
        View page = topWindow();
        tap(page, "jump");
        assertEquals("示例游戏", clipboard());
        assertEquals("复制成功", toast());
        tap(page, "back");
        idleFor(600);
        assertEquals(before, windows().size());
    }

    @Test
    public void couponIsExchangedForChosenSubAccountAndListedInMyCoupons() throws Exception {
        tap(home, "main_djq_more");
        View page = topWindow();
        ListView list = list(page, "coupon_list", 1);
        assertEquals("满30元可用", row(list, 0, "need_number"));
        // Neither sub-account holds the coupon yet, so both tags are hidden. The grid is measured
        // AT_MOST, as a dialog is.
        Dialog dialog = select(list);
        assertCellsInsideGrid(dialog.getWindow().getDecorView(), (ViewGroup) view(dialog.getWindow().getDecorView(), "grid"),
                View.MeasureSpec.AT_MOST);
        assertEquals(View.GONE, view(option(dialog, 0), "tag").getVisibility());
        assertEquals(View.GONE, view(option(dialog, 1), "tag").getVisibility());
        // Confirming with no cell tapped still exchanges, and the coupon leaves the list once the
        // reply is back.
        tap(dialog.getWindow().getDecorView(), "sure");
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("兑换成功", toast());

        tap(page, "my_coupon");
        // The server lists held coupons newest first, so row 0 is the exchange just made. Three
        // rows fit in one page, so scrolling on only gives the no-more toast.
        ListView mine = list(topWindow(), "coupon_list", 3);
        assertEquals("小号:剑客小号", row(mine, 0, "xiaohao_name"));
        assertEquals("5", row(mine, 0, "coupon_number"));
        scrollToEnd(mine);
        assertEquals("沒有更多数据", toast());
    }

    @Test
    public void subAccountThatHoldsCouponIsMarkedAndRefused() throws Exception {
        tap(home, "main_djq_more");
        ListView list = list(topWindow(), "coupon_list", 1);
        // The coupon is given to 1002 through ApiClient before the dialog loads, so option 1 is
        // tagged. Tapping it leaves option 0 selected.
        ApiClient.getInstance(game).exchangeCoupon("1", 1002);
        Dialog dialog = select(list);
        assertEquals(View.GONE, view(option(dialog, 0), "tag").getVisibility());
        assertEquals(View.VISIBLE, view(option(dialog, 1), "tag").getVisibility());
        tap(option(dialog, 1), "name");
        assertTrue(view(option(dialog, 0), "name").isSelected());
        assertFalse(view(option(dialog, 1), "name").isSelected());
    }

    @Test
    public void couponConfirmWithNoSubAccountToChooseExchangesNothing() {
        tap(home, "main_djq_more");
        ListView list = list(topWindow(), "coupon_list", 1);
        // Both sub-accounts are given the coupon first, so no choice is left in the dialog.
        ApiClient.getInstance(game).exchangeCoupon("1", 1001);
        ApiClient.getInstance(game).exchangeCoupon("1", 1002);
        list.performItemClick(item(list, 0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // Before the sub-accounts have loaded, then with every one already holding the coupon.
        view(root, "sure").performClick();
        waitUntil(() -> ((ViewGroup) view(root, "grid")).getChildCount() == 2);
        // afterLoads lets anything either tap started come back. Neither tap shows a toast or
        // closes the dialog.
        tap(root, "sure");
        afterLoads();
        assertNull(toast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void vouchersShowUsableAndUnusableTabs() {
        tap(home, "djq_lin");
        View page = topWindow();
        ListView list = list(page, "djq_list", 5);
        assertEquals("可用代金券", row(list, 0, "type_djq"));
        assertEquals("5", row(list, 0, "coupon_number"));
        // Switched back before the other tab's vouchers come: only the usable ones are listed.
        view(page, "un_djq").performClick();
        view(page, "use_djq").performClick();
        // afterLoads lets the late unusable reply arrive, and the list must still hold the five
        // usable rows.
        afterLoads();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("5", row(list, 0, "coupon_number"));
        tap(page, "un_djq");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("不可用代金券", row(list, 0, "type_djq"));
        assertEquals("8", row(list, 0, "coupon_number"));
    }

    @Test
    public void vouchersPageWhenDraggedAtBottomUntilTheLast() {
        tap(home, "djq_lin");
        View page = topWindow();
        ListView list = list(page, "djq_list", 5);
        ScrollView scroll = (ScrollView) view(page, "scroll");
        // A drag at the bottom loads page 2, whose one row makes six. The second drag finds no
        // more rows.
        drag(scroll);
        waitUntil(() -> list.getAdapter().getCount() == 6);
        assertEquals("50", row(list, 5, "coupon_number"));
        drag(scroll);
        assertEquals("没有更多数据~", toast());
    }

    @Test
    public void messageIsMarkedReadAndOpenedAndBadgeReloads() throws Exception {
        // The badge counts unread messages. As view_p shows, row 0 is unread and row 2 is read.
        assertEquals("3", text(home, "red_point_message"));
        tap(home, "message_lin");
        View page = topWindow();
        ListView list = list(page, "list", 5);
        assertEquals(View.VISIBLE, view(item(list, 0), "view_p").getVisibility());
        assertEquals(View.GONE, view(item(list, 2), "view_p").getVisibility());

        list.performItemClick(item(list, 0), 0, 0);
        View h5 = topWindow();
        assertEquals("冬季狂欢活动开启", text(h5, "tv_charge_title"));
        // The web view loads the message's url, made absolute against the server's base.
        assertEquals(server.baseUrl() + "/float/v1/page/message/6",
                shadowOf((android.webkit.WebView) view(h5, "wv_content")).getLastLoadedUrl());
        // Opening the message marks it read on the server, and row 0's dot goes once that is back.
        waitUntil(() -> view(item(list, 0), "view_p").getVisibility() == View.GONE);
        tap(h5, "iv_cancel");
        idleFor(600);
        assertEquals(page, topWindow());

        // A page that fails to load adds no rows and leaves the next scroll free to load the sixth
        // row.
        offline(() -> scrollToEnd(list));
        assertEquals(5, list.getAdapter().getCount());
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() == 6);
        // Closing the page reloads the home badge, which now shows one fewer unread.
        tap(page, "close");
        idleFor(600);
        waitUntil(() -> text(home, "red_point_message").equals("2"));
    }

    @Test
    public void subAccountsAreListedAddedAndRenamed() {
        tap(home, "trumpet_lin");
        ListView list = list(topWindow(), "trumpet_list", 2);
        assertEquals("剑客小号", row(list, 0, "trumpet_name"));
        assertEquals(View.VISIBLE, view(item(list, 0), "trumpet_now").getVisibility());
        assertEquals(View.GONE, view(item(list, 1), "trumpet_now").getVisibility());
        assertEquals("小号ID:1002", row(list, 1, "trumpet_id"));

        addTrumpet(topWindow(), "刺客小号");
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("添加成功", toast());
        assertEquals("刺客小号", row(list, 2, "trumpet_name"));

        Dialog dialog = rename(list, 1, "战士小号");
        waitUntil(() -> !dialog.isShowing());
        assertEquals("修改成功", toast());
        assertEquals("战士小号", row(list, 1, "trumpet_name"));
        // The new name is read back from the server, not only from the row.
        assertEquals("战士小号", ApiClient.getInstance(game).getTrumpetList().getC().get(1).getName());
    }

    @Test
    public void subAccountNamesAreCheckedBeforeAndByServer() throws Exception {
        tap(home, "trumpet_lin");
        View page = topWindow();
        ListView list = list(page, "trumpet_list", 2);
        // The first two names are refused with a toast right after one idle, without waiting on a
        // load.
        addTrumpet(page, "  ");
        assertEquals("昵称不能为空", toast());
        addTrumpet(page, "12345678");
        assertEquals("昵称长度不能超过8位", toast());
        // An existing name reaches the server, which refuses it, and the server still holds two
        // sub-accounts.
        addTrumpet(page, "法师小号");
        waitUntil(() -> "小号昵称已存在".equals(toast()));
        assertEquals(2, ApiClient.getInstance(game).getTrumpetList().getC().size());
        offline(() -> addTrumpet(page, "刺客小号"));
        assertEquals(2, list.getAdapter().getCount());

        // A blank rename is refused and its dialog stays open.
        Dialog dialog = rename(list, 0, " ");
        assertEquals("请输入昵称", toast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void subAccountLogoutSwitchesAccount() {
        ExampleGameActivity.loggedOut = null;
        tap(home, "trumpet_lin");
        tap(topWindow(), "login_out");
        idleFor(600);
        assertEquals("player01", ExampleGameActivity.loggedOut);
        assertNull(HomePageWindow.instance);
        assertNull(ValnonorSDKAppService.userInfo);
        assertEquals(1, windows().size());
    }

    /**
     * Fails through waitUntil's timeout unless the adapter reaches exactly this count, so a list
     * that loads too many rows fails as well.
     */
    private ListView list(View page, String id, int rows) {
        ListView list = (ListView) view(page, id);
        waitUntil(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * No convertView is passed, so each call binds a new row to the adapter's current data. Tests
     * therefore fetch a row again after each change.
     */
    private View item(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private String clipboard() {
        return game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Taps coupon row 0 to open the exchange dialog, then waits until its grid holds the two
     * sub-account cells.
     */
    private Dialog select(ListView list) {
        list.performItemClick(item(list, 0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitUntil(() -> ((ViewGroup) view(dialog.getWindow().getDecorView(), "grid")).getChildCount() == 2);
        return dialog;
    }

    private View option(Dialog dialog, int i) {
        ViewGroup grid = (ViewGroup) view(dialog.getWindow().getDecorView(), "grid");
        // Counts from the grid's end: option 0 is the last child and option 1 is the one before
        // it.
        return grid.getChildAt(grid.getChildCount() - 1 - i);
    }

    private void drag(ScrollView scroll) {
        // Scrolls to the bottom (content height minus the view's height). It then presses at y
        // 200, moves up 20 px five times to y 100 and lifts there, making a 100 px upward drag at
        // the bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight());
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        for (int i = 1; i <= 5; i++) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 10, 200 - 20 * i, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 10, 100, 0));
        idle();
    }

    private void addTrumpet(View page, String name) {
        tap(page, "add_trumpet");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Dialog rename(ListView list, int i, String name) {
        tap(item(list, i), "change_nickname");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) view(dialog.getWindow().getDecorView(), "et_nick")).setText(name);
        tap(dialog.getWindow().getDecorView(), "btn_in");
        return dialog;
    }
}
