/*
 * Builds and drives a gift list panel: the constructor inflates the layout, picks in and out
 * animations, wires the close button, list, adapter and pull-to-refresh, then starts loading page
 * 1. Pages are fetched in background tasks through ApiClient and appended to the gifts list, which
 * GiftAdapter draws row by row; gifts is changed only in UI-thread callbacks, never in
 * doInBackground. Scrolling to the end loads the next page, a refresh starts again from page 1, a
 * row's button copies a claimed code or claims the gift, and the close button animates the panel
 * out before messaging pageMessage.
 */
package com.valnonor.sdk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.GiftReceiveResult;
import com.valnonor.sdk.domain.GiftResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

/**
 * 福利页
 */

class WelfarePage implements View.OnClickListener {

    private ListView giftList;
    private GiftAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Static, so each construction overwrites it; the constructor assigns it and createView
     * returns it.
     */
    private static LinearLayout welfareView;
    private HamePageMessage pageMessage;
    private LinearLayout sumLayout;
    private ImageView closeButton;
    public interface GiftClickListener{
        void onGiftClick(int position);
    }

    private Animation inAnimation;
    private Animation outAnimation;
    private List<GiftResult.DataBean> gifts = new ArrayList<>();
    /**
     * page is the number sent with the next load and isLastPage stops the scroll listener from
     * asking for more.
     */
    private boolean isLastPage = false;
    private int page = 1;
    private double lastScrollTime = 0; // 上次触发加载更多的时间
    private double currentTime;// 本次滚动状态变化的时间
    private Handler handler = new Handler();
    /**
     * Keeps the latest page load so a refresh can cancel it; the constructor's first load sets it
     * before any refresh can fire.
     */
    private AsyncTask<Void, Void, GiftResult> loadTask;
    class GiftAdapter extends BaseAdapter {
        private  GiftClickListener listener;
        public void setGiftClickListener(GiftClickListener listener){
            this.listener = listener;
        }
        @Override
        public int getCount() {
            return gifts.size();
        }

