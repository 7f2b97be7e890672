/*
 * Builds the top-up panel: the constructor inflates the layout into a static field that create
 * hands back, loads the in and out animations for the current orientation, shows the panel and
 * wires its views. The amount grid is filled only after loadAmounts' background request returns,
 * and selectItem keeps one cell marked through selectedIndex. Submitting reads the chosen or
 * custom amount and opens PayDialog. The chosen channel sets payType before createOrder posts the
 * order and opens the returned pay page in FloatWebActivity. Closing plays the out animation and
 * reports back through message after 500 ms.
 */
package com.valnonor.sdk.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.dialog.PayDialog;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.floatwindow.FloatWebActivity;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.ImageLoader;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChargeWindow implements View.OnClickListener {

    /**
     * Shared by all instances: each constructor overwrites it, and create returns whatever the
     * latest constructor left here.
     */
    private static LinearLayout chargeLayout;

    private Animation inAnimation;

    private Animation outAnimation;

    private Context context;

    private ImageView closeButton;

    private LayoutInflater inflater;

    private TextView userNameText, selectText;

    private RelativeLayout sumLayout, payTypeLayout;

    private Handler handler = new Handler();

    private EditText customAmountEdit;

    private HamePageMessage message;

    private List<View> itemViews = new ArrayList<>();

    private GridLayout amountGrid;

    private View payTypeView;

    /**
     * Index into itemViews of the marked cell, where 5 is the custom-amount cell. It starts at 0,
     * matching the first cell that buildAmountGrid marks selected.
     */
    private int selectedIndex = 0;

    /**
     * Filled from the server reply in loadAmounts. Cells 0 to 4 show entries 0 to 4, and submit
     * pays amounts.get(selectedIndex) for those cells.
     */
    private List<Integer> amounts = new ArrayList<>();

    private PopupWindow payTypePopup;

    /**
     * Last amount worked out by submit; createOrder sends it as text.
     */
    private int amount = 10;

    /**
     * Overwritten by a PayDialog listener just before each createOrder call, and those listeners
     * are the only callers of createOrder.
     */
    private String payType = "zfb";


    /**
     * Order matters here: chargeLayout must be inflated before showSumLayout attaches the
     * animation and before any findViewById, and initViews runs last because it starts the amount
     * request.
     */
    ChargeWindow(Context context, HamePageMessage message) {
        this.message = message;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        chargeLayout = (LinearLayout) inflater.inflate(MResource.getIdByName(
                this.context, "layout", "window_ptb_charge"), null);
        initAnimations();
        showSumLayout();

        closeButton = chargeLayout.findViewById(MResource.getIdByName(
                this.context, "id", "close"));
        closeButton.setOnClickListener(this);
        initViews();
    }


    /**
     * Both branches end with a new constructor run, which stores its freshly inflated layout in
     * chargeLayout for the return; any earlier layout is dropped.
     */
    public static LinearLayout create(Context context, HamePageMessage message) {
        if (chargeLayout == null) {
            new ChargeWindow(context, message);
        } else {
            chargeLayout = null;
            new ChargeWindow(context, message);
        }
        return chargeLayout;
    }


    /**
     * Unmarks the old cell's ptb_zdy view before marking the new one, so only one cell shows as
     * selected. itemViews must already hold both indices, which means the grid has been built.
     */
    private void selectItem(int index) {
        itemViews.get(selectedIndex).findViewById(MResource.getIdByName(
                context, "id", "ptb_zdy")).setSelected(false);
        selectedIndex = index;
        itemViews.get(selectedIndex).findViewById(MResource.getIdByName(
                context, "id", "ptb_zdy")).setSelected(true);
    }


    /**
     * Makes six cells. Cells 0 to 4 show amounts.get(i), so at least five amounts must have
     * loaded, and cell 5 holds the custom field.
     */
    private void buildAmountGrid() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < 6; i++) {

            RelativeLayout layout;

            View view;
            // The last cell holds a field for a custom amount
            if (i == 5) {
                view = inflater.inflate(MResource.getIdByName(
                        context, "layout", "ptb_charge_button_item2"), null);
                layout = view.findViewById(MResource.getIdByName(
                        context, "id", "ptb_zdy"));
                customAmountEdit = view.findViewById(MResource.getIdByName(
                        context, "id", "edit_zdy"));
                customAmountEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectItem(5);
                    }
                });
                customAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            selectItem(5);
                        }
                    }
                });
            } else {
                view = inflater.inflate(MResource.getIdByName(context, "layout",
                        "ptb_charge_button_item"), null);
                layout = view.findViewById(MResource.getIdByName(
                        context, "id", "ptb_zdy"));
                TextView number = view.findViewById(MResource.getIdByName(
                        context, "id", "number"));
                number.setText(amounts.get(i) + "");
                TextView tishi = view.findViewById(MResource.getIdByName(
                        context, "id", "ptb_number"));
                tishi.setText("充值" + amounts.get(i) + "平台币");
                // The first cell starts marked, matching the initial selectedIndex of 0.
                if (i == 0) {
                    layout.setSelected(true);
                }
            }

            final int index = i;

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(index);
                }
            });
            // Each view is inserted at child index 0, so the child order ends up reversed.
            // Placement still comes from the row and column specs set below, and itemViews keeps
            // index i for cell i.
            amountGrid.addView(view, 0);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = ImageLoader.dip2px(context, 5);
            params.rightMargin = ImageLoader.dip2px(context, 5);
            params.bottomMargin = ImageLoader.dip2px(context, 10);
            // Gives three equal-weight columns in two rows. For example, i=4 gives column 4 % 3 =
            // 1 and, since 4 ≥ 3, row 1.
            params.columnSpec = GridLayout.spec(i % 3, 1, 1f);
            if (i < 3) {
                params.rowSpec = GridLayout.spec(0, 1, 1f);
            } else {
                params.rowSpec = GridLayout.spec(1, 1, 1f);
            }

            itemViews.add(view);
        }
    }


    /**
     * Runs the amount request off the main thread and builds the grid in onPostExecute, so until
     * then itemViews is empty and there are no cells to tap.
     */
    private void loadAmounts() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return ApiClient.getInstance(context).getChargeAmounts();
            }

            @Override
            protected void onPostExecute(String s) {
                // A failed request (null), bad JSON or a reply with no "jarray" leaves the grid
                // empty and says so.
                if (s == null) {
                    Toast.makeText(context, "服务器内部错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(s);
                    JSONArray jarray = json.getJSONArray("jarray");
                    for (int i = 0; i < jarray.length(); i++) {
                        // jarray.getInt throws JSONException for a non-integer entry, which lands
                        // in the catch after the earlier entries have already been added.
                        amounts.add(jarray.getInt(i));
                    }
                    buildAmountGrid();
                } catch (JSONException e) {
                    Toast.makeText(context, "服务器内部错误", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }


    /**
     * Landscape uses homepage_in and homepage_out, while portrait uses the variants ending in 2.
     * Fill-after keeps the panel at the animation's end state.
     */
    private void initAnimations() {
        if (!HomePageWindow.isPortrait) {
            inAnimation = AnimationUtils.loadAnimation(context,
                    MResource.getIdByName(context, "anim", "homepage_in"));
            outAnimation = AnimationUtils.loadAnimation(context,
                    MResource.getIdByName(context, "anim", "homepage_out"));
        } else {
            inAnimation = AnimationUtils.loadAnimation(context,
                    MResource.getIdByName(context, "anim", "homepage_in2"));
            outAnimation = AnimationUtils.loadAnimation(context,
                    MResource.getIdByName(context, "anim", "homepage_out2"));
        }

        inAnimation.setFillEnabled(true);
        inAnimation.setFillAfter(true);
        outAnimation.setFillEnabled(true);
        outAnimation.setFillAfter(true);
    }


    /**
     * Works out the amount to pay and opens the channel chooser. The custom amount is read only
     * when cell 5 is selected, and an empty field stops with a toast. Until the amounts have
     * loaded there is nothing to pay.
     */
    private void submit() {
        if (selectedIndex == 5) {
            if (customAmountEdit.getText().toString().equals("")) {
                Toast.makeText(context, "请填写金额", Toast.LENGTH_SHORT).show();
                return;
            } else {
                amount = Integer.parseInt(customAmountEdit.getText().toString());
            }
        } else if (amounts.isEmpty()) {
            return;
        } else {
            amount = amounts.get(selectedIndex);
        }
        // The amount text is shown in the dialog. Each channel callback sets payType for that
        // channel before createOrder reads it.
        PayDialog dialog = new PayDialog(context, amount + "", "平台币", new PayDialog.PayChannelListener() {
            @Override
            public void onWechatPay() {
                payType = "wxpay_h5_bank";
                createOrder();
            }

            @Override
            public void onAlipayPay() {
                payType = "alipay_bank";
                createOrder();
            }
        });
        dialog.show();
    }


    /**
     * Clicking a second time while the popup is showing closes it; otherwise a new popup is made,
     * as wide as the pay-type row and dropped down below it.
     */
    private void togglePayTypePopup() {
        if (payTypePopup != null && payTypePopup.isShowing()) {
            payTypePopup.dismiss();
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            payTypeView = inflater.inflate(MResource.getIdByName(context, "layout", "ptb_charge_pay_type"), null);
            // A new popup is built from a newly inflated view each time. payTypeLayout must
            // already be laid out, or getWidth returns 0.
            payTypePopup = new PopupWindow(payTypeView, payTypeLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            payTypePopup.showAsDropDown(payTypeLayout);
        }
    }


    /**
     * Creates the order on the server. When "a" is "1", it opens the returned pay page in
     * FloatWebActivity, reading a different JSON path for each channel; otherwise, or when the
     * request fails, it says so.
     */
    private void createOrder() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The second argument is sent empty. amount and payType come from the values that
                // submit and the dialog listener set.
                return ApiClient.getInstance(context).createChargeOrder(amount + "", "", payType);
            }

            @Override
            protected void onPostExecute(String s) {
                if (s == null) {
                    Toast.makeText(context, "服务器内部错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(s);
                    // The reply carries a status in "a", a message in "b" on failure and the
                    // payload in "c". A missing key throws JSONException and shows the generic
                    // error.
                    if (json.getString("a").equals("1")) {
                        if (payType.equals("alipay_bank")) {
                            Intent i = new Intent(context, FloatWebActivity.class);
                            i.putExtra("url", json.getJSONObject("c").getString("alipaydata"));
                            i.putExtra("title", "支付宝支付");
                            i.putExtra("isrefer", false);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } else {
                            try {
                                Intent i = new Intent(context, FloatWebActivity.class);
                                i.putExtra("url", json.getJSONObject("c").getJSONObject("paydata").getString("mweb_url"));
                                i.putExtra("title", "微信支付");
                                i.putExtra("isrefer", true);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, "请先下载微信.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(context, json.getString("b"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "服务器内部错误", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }


    /**
     * Looks up the views under chargeLayout, shows the user name from
     * ValnonorSDKAppService.userInfo and starts loadAmounts. The pay-type text and submit button
     * get their listeners here, while the close button gets its listener in the constructor.
     */
    public void initViews() {

        userNameText = chargeLayout.findViewById(MResource.getIdByName(
                context, "id", "user_name"));
        userNameText.setText(ValnonorSDKAppService.userInfo.username);
        payTypeLayout = chargeLayout.findViewById(MResource.getIdByName(
                context, "id", "re_pay_type"));
        selectText = chargeLayout.findViewById(MResource.getIdByName(
                context, "id", "select_text"));
        amountGrid = chargeLayout.findViewById(MResource.getIdByName(
                context, "id", "grid"));

        selectText.setOnClickListener(this);

        chargeLayout.findViewById(MResource.getIdByName(context, "id", "sumbit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        loadAmounts();
    }



    /**
     * Attaches the in animation to sum_lin and makes it visible, so initAnimations must have run
     * first.
     */
    public void showSumLayout() {

        sumLayout = chargeLayout.findViewById(MResource.getIdByName(
                context, "id", "sum_lin"));
        sumLayout.setAnimation(inAnimation);
        sumLayout.setVisibility(View.VISIBLE);

    }

    /**
     * One handler serves both the pay-type text and the close button, telling them apart by view
     * id.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == selectText.getId()) {
            togglePayTypePopup();
        }

        if (v.getId() == closeButton.getId()) {
            // Made unclickable so a second tap can't post another delayed message during the 500
            // ms out animation.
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
