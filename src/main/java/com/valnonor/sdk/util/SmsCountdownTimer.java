package com.valnonor.sdk.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Counts down on the "get code" button: while it runs the button is disabled and shows the seconds
 * left; when it ends the button is enabled with its own text again.
 */
public class SmsCountdownTimer extends CountDownTimer {
    private Button button;
    private CharSequence buttonText;

    public SmsCountdownTimer(Context context, Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        // The button's text is captured here, so build the timer before the button shows anything
        // else. onFinish puts this text back.
        this.buttonText = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        // Integer division drops the fraction: 59 999 ms left shows "59秒".
        button.setText(millisUntilFinished / 1000 + "秒");
    }

    @Override
    public void onFinish() {
        button.setEnabled(true);
        button.setText(buttonText);
    }
}
