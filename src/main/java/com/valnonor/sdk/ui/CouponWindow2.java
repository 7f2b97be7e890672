/*
 * Shows a paged coupon list with two tabs, type "1" and type "0", loading each page from ApiClient
 * in a background task and appending it to a shared list that the inner adapter draws. createView
 * builds a new instance whose constructor inflates the layout, loads the slide animations, plays
 * the entry animation, wires the tabs, the scroll listener and the close button, and starts the
 * first load. Dragging the ScrollView to its exact bottom asks for the next page, unless the last
 * page was reached or a load is running. Switching tabs resets the page, the list and the end flag
 * before reloading. Closing plays the exit animation and sends false to the callback half a second
 * later.
 */
package com.valnonor.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.DJqListResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

class CouponWindow2 implements View.OnClickListener {
    /**
     * Static, so it holds the root of the most recently constructed window; createView reads it
     * right after construction to return that view.
     */
    private static LinearLayout rootView;
    private Context context;
    private HamePageMessage callback;
    private Handler handler = new Handler();
    private LayoutInflater inflater;
    private Animation inAnimation;
    private Animation outAnimation;
    private ImageView closeButton;
    private LinearLayout contentLayout;
    private TextView useTab, unusedTab;
    private ScrollView scrollView;
    private ListView couponList;
    private ImageView bannerImage;
    private CouponAdapter adapter;
    /**
     * 1-based page number sent to the server; raised before each scroll-triggered load and reset
     * to 1 on a tab switch.
     */
    private int page = 1;
    /**
     * Set when a response's last page equals the requested page; after that, bottom scrolls show a
     * toast instead of loading, until a tab switch clears it.
     */
    private boolean reachedEnd = false;
    /**
     * Stops a second scroll-triggered load while one is running; only the scroll listener sets it,
     * and each result clears it.
     */
    private boolean loading = false;
    private List<DJqListResult.CBean.DataBean> coupons = new ArrayList<DJqListResult.CBean.DataBean>();
    /**
     * "1" or "0" for the active tab; it is sent with every request and also decides how every row
     * is drawn.
     */
    private String couponType = "1";
    /**
     * Time of the last "no more data" toast, so that toast appears at most once every 3000 ms.
     */
    private long lastToastTime = 0;

    CouponWindow2(Context context, HamePageMessage callback) {
        this.callback = callback;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root has no layout params until the caller attaches it.
        rootView = (LinearLayout) inflater.inflate(MResource.getIdByName(context, "layout", "window_djq"), null);
        // The animations must exist before playEnterAnimation attaches inAnimation.
        initAnimations();
        playEnterAnimation();
        // initViews also starts the first load, for type "1".
        initViews();
        closeButton = rootView.findViewById(MResource.getIdByName(context, "id", "close"));
        closeButton.setOnClickListener(this);
    }

    /**
     * Both branches construct a new window, and the else branch only clears the static root first;
     * the constructor sets rootView, so the returned value is always the new root.
     */
    public static LinearLayout createView(Context c, HamePageMessage h) {
        if (rootView == null) {
            new CouponWindow2(c, h);
        } else {
            rootView = null;
            new CouponWindow2(c, h);
        }
        return rootView;
    }

