/*
 * Exercises the pages reached from the home window. These are the order list and its
 * customer-service page, platform-coin top-up from the amount grid through the pay dialog to the
 * pay page, the strategy and recycle H5 pages, the server-opening list with two tabs, the trade
 * listings with their detail dialog, and the activity banner. Paged lists are driven by scrolling
 * to the end and by pull-to-refresh, and some actions run inside offline(...) to check what a
 * failed load leaves behind. The top-up tests look for the new order in the order list or through
 * ApiClient directly.
 */
package com.valnonor.sdk;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnonor.sdk.domain.OrderListResult;
import com.valnonor.sdk.floatwindow.FloatWebActivity;
import com.valnonor.sdk.util.ApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Orders, platform-coin top-up, the H5 page, server list, trade listings and the activity banner.
 */
public class PagesTest extends SdkTestCase {

    @Test
    public void ordersListTheAccountsOrdersAndOpenCustomerServiceOnTop() {
        tap(home, "order_lin");
        View page = topWindow();
        ListView list = (ListView) view(page, "order_list");
        // The first page holds five orders. Each row puts a label before the order number and the
        // pay type, and shows the amount with two decimals.
        waitUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("订单号 : VN20251210093015001", row(list, 0, "order"));
        assertEquals("30.00", row(list, 0, "money"));
        assertEquals("支付方式 : 支付宝", row(list, 0, "pay_type"));

        // Customer service opens as its own window over the orders page, and its back button
        // returns to that same page instance, not to home.
        tap(page, "kefu");
        View kefu = topWindow();
        assertEquals("复制", text(kefu, "jump"));
        tap(kefu, "back");
        idleFor(600);
        assertSame(page, topWindow());
    }

    @Test
    public void ordersPageToTheLastPageThenSayNoMore() throws Exception {
        tap(home, "order_lin");
        ListView list = (ListView) view(topWindow(), "order_list");
        waitUntil(() -> list.getAdapter().getCount() == 5);
        // The failed second-page load shows 服务错误, and the next scroll retries the same page,
        // taking five rows to seven. One more scroll finds nothing, and the count stays at seven.
        offline(() -> scrollToEnd(list));
        assertEquals("服务错误", toast());
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() == 7);
        assertEquals("订单号 : VN20251111111111007", row(list, 6, "order"));

