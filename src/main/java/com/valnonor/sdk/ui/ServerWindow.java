/*
 * Shows a paged server list in two tabs, with pull-to-refresh and loading of the next page when
 * scrolling stops at the end. The constructor inflates the layout into the static field that
 * create returns, loads orientation-based animations, wires views and creates servers and adapter
 * in initViews, then starts loadServers. Paging state lives in page, type and noMoreData. Refresh,
 * tab switches and the scroll listener change that state and call loadServers, whose onPostExecute
 * appends to servers and adds an end marker once the last page arrives.
 */
package com.valnonor.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.ServerResult;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

class ServerWindow implements View.OnClickListener {

    /**
     * Each constructor overwrites it, and create returns the latest one.
     */
    private static LinearLayout layout;

    private Animation inAnimation;

    private Animation outAnimation;

    private Context context;

    private ImageView closeButton;

    private TextView alreadyText, soonText;

    private LinearLayout sumLayout;

    private LayoutInflater inflater;

    private Handler handler = new Handler();

    private HamePageMessage message;

    private ServerAdapter adapter;

    private List<ServerResult.DataBean> servers;

    private ListView serverList;

    private SwipeRefreshLayout refreshLayout;

    /**
     * The 1-based page to request. It is incremented before a scroll load and decremented back if
     * that load fails.
     */
    private int page = 1;

    /**
     * Set once the server's current page reaches its last page. It blocks further scroll loads
     * until a refresh or tab switch resets it.
     */
    private boolean noMoreData = false;

    /**
     * Sent with each request: "1" for the Already tab and "0" for the soon tab.
     */
    private String type = "1";

    /**
     * Holds the latest load. Refresh and tab clicks cancel it so a stale reply is not appended,
     * which needs loadServers to have run at least once first.
     */
    private AsyncTask<Void, Void, ServerResult> loadTask;


