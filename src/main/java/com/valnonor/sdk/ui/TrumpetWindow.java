/*
 * Shows a floating panel that lists the user's secondary accounts, lets the user add one or rename
 * one, and offers close and log-out buttons. The create method builds a new instance. Its
 * constructor inflates the layout into the static windowView, loads the slide animations, shows
 * the content with the entry animation, wires the buttons and calls initViews. initViews binds a
 * ListView to an adapter over the shared trumpets list and starts a background fetch. Network
 * calls run in AsyncTask background threads, and the list and adapter are only changed in
 * onPostExecute or in the rename callback. Close sends false and log-out sends true through the
 * HamePageMessage, each after a 500 ms delay that lets the exit animation play.
 */
package com.valnonor.sdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.dialog.NickNameDialog;
import com.valnonor.sdk.domain.FloatTrumpetResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.ImageLoader;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TrumpetWindow implements View.OnClickListener {

    private LayoutInflater inflater;
    private static LinearLayout windowView;
    private Context context;

    private Animation inAnimation;
    private Animation outAnimation;

    private ImageView closeButton;
    private ListView trumpetList;
    private TrumpetAdapter adapter;
    private LinearLayout sumLayout;
    private Handler handler = new Handler();
    private ImageView iconView;
    private HamePageMessage message;
    /**
     * Backing list read by TrumpetAdapter; after every change, notifyDataSetChanged must be called
     * so the ListView matches it.
     */
    private List<FloatTrumpetResult.CBean> trumpets = new ArrayList<>();
    private TextView nameView;

    TrumpetWindow(Context context, HamePageMessage message) {
        this.context = context;
        this.message = message;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is kept in a static field so that create can return the instance this
        // constructor just built.
        windowView = (LinearLayout) inflater.inflate(MResource.getIdByName(this.context, "layout", "window_trumpet"), null);
        // Animations are loaded before showSumLayout, which attaches inAnimation, and sumLayout is
        // set before the buttons that animate it can be clicked.
        initAnimations();
        showSumLayout();

        closeButton = windowView.findViewById(MResource.getIdByName(this.context, "id", "close"));
        closeButton.setOnClickListener(this);
        initViews();
        windowView.findViewById(MResource.getIdByName(this.context, "id", "login_out")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log-out button disables itself so repeated taps during the 500 ms delay send
                // only one message.
                windowView.findViewById(MResource.getIdByName(TrumpetWindow.this.context, "id", "login_out")).setClickable(false);
                sumLayout.setAnimation(outAnimation);
                sumLayout.setVisibility(View.INVISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Log-out passes true, whereas the close button passes false, so the owner
                        // can tell the two exits apart.
                        message.sendMessage(true);
                    }
                }, 500);
            }
        });
    }

    /**
     * Each call builds a fresh panel; clearing the old reference first means the returned view is
     * always the one the new constructor inflated.
     */
    public static LinearLayout create(Context context, HamePageMessage message) {
        if (windowView == null) {
            new TrumpetWindow(context, message);
        } else {
            windowView = null;
            new TrumpetWindow(context, message);
        }

        return windowView;
    }

    /**
     * Appends the fetched accounts to trumpets and never clears it, so callers that reload must
     * clear the list first or entries repeat. A null result, a status other than "1" or an empty
     * list leaves the list unchanged.
     */
    private void loadTrumpets() {
        new AsyncTask<Void, Void, FloatTrumpetResult>() {
            @Override
            protected FloatTrumpetResult doInBackground(Void... voids) {
                return ApiClient.getInstance(context).getTrumpetList();
            }

            @Override
            protected void onPostExecute(FloatTrumpetResult result) {
                super.onPostExecute(result);
                if (result != null && result.getA().equals("1")) {
                    if (result.getC() != null && result.getC().size() > 0) {
                        trumpets.addAll(result.getC());
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }.execute();
    }

    private void initAnimations() {
        // Landscape uses homepage_in and homepage_out, portrait the variants ending in 2;
        // fill-after keeps the final frame applied.
        if (!HomePageWindow.isPortrait) {
            inAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_in"));
            outAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_out"));
        } else {
            inAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_in2"));
            outAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_out2"));
        }

        inAnimation.setFillEnabled(true);
        inAnimation.setFillAfter(true);
        outAnimation.setFillEnabled(true);
        outAnimation.setFillAfter(true);
    }

    public void initViews() {
        trumpetList = windowView.findViewById(MResource.getIdByName(context, "id", "trumpet_list"));
        // The adapter is created before loadTrumpets starts, because onPostExecute calls
        // adapter.notifyDataSetChanged.
        adapter = new TrumpetAdapter();
        trumpetList.setAdapter(adapter);

        loadTrumpets();
        iconView = windowView.findViewById(MResource.getIdByName(context, "id", "icon"));
        ImageLoader.loadImage("https://oss.example/images/collect.png", iconView, 0);
        nameView = windowView.findViewById(MResource.getIdByName(context, "id", "trumpet_name"));
        // Shows the current secondary account name from the shared user info, which the list rows
        // also compare against.
        nameView.setText(ValnonorSDKAppService.userInfo.trumpetusername);

        windowView.findViewById(MResource.getIdByName(context, "id", "add_trumpet")).setOnClickListener(view -> {
            // 创建AlertDialog对话框
            EditText input = new EditText(context);
            new AlertDialog.Builder(context)
                    .setTitle("添加小号")
                    .setView(input)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (dialog, which) -> {
                        // 获取用户输入的昵称
                        String inputValue = input.getText().toString().trim();
                        // The input is trimmed first, so a name of only spaces counts as empty.
                        if (inputValue.equals("")) {
                            Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT).show();
                        } else if (inputValue.length() >= 8) {
                            // Names of 8 or more characters are rejected here: "abcdefgh" (8)
                            // fails and "abcdefg" (7) is sent to addTrumpet.
                            Toast.makeText(context, "昵称长度不能超过8位", Toast.LENGTH_SHORT).show();
                        } else {
                            // 提交新增小号请求
                            addTrumpet(inputValue);
                        }
                    })
                    .create()
                    .show();
        });
    }

    /**
     * The rename dialog reports the chosen name through this callback, which lets the adapter
     * update one row without a reload.
     */
    public interface NameCallback {
        void onNameEntered(String name);
    }

    /**
     * Rows are bound straight from trumpets, and each item id is just its position.
     */
    class TrumpetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return trumpets.size();
        }

        @Override
        public Object getItem(int i) {
            return trumpets.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, and their child views are looked up again on every bind.
            if (view == null) {
                view = ViewGroup.inflate(context, MResource.getIdByName(context, "layout", "trumpet_item"), null);
            }
            TextView nameText = view.findViewById(MResource.getIdByName(context, "id", "trumpet_name"));
            TextView nowText = view.findViewById(MResource.getIdByName(context, "id", "trumpet_now"));
            TextView idText = view.findViewById(MResource.getIdByName(context, "id", "trumpet_id"));
            ImageView changeButton = view.findViewById(MResource.getIdByName(context, "id", "change_nickname"));

            nameText.setText(trumpets.get(position).getName());
            // A row is marked current when the account id, turned into a string, equals the shared
            // trumpetusername; for example id 12345 matches "12345".
            if (("" + trumpets.get(position).getAccountId()).equals(ValnonorSDKAppService.userInfo.trumpetusername)) {
                nowText.setVisibility(View.VISIBLE);
            } else {
                nowText.setVisibility(View.GONE);
            }
            idText.setText("小号ID:" + trumpets.get(position).getAccountId());
            // The listener is replaced on every bind, so a recycled row always renames the account
            // at its current position.
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 修改小号昵称
                    NickNameDialog  dialog  =  new  NickNameDialog(context,new NameCallback() {
                        @Override
                        public void onNameEntered(String name) {
                            // The model is updated as well as the text, so the new name survives
                            // when the row is rebound after scrolling.
                            trumpets.get(position).setName(name);
                            nameText.setText(name);
                        }
                    },""+trumpets.get(position).getAccountId());
                    dialog.show();

                    // The dialog cannot be dismissed by an outside tap or the back key, so it
                    // closes only through its own controls.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);//  允许弹框内输入框弹出软键盘
                }
            });
            return view;
        }
    }

    /**
     * Sends the user name, app, game and agent ids and the nickname as JSON under short keys. If a
     * put fails, the exception is only logged and the request still goes out with the fields added
     * so far.
     */
    public void addTrumpet(String nickName) {
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject paramObject = new JSONObject();
                try {
                    paramObject.put("z", ValnonorSDKAppService.userInfo.username);
                    paramObject.put("c", ValnonorSDKAppService.appId);
                    paramObject.put("e", ValnonorSDKAppService.gameId);
                    paramObject.put("f", ValnonorSDKAppService.agentId);
                    paramObject.put("x", nickName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return ApiClient.getInstance(context).addTrumpet(paramObject.toString());
            }

            @Override
            protected void onPostExecute(ResultCode resultCode) {
                super.onPostExecute(resultCode);
                // A failed request (null result) or a null code shows no message at all.
                if (resultCode != null && resultCode.datas.getCode() != null) {
                    // On success, the list is cleared and redrawn before loadTrumpets runs,
                    // because loadTrumpets only appends; this way the list ends up as the server's
                    // full list with no duplicates.
                    if (resultCode.datas.getCode().equals("1")) {
                        Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
                        trumpets.clear();
                        adapter.notifyDataSetChanged();
                        loadTrumpets();
                    } else {
                        // Any other code shows the message the server returned.
                        Toast.makeText(context, resultCode.datas.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute();
    }

    public void showSumLayout() {
        sumLayout = windowView.findViewById(MResource.getIdByName(context, "id", "sum_lin"));
        sumLayout.setAnimation(inAnimation);
        sumLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The close button plays the exit animation, disables itself against repeat taps and sends
        // false after 500 ms.
        if (v.getId() == closeButton.getId()) {
            closeButton.setClickable(false);
            sumLayout.setAnimation(outAnimation);
            sumLayout.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    message.sendMessage(false);
                }
            }, 500);

        }
    }
}