        scrollToEnd(list);
        idle();
        assertEquals("沒有更多数据", toast());
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void topUpWithServerAmountOpensAlipayPageAndRecordsUnpaidOrder() {
        tap(home, "ptb_lin");
        View page = topWindow();
        assertEquals("player01", text(page, "user_name"));
        ViewGroup grid = (ViewGroup) view(page, "grid");
        waitUntil(() -> grid.getChildCount() == 6);
        // Six cells are expected: the custom-amount cell at index 0 plus five server amounts. Each
        // cell must be laid out inside the grid.
        assertCellsInsideGrid(page, grid, View.MeasureSpec.EXACTLY);
        // The pay types drop down below their row, and a second tap closes them.
        tap(page, "select_text");
        View payTypes = view(page, "re_pay_type");
        int[] at = new int[2];
        payTypes.getLocationInWindow(at);
        // The drop-down window's y must equal the bottom edge of the pay-type row in window
        // coordinates. For a row at y 300 that is 80 high, the window sits at 380, just below it.
        assertEquals(at[1] + payTypes.getHeight(), ((WindowManager.LayoutParams) topWindow().getLayoutParams()).y);
        tap(page, "select_text");
        assertSame(page, topWindow());
        assertEquals("充值200平台币", text(cell(grid, "200"), "ptb_number"));
        // The 10 cell starts selected as the default, and tapping the 100 cell clears it, so the
        // selection moves rather than adds.
        assertTrue(view(cell(grid, "10"), "ptb_zdy").isSelected());
        tap(cell(grid, "100"), "ptb_zdy");
        assertFalse(view(cell(grid, "10"), "ptb_zdy").isSelected());
        tap(page, "sumbit");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("100", text(dialog, "tv_price"));
        assertEquals("平台币", text(dialog, "tv_name"));
        tap(dialog, "btn_alipay");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent pay = nextActivity();
        assertEquals(FloatWebActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("支付宝支付", pay.getStringExtra("title"));
        // The order id is whatever follows the pay-page prefix in the URL. That id is later
        // expected in the first order row, showing this 100 top-up as 100.00 by Alipay.
        String orderId = pay.getStringExtra("url").replace(server.baseUrl() + "/float/v1/pay/page?orderid=", "");

        ((TextView) view(home, "ptb_number")).setText("");
        // With the balance blanked, waiting for ￥100.00 shows that closing top-up makes home
        // reload the balance, and that the unpaid order leaves it unchanged.
        tap(page, "close");
        idleFor(600);
        assertSame(home, topWindow());
        waitUntil(() -> text(home, "ptb_number").equals("￥100.00"));

        tap(home, "order_lin");
        ListView orders = (ListView) view(topWindow(), "order_list");
        waitUntil(() -> orders.getAdapter().getCount() == 5);
        assertEquals("订单号 : " + orderId, row(orders, 0, "order"));
        assertEquals("100.00", row(orders, 0, "money"));
        assertEquals("支付方式 : 支付宝", row(orders, 0, "pay_type"));
    }

    @Test
    public void topUpAmountsThatFailToLoadAreReportedAndNothingIsPaid() throws Exception {
        // Pay is tapped before the amounts' failed load has come back, and again after it.
        offline(() -> {
            tap(home, "ptb_lin");
            tap(topWindow(), "sumbit");
        });
        // The failed amount load is reported by toast, and with no amounts neither pay tap may
        // open the pay dialog.
        assertEquals("服务器内部错误", toast());
        tap(topWindow(), "sumbit");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void topUpCustomAmountMustBeFilledAndPaysByWechat() {
        tap(home, "ptb_lin");
        View page = topWindow();
        ViewGroup grid = (ViewGroup) view(page, "grid");
        waitUntil(() -> grid.getChildCount() == 6);
        View custom = grid.getChildAt(0);
        tap(custom, "edit_zdy");
        assertTrue(view(custom, "ptb_zdy").isSelected());
        assertFalse(view(cell(grid, "10"), "ptb_zdy").isSelected());
        tap(page, "sumbit");
        assertEquals("请填写金额", toast());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) view(custom, "edit_zdy")).setText("66");
        tap(page, "sumbit");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "btn_wechat");
        Intent pay = nextActivity();
        assertEquals("微信支付", pay.getStringExtra("title"));
        // The WeChat page is started with isrefer set. Once built, it loads with a Referer equal
        // to the default platform address that ApiClient.getBaseUrl falls back to.
        assertTrue(pay.getBooleanExtra("isrefer", false));
        assertTrue(pay.getStringExtra("url").startsWith(server.baseUrl() + "/float/v1/pay/page?orderid="));
        View payPage = Robolectric.buildActivity(FloatWebActivity.class, pay).setup().get().getWindow().getDecorView();
        assertEquals("https://mobile.gamebox.example",
                shadowOf((WebView) view(payPage, "web_view")).getLastAdditionalHttpHeaders().get("Referer"));
        // getOrderList blocks while it posts order/list with the current user's common params.
        // Page 1's first order is expected to be this 66 top-up by WeChat. A failed request
        // returns null, and getC() would then throw.
        OrderListResult.CBean.DataBean order = ApiClient.getInstance(game).getOrderList(1).getC().getData().get(0);
        assertEquals("66.00", order.getMoney());
        assertEquals("微信", order.getPayName());
    }

    @Test
    public void strategyRowOpensH5PageThatCancelCloses() {
        tap(home, "main_li_1");
        View h5 = topWindow();
        assertEquals("资讯攻略", text(h5, "tv_charge_title"));
        assertEquals(server.baseUrl() + "/float/v1/page/strategy/1", loadedUrl(h5));
        WebView web = (WebView) view(h5, "wv_content");
        // The H5 page's WebViewClient claims tel: links and hands them to the dialer with
        // ACTION_DIAL, which shows the number without calling it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        tap(h5, "iv_cancel");
        idleFor(600);
        assertSame(home, topWindow());
    }

    @Test
    public void serverListShowsBothTabs() {
        tap(home, "valnonor_re2");
        View page = topWindow();
        ListView list = (ListView) view(page, "sever_list");
        // The opened tab lists five servers, and each row splits the open time into month-day and
        // hour:minute.
        waitUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("双线1服", row(list, 0, "item_server_number"));
        assertEquals("12-10", row(list, 0, "item_time_day"));
        assertEquals("10:00", row(list, 0, "item_time_hour"));

        tap(page, "soon_text");
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("双线8服", row(list, 0, "item_server_number"));
        assertEquals("双线10服", row(list, 2, "item_server_number"));
        assertEquals(View.GONE, rowView(list, 3, "item_server_li1").getVisibility());

        // A tab left while its page is loading adds nothing to the other tab.
        view(page, "Already_text").performClick();
        tap(page, "soon_text");
        // After all loads finish, the coming tab still holds its four entries, with no rows from a
        // stale reply.
        afterLoads();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("双线8服", row(list, 0, "item_server_number"));
    }

    @Test
    public void serverListPagesToEndMarkerAndPullRefreshesToFirstPage() throws Exception {
        tap(home, "valnonor_re2");
        View page = topWindow();
        ListView list = (ListView) view(page, "sever_list");
        waitUntil(() -> list.getAdapter().getCount() == 5);
        // A failed page load leaves five rows. The retry adds three for eight, and only the eighth
        // row hides item_server_li1.
        offline(() -> scrollToEnd(list));
        assertEquals(5, list.getAdapter().getCount());
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() == 8);
        assertEquals("双线7服", row(list, 6, "item_server_number"));
        assertEquals(View.VISIBLE, rowView(list, 6, "item_server_li1").getVisibility());
        assertEquals(View.GONE, rowView(list, 7, "item_server_li1").getVisibility());
        scrollToEnd(list);
        idle();
        assertEquals("沒有更多数据", toast());
        assertEquals(8, list.getAdapter().getCount());

        // Pull-to-refresh drops the paged rows and reloads page one, so the count falls from eight
        // back to five. The spinner must be stopped once that is done.
        pull(page);
        waitUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("双线1服", row(list, 0, "item_server_number"));
        assertFalse(((SwipeRefreshLayout) view(page, "swipeRefreshLayout")).isRefreshing());
    }

    @Test
    public void tradeListingTapShowsDetailsAndRecycleLinkOpensH5() {
        tap(home, "valnonor_re3");
        View page = topWindow();
        ListView list = (ListView) view(page, "deal_list");
        waitUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("满级剑客，全套毕业装", row(list, 0, "item_title"));
        assertEquals("区服:双线1服", row(list, 0, "item_server"));
        assertEquals("¥128", row(list, 0, "item_value"));

        // The detail dialog for the third listing fills in after a request, so its title is
        // awaited before the other fields. Prices show with ¥ and no decimals, and the time has a
        // 上架时间 label.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitUntil(() -> text(dialog, "role_title").equals("VIP8 战力榜前十"));
        assertEquals("游戏:剑与魔法", text(dialog, "role_game"));
        assertEquals("区服:双线3服", text(dialog, "role_server"));
        assertEquals("¥300", text(dialog, "role_price"));
        assertEquals("上架时间:2025-12-09 10:05", text(dialog, "role_time"));
        tap(dialog, "role_close");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tap(page, "deal_re1");
        View h5 = topWindow();
        assertEquals("小号回收", text(h5, "tv_charge_title"));
        assertTrue(loadedUrl(h5).endsWith("/float/v1/Home/huishou"));
        tap(h5, "iv_cancel");
        idleFor(600);
        assertSame(page, topWindow());
    }

    @Test
    public void tradeListingsPageToTheEndAndPullRefreshes() throws Exception {
        tap(home, "valnonor_re3");
        View page = topWindow();
        ListView list = (ListView) view(page, "deal_list");
        waitUntil(() -> list.getAdapter().getCount() == 5);
        // Trade listings hold five rows on page one and two more on page two. The seventh row
        // shows item_server_xian, and a third scroll only gives the no-more toast.
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() == 7);
        assertEquals("低价练级号", row(list, 6, "item_title"));
        assertEquals(View.VISIBLE, rowView(list, 6, "item_server_xian").getVisibility());
        scrollToEnd(list);
        idle();
        assertEquals("沒有更多数据", toast());

        pull(page);
        waitUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals("满级剑客，全套毕业装", row(list, 0, "item_title"));
    }

    @Test
    public void activityBannerOpensTheActivityPage() {
        // Before the user info has come back, the banner opens nothing.
        tap(home, "close");
        idleFor(600);
        ball().performClick();
        home = topWindow();
        tap(home, "mian_re_huodong");
        assertSame(home, topWindow());
        // The UID showing means the user info is in, and from then on the same banner tap opens
        // the activity H5 page.
        waitUntil(() -> text(home, "main_ttb").equals("UID: 880001"));

        tap(home, "mian_re_huodong");
        View h5 = topWindow();
        assertEquals("活动详情", text(h5, "tv_charge_title"));
        assertEquals(server.baseUrl() + "/float/v1/page/activity/1", loadedUrl(h5));
    }

    /**
     * Finds the grid cell whose number text equals the amount. Cells without a number view are
     * skipped, and an amount that is absent fails the test.
     */
    private View cell(ViewGroup grid, String amount) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View number = view(grid.getChildAt(i), "number");
            if (number != null && ((TextView) number).getText().toString().equals(amount)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + amount);
    }

    private View rowView(ListView list, int i, String id) {
        return view(list.getAdapter().getView(i, null, list), id);
    }

    private String loadedUrl(View page) {
        return shadowOf((WebView) view(page, "wv_content")).getLastLoadedUrl();
    }

    /**
     * Polls the application's queue of started activities until an intent appears. The one-slot
     * array lets the lambda store the intent, since a lambda can only capture effectively final
     * locals.
     */
    private Intent nextActivity() {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
