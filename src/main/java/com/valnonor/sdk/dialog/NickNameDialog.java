/*
 * Asks for a nickname and sends it to the server together with the nickname given to the
 * constructor. On success it hands the new text to the NameCallback and closes. onCreate loads the
 * layout and wires both buttons, and the server call runs in an AsyncTask off the UI thread.
 */
package com.valnonor.sdk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.ui.TrumpetWindow.NameCallback;
import com.valnonor.sdk.domain.ABCResult;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

public class NickNameDialog extends AlertDialog {
    private EditText nickInput;
    private String nickname;
    private NameCallback listener;
    private TextView confirmButton;

    /**
     * listener must be non-null, because every successful save calls it. nickname is passed
     * unchanged as the second argument of setTrumpetName.
     */
    public NickNameDialog(Context context, NameCallback listener, String nickname) {
        super(context, MResource.getIdByName(context, "style", "customDialog"));
        this.listener = listener;
        this.nickname = nickname;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getContext(), "layout", "trumpet_name_dialog"));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().getDecorView().setPadding(30, 0, 30, 0);
        getWindow().setAttributes(lp);
        nickInput = findViewById(MResource.getIdByName(getContext(), "id", "et_nick"));
        confirmButton = findViewById(MResource.getIdByName(getContext(), "id", "btn_in"));
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The trim only guards this check: a name made only of spaces is refused, but " ab
                // " is sent and passed on with its spaces.
                if (nickInput.getText().toString().trim().equals("")) {
                    Toast.makeText(getContext(), "请输入昵称", Toast.LENGTH_SHORT).show();
                    return;
                }
                submitNickname();
            }
        });
        findViewById(MResource.getIdByName(getContext(), "id", "btn_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void submitNickname() {
        new AsyncTask<Void, Void, ABCResult>() {

            @Override
            protected ABCResult doInBackground(Void... params) {
                return ApiClient.getInstance(getContext()).setTrumpetName(nickInput.getText().toString(), nickname);
            }

            @Override
            protected void onPostExecute(ABCResult result) {
                super.onPostExecute(result);
                // Only a non-null result with getA() "1" does anything. Any other result leaves
                // the dialog open with no message, so the user can try again.
                if(result != null && result.getA().equals("1")) {
                    listener.onNameEntered(nickInput.getText().toString());
                    Toast.makeText(getContext(), "修改成功", Toast.LENGTH_SHORT).show();
                    NickNameDialog.this.dismiss();
                }
            }
        }.execute();
    }
}
