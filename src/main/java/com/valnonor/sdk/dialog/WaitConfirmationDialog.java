/*
 * Shows a rocket animation while a payment is pending and switches to an arrival message once
 * ValnonorSDKAppService.payStatus reads 1. Each show starts the animation and a worker thread that
 * calls stopAnimation repeatedly. stopAnimation posts the view change to a static Handler. The
 * volatile polling flag ends the thread and is cleared either by that change or by dismiss, and
 * dismiss also resets the service's waitingConfirmation flag.
 */
package com.valnonor.sdk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.util.MResource;
import com.valnonor.sdk.util.ImageLoader;

/**
 * Waits for payment confirmation with an animation while a background thread polls
 * ValnonorSDKAppService.payStatus.
 */
public class WaitConfirmationDialog extends AlertDialog implements View.OnClickListener {
    public static String orderId = null;
    public static String productName = null;
    public static String payType = null;
    public static double amount;
    /**
     * Created when the class is first loaded, so it posts to that thread's looper. The view
     * changes from stopAnimation therefore run there and not on the polling thread.
     */
    private static Handler handler = new Handler();
    private AnimationDrawable rocketAnimation;
    private ImageView rocketImage;
    private TextView arrivalText;
    private TextView rebateText;
    private TextView cancelText;
    /**
     * volatile so that the polling thread sees the writes made in the posted runnable, in onShow
     * and in onDismiss.
     */
    private volatile boolean polling = true;
    private Runnable pollTask;

    public WaitConfirmationDialog(Context context) {
        super(context, MResource.getIdByName(context, "style", "MyDialogPriva"));
    }

    public void stopAnimation() {
        // Reads payStatus on the calling thread; until it is 1, each call does nothing.
        if (ValnonorSDKAppService.payStatus == 1) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    rocketAnimation.stop();
                    rocketImage.setVisibility(View.INVISIBLE);
                    arrivalText.setVisibility(View.VISIBLE);
                    // Clearing polling here stops the worker after its current 3-second sleep.
                    polling = false;
                }
            });
        }
    }

    /**
     * Cancel dismisses the dialog, which stops polling. The rebate text opens an activity through
     * ImageLoader with actionId 6 in the Bundle.
     */
    public void onClick(View v) {
        if (v.getId() == cancelText.getId()) {
            this.dismiss();
        }
        if (v.getId() == rebateText.getId()) {
            Bundle b = new Bundle();
            b.putInt("actionId", 6);
            ImageLoader.openActivity(getContext(), b);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getContext(), "layout", "activity_wait_confirmation"));
        rocketImage = findViewById(MResource.getIdByName(getContext(), "id", "wait_rocketImage"));
        rocketImage.setBackgroundResource(MResource.getIdByName(getContext(), "drawable", "rocket_thrust"));
        rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
        arrivalText = findViewById(MResource.getIdByName(getContext(), "id", "wait_daozhang_text"));
        rebateText = findViewById(MResource.getIdByName(getContext(), "id", "wait_fanli_text"));
        cancelText = findViewById(MResource.getIdByName(getContext(), "id", "wait_cancle_text"));
        arrivalText.setOnClickListener(this);
        rebateText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        // The cancel text becomes visible 2000 ms after onCreate.
        cancelText.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelText.setVisibility(View.VISIBLE);
            }
        }, 2000);
        // Checks the payment status every 3 seconds until it is confirmed or the dialog closes
        pollTask = new Runnable() {
            @Override
            public void run() {
                // A 500 ms pause comes before the first check, so checks fall at about 0.5 s, 3.5
                // s and 6.5 s after show. An interrupt is only printed, and the loop goes on.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // polling is written from the UI thread; each pass sleeps 3 seconds.
                while (polling) {
                    try {
                        stopAnimation();
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Tapping the rocket starts the animation again.
        rocketImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rocketAnimation.start();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Ends the worker loop after its current sleep and clears the service's
                // waitingConfirmation flag.
                polling = false;
                ValnonorSDKAppService.waitingConfirmation = false;
            }
        });
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                rocketAnimation.start();
                // A new thread on every show; a dismiss cleared polling, so it is set again first.
                polling = true;
                new Thread(pollTask).start();
            }
        });
    }

}
