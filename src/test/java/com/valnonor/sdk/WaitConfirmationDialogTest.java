/*
 * Shows a WaitConfirmationDialog over the game and follows it through its states. These are the
 * running rocket animation, the cancel text appearing after 2100 ms of looper time, the fanli text
 * starting an activity, cancelling, and a second show that notices payStatus 1.
 */
package com.valnonor.sdk;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.valnonor.sdk.dialog.WaitConfirmationDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialog the game shows after a payment, waiting for its confirmation.
 */
public class WaitConfirmationDialogTest extends SdkTestCase {

    @Test
    public void waitsForThePaymentAndCanBeCancelledAndShownAgain() {
        // The dialog reads these statics. stopGame does not reset payStatus, so the test sets it
        // here and puts it back at the end.
        ValnonorSDKAppService.payStatus = 0;
        ValnonorSDKAppService.waitingConfirmation = true;
        WaitConfirmationDialog dialog = new WaitConfirmationDialog(game);
        dialog.show();
        idle();
        View root = dialog.getWindow().getDecorView();
        assertTrue(((AnimationDrawable) view(root, "wait_rocketImage").getBackground()).isRunning());
        assertTrue(view(root, "wait_cancle_text").getVisibility() != View.VISIBLE);
        idleFor(2100);
        assertEquals(View.VISIBLE, view(root, "wait_cancle_text").getVisibility());

        tap(root, "wait_fanli_text");
        assertTrue(shadowOf(game).getNextStartedActivity().getStringExtra("url").endsWith("actionId=6"));

        tap(root, "wait_cancle_text");
        assertFalse(dialog.isShowing());
        assertFalse(ValnonorSDKAppService.waitingConfirmation);

        // Shown again, it polls again. The billing stand-in never pays; only this test's own call
        // marks the payment paid.
        dialog.show();
        idle();
        assertTrue(view(root, "wait_daozhang_text").getVisibility() != View.VISIBLE);
        ValnonorSDKAppService.payStatus = 1;
        // waitUntil idles and sleeps in turn, which gives the dialog's checks real time to see the
        // new status.
        waitUntil(() -> view(root, "wait_daozhang_text").getVisibility() == View.VISIBLE);
        dialog.dismiss();
        ValnonorSDKAppService.payStatus = 0;
    }
}
