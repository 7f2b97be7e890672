/*
 * Shows a real-name verification form with a name field, an ID field, a submit button and a back
 * button. createView constructs a new instance whose constructor inflates the layout, loads the
 * slide animations, finds the content panel and wires both buttons. Submitting checks that both
 * fields are non-empty, then sends them with the user name and game id as a JSON string through
 * ApiClient in a background task. Back sends false to the callback, and a result code of 1 sends
 * true, each after a 500 ms exit animation.
 */
package com.valnonor.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

import org.json.JSONException;
import org.json.JSONObject;

class IdentifyWindow implements View.OnClickListener {
    /**
     * Static, so it holds the root of the latest instance for createView to return.
     */
    private static LinearLayout rootView;
    private Context context;
    private HamePageMessage callback;
    private Handler handler = new Handler();
    private LayoutInflater inflater;
    private Animation inAnimation;
    private Animation outAnimation;
    private ImageView backButton;
    private LinearLayout contentLayout;
    private EditText nameInput;
    private EditText idInput;
    private Button submitButton;


    IdentifyWindow(Context context, HamePageMessage callback) {
        this.callback = callback;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the caller attaches it.
        rootView = (LinearLayout) inflater.inflate(MResource.getIdByName(context, "layout", "window_identify"), null);
        initAnimations();
        // contentLayout must be found before any click, since both exit paths animate it; no entry
        // animation is attached here.
        findContentLayout();
        backButton = rootView.findViewById(MResource.getIdByName(context, "id", "back"));
        backButton.setOnClickListener(this);
        initViews();
    }


    /**
     * Both branches construct a new window, and the constructor sets rootView, so the returned
     * root is always the fresh one.
     */
    public static LinearLayout createView(Context c, HamePageMessage h) {
        if (rootView == null) {
            new IdentifyWindow(c, h);
        } else {
            rootView = null;
            new IdentifyWindow(c, h);
        }
        return rootView;
    }

    private void initViews() {
        submitButton = rootView.findViewById(MResource.getIdByName(context, "id", "btn_in"));
        submitButton.setOnClickListener(this);

        nameInput = rootView.findViewById(MResource.getIdByName(context, "id", "et_username"));
        idInput = rootView.findViewById(MResource.getIdByName(context, "id", "et_identify"));
    }

    private void initAnimations() {
        // Landscape uses homepage_in/out; portrait uses the "2" variants.
        if (!HomePageWindow.isPortrait) {
            // 加载动画
            inAnimation = android.view.animation.AnimationUtils.loadAnimation(
                    context, MResource.getIdByName(context, "anim", "homepage_in"));
            outAnimation = android.view.animation.AnimationUtils.loadAnimation(
                    context, MResource.getIdByName(context, "anim", "homepage_out"));
        } else {
            inAnimation = android.view.animation.AnimationUtils.loadAnimation(
                    context, MResource.getIdByName(context, "anim", "homepage_in2"));
            outAnimation = android.view.animation.AnimationUtils.loadAnimation(
                    context, MResource.getIdByName(context, "anim", "homepage_out2"));
        }
        // 使得动画结束后保持动画结束时的状态
        inAnimation.setFillEnabled(true);
        inAnimation.setFillAfter(true);
        outAnimation.setFillEnabled(true);
        outAnimation.setFillAfter(true);
    }

    public void findContentLayout() {
        contentLayout = rootView.findViewById(MResource.getIdByName(context, "id", "sum_lin"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            // Disabled at once so repeated taps cannot post more callbacks; the 500 ms delay lets
            // the exit animation run before the callback gets false.
            backButton.setClickable(false);
            contentLayout.setAnimation(outAnimation);
            contentLayout.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.sendMessage(false);
                }
            }, 500);
        }
        if (v.getId() == submitButton.getId()) {
            // Disabled on entry and turned back on by every path except success, so a second tap
            // cannot send another request while one is pending.
            submitButton.setClickable(false);
            // Only an exact empty string fails, so spaces alone pass; the name is checked first,
            // so with both fields empty only the name toast appears.
            if (nameInput.getText().toString()
                    .equals("")) {
                Toast.makeText(context, "请填写真实姓名", Toast.LENGTH_LONG).show();
                submitButton.setClickable(true);
            } else if (idInput.getText().toString()
                    .equals("")) {
                Toast.makeText(context, "请填写身份证号", Toast.LENGTH_LONG).show();
                submitButton.setClickable(true);
            } else {
                // Both text fields are read here, on the UI thread, before the request starts.
                final String name = nameInput.getText().toString();
                final String idNumber = idInput.getText().toString();
                new AsyncTask<Void, Void, ResultCode>() {

                    @Override
                    protected ResultCode doInBackground(Void... voids) {
                        // The keys "i", "r", "g" and "id" carry the account user name, the entered
                        // name, the game id and the ID number; a JSONException is only printed,
                        // and the object is sent as far as it was built.
                        JSONObject obj = new JSONObject();
                        try {
                            // Reads the static user info and game id from ValnonorSDKAppService on
                            // the background thread.
                            obj.put("i", ValnonorSDKAppService.userInfo.username);
                            obj.put("r", name);
                            obj.put("g", ValnonorSDKAppService.gameId);
                            obj.put("id", idNumber);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return ApiClient.getInstance(context).submitIdentity(obj.toString());
                    }

                    @Override
                    protected void onPostExecute(ResultCode resultCode) {
                        super.onPostExecute(resultCode);
                        // A failed request (null result) only turns the button back on; only code 1
                        // counts as success.
                        if (resultCode == null) {
                            submitButton.setClickable(true);
                            return;
                        }
                        // On success, the server's data text is shown, the button keeps its
                        // success label and stays disabled, and the panel slides out before the
                        // callback gets true.
                        if (resultCode.code == 1) {
                            Toast.makeText(context, resultCode.data, Toast.LENGTH_SHORT).show();
                            submitButton.setText("认证成功");
                            submitButton.setClickable(false);
                            contentLayout.setAnimation(outAnimation);
                            contentLayout.setVisibility(View.INVISIBLE);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callback.sendMessage(true);
                                }
                            }, 500);
                        } else {
                            // Any other code shows the server's message, marks the button as
                            // failed and turns it back on for another try.
                            Toast.makeText(context, resultCode.data, Toast.LENGTH_SHORT).show();
                            submitButton.setText("认证失败");
                            submitButton.setClickable(true);
                        }
                    }
                }.execute();
            }
        }

    }
}
