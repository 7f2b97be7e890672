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
 * Shows the account's sub-accounts in a two-column grid and reports the chosen one's id on confirm.
 */
public class CouponSelectDialog extends AlertDialog {

    private String couponId;
    private GridLayout couponGrid;
    private List<View> itemViews = new ArrayList<>();
    private List<CouponTrumpetResult.CBean> trumpets = new ArrayList<>();
    /**
     * Stays -1 until the first sub-account without the coupon is marked, so confirm picks nothing
     * before they load or when every one has already received it.
     */
    private int selectedIndex = -1;
    private OnCouponSelectListener listener;

    public CouponSelectDialog(Context context, String couponId, OnCouponSelectListener listener) {
        super(context, MResource.getIdByName(context, "style", "customDialog"));
        this.couponId = couponId;
        this.listener = listener;
    }

    private void showTrumpets() {
        // True until the first sub-account without the coupon has been marked selected.
        boolean noneSelected = true;
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < trumpets.size(); i++) {
            TextView name;
            final View view = layoutInflater.inflate(MResource.getIdByName(getContext(), "layout", "coupon_select_item"), null);
            name = view.findViewById(MResource.getIdByName(getContext(), "id", "name"));
            name.setText(trumpets.get(i).getName());
            // Sub-accounts that received it are greyed out and tagged, and selectTrumpet ignores them.
            if (trumpets.get(i).getIsReceived() == 1) {
                name.setTextColor(Color.parseColor("#CFCFCF"));
                name.setBackgroundResource(MResource.getIdByName(getContext(), "drawable", "trumpet_select_bg3"));
                view.findViewById(MResource.getIdByName(getContext(), "id", "tag")).setVisibility(View.VISIBLE);
            } else {
                // The first sub-account that has not received it is selected by default
                if (noneSelected) {
                    selectedIndex = i;
                    name.setSelected(true);
                    noneSelected = false;
                }
                final int position = i;
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTrumpet(position);
                    }
                });
            }
            // This listener replaces the one set in the else branch; selectTrumpet skips a
            // received item.
            final int position = i;
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTrumpet(position);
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

    private void selectTrumpet(int index) {
        if (trumpets.get(index).getIsReceived() == 1) {
            return;
        }
        // Clears the old highlight before moving it; selectedIndex must index itemViews, which
        // holds one view per sub-account in the same order.
        itemViews.get(selectedIndex).findViewById(MResource.getIdByName(getContext(), "id", "name")).setSelected(false);
        selectedIndex = index;
        itemViews.get(selectedIndex).findViewById(MResource.getIdByName(getContext(), "id", "name")).setSelected(true);
    }

    private void loadTrumpets() {
        new AsyncTask<Void, Void, CouponTrumpetResult>() {
            protected CouponTrumpetResult doInBackground(Void... voids) {
                return ApiClient.getInstance(getContext()).getTrumpetCoupons(couponId);
            }

            protected void onPostExecute(CouponTrumpetResult result) {
                if (result != null) {
                    if (result.getA().equals("1")) {
                        // Appended to the list, so a second load would duplicate entries.
                        trumpets.addAll(result.getC());
                        showTrumpets();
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
                // Nothing is chosen before the sub-accounts load or when every one has received it.
                if (selectedIndex < 0) {
                    return;
                }
                listener.onCouponSelected(trumpets.get(selectedIndex).getId());
                dismiss();
            }
        });
        loadTrumpets();
    }

    public interface OnCouponSelectListener {
        void onCouponSelected(int trumpetId);
    }
}
