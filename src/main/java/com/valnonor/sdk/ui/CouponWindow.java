/*
 * Builds a coupon panel from the window_coupon layout, loads the coupon list in the background and
 * lets the user exchange a coupon after choosing a target in CouponSelectDialog. create runs the
 * constructor, which inflates the root into the static sharedView. The constructor then loads the
 * show and hide animations, reveals the sum_lin summary, wires the close button and sets up the
 * list, and create returns that root. CouponAdapter reads the coupons list: loadCoupons appends to
 * it, and a successful exchange clears it and loads again. Closing plays the hide animation and
 * reports through the HamePageMessage half a second later.
 */
package com.valnonor.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.dialog.CouponSelectDialog;
import com.valnonor.sdk.domain.ABCResult;
import com.valnonor.sdk.domain.CouponListResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

public class CouponWindow implements View.OnClickListener {
    /**
     * Static so the constructor can hand its inflated root back to create; only the most recently
     * built window's view is held here.
     */
    private static LinearLayout sharedView;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Receives sendMessage(false) once the close animation has had time to run.
     */
    private HamePageMessage message;
    private LinearLayout sumLayout;
    private Animation showAnim;
    private Animation hideAnim;
    /**
     * Created on the constructing thread's Looper and used only to delay the close notification.
     */
    private Handler handler = new Handler();
    private ImageView closeView;
    private ListView couponList;
    private TextView myCouponView;
    private CouponAdapter couponAdapter;
    /**
     * The list CouponAdapter reads; it holds only coupons whose isReceived is not 1.
     */
    private List<CouponListResult.CBean> coupons = new ArrayList<>();

    CouponWindow(Context context, HamePageMessage message) {
        this.message = message;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sharedView = (LinearLayout) inflater.inflate(MResource.getIdByName(this.context,
                "layout", "window_coupon"), null);
        // Animations load before showSummary because it attaches showAnim to the summary layout.
        // initList comes after showSummary because the empty-list branch of loadCoupons looks up
        // image_null inside sumLayout.
        initAnimations();
        showSummary();
        closeView = sharedView.findViewById(MResource.getIdByName(this.context, "id",
                "close"));
        closeView.setOnClickListener(this);
        initList();
    }

    public static LinearLayout create(Context context, HamePageMessage message) {
        // Both branches build a fresh window. The constructor's inflate sets sharedView again, so
        // the view returned is the newly inflated root.
        if (sharedView == null) {
            new CouponWindow(context, message);
        } else {
            sharedView = null;
            new CouponWindow(context, message);
        }
        return sharedView;
    }

