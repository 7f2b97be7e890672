/*
 * Builds the my-coupons page as a LinearLayout for HomePageWindow's page stack. The constructor
 * inflates the layout into the static cachedView, loads enter and exit animations for the current
 * orientation, plays the enter animation on the summary block, and wires the list and the close
 * button. The list fills page by page: setupList loads page 1, and each time a scroll comes to
 * rest on the last row, the page counter is raised and loadCoupons fetches that page on a
 * background thread. The scroll listener, the load task and the adapter share page,
 * lastPageReached and coupons.
 */
package com.valnonor.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.CouponMyListResult;
import com.valnonor.sdk.domain.CouponMyListResult.CBean;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

public class CouponWindow3 implements OnClickListener {
	/**
	 * Static, so it holds the view of the most recently constructed window. The constructor,
	 * setupList, showSummary and loadCoupons look up their widgets through it rather than through
	 * a per-instance field.
	 */
	private static LinearLayout cachedView;
	private CouponAdapter adapter;
	private Context context;
	private Handler handler = new Handler();
	private Animation inAnimation;
	private Animation outAnimation;
	private LayoutInflater inflater;
	private LinearLayout sumLayout;
	/**
	 * Rows shown by the adapter. Only loadCoupons adds to it, and always at the end, so a row
	 * keeps its position as later pages arrive.
	 */
	private List<CBean.DataBean> coupons = new ArrayList<CouponMyListResult.CBean.DataBean>();
	/**
	 * Set once a loaded page equals the server's last_page. After that, a bottom scroll shows a
	 * toast instead of loading.
	 */
	private boolean lastPageReached = false;
	private ListView listView;
	/**
	 * Page number of the latest request. The scroll listener raises it before each load, and an
	 * empty load lowers it again, so it ends at the last page that returned data, or 0 if page 1
	 * was empty.
	 */
	private int page = 1;

	private ImageView closeButton;

	// Always builds a fresh view; the constructor stores it in cachedView.
	public static LinearLayout create(Context context) {
		if (cachedView == null) {
			new CouponWindow3(context);
		} else {
			cachedView = null;
			new CouponWindow3(context);
		}
		return cachedView;
	}

	CouponWindow3(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cachedView = (LinearLayout) inflater.inflate(MResource.getIdByName(
				context, "layout", "window_my_coupon"), null);
		// Order matters: showSummary attaches inAnimation, so initAnimations must run first. Every
		// widget lookup needs cachedView inflated, and setupList also starts the first load.
		initAnimations();
		showSummary();
		setupList();
		closeButton = cachedView.findViewById(MResource
				.getIdByName(context, "id", "close"));
		closeButton.setOnClickListener(this);

	}