        @Override
        public Object getItem(int i) {
            return gifts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View itemView;
            // The layout choice rests on code alone: any non-empty code shows the claimed layout,
            // whatever the remaining count.
            if(!gifts.get(position).getCode().equals("")){
                // 已领取的礼包，显示礼包码
                itemView = View.inflate(context, MResource.getIdByName(context,"layout","valnonor_item_gift"), null);
                TextView itemGiftTitle = itemView.findViewById(MResource.getIdByName(context,"id","item_gift_title"));
                itemGiftTitle.setText(gifts.get(position).getContent());
                TextView itemGiftNumber = itemView.findViewById(MResource.getIdByName(context,"id","item_gift_number"));
                itemGiftNumber.setText(gifts.get(position).getCode());
                TextView itemGiftName = itemView.findViewById(MResource.getIdByName(context,"id","item_gift_name"));
                itemGiftName.setText(gifts.get(position).getName());
            }else{
                // 未领取的礼包
                itemView = View.inflate(context, MResource.getIdByName(context,"layout","valnonor_item_gift1"), null);
                TextView itemGiftTitle = itemView.findViewById(MResource.getIdByName(context,"id","item_gift_title"));
                itemGiftTitle.setText(gifts.get(position).getContent());
                TextView itemGiftName = itemView.findViewById(MResource.getIdByName(context,"id","item_gift_name"));
                itemGiftName.setText(gifts.get(position).getName());
                TextView itemGiftReceived = itemView.findViewById(MResource.getIdByName(context,"id","item_gift_received"));
                itemGiftReceived.setText("已有"+gifts.get(position).getUseNum()+"人领取");
                TextView itemGiftSurplus = itemView.findViewById(MResource.getIdByName(context,"id","item_gift_surplus"));
                itemGiftSurplus.setText("剩余"+gifts.get(position).getPercent()+"%");
                // Only a type of exactly "common" shows the remaining-percent text; GONE hides it
                // for others without leaving a gap.
                if(gifts.get(position).getType().equals("common")){
                    itemGiftSurplus.setVisibility(View.VISIBLE);
                }else {
                    itemGiftSurplus.setVisibility(View.GONE);
                }
                ProgressBar progressBar = itemView.findViewById(MResource.getIdByName(context,"id","item_gift_jindu"));
                // Integer math multiplies before dividing, so 37 percent gives 10000*37/100 =
                // 3700, one hundred times the percentage.
                progressBar.setProgress(10000*gifts.get(position).getPercent()/100);
                // A zero remaining count relabels the button and greys it; the tap still reaches
                // onGiftClick, which makes no claim for such a gift.
                if(gifts.get(position).getSurplus_num()==0){
                    TextView itemGiftFuzhi = itemView.findViewById(MResource.getIdByName(context,"id","item_gift_fuzhi"));
                    itemGiftFuzhi.setText("已抢完");
                    itemGiftFuzhi.setTextColor(Color.parseColor("#9a9a9a"));
                    itemGiftFuzhi.setBackgroundResource(MResource.getIdByName(context,"drawable","round_fuzhi_huise"));
                }
            }
            // Looked up after the branches so one listener serves both layouts, which must each
            // contain item_gift_fuzhi; position is final so the anonymous listener can capture it.
            TextView itemGiftFuzhi = itemView.findViewById(MResource.getIdByName(context, "id", "item_gift_fuzhi"));
            itemGiftFuzhi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   listener.onGiftClick(position);
                }
            });
            return itemView;
        }
    }

    /**
     * Order matters: animations load before initSumLayout uses inAnimation, and bindCloseButton
     * creates the adapter via initGiftList before loadGifts can finish and notify it.
     */
    WelfarePage(Context context, HamePageMessage pageMessage) {
        this.context = context;
        this.pageMessage = pageMessage;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        welfareView = (LinearLayout) this.inflater.inflate(MResource.getIdByName(context, "layout", "fragment_welfare"), null);
        //横竖屏使用不同的进出动画
        if (!HomePageWindow.isPortrait) {
            this.inAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_in"));
            this.outAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_out"));
        } else {
            inAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_in2"));
            outAnimation = AnimationUtils.loadAnimation(context, MResource.getIdByName(context, "anim", "homepage_out2"));
        }
        // Fill-after keeps each animation's end state on screen, so the panel does not snap back
        // when an animation ends.
        inAnimation.setFillEnabled(true);
        inAnimation.setFillAfter(true);
        outAnimation.setFillEnabled(true);
        outAnimation.setFillAfter(true);

        initSumLayout();

        bindCloseButton();

        loadGifts();
    }
    /**
     * 每次调用都重新创建福利页的View
     */
    public static LinearLayout createView(Context context,HamePageMessage pageMessage) {
        // Both branches build a new WelfarePage only for its side effect of setting welfareView,
        // so every call returns a newly inflated view.
        if (welfareView == null) {
            new WelfarePage(context,pageMessage);
        } else {
            welfareView = null;
            new WelfarePage(context,pageMessage);
        }
        return welfareView;
    }

    private void bindCloseButton() {
        this.closeButton = welfareView.findViewById(MResource.getIdByName(this.context, "id", "close"));
        this.closeButton.setOnClickListener(this);
        // The list, adapter and refresh handling are set up here as part of binding the close
        // button.
        initGiftList();
    }

    public void loadGifts() {
        loadTask = new AsyncTask<Void, Void, GiftResult>() {
            @Override
            protected GiftResult doInBackground(Void... voids) {
                GiftResult result = null;
                try {
                    // page is read on the background thread and sent as text, e.g. 3 becomes "3";
                    // any exception is printed and turns into a null result.
                    result = ApiClient.getInstance(context).getGiftList(""+page);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(GiftResult result) {
                if(result!=null){
                    // Pages are appended in arrival order; a failed load (null result) leaves the
                    // list as it was and puts the page counter back.
                    gifts.addAll(result.getData());
                    adapter.notifyDataSetChanged();
                    // Using >= also ends paging when the current page is past the last, e.g.
                    // current 4 with last 3.
                    if (result.getCurrent_page()>=result.getLast_page()) {
                        // 到达最后一页，不再加载更多
                        isLastPage = true;
                    }
                } else {
                    page--;
                }
            }


        }.execute();
    }
    public void receiveGift(final int position,final String id) {
        // Taken before the request so the returned code lands on the object tapped; after a
        // refresh has cleared the list, that object is no longer shown and the update has no
        // visible effect.
        final GiftResult.DataBean gift = gifts.get(position);
        new AsyncTask<Void, Void, GiftReceiveResult>() {
            @Override
            protected GiftReceiveResult doInBackground(Void... voids) {
                GiftReceiveResult result = null;
                try {
                    result = ApiClient.getInstance(context).receiveGift(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(GiftReceiveResult result) {
                super.onPostExecute(result);
                // A null result, from a thrown exception, ends here without any message to the
                // user.
                if (result == null) {
                    return;
                }
                // Only the value "1" from getA counts as success; any other value shows getB's
                // text as a toast.
                if (result.getA().equals("1")) {
                    // A successful claim stores the returned code on the gift tapped, so the row
                    // redraws as claimed; the list and page counter stay as they are.
                    gift.setCode(result.getC());
                    adapter.notifyDataSetChanged();
                }else {
                    Toast.makeText(context, result.getB(), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public void initGiftList() {
        giftList = welfareView.findViewById(MResource.getIdByName(this.context, "id", "gift_list"));

        refreshLayout = welfareView.findViewById(MResource.getIdByName(this.context, "id", "swipeRefreshLayout"));

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh empties the list, clears the last-page flag and resets to page 1
                // before reloading, so the new page 1 does not append to old rows; the load in
                // flight is dropped for the same reason.
                loadTask.cancel(false);
                gifts.clear();
                isLastPage = false;
                page =1;
                adapter.notifyDataSetChanged();
                loadGifts();
                // Stopped straight away, since loadGifts only starts an asynchronous task and
                // returns.
                refreshLayout.setRefreshing(false);
            }
        });
        adapter = new GiftAdapter();
        adapter.setGiftClickListener(new GiftClickListener() {
            @Override
            public void onGiftClick(int position) {
                // Claimed rows copy their code; unclaimed rows are claimed only while
                // getSurplus_num is non-zero, so taps on sold-out rows do nothing.
                if(!gifts.get(position).getCode().equals("")){
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setPrimaryClip(ClipData.newPlainText("simple text", gifts.get(position).getCode()));
                    Toast.makeText(context, "复制成功，请尽早使用", Toast.LENGTH_SHORT).show();
                }else{
                    if(gifts.get(position).getSurplus_num()!=0){
                        receiveGift(position,""+gifts.get(position).getId());
                    }
                }
            }
        });

        giftList.setAdapter(adapter);

        giftList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Set by onScroll and consumed by onScrollStateChanged, so a load fires only once the
            // list comes to rest at the bottom.
            private boolean reachedEnd=false;
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 检查是否已经到底部
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                    reachedEnd = true;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentTime = System.currentTimeMillis();
                // 计算距上次触发加载的时间间隔
                double timeDifference = currentTime - lastScrollTime;
                // The 2000 ms gap throttles loads and the no-more toast: with the last trigger at
                // 10,000, an idle at 11,500 gives 1,500 and is ignored while reachedEnd stays set,
                // one at 12,100 fires; lastScrollTime starts at 0, so the first trigger passes.
                if (reachedEnd && scrollState == SCROLL_STATE_IDLE && timeDifference>2000) {
                    // 当滚动到达底部
                    if (!isLastPage) {
                        // 如果还有更多页面，加载下一页的数据
                        page++;
                        // page is advanced before the load; onPostExecute steps it back if the
                        // load fails.
                        loadGifts();
                    } else {
                        Toast.makeText(context, "沒有更多数据",Toast.LENGTH_SHORT).show();
                    }
                    // 重置 reachedEnd 为 false，以便再次监听
                    reachedEnd = false;
                    lastScrollTime = currentTime;
                }
            }
        });
    }

    public void initSumLayout() {
        sumLayout = welfareView.findViewById(MResource.getIdByName(this.context, "id", "sum_lin"));
        // inAnimation must already be loaded here, which the constructor ensures by loading it
        // first.
        sumLayout.setAnimation(inAnimation);
        sumLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == this.closeButton.getId()) {
            // Disabling the button stops repeated taps from queuing more delayed messages.
            closeButton.setClickable(false);
            sumLayout.setAnimation(outAnimation);
            sumLayout.setVisibility(View.INVISIBLE);

            // The one-second delay gives the out animation time to play before sendMessage(false)
            // reaches pageMessage.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageMessage.sendMessage(false);
                }
            }, 1000);
        }
    }
}
