/*
 * Drives the account pages through the SDK's own views: the password dialog's SMS-code flow and
 * its refusals, then real-name verification and its refusals. Each test starts from the home
 * window, types into fields found by resource name, taps, and then checks the toast or view state
 * that follows; a reply that depends on the server is awaited instead of read at once. The SMS
 * code to type is read back from the test server for the phone that asked for it.
 */
package com.valnonor.sdk;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.valnonor.sdk.dialog.ChangePasswordDialog;
import com.valnonor.sdk.ui.HomePageWindow;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Changing the password by SMS code, and real-name verification.
 */
public class AccountTest extends SdkTestCase {

    @Test
    public void changesPasswordWithTheSmsCode() {
        Dialog dialog = openPasswordDialog();
        View form = dialog.getWindow().getDecorView();
        type(form, "et_phone", "13800000001");
        tap(form, "btn_get_identifycode");
        // Once the success toast shows, the button must already be disabled and end in 秒, as
        // SmsCountdownTimer.onTick sets it on each tick.
        waitUntil(() -> "获取成功请查收短信".equals(toast()));
        assertFalse(view(form, "btn_get_identifycode").isEnabled());
        assertTrue(text(form, "btn_get_identifycode").endsWith("秒"));

        type(form, "et_yzm", server.smsCode("13800000001"));
        type(form, "et_password", "newpass1");
        tap(form, "btn_in");
        waitUntil(() -> "修改成功".equals(toast()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void passwordChangeRefusals() {
        View form = openPasswordDialog().getWindow().getDecorView();
        // The submit checks run in the order code, new password, phone: each tap here fills one
        // more field, and the toast names the next empty one.
        tap(form, "btn_in");
        assertEquals("请输入手机的验证码", toast());
        type(form, "et_yzm", "123456");
        tap(form, "btn_in");
        assertEquals("请输入新的手机密码", toast());
        type(form, "et_password", "newpass1");
        tap(form, "btn_in");
        assertEquals("请填写手机号", toast());
        tap(form, "btn_get_identifycode");
        assertEquals("请输入手机号", toast());

        type(form, "et_phone", "13900000000");
        tap(form, "btn_get_identifycode");
        // A phone other than the bound one is refused, and the countdown does not start, so the
        // button stays enabled.
        waitUntil(() -> "手机号与绑定手机不一致".equals(toast()));
        assertTrue(view(form, "btn_get_identifycode").isEnabled());

        type(form, "et_phone", "13800000001");
        tap(form, "btn_in");
        waitUntil(() -> "验证码错误".equals(toast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void verifiesTheRealName() {
        tap(home, "real_name_lin");
        View page = topWindow();
        type(page, "et_username", "张三");
        type(page, "et_identify", "110101199003077777");
        tap(page, "btn_in");
        waitUntil(() -> "认证成功".equals(toast()));
        idleFor(600);
        assertEquals("已绑定", text(home, "id_card_text"));
        assertEquals(home, topWindow());

        // Verified: the page is not offered again, and the server keeps it for the next home page.
        tap(home, "real_name_lin");
        assertEquals(home, topWindow());
        tap(home, "close");
        idleFor(600);
        // Resetting this static flag means the home window's own memory cannot be the source of
        // the bound text checked after the reopen.
        HomePageWindow.isIdVerified = false;
        ball().performClick();
        waitUntil(() -> text(topWindow(), "id_card_text").equals("已绑定"));
    }

    @Test
    public void realNameRefusals() throws Exception {
        tap(home, "main_renzheng");
        View page = topWindow();
        tap(page, "btn_in");
        assertEquals("请填写真实姓名", toast());
        type(page, "et_username", "张三");
        tap(page, "btn_in");
        assertEquals("请填写身份证号", toast());

        type(page, "et_identify", "12345");
        tap(page, "btn_in");
        // With a malformed number, the button shows the failure label while the toast carries the
        // reason, and the page stays open for a retry.
        waitUntil(() -> "认证失败".equals(text(page, "btn_in")));
        assertEquals("身份证号码格式错误", toast());
        assertTrue(view(page, "btn_in").isClickable());
        assertEquals(page, topWindow());

        // A failed request must not leave the submit button locked.
        offline(() -> tap(page, "btn_in"));
        assertTrue(view(page, "btn_in").isClickable());
    }

    private Dialog openPasswordDialog() {
        tap(home, "change_password_lin");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChangePasswordDialog);
        return dialog;
    }

    private void type(View root, String id, String text) {
        ((EditText) view(root, id)).setText(text);
    }
}