	private void loadCoupons() {
		new AsyncTask<Void, Void, CouponMyListResult>() {
			@Override
			protected CouponMyListResult doInBackground(Void... params) {
				// Runs off the main thread and reads page at that moment. The scroll listener has
				// already raised it to the page wanted, and concatenation sends it as a string.
				return ApiClient.getInstance(context).getMyCoupons(page + "");
			}

			@Override
			protected void onPostExecute(CouponMyListResult result) {
				super.onPostExecute(result);
				// Only a non-empty page counts as success. Its rows are appended after those
				// already shown, and the adapter is told to redraw.
				if (result != null && result.getC() != null
						&& result.getC().getData().size() > 0) {
					coupons.addAll(result.getC().getData());
					adapter.notifyDataSetChanged();
					// 最后一页
					if (page == result.getC().getLast_page()) {
						// For example, with last_page 3, the loads of pages 1 and 2 leave the flag
						// false and the load of page 3 sets it.
						lastPageReached = true;
					}
				} else {
					// Nothing came, so the page goes back and the next scroll asks for it again.
					page--;
				}
				// Checked after every load, so the empty image replaces the list only when nothing
				// has ever loaded. Once any row exists, a later empty page leaves the list
				// visible.
				if (coupons.size() == 0) {
					cachedView.findViewById(
							MResource.getIdByName(context, "id", "image_null"))
							.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
		}.execute();

	}

	private void initAnimations() {
		// The orientation flag is read once here, so the chosen animation pair holds for this
		// window's lifetime.
		if (HomePageWindow.isPortrait) {
			// 竖屏
			inAnimation = AnimationUtils.loadAnimation(context, MResource
					.getIdByName(context, "anim", "homepage_in2"));
			outAnimation = AnimationUtils.loadAnimation(context, MResource
					.getIdByName(context, "anim", "homepage_out2"));
		} else {
			// 横屏
			inAnimation = AnimationUtils.loadAnimation(context, MResource
					.getIdByName(context, "anim", "homepage_in"));
			outAnimation = AnimationUtils.loadAnimation(context, MResource
					.getIdByName(context, "anim", "homepage_out"));
		}
		// Fill-after keeps the summary block in each animation's final state once it ends, instead
		// of snapping back.
		inAnimation.setFillEnabled(true);
		inAnimation.setFillAfter(true);
		outAnimation.setFillEnabled(true);
		outAnimation.setFillAfter(true);
	}

	public void setupList() {
		listView = cachedView.findViewById(MResource.getIdByName(
				context, "id", "coupon_list"));
		adapter = new CouponAdapter();

		// Loading is split across two callbacks: onScroll only notes that the last row is visible,
		// and the request is made when scrolling comes to rest, so one stop triggers at most one
		// load.
		listView.setOnScrollListener(new OnScrollListener() {
			boolean atBottom = false;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: rows 5 to 9 visible out of 10 gives 5 + 5 == 10, so the bottom is
				// reached. The totalItemCount > 0 test keeps an empty list (0 + 0 == 0) from
				// counting as the bottom.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount
						&& totalItemCount > 0) {
					atBottom = true;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (atBottom
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					if (!lastPageReached) {
						// Raised before the load because loadCoupons reads page on its background
						// thread. An empty result lowers it again.
						page++;
						loadCoupons();
					} else {
						Toast.makeText(context, "沒有更多数据", Toast.LENGTH_SHORT)
								.show();
					}
					// Cleared so the next load needs a fresh scroll to the bottom.
					atBottom = false;
				}
			}
		});
		listView.setAdapter(adapter);
		// Starts page 1; its result arrives later on the main thread, after the adapter has been
		// attached.
		loadCoupons();
	}

	public void showSummary() {
		sumLayout = cachedView.findViewById(MResource
				.getIdByName(context, "id", "sum_lin"));
		// setAnimation attaches inAnimation so it plays when the block is next drawn. That is why
		// initAnimations has to run before this.
		sumLayout.setAnimation(inAnimation);
		sumLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == closeButton.getId()) {
			// Disabled at once so taps during the 500 ms delay cannot schedule another pop.
			closeButton.setClickable(false);
			sumLayout.setAnimation(outAnimation);
			sumLayout.setVisibility(View.INVISIBLE);
			// The page is popped 500 ms later, giving the exit animation on the summary block that
			// long to run first.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					HomePageWindow.popPage();
				}
			}, 500);
		}

	}

	/**
	 * Backed directly by coupons; an item's id is its row position.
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
			//缓存View的作用就是减少不必要的View创建
			if (convertView == null) {
				// A recycled row is reused as is. Every text view is overwritten below, so none
				// keeps an earlier coupon's value.
				convertView = View.inflate(context, MResource.getIdByName(
						context, "layout", "coupon_my_item"), null);
			}
			
			TextView couponNumber = convertView
					.findViewById(MResource.getIdByName(context, "id",
							"coupon_number"));
			TextView needNumber = convertView
					.findViewById(MResource.getIdByName(context, "id",
							"need_number"));
			TextView discountName = convertView
					.findViewById(MResource.getIdByName(context, "id",
							"discount_name"));
			TextView gameName = convertView
					.findViewById(MResource.getIdByName(context, "id",
							"game_name"));
			TextView endtime = convertView
					.findViewById(MResource.getIdByName(context, "id",
							"endtime"));
			TextView xiaohao = convertView
					.findViewById(MResource.getIdByName(context, "id",
							"xiaohao_name"));
			xiaohao.setText("小号:" + coupons.get(position).getAccount_name());
			// Concatenating with "" makes the amount a String, so the text overload of setText is
			// used.
			couponNumber.setText(coupons.get(position).getAmount()+"");
			needNumber.setText("满" + coupons.get(position).getUseCondition()
					+ "元可用");
			discountName.setText(coupons.get(position).getGameName());
			gameName.setText(coupons.get(position).getGameName());
			endtime.setText("有效期至:" + coupons.get(position).getEnd());
			return convertView;
		}

	}
}
