/*
 * On creation the dialog sets its layout, wires the close control and starts a background fetch of
 * one listing through ApiClient. The listing comes back on the UI thread, where its fields fill
 * labelled text views, or a toast shows if nothing came back. The Bundle handed to the constructor
 * is kept only for that fetch.
 */
package com.valnonor.sdk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.DealResult;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

/**
 * Shows the details of the trade listing whose id is under "role_id", fetched from the server.
 */
public class RoleDialog extends AlertDialog {
    private Bundle data;

    /**
     * The dialog theme, the layout and every view id are looked up by name at runtime through
     * MResource.
     */
    public RoleDialog(Context context, Bundle data) {
        super(context, MResource.getIdByName(context, "style", "customDialog"));
        this.data = data;
    }

    /**
     * Only called after setContentView in onCreate, so the views it looks for exist.
     */
    private TextView text(String id) {
        return findViewById(MResource.getIdByName(getContext(), "id", id));
    }

    private void loadRole() {
        new AsyncTask<Void, Void, DealResult.ListsBean>() {
            @Override
            protected DealResult.ListsBean doInBackground(Void... voids) {
                // Runs off the UI thread; a null result is taken by onPostExecute as a failed
                // fetch.
                return ApiClient.getInstance(getContext()).getDealDetail(data.getString("role_id"));
            }

            @Override
            protected void onPostExecute(DealResult.ListsBean role) {
                // On failure the text views keep whatever the layout gave them.
                if (role == null) {
                    Toast.makeText(getContext(), "服务器内部错误!", Toast.LENGTH_SHORT).show();
                    return;
                }
                text("role_title").setText(role.getTitle());
                text("role_game").setText("游戏:" + role.getGamename());
                text("role_server").setText("区服:" + role.getServer());
                text("role_price").setText("¥" + role.getPrices());
                text("role_time").setText("上架时间:" + role.getTime());
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getContext(), "layout", "dialog_role"));
        // The close control goes through the same TextView helper, so the layout's view must be a
        // TextView or the cast fails.
        text("role_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Started after setContentView so that onPostExecute can find the views it fills.
        loadRole();
    }
}
