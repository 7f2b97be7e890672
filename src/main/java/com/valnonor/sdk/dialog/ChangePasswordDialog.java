/*
 * Lets a user reset a password by phone: the get-code button asks the server for an SMS code and
 * starts a countdown on that button, and the confirm button sends the code, phone number and new
 * password. onCreate loads the layout by name through MResource and then calls bindViews, which
 * wires the click listeners. Each server call runs in an AsyncTask, and its result is shown in
 * toasts on the UI thread. The dialog closes itself only after a successful password change.
 */
package com.valnonor.sdk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.ABCResult;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;
import com.valnonor.sdk.util.SmsCountdownTimer;

public class ChangePasswordDialog extends AlertDialog {
    private EditText passwordInput;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView confirmButton;
    private ImageView eyeButton;
    private Button getCodeButton;
    private boolean passwordVisible = false;

    public ChangePasswordDialog(Context context) {
        super(context, MResource.getIdByName(context, "style", "customDialog"));
    }

    /**
     * Must run after setContentView, because every findViewById here searches the dialog's layout.
     * The cancel button only dismisses the dialog and makes no server call.
     */
    private void bindViews() {
        findViewById(MResource.getIdByName(getContext(), "id", "btn_cancel")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        passwordInput = findViewById(MResource.getIdByName(getContext(), "id", "et_password"));
        eyeButton = findViewById(MResource.getIdByName(getContext(), "id", "iv_pwdishow"));
        eyeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (passwordVisible) {
                    passwordVisible = false;
                    eyeButton.setImageResource(MResource.getIdByName(getContext(), "drawable", "valnonor_eye_close"));
                    // The password variation masks the text again.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // setInputType can move the caret, so both branches put it back after the last
                    // character so that typing goes on at the end.
                    Editable editable = passwordInput.getText();
                    Selection.setSelection(editable, editable.length());
                    return;
                }
                eyeButton.setImageResource(MResource.getIdByName(getContext(), "drawable", "valnonor_eye_open"));
                passwordVisible = true;
                // The text class with the visible-password variation shows the text and keeps the
                // field a text field, as it is when masked.
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                Editable editable = passwordInput.getText();
                Selection.setSelection(editable, editable.length());
            }
        });
        phoneInput = findViewById(MResource.getIdByName(getContext(), "id", "et_phone"));
        codeInput = findViewById(MResource.getIdByName(getContext(), "id", "et_yzm"));
        getCodeButton = findViewById(MResource.getIdByName(getContext(), "id", "btn_get_identifycode"));
        confirmButton = findViewById(MResource.getIdByName(getContext(), "id", "btn_in"));
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only an exactly empty field is refused, so a phone number made of spaces is sent
                // as typed.
                if (phoneInput.getText().toString().equals("")) {
                    Toast.makeText(getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
                } else {
                    requestCode();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fields are checked in the order code, password, phone, and only the first
                // empty one is reported. With all three empty, the user sees only the code prompt.
                if (codeInput.getText().toString().equals("")) {
                    Toast.makeText(getContext(), "请输入手机的验证码", Toast.LENGTH_SHORT).show();
                } else if (passwordInput.getText().toString().equals("")) {
                    Toast.makeText(getContext(), "请输入新的手机密码", Toast.LENGTH_SHORT).show();
                } else if (phoneInput.getText().toString().equals("")) {
                    Toast.makeText(getContext(), "请填写手机号", Toast.LENGTH_SHORT).show();
                } else {
                    changePassword();
                }
            }
        });
    }

    /**
     * Sends the phone number with the fixed first argument "5". The text is read when
     * doInBackground runs, not at the moment of the click.
     */
    private void requestCode() {
        new AsyncTask<Void, Void, ABCResult>() {
            protected ABCResult doInBackground(Void... voids) {
                return ApiClient.getInstance(getContext()).getSmsCode("5", phoneInput.getText().toString());
            }

            protected void onPostExecute(ABCResult result) {
                // A null result shows nothing, and a non-null result whose getA() is not "1"
                // toasts its getB() text. Only "1" starts the timer and shows the success toast.
                if (result == null || !result.getA().equals("1")) {
                    if (result != null) {
                        Toast.makeText(getContext(), result.getB(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The timer gets the get-code button with 60000 ms and 1000 ms steps, which is
                    // 60 steps of one second.
                    new SmsCountdownTimer(getContext(), getCodeButton, 60000L, 1000L).start();
                    Toast.makeText(getContext(), "获取成功请查收短信", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Passes the code, phone and new password in that order, read from the fields when the
     * background work runs.
     */
    private void changePassword() {
        new AsyncTask<Void, Void, ABCResult>() {
            protected ABCResult doInBackground(Void... voids) {
                return ApiClient.getInstance(getContext()).changePassword(codeInput.getText().toString(), phoneInput.getText().toString(), passwordInput.getText().toString());
            }

            protected void onPostExecute(ABCResult result) {
                // Any non-null result first toasts its getB() text. On getA() "1" a second toast
                // follows and the dialog closes; otherwise it stays open for another try. A null
                // result shows nothing.
                if (result != null) {
                    Toast.makeText(getContext(), result.getB(), Toast.LENGTH_SHORT).show();
                    if (result.getA().equals("1")) {
                        Toast.makeText(getContext(), "修改成功", Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                }
            }
        }.execute();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getContext(), "layout", "change_password_dialog"));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Pads the window's decor view by 30 raw pixels, not dp, on the left and right.
        getWindow().getDecorView().setPadding(30, 0, 30, 0);
        getWindow().setAttributes(lp);
        bindViews();
    }
}
