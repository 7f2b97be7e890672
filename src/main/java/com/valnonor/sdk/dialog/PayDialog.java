/*
 * Shows a price and a product name and offers two pay buttons. Each button reports the choice
 * through PayChannelListener and then closes the dialog, while the close icon dismisses without
 * calling the listener.
 */
package com.valnonor.sdk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valnonor.sdk.util.MResource;

public class PayDialog extends AlertDialog {
    private String price;
    private String productName;
    private PayChannelListener callback;
    private TextView priceText;
    private TextView nameText;

    /**
     * Each tap on a pay button calls exactly one of these methods, and the dialog then closes.
     */
    public interface PayChannelListener {
        void onWechatPay();

        void onAlipayPay();
    }

    /**
     * Uses the default dialog theme. price and productName are shown as the given text, with no
     * formatting.
     */
    public PayDialog(Context context, String price, String productName, PayChannelListener callback) {
        super(context);
        this.price = price;
        this.productName = productName;
        this.callback = callback;
    }

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(MResource.getIdByName(getContext(), "layout", "dialog_pay"));
        bindViews();
    }

    /**
     * Needs setContentView to have run first. callback must be non-null before either pay button
     * is tapped, because each click calls it before dismiss.
     */
    private void bindViews() {
        findViewById(MResource.getIdByName(getContext(), "id", "iv_close")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        priceText = findViewById(MResource.getIdByName(getContext(), "id", "tv_price"));
        nameText = findViewById(MResource.getIdByName(getContext(), "id", "tv_name"));
        priceText.setText(price);
        nameText.setText(productName);
        findViewById(MResource.getIdByName(getContext(), "id", "btn_alipay")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onAlipayPay();
                dismiss();
            }
        });
        findViewById(MResource.getIdByName(getContext(), "id", "btn_wechat")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onWechatPay();
                dismiss();
            }
        });
    }
}
