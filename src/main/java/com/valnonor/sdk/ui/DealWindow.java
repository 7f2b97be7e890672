/*
 * Builds a paged list of trade listings from the fragment_deal layout and hands the inflated root
 * back from create through the static sharedView, as CouponWindow does. The constructor loads the
 * animations, shows the summary and wires the close button, then calls initViews. initViews starts
 * loading page 1 and sets up pull-to-refresh, loading on scroll, item taps that open RoleDialog,
 * and a tap target that opens a web page. loadDeals, the refresh listener and the scroll listener
 * share page, lastPage, deals and loadTask. Scrolling advances page, a failed load rolls it back,
 * and a refresh resets all four.
 */
package com.valnonor.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.dialog.RoleDialog;
import com.valnonor.sdk.domain.DealResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.ImageLoader;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

class DealWindow implements View.OnClickListener {
    /**
     * Static so the constructor can hand its inflated root back to create; it holds only the most
     * recently built window's view.
     */
    private static LinearLayout sharedView;
    private Context context;
    private LayoutInflater inflater;
    private HamePageMessage message;
    private LinearLayout sumLayout;
    private Animation showAnim;
    private Animation hideAnim;
    private Handler handler = new Handler();
    private ImageView closeView;
    private ListView dealList;
    private DealAdapter dealAdapter;
    private SwipeRefreshLayout refreshLayout;
    private List<DealResult.ListsBean> deals;
    private RelativeLayout recycleLayout;
    /**
     * Number of the page most recently requested, starting at 1. The scroll listener raises it
     * before each load, and loadDeals lowers it again when that load fails.
     */
    private int page = 1;
    /**
     * Set once the server reports the current page equal to the total page count. It stops further
     * page loads and makes the last row show its item_server_xian view.
     */
    private boolean lastPage = false;
    /**
     * Kept so a pull-to-refresh can cancel the request in flight.
     */
    private AsyncTask<Void, Void, DealResult> loadTask;

    DealWindow(Context context, HamePageMessage message) {
        this.message = message;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sharedView = (LinearLayout) inflater.inflate(MResource.getIdByName(this.context,
                "layout", "fragment_deal"), null);
        initAnimations();
        showSummary();
        closeView = sharedView.findViewById(MResource.getIdByName(this.context, "id",
                "close"));
        closeView.setOnClickListener(this);
        initViews();
    }

    /**
     * Both branches build a fresh window, and the constructor's inflate sets sharedView again, so
     * the newly inflated root is returned.
     */
    public static LinearLayout create(Context context, HamePageMessage message) {
        if (sharedView == null) {
            new DealWindow(context, message);

        } else {
            sharedView = null;
            new DealWindow(context, message);
        }
        return sharedView;
    }

    private void initAnimations() {
        // HomePageWindow.isPortrait picks the animation pair. Fill-after below keeps the summary
        // at the end state of the last animation played.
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
        showAnim.setFillEnabled(true);
        showAnim.setFillAfter(true);
        hideAnim.setFillEnabled(true);
        hideAnim.setFillAfter(true);
    }