    /**
     * Sets the ListView to its full content height so the list, nested in the ScrollView, shows
     * every row instead of scrolling on its own. Example: 3 rows of 120 px with 2 px dividers give
     * 360 + 2 * 2 = 364 px. Any exception, such as an adapter that is not a CouponAdapter, leaves
     * the height unchanged.
     */
    public static void fixListHeight(ListView listView) {
        try {
            CouponAdapter listAdapter = (CouponAdapter) listView
                    .getAdapter();
            if (listAdapter == null) {
                return;
            }

            int totalHeight = 0;
            for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // A spec of 0 is MeasureSpec.UNSPECIFIED, so each row reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        } catch (Exception ignored) {
        }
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

    /**
     * A result that comes back after the tab changed belongs to the previous type and is dropped.
     */
    public void loadCoupons() {
        // The type is captured when the task is created, so onPostExecute can compare it with the
        // tab that is current when the result arrives.
        final String type = couponType;
        new AsyncTask<Void, Void, DJqListResult>() {

            @Override
            protected DJqListResult doInBackground(Void... voids) {
                // Runs off the UI thread and reads the page field when it runs, not when the task
                // was created.
                return ApiClient.getInstance(context).getCouponList(page,
                        type);
            }

            @Override
            protected void onPostExecute(DJqListResult s) {
                // Cleared before the type check, so a dropped stale result still frees the scroll
                // guard.
                loading = false;
                if (!type.equals(couponType)) {
                    return;
                }
                if (s != null) {
                    // A value of "1" in getA marks success; any other value shows getB as the
                    // message and adds nothing.
                    if (s.getA().equals("1")) {
                        // Example: if last_page is 3 and page is 3, reachedEnd is set; if page is
                        // 2, it stays false, and the next bottom scroll asks for page 3.
                        if (s.getC().getLast_page() == page) {
                            reachedEnd = true;
                        }

                        coupons.addAll(s.getC().getData());
                        adapter.notifyDataSetChanged();
                        // Re-measures after the new rows so the ScrollView content grows and the
                        // next bottom check uses the new height.
                        fixListHeight(couponList);
                    } else {
                        Toast.makeText(context, s.getB(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A null response shows a generic server-error toast and leaves the list
                    // unchanged.
                    Toast.makeText(context, "服务器内部错误!", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Must run after rootView is inflated; it looks up views, attaches the adapter and listeners,
     * then starts the first load.
     */
    public void initViews() {
        useTab = rootView.findViewById(MResource.getIdByName(context, "id", "use_djq"));
        unusedTab = rootView.findViewById(MResource.getIdByName(context, "id", "un_djq"));
        scrollView = rootView.findViewById(MResource.getIdByName(context, "id", "scroll"));
        couponList = rootView.findViewById(MResource.getIdByName(context, "id", "djq_list"));
        bannerImage = rootView.findViewById(MResource.getIdByName(context, "id", "image_djq"));

        adapter = new CouponAdapter();

        couponList.setAdapter(adapter);

        unusedTab.setOnClickListener(this);
        useTab.setOnClickListener(this);

        // The bottom check runs on each ACTION_MOVE, so a load can only start while a finger is
        // dragging, not during a fling.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        break;

                    case MotionEvent.ACTION_MOVE:
                        // 获取滚动视图的实时位置
                        int scrollViewY = view.getScrollY();

                        // 0，滚动到了顶部
                        if (scrollViewY == 0) {
                            System.out.println("滑动到了顶端 view.getScrollY()=" + scrollViewY);
                        }

                        // 获取布局属性
                        int viewHeight = view.getHeight();

                        // 获取ScrollView的属性
                        int scrollHeight = scrollView.getChildAt(0).getMeasuredHeight();

                        Log.e("sdk", "滑动到了底部 scrollY=" + scrollViewY);
                        Log.e("sdk", "滑动到了底部 height=" + viewHeight);
                        Log.e("sdk", "滑动到了底部 scrollViewMeasuredHeight=" + scrollHeight);
                        // 如果scrollViewY + viewHeight == scrollHeight表示滚动到了底部。
                        if (scrollViewY + viewHeight == scrollHeight) {
                            if (reachedEnd) {
                                if (System.currentTimeMillis() - lastToastTime >= 3000) {
                                    lastToastTime = System.currentTimeMillis();
                                    Toast.makeText(context, "没有更多数据~", Toast.LENGTH_SHORT).show();
                                }
                            } else if (!loading) {
                                loading = true;
                                page++;
                                loadCoupons();
                            }
                        }
                        break;
                }
                // Returning false lets the ScrollView still handle the touch and scroll.
                return false;
            }
        });
        loadCoupons();
    }

    public void playEnterAnimation() {
        contentLayout = rootView.findViewById(MResource.getIdByName(context, "id", "sum_lin"));
        // setAnimation only attaches the animation; it runs when the view is next drawn.
        contentLayout.setAnimation(inAnimation);
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == closeButton.getId()) {
            // Disabled at once so repeated taps cannot queue more callbacks.
            closeButton.setClickable(false);
            contentLayout.setAnimation(outAnimation);
            contentLayout.setVisibility(View.INVISIBLE);
            // The 500 ms delay gives the exit animation time to run before the callback is sent
            // false.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.sendMessage(false);
                }
            }, 500);
        }
        if (v.getId() == useTab.getId()) {
            // Tapping the tab that is already active does nothing, so its list is not reloaded.
            if (couponType.equals("1")) {
                return;
            }
            // The active tab turns orange and the other turns black.
            useTab.setTextColor(Color.parseColor("#EF8633"));
            unusedTab.setTextColor(Color.parseColor("#000000"));
            couponType = "1";
            page = 1;
            // The list is cleared before the load starts so the new type is not appended to the
            // old rows, and the adapter is told at once.
            coupons.clear();
            adapter.notifyDataSetChanged();
            reachedEnd = false;
            loadCoupons();
            // Each tab shows its own banner image.
            bannerImage.setImageResource(MResource.getIdByName(context, "drawable", "window_djq_im2"));
        }
        if (v.getId() == unusedTab.getId()) {
            if (couponType.equals("0")) {
                return;
            }
            useTab.setTextColor(Color.parseColor("#000000"));
            unusedTab.setTextColor(Color.parseColor("#EF8633"));
            couponType = "0";
            page = 1;
            coupons.clear();
            adapter.notifyDataSetChanged();
            reachedEnd = false;
            loadCoupons();
            bannerImage.setImageResource(MResource.getIdByName(context, "drawable", "window_djq_im3"));
        }
    }

    /**
     * Draws the shared coupons list; the label and backgrounds follow the current couponType
     * rather than anything per item, so all rows share the active tab's look.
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
            // Reuses convertView when one is given; fixListHeight passes null, so rows are always
            // inflated there.
            if (convertView == null) {
                convertView = View.inflate(context, MResource.getIdByName(context, "layout", "window_djq_item"), null);
            }

            TextView couponNumber = convertView.findViewById(MResource.getIdByName(context, "id", "coupon_number"));
            TextView gameName = convertView.findViewById(MResource.getIdByName(context, "id", "game_name"));
            TextView useDJQ = convertView.findViewById(MResource.getIdByName(context, "id", "type_djq"));
            TextView endTime = convertView.findViewById(MResource.getIdByName(context, "id", "endtime"));

            LinearLayout line1 = convertView.findViewById(MResource.getIdByName(context, "id", "lin1"));
            LinearLayout line2 = convertView.findViewById(MResource.getIdByName(context, "id", "lin2"));

            couponNumber.setText(coupons.get(position).getCoupon());
            gameName.setText(coupons.get(position).getGame_name());

            endTime.setText(coupons.get(position).getEnd_time());

            // Type "1" rows get the available label and first pair of backgrounds; any other type
            // gets the unavailable label and second pair.
            if (couponType.equals("1")) {
                useDJQ.setText("可用代金券");

                line1.setBackgroundResource(MResource.getIdByName(context, "drawable", "window_djq_im5"));
                line2.setBackgroundResource(MResource.getIdByName(context, "drawable", "window_djq_im4"));
            } else {
                useDJQ.setText("不可用代金券");

                line1.setBackgroundResource(MResource.getIdByName(context, "drawable", "windw_djq_im6"));
                line2.setBackgroundResource(MResource.getIdByName(context, "drawable", "windw_djq_im7"));
            }
            return convertView;
        }
    }
}
