/*
 * Shows a pull-to-refresh, paged list of strategy articles fetched through ApiClient; tapping a
 * row opens its URL in an H5Window pushed onto HomePageWindow. The constructor inflates the
 * layout, plays the entry animation, wires the back button and the list listeners in initViews,
 * then requests page 1. Stopping a scroll at the last row asks for the next page until the
 * server's current page equals its page count. A refresh cancels the running task, clears the list
 * and starts again from page 1. Back plays the exit animation and sends false to the callback 500
 * ms later.
 */
package com.valnonor.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.GongLueResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.ImageLoader;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

class StrategyWindow implements View.OnClickListener {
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
    private LinearLayout contentLayout;
    private ImageView backButton;
    private ListView strategyList;
    private StrategyAdapter adapter;

    /**
     * 记录当前页
     */
    private int page = 1;
    /**
     * Set when the server's current page equals its page count; after that, bottom scrolls show a
     * toast instead of loading, until a refresh clears it.
     */
    private boolean reachedEnd = false;
    /**
     * Created in initViews, which must run before any load result arrives, because onPostExecute
     * appends to it.
     */
    private List<GongLueResult.ListBean> items;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the latest task so a refresh can cancel it; each loadItems call replaces it.
     */
    private AsyncTask<Void, Void, GongLueResult> loadTask;

    StrategyWindow(Context context, HamePageMessage callback) {
        this.callback = callback;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (LinearLayout) inflater.inflate(MResource.getIdByName(context, "layout", "fragment_gong_lue"), null);
        initAnimations();
        playEnterAnimation();
        backButton = rootView.findViewById(MResource.getIdByName(context, "id", "fragment_gonglue_back"));
        backButton.setOnClickListener(this);
        initViews();
        // Called after initViews because the list and adapter it fills are created there.
        loadItems();
    }


    public static LinearLayout createView(Context c, HamePageMessage h) {
        if (rootView == null) {
            new StrategyWindow(c, h);
        } else {
            rootView = null;
            new StrategyWindow(c, h);
        }
        return rootView;
    }

    private void initAnimations() {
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
     * Any exception thrown by the request becomes a null result, which is then ignored without a
     * message; the page goes back, so the next scroll asks for it again.
     */
    public void loadItems() {
        loadTask = new AsyncTask<Void, Void, GongLueResult>() {

            @Override
            protected GongLueResult doInBackground(Void... voids) {
                GongLueResult homeListResult;
                try {
                    homeListResult = ApiClient
                            .getInstance(context)
                            .getStrategyList("6", page
                                    + "");
                } catch (Exception e) {
                    homeListResult = null;
                    e.printStackTrace();
                }
                return homeListResult;
            }

            @Override
            protected void onPostExecute(GongLueResult s) {
                super.onPostExecute(s);
                // A response whose list is null is treated like a failed request and rolls the
                // page back.
                if (s != null && s.getList() != null) {
                    items.addAll(s.getList());
                    adapter.notifyDataSetChanged();
                    // Example: a current page of 4 with a page count of 4 sets reachedEnd, so no
                    // page 5 is requested.
                    if (s.getCurrent() == s.getPageCount()) {
                        reachedEnd = true;
                    }
                } else {
                    // Example: a scroll raises page from 2 to 3 and the request fails; page
                    // returns to 2, so the next bottom stop asks for 3 again.
                    page--;
                }
            }
        }.execute();
    }

    public void initViews() {
        strategyList = rootView.findViewById(MResource.getIdByName(context, "id", "fragment_gonglue_list"));

        items = new ArrayList<GongLueResult.ListBean>();
        adapter = new StrategyAdapter();

        strategyList.setAdapter(adapter);

        refreshLayout = rootView.findViewById(MResource.getIdByName(context, "id", "swipeRefreshLayout"));
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The load in flight is dropped, so its page is not added to the new list.
                loadTask.cancel(false);
                items.clear();
                reachedEnd = false;
                page = 1;
                adapter.notifyDataSetChanged();
                loadItems();
                // The spinner is hidden at once rather than when the new page arrives.
                refreshLayout.setRefreshing(false);
            }
        });

        strategyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // 进入内置浏览器
                HomePageWindow.addPage(H5Window.create(context, new HamePageMessage() {
                            @Override
                            public void sendMessage(boolean bol) {
                                HomePageWindow.popPage();
                            }
                        },
                        items.get(position).getUrl(),
                        "资讯攻略"));
            }
        });

        strategyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Set by onScroll when the last row is visible, and consumed by the next idle state so
            // one stop triggers at most one load.
            boolean atBottom = false;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 7 plus 3 visible equals a total of 10, so the last row is
                // showing; the total > 0 check keeps an empty list from counting as the bottom.
                if (firstVisibleItem + visibleItemCount == totalItemCount)
                    if (totalItemCount > 0) {
                        atBottom = true;
                    }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads only once scrolling comes to rest, not on every onScroll while the last
                // row is in view.
                if (atBottom && scrollState == SCROLL_STATE_IDLE) {
                    if (!reachedEnd) {
                        page++;
                        loadItems();
                    } else {
                        Toast.makeText(context, "沒有更多数据", Toast.LENGTH_SHORT).show();
                    }
                    atBottom = false;
                }
            }
        });
    }

    public void playEnterAnimation() {
        contentLayout = rootView.findViewById(MResource.getIdByName(context, "id", "sum_lin"));
        contentLayout.setAnimation(inAnimation);
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            contentLayout.setAnimation(outAnimation);
            // Disabled so repeated taps cannot post more callbacks; the 500 ms delay lets the exit
            // animation run before the callback gets false.
            backButton.setClickable(false);
            contentLayout.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.sendMessage(false);
                }
            }, 500);
        }
    }

    /**
     * Draws the shared items list, one row per article.
     */
    class StrategyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and never reuses convertView.
            convertView = ViewGroup.inflate(context, MResource.getIdByName(context, "layout", "item_gong_lue"), null);
            TextView tag = convertView.findViewById(MResource.getIdByName(context, "id", "item_gonglue_text"));
            // Only the "活动" tag changes the label and background; other tags keep the layout's
            // defaults.
            if (items.get(position).getTag().equals("活动")) {
                tag.setText("活动");
                tag.setBackgroundResource(MResource.getIdByName(context, "drawable", "valnonor_red_bg"));
            }
            TextView text = convertView.findViewById(MResource.getIdByName(context, "id", "item_gonglue"));
            text.setText(items.get(position).getTitle());
            ImageView image = convertView.findViewById(MResource.getIdByName(context, "id", "item_gonglue_img"));
            // Fetches the article image into the row's ImageView through ImageLoader.
            ImageLoader.loadImage(items.get(position).getPic(), image, 0);
            TextView time = convertView.findViewById(MResource.getIdByName(context, "id", "item_gonglue_time"));
            time.setText(items.get(position).getTime());
            return convertView;
        }
    }


}