    /*兑换优惠券*/
    private void exchangeCoupon(final String couponId, final int position, final int trumpetId) {
        new AsyncTask<Void, Void, ABCResult>() {
            @Override
            protected ABCResult doInBackground(Void... voids) {
                return ApiClient.getInstance(context).exchangeCoupon(couponId, trumpetId);
            }

            @Override
            protected void onPostExecute(ABCResult result) {
                super.onPostExecute(result);

                if (result != null) {
                    // A code of "1" means success. The list is cleared and reloaded rather than
                    // losing one row, because loadCoupons appends to coupons and filters out
                    // received entries itself.
                    if (result.getA().equals("1")) {
                        coupons.clear();
                        couponAdapter.notifyDataSetChanged();
                        loadCoupons();
                        Toast.makeText(context, result.getB(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, result.getB(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "服务器内部错误!", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /*加载优惠券*/
    private void loadCoupons() {
        new AsyncTask<Void, Void, CouponListResult>() {
            @Override
            protected CouponListResult doInBackground(Void... voids) {
                return ApiClient.getInstance(context).getCouponList();
            }

            @Override
            protected void onPostExecute(CouponListResult result) {
                super.onPostExecute(result);

                if (result != null && result.getC() != null && result.getC().size() > 0) {
                    for (int i = 0; i < result.getC().size(); i++) {
                        if (result.getC().get(i).getIsReceived() == 1) {
                            // Removing shifts later entries down, so i is stepped back to check
                            // the same index again. For [a(received), b], i=0 removes a and b
                            // moves to index 0; i becomes -1, then the loop brings it back to 0
                            // and checks b.
                            result.getC().remove(i);
                            i--;
                        }
                    }
                    // Appends rather than replaces; callers clear coupons first when they want a
                    // fresh list.
                    coupons.addAll(result.getC());
                    couponAdapter.notifyDataSetChanged();
                } else {
                    sumLayout.findViewById(MResource.getIdByName(context, "id", "image_null")).setVisibility(View.VISIBLE);
                    couponList.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    private void initAnimations() {
        // HomePageWindow.isPortrait picks the animation pair: the plain names when not portrait,
        // the names ending in 2 when portrait.
        if (!HomePageWindow.isPortrait) {
            showAnim = AnimationUtils.loadAnimation(context,
                    MResource.getIdByName(context, "anim", "homepage_in"));
            hideAnim = AnimationUtils.loadAnimation(context,
                    MResource.getIdByName(context, "anim", "homepage_out"));
        } else {
            showAnim = AnimationUtils.loadAnimation(context,
                    MResource.getIdByName(context, "anim", "homepage_in2"));
            hideAnim = AnimationUtils.loadAnimation(context,
                    MResource.getIdByName(context, "anim", "homepage_out2"));
        }
        // Fill-after keeps the view at the animation's end state, so after hideAnim the summary
        // stays at its hidden end frame instead of snapping back.
        showAnim.setFillEnabled(true);
        showAnim.setFillAfter(true);
        hideAnim.setFillEnabled(true);
        hideAnim.setFillAfter(true);
    }

    public void initList() {
        myCouponView = sharedView.findViewById(MResource.getIdByName(context, "id", "my_coupon"));
        myCouponView.setOnClickListener(this);
        couponList = sharedView.findViewById(MResource.getIdByName(context, "id", "coupon_list"));
        couponAdapter = new CouponAdapter();
        couponList.setAdapter(couponAdapter);
        couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tapped coupon's id is passed as a string. The exchange runs only when the
                // dialog reports a choice through onCouponSelected, using the trumpetId it
                // supplies.
                new CouponSelectDialog(context, coupons.get(position).getId() + "", new CouponSelectDialog.OnCouponSelectListener() {

                    @Override
                    public void onCouponSelected(int trumpetId) {
                        exchangeCoupon(coupons.get(position).getId() + "", position, trumpetId);
                    }
                }).show();
            }
        });
        // Started last, after the adapter is attached, because its onPostExecute notifies
        // couponAdapter.
        loadCoupons();
    }

    public void showSummary() {
        sumLayout = sharedView.findViewById(MResource.getIdByName(context, "id",
                "sum_lin"));
        sumLayout.setAnimation(showAnim);
        sumLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Clickable is turned off so repeated taps cannot queue a second notification. The 500 ms
        // delay gives hideAnim time to run before the owner is told.
        if (v.getId() == closeView.getId()) {
            closeView.setClickable(false);
            sumLayout.setAnimation(hideAnim);
            sumLayout.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                public void run() {
                    message.sendMessage(false);
                }
            }, 500);

        }

        if (v.getId() == myCouponView.getId()) {
            // Passes the view built by CouponWindow3.create to HomePageWindow.addPage; this window
            // itself is left as it is.
            HomePageWindow.addPage(CouponWindow3.create(context));
        }
    }

    /**
     * Reads straight from coupons, so every change to that list is followed by
     * notifyDataSetChanged. Item ids are simply positions.
     */
    class CouponAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView offers none to reuse. Every text field is
            // set again below, so nothing from a previous coupon stays visible.
            if (convertView == null) {
                convertView = View.inflate(context, MResource.getIdByName(context, "layout", "coupon_item"), null);
            }
            TextView couponNumber = convertView.findViewById(MResource.getIdByName(context, "id",
                    "coupon_number"));
            TextView needNumber = convertView.findViewById(MResource.getIdByName(context, "id",
                    "need_number"));
            TextView discountName = convertView.findViewById(MResource.getIdByName(context, "id",
                    "discount_name"));
            TextView gameName = convertView.findViewById(MResource.getIdByName(context, "id",
                    "game_name"));
            TextView endtime = convertView.findViewById(MResource.getIdByName(context, "id",
                    "endtime"));
            couponNumber.setText(coupons.get(position).getAmount() + "");
            // For example, a use condition of 100 shows as "满100元可用".
            needNumber.setText("满" + coupons.get(position).getUseCondition() + "元可用");
            discountName.setText(coupons.get(position).getGameName());
            gameName.setText(coupons.get(position).getGameName());
            endtime.setText("有效期至:" + coupons.get(position).getEnd());
            return convertView;
        }
    }
}
