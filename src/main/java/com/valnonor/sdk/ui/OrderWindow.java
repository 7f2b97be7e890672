/*
 * Builds the order-history page as a LinearLayout for the home page stack. The constructor
 * inflates it into the static cachedView, sets up orientation-dependent animations, plays the
 * enter animation, wires the close button and then the list. Orders load one page per request on a
 * background thread, starting at page 1 and asking for the next page each time a scroll stops on
 * the last row; the scroll listener, load task and adapter share page, lastPageReached and orders.
 * A customer-service button pushes a KefuWindow page over this one, and closing reports through
 * the callback after 500 ms.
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

import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.OrderListResult;
import com.valnonor.sdk.domain.OrderListResult.CBean.DataBean;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

class OrderWindow implements OnClickListener {
	/**
	 * Static: refers to the view of the most recently built window, which create returns and the
	 * instance methods search for widgets.
	 */
	private static LinearLayout cachedView;
	private Animation inAnimation;
	private Animation outAnimation;
	private OrderAdapter adapter;
	private Handler handler = new Handler();
	private Context context;
	private LayoutInflater inflater;
	private HamePageMessage callback;
	private LinearLayout sumLayout;
	/**
	 * Once true, a bottom scroll shows a toast instead of requesting another page.
	 */
	private boolean lastPageReached = false;
	/**
	 * Page of the latest request. The scroll listener raises it before a load, and it is lowered
	 * again when the load fails or the server refuses it.
	 */
	private int page = 1;
	private ListView listView;
	/**
	 * Only appended to, so rows already shown never change position.
	 */
	private List<DataBean> orders = new ArrayList<DataBean>();
	private ImageView closeButton;

	// Always builds a fresh view; the constructor stores it in cachedView.
	public static LinearLayout create(Context context, HamePageMessage callback) {
		if (cachedView == null) {
			new OrderWindow(context, callback);
		} else {
			cachedView = null;
			new OrderWindow(context, callback);
		}
		return cachedView;
	}

	OrderWindow(Context context, HamePageMessage callback) {
		this.callback = callback;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cachedView = (LinearLayout) inflater.inflate(MResource.getIdByName(
				context, "layout", "window_order"), null);
		initAnimations();
		showSummary();
		closeButton = cachedView.findViewById(MResource
				.getIdByName(context, "id", "close"));
		closeButton.setOnClickListener(this);
		// Runs last, once cachedView is inflated and the close button is wired. It also starts the
		// first load.
		setupList();
	}

	private void loadOrders() {
		new AsyncTask<Void, Void, OrderListResult>() {
			@Override
			protected OrderListResult doInBackground(Void... params) {
				// Runs on a background thread and reads page as the scroll listener left it.
				return ApiClient.getInstance(context).getOrderList(page);
			}

			@Override
			protected void onPostExecute(OrderListResult result) {
				// A null result means the request failed; a non-"1" code shows the server's
				// message from getB(). Either way the page goes back, so the next scroll asks for
				// it again.
				if (result != null) {
					// A code of "1" means success, and only then is getC() read.
					if (result.getA().equals("1")) {
						// Compares with >=, so with last_page 2 the load of page 2, or any later
						// page, sets the flag. It is set even if that page carries no rows.
						if (page >= result.getC().getLast_page()) {
							lastPageReached = true;
						}
						// New rows go after the existing ones, and notifyDataSetChanged makes the
						// list query the adapter again.
						orders.addAll(result.getC().getData());
						adapter.notifyDataSetChanged();
					} else {
						page--;
						Toast.makeText(context, result.getB(),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					page--;
					Toast.makeText(context, "服务错误", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	private void initAnimations() {
		// The orientation flag picks between two animation pairs once, when the window is built.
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
		// Fill-after leaves the summary block in each animation's end state instead of restoring
		// it.
		inAnimation.setFillEnabled(true);
		inAnimation.setFillAfter(true);
		outAnimation.setFillEnabled(true);
		outAnimation.setFillAfter(true);
	}

	public void setupList() {
		adapter = new OrderAdapter();
		listView = cachedView.findViewById(MResource.getIdByName(
				context, "id", "order_list"));
		// The adapter is attached before the first load, so loadOrders always has a list to
		// update.
		listView.setAdapter(adapter);
		// onScroll only records that the last row is visible. The load happens when scrolling
		// settles, so one stop makes at most one request.
		listView.setOnScrollListener(new OnScrollListener() {
			boolean atBottom = false;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 10, 5 visible, 15 total gives 10 + 5 == 15, so the bottom
				// is reached. totalItemCount > 0 stops an empty list from matching with 0 + 0 ==
				// 0.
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
						// Raised before the load because loadOrders reads page later on its own
						// thread.
						page++;
						loadOrders();
					} else {
						Toast.makeText(context, "沒有更多数据", Toast.LENGTH_SHORT)
								.show();
					}
					// Reset so another load needs another scroll to the bottom.
					atBottom = false;
				}
			}
		});

		// Pushes a KefuWindow page over this one. Its callback pops that page, so pressing back
		// there returns to this list.
		cachedView.findViewById(MResource.getIdByName(context, "id", "kefu"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HomePageWindow.addPage(KefuWindow.create(context,
								new HamePageMessage() {

									@Override
									public void sendMessage(boolean bol) {
										HomePageWindow.popPage();
									}
								}));
					}
				});

		loadOrders();
	}

	class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is not used, so each row is
			// built from scratch.
			View inflate = View.inflate(context, MResource.getIdByName(context,
					"layout", "window_order_item"), null);
			TextView name = inflate.findViewById(MResource
					.getIdByName(context, "id", "name"));
			TextView money = inflate.findViewById(MResource
					.getIdByName(context, "id", "money"));
			TextView orderText = inflate.findViewById(MResource
					.getIdByName(context, "id", "order"));
			TextView pay_type = inflate.findViewById(MResource
					.getIdByName(context, "id", "pay_type"));
			TextView time = inflate.findViewById(MResource
					.getIdByName(context, "id", "time"));
			name.setText("消费记录");
			money.setText(orders.get(position).getMoney());
			pay_type.setText("支付方式 : "
					+ orders.get(position).getPayName());
			orderText.setText("订单号 : "
					+ orders.get(position).getOrderId());
			time.setText(orders.get(position).getDateline());
			return inflate;
		}
	}

	public void showSummary() {
		sumLayout = cachedView.findViewById(MResource
				.getIdByName(context, "id", "sum_lin"));
		// Attaches inAnimation so it plays on the next draw, which is why initAnimations runs
		// before this.
		sumLayout.setAnimation(inAnimation);
		sumLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == closeButton.getId()) {
			// Disabled right away so further taps cannot schedule a second callback during the
			// delay.
			closeButton.setClickable(false);
			sumLayout.setAnimation(outAnimation);
			sumLayout.setVisibility(View.INVISIBLE);
			// Reports after 500 ms, leaving the exit animation that long to play before the caller
			// reacts.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callback.sendMessage(false);
				}
			}, 500);
		}

	}

}