    /*
    加载交易
     */
    public void loadDeals() {
        // execute() returns the task itself, so loadTask holds the request just started; each call
        // replaces the reference.
        loadTask = new AsyncTask<Void, Void, DealResult>() {
            @Override
            protected DealResult doInBackground(Void... voids) {
                DealResult dealResult = null;
                try {
                    // Any exception is swallowed and yields null, so a failed page load leaves the
                    // list as it was and onPostExecute puts the page counter back.
                    dealResult = ApiClient.getInstance(context).getDealList("" + page);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return dealResult;
            }

            @Override
            protected void onPostExecute(DealResult dealResult) {
                super.onPostExecute(dealResult);
                // A null result undoes the scroll listener's page increment. If the first or a
                // refreshed load fails, page drops from 1 to 0, so the next bottom scroll asks for
                // page 1 again.
                if (dealResult == null) {
                    page--;
                    return;
                }
                if (dealResult.getLists() != null && dealResult.getLists().size() != 0) {
                    deals.addAll(dealResult.getLists());
                    dealAdapter.notifyDataSetChanged();
                }
                // For example, with total_page 3, the response for page 3 sets lastPage. Later
                // bottom scrolls then only show the no-more-data toast until a refresh clears the
                // flag.
                if (dealResult.getNow_page() == dealResult.getTotal_page()) {
                    lastPage = true;
                }
            }
        }.execute();
    }

    public void initViews() {
        dealList = sharedView.findViewById(MResource.getIdByName(context, "id", "deal_list"));
        // deals is created here, before loadDeals or the adapter can read it.
        deals = new ArrayList<>();

        recycleLayout = sharedView.findViewById(MResource.getIdByName(context, "id", "deal_re1"));
        recycleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The web page's message callback calls HomePageWindow.popPage whatever the value
                // of isExit.
                HomePageWindow.addPage(H5Window.create(context, new HamePageMessage() {
                    @Override
                    public void sendMessage(boolean isExit) {
                        HomePageWindow.popPage();
                    }
                }, "https://mobile.platform.example/float/v1/Home/huishou", "小号回收"));
            }
        });
        /*刷新监听*/
        refreshLayout = sharedView.findViewById(MResource.getIdByName(context, "id", "swipeRefreshLayout"));
        // The refresh spinner cycles through these three stock platform colours.
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // State is reset before loading so page 1 replaces the list rather than being
                // added to it, and the load in flight is dropped; the spinner is hidden at once,
                // without waiting for the request.
                loadTask.cancel(false);
                deals.clear();
                lastPage = false;
                page = 1;
                dealAdapter.notifyDataSetChanged();
                loadDeals();
                refreshLayout.setRefreshing(false);
            }
        });
        loadDeals();
        dealAdapter = new DealAdapter();
        dealList.setAdapter(dealAdapter);
        dealList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击查看详情
                Bundle data = new Bundle();
                // The listing's id goes to RoleDialog under the role_id key.
                data.putString("role_id", deals.get(position).getId());
                new RoleDialog(context, data).show();
            }
        });
        dealList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Set by onScroll when the last row comes into view. It is cleared only after the idle
            // handling below, so each scroll that settles at the bottom triggers at most one load.
            boolean atBottom = false;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with rows 40 to 49 visible out of 50, 40 + 10 == 50, so the bottom
                // is reached. Requiring totalItemCount > 0 keeps an empty list from counting as
                // the bottom.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                    atBottom = true;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //判断下拉刷新属性
                View firstView = dealList.getChildAt(0);
                // Pull-to-refresh is enabled only while the first visible row's top is at or below
                // the list's top edge; otherwise a downward swipe scrolls the list. With no child
                // views, the setting is left unchanged.
                if (firstView != null) {
                    int top = firstView.getTop();
                    if (top >= 0) {
                        refreshLayout.setEnabled(true);
                    } else {
                        refreshLayout.setEnabled(false);
                    }
                }
                // Acts only once scrolling has come to rest after the bottom was reached.
                if (atBottom && scrollState == SCROLL_STATE_IDLE) {
                    if (!lastPage) {
                        // The page is advanced before the request; a failed request rolls it back,
                        // so the next scroll asks for the same page again.
                        page = page + 1;
                        loadDeals();
                    } else {
                        Toast.makeText(context, "沒有更多数据", Toast.LENGTH_SHORT).show();
                    }
                    atBottom = false;
                }
            }
        });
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
        // delay gives hideAnim time to run before sendMessage(false) is sent.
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
    }
    /*交易适配器*/
    class DealAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deals.size();
        }

        @Override
        public Object getItem(int position) {
            return deals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so the icon and divider visibilities below
            // start from the layout's defaults.
            convertView = View.inflate(context, MResource.getIdByName(context,
                    "layout", "item_deal"), null);
            TextView game_name = convertView.findViewById(MResource.getIdByName(context,
                    "id", "item_gamename"));
            game_name.setText(deals.get(position).getGamename());
            ImageView icon = convertView.findViewById(MResource.getIdByName(context,
                    "id", "item_icon"));
            ImageLoader.loadImage(deals.get(position).getPic1(), icon, 2);
            TextView serverName = convertView.findViewById(MResource.getIdByName(context,
                    "id", "item_server"));
            serverName.setText("区服:" + deals.get(position).getServer());
            TextView itemTime = convertView.findViewById(MResource.getIdByName(context,
                    "id", "item_time"));
            itemTime.setText("上架时间:" + deals.get(position).getTime());
            TextView itemValue = convertView.findViewById(MResource.getIdByName(context,
                    "id", "item_value"));
            itemValue.setText("¥" + deals.get(position).getPrices());
            TextView title = convertView.findViewById(MResource.getIdByName(context,
                    "id", "item_title"));
            title.setText(deals.get(position).getTitle());

            ImageView apk = convertView.findViewById(MResource.getIdByName(context,
                    "id", "item_android"));
            ImageView ios = convertView.findViewById(MResource.getIdByName(context, "id",
                    "item_ios"));
            // A devicetype of "0" shows the Android icon, "1" the iOS icon and "2" both. Any other
            // value leaves both icons as the layout sets them.
            if (deals.get(position).getDevicetype().equals("0")) {
                apk.setVisibility(View.VISIBLE);
            }
            if (deals.get(position).getDevicetype().equals("1")) {
                ios.setVisibility(View.VISIBLE);
            }
            if (deals.get(position).getDevicetype().equals("2")) {
                apk.setVisibility(View.VISIBLE);
                ios.setVisibility(View.VISIBLE);
            }
            View xian = convertView.findViewById(MResource.getIdByName(context, "id", "item_server_xian"));
            // item_server_xian appears only under the final row, and only once lastPage is set.
            // For example, with 25 rows loaded after the last page, only position 24 shows it.
            if (lastPage) {
                if (position == getCount() - 1) {
                    xian.setVisibility(View.VISIBLE);
                } else {
                    xian.setVisibility(View.GONE);
                }
            } else {
                xian.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
