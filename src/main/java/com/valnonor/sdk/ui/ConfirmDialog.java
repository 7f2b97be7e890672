/*
 * Keeps the callback it is given and, on creation, sets its layout and binds the two buttons by id
 * name. The callback comes from HomePageWindow.
 */
package com.valnonor.sdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valnonor.sdk.util.MResource;

/**
 * Asks whether to hide the float ball; confirm calls back and closes, cancel only closes.
 */
public class ConfirmDialog extends AlertDialog {
    private HomePageWindow.ConfirmCallback callback;

    /**
     * A null callback is stored as given and fails only when confirm is tapped.
     */
    public ConfirmDialog(Context context, HomePageWindow.ConfirmCallback callback) {
        super(context, MResource.getIdByName(context, "style", "customDialog"));
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getContext(), "layout", "dialog_confirm"));
        findViewById(MResource.getIdByName(getContext(), "id", "btn_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before dismiss, so if it throws, the dialog stays open.
                callback.onConfirm();
                dismiss();
            }
        });
        findViewById(MResource.getIdByName(getContext(), "id", "btn_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without calling back, so nothing else changes.
                dismiss();
            }
        });
    }
}