    /**
     * initViews must run before loadServers because it creates servers and adapter, which
     * onPostExecute uses.
     */
    ServerWindow(Context context, HamePageMessage message) {
        this.message = message;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) inflater.inflate(MResource.getIdByName(
                this.context, "layout", "fragment_server"), null);
        initAnimations();
        showSumLayout();
        initViews();
        loadServers();
        serverList.setAdapter(adapter);
    }


    /**
     * Both branches build a new window, whose constructor stores its layout in the static field
     * for the return.
     */
    public static LinearLayout create(Context context, HamePageMessage message) {
        if (layout == null) {
            new ServerWindow(context, message);
        } else {
            layout = null;
            new ServerWindow(context, message);
        }
        return layout;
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


    public void initViews() {
        closeButton = layout.findViewById(MResource.getIdByName(
                this.context, "id", "close"));

        closeButton.setOnClickListener(this);

        alreadyText = layout.findViewById(MResource.getIdByName(
                this.context, "id", "Already_text"));
        soonText = layout.findViewById(MResource.getIdByName(
                this.context, "id", "soon_text"));
        alreadyText.setOnClickListener(this);
        soonText.setOnClickListener(this);
        serverList = layout.findViewById(MResource.getIdByName(
                this.context, "id", "sever_list"));
        refreshLayout = layout.findViewById(MResource.getIdByName(
                this.context, "id", "swipeRefreshLayout"));
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        // Refresh drops the load in flight, goes back to page 1 and clears the "no more" state,
        // including the end marker item.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // cancel(false) lets doInBackground finish, but AsyncTask then calls onCancelled
                // instead of onPostExecute, so the old page is dropped.
                loadTask.cancel(false);
                servers.clear();
                noMoreData = false;
                page = 1;
                adapter.notifyDataSetChanged();
                loadServers();
                // The spinner is hidden at once while the reload carries on in the background.
                refreshLayout.setRefreshing(false);
            }
        });
        // Created after the listener that uses them but before any refresh, scroll or load
        // callback can run.
        servers = new ArrayList<>();
        adapter = new ServerAdapter();
        serverList.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Set when the last item is visible and kept true until an idle scroll state consumes
            // it.
            boolean atEnd = false;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, first 10, visible 5 and total 15 means the final row is on screen.
                // An empty list never counts as the end.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                    atEnd = true;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load the next page once scrolling stops at the end of the list
                if (atEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (!noMoreData) {
                        page++;
                        loadServers();
                    } else {
                        Toast.makeText(context, "沒有更多数据", Toast.LENGTH_SHORT).show();
                    }
                    atEnd = false;
                }
            }
        });

    }


    /**
     * Loads the current page for the current tab and appends it to servers.
     */
    public void loadServers() {
        loadTask = new AsyncTask<Void, Void, ServerResult>() {
            @Override
            protected ServerResult doInBackground(Void... params) {
                ServerResult result = null;
                try {
                    result = ApiClient.getInstance(context).getServerList(page + "", type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServerResult s) {
                super.onPostExecute(s);
                // A failed request returns null: the list is left as it was and the page goes back,
                // so the next scroll asks for it again.
                if (s == null) {
                    page--;
                    return;
                }
                // Missing or empty data adds nothing but still refreshes the list.
                if (s.getData() != null && s.getData().size() != 0) {
                    servers.addAll(s.getData());
                }
                adapter.notifyDataSetChanged();

                // For example, current 3 and last 3 ends paging. The marker then adds one extra
                // row, so getCount is the number of servers plus one.
                if (s.getCurrent_page() >= s.getLast_page()) {
                    noMoreData = true;
                    // Marker item shown at the end of the list
                    ServerResult.DataBean over = new ServerResult.DataBean();
                    over.isOver = true;
                    servers.add(over);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }


    /**
     * Attaches the in animation to sum_lin and makes it visible, so initAnimations must have run
     * first.
     */
    public void showSumLayout() {
        sumLayout = layout.findViewById(MResource.getIdByName(
                this.context, "id", "sum_lin"));
        sumLayout.setAnimation(inAnimation);
        sumLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == alreadyText.getId()) {
            alreadyText.setBackgroundResource(MResource.getIdByName(
                    this.context, "drawable", "kf_press_bg"));
            soonText.setBackgroundResource(MResource.getIdByName(
                    this.context, "drawable", "kf_normal_bg"));
            alreadyText.setTextColor(Color.parseColor("#ffff802f"));
            soonText.setTextColor(Color.parseColor("#ff99a6a0"));
            // Switching tab drops the load in flight and resets paging and the list. Type "1" is
            // sent for this tab and "0" for the other.
            loadTask.cancel(false);
            servers.clear();
            adapter.notifyDataSetChanged();
            page = 1;
            noMoreData = false;
            type = "1";
            loadServers();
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

        // Same reset as the Already tab, with type "0" and the pressed background and text colour
        // moved to this tab.
        if (v.getId() == soonText.getId()) {
            alreadyText.setBackgroundResource(MResource.getIdByName(
                    this.context, "drawable", "kf_normal_bg"));
            soonText.setBackgroundResource(MResource.getIdByName(
                    this.context, "drawable", "kf_press_bg"));
            alreadyText.setTextColor(Color.parseColor("#ff99a6a0"));
            soonText.setTextColor(Color.parseColor("#ffff802f"));
            loadTask.cancel(false);
            servers.clear();
            adapter.notifyDataSetChanged();
            page = 1;
            noMoreData = false;
            type = "0";
            loadServers();
        }
    }


    /**
     * Reads servers directly with no copy of its own, so every change to the list is followed by
     * notifyDataSetChanged.
     */
    class ServerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int i) {
            return servers.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {

            // A new row is inflated on every call instead of reusing convertView, so no state
            // carries over between rows.
            convertView = ViewGroup.inflate(context,MResource.getIdByName(
                    context, "layout", "valnonor_server_item"), null);

            TextView itemDay = convertView.findViewById(MResource.getIdByName(
                    context, "id", "item_time_day"));
            TextView itemHour = convertView.findViewById(MResource.getIdByName(
                    context, "id", "item_time_hour"));
            TextView itemServerNumber = convertView.findViewById(MResource.getIdByName(
                    context, "id", "item_server_number"));
            TextView itemServerXian = convertView.findViewById(MResource.getIdByName(
                    context, "id", "item_server_xian"));
            LinearLayout itemServerLa = convertView.findViewById(MResource.getIdByName(
                    context, "id", "item_server_li1"));

            // The end marker row hides the item_server_xian and item_server_li1 views.
            if (servers.get(i).isOver) {
                itemServerXian.setVisibility(View.GONE);
                itemServerLa.setVisibility(View.GONE);
            } else {
                // A null or, for the server, empty field leaves that text view as the layout
                // defines it.
                if (servers.get(i).getDay() != null) {
                    itemDay.setText(servers.get(i).getDay());
                }
                if (servers.get(i).getHour() != null) {
                    itemHour.setText(servers.get(i).getHour());
                }
                if (servers.get(i).getServer() != null && !servers.get(i).getServer().equals("")) {
                    itemServerNumber.setText(servers.get(i).getServer());
                }
            }

            return convertView;
        }
    }
}
