package com.valnonor.sdk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.CouponTrumpetResult;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;
import com.valnonor.sdk.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the account's coupons in a two-column grid and reports the chosen coupon id on confirm.
 */
public class CouponSelectDialog extends AlertDialog {

    private String accountId;
    private GridLayout couponGrid;
    private List<View> itemViews = new ArrayList<>();
    private List<CouponTrumpetResult.CBean> coupons = new ArrayList<>();
    /**
     * Stays -1 until the first unreceived coupon is marked, so confirm picks nothing before the
     * coupons load or when every one is already received.
     */
    private int selectedIndex = -1;
    private OnCouponSelectListener listener;

    public CouponSelectDialog(Context context, String accountId, OnCouponSelectListener listener) {
        super(context, MResource.getIdByName(context, "style", "customDialog"));
        this.accountId = accountId;
        this.listener = listener;
    }

    private void showCoupons() {
        // True until the first unreceived coupon has been marked selected.
        boolean isSub = true;
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < coupons.size(); i++) {
            TextView name;
            final View view = layoutInflater.inflate(MResource.getIdByName(getContext(), "layout", "coupon_select_item"), null);
            name = view.findViewById(MResource.getIdByName(getContext(), "id", "name"));
            name.setText(coupons.get(i).getName());
            // Received coupons are greyed out and tagged, and selectCoupon ignores them.
            if (coupons.get(i).getIsReceived() == 1) {
                name.setTextColor(Color.parseColor("#CFCFCF"));
                name.setBackgroundResource(MResource.getIdByName(getContext(), "drawable", "trumpet_select_bg3"));
                view.findViewById(MResource.getIdByName(getContext(), "id", "tag")).setVisibility(View.VISIBLE);
            } else {
                // The first coupon not yet received is selected by default
                if (isSub) {
                    selectedIndex = i;
                    name.setSelected(true);
                    isSub = false;
                }
                final int position = i;
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectCoupon(position);
                    }
                });
            }
            // This listener replaces the one set in the else branch; selectCoupon skips a
            // received item.
            final int position = i;
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCoupon(position);
                }
            });
            // Added at index 0, so items are prepended; their place comes from the row and column
            // specs set below.
            couponGrid.addView(view, 0);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = ImageLoader.dip2px(getContext(), 5f);
            params.rightMargin = ImageLoader.dip2px(getContext(), 5f);
            // Item i goes to column i % 2 and row i / 2: item 3 lands at row 1, column 1.
            params.columnSpec = GridLayout.spec(i % 2, 1, 1f);
            params.rowSpec = GridLayout.spec(i / 2, 1, 1f);
            itemViews.add(view);
        }
    }

    private void selectCoupon(int index) {
        if (coupons.get(index).getIsReceived() == 1) {
            return;
        }
        // Clears the old highlight before moving it; selectedIndex must index itemViews, which
        // holds one view per coupon in the same order.
        itemViews.get(selectedIndex).findViewById(MResource.getIdByName(getContext(), "id", "name")).setSelected(false);
        selectedIndex = index;
        itemViews.get(selectedIndex).findViewById(MResource.getIdByName(getContext(), "id", "name")).setSelected(true);
    }

    private void loadCoupons() {
        new AsyncTask<Void, Void, CouponTrumpetResult>() {
            protected CouponTrumpetResult doInBackground(Void... voids) {
                return ApiClient.getInstance(getContext()).getTrumpetCoupons(accountId);
            }

            protected void onPostExecute(CouponTrumpetResult result) {
                if (result != null) {
                    if (result.getA().equals("1")) {
                        // Appended to the list, so a second load would duplicate entries.
                        coupons.addAll(result.getC());
                        showCoupons();
                    } else {
                        Toast.makeText(getContext(), result.getB(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "服务器内部错误", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(MResource.getIdByName(getContext(), "layout", "coupon_select_trumpet_dialog"));
        couponGrid = findViewById(MResource.getIdByName(getContext(), "id", "grid"));
        findViewById(MResource.getIdByName(getContext(), "id", "cancle")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(MResource.getIdByName(getContext(), "id", "sure")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is chosen before the coupons load or when every one is received.
                if (selectedIndex < 0) {
                    return;
                }
                listener.onCouponSelected(coupons.get(selectedIndex).getId());
                dismiss();
            }
        });
        loadCoupons();
    }

    public interface OnCouponSelectListener {
        void onCouponSelected(int i);
    }
}
