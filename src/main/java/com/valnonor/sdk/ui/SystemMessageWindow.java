/*
 * Builds the system-message page as a LinearLayout for the home page stack. The constructor
 * inflates it into the static cachedView, prepares orientation-dependent animations, plays the
 * enter animation, wires the close button and sets up the list. Messages arrive a page at a time
 * from a background thread and are appended to messages, which the adapter reads directly. Tapping
 * a message opens its URL and title in an H5Window page and, if the message is unread, asks the
 * server to mark it read; once that succeeds, the row's unread marker is hidden. Closing reports
 * through the callback 500 ms later.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.ABCResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.SystemMessageResult;
import com.valnonor.sdk.domain.SystemMessageResult.DataBean;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageWindow implements OnClickListener {
	/**
	 * Static, so it refers to the view of the most recently built window; the instance methods
	 * search it for their widgets.
	 */
	private static LinearLayout cachedView;
	private Context context;
	private Handler handler = new Handler();
	private Animation inAnimation;
	private Animation outAnimation;
	private LayoutInflater inflater;
	private LinearLayout sumLayout;
	private ImageView closeButton;
	private MessageAdapter adapter;
	private ListView listView;
	private HamePageMessage callback;
	/**
	 * Only loadNextPage adds to it, always at the end, so a position captured when a row is tapped
	 * still names the same message when markRead's result arrives.
	 */
	private List<DataBean> messages = new ArrayList<SystemMessageResult.DataBean>();
	/**
	 * Page of the latest request. It is raised before each scroll-triggered load and lowered again
	 * when that load comes back empty.
	 */
	private int page = 1;
	private boolean lastPageReached = false;

	// Always builds a fresh view; the constructor stores it in cachedView.
	public static LinearLayout create(Context context, HamePageMessage callback) {
		if (cachedView == null) {
			new SystemMessageWindow(context, callback);
		} else {
			cachedView = null;
			new SystemMessageWindow(context, callback);
		}
		return cachedView;
	}

	SystemMessageWindow(Context context, HamePageMessage callback) {
		this.context = context;
		this.callback = callback;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cachedView = (LinearLayout) inflater.inflate(MResource.getIdByName(
				context, "layout", "window_message"), null);
		initAnimations();
		showSummary();
		closeButton = cachedView.findViewById(MResource
				.getIdByName(context, "id", "close"));
		closeButton.setOnClickListener(this);
		setupList();

	}

	/**
	 * Sends the read request off the main thread. position is the row's index in messages, used to
	 * update the local copy once the server agrees.
	 */
	private void markRead(final String messageId, final int position) {
		new AsyncTask<Void, Void, ABCResult>() {
			@Override
			protected ABCResult doInBackground(Void... params) {
				return ApiClient.getInstance(context).readMessage(messageId);
			}

			@Override
			protected void onPostExecute(ABCResult result) {
				// Only a code of "1" counts as success. On null or any other code the message
				// stays unread locally, so its next tap sends the request again.
				if (result != null && result.getA().equals("1")) {
					messages.get(position).setIsRead(true);
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	private void setupList() {
		listView = cachedView.findViewById(MResource.getIdByName(
				context, "id", "list"));
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The read request is sent only for unread messages, but the H5Window page opens
				// either way, without waiting for that request.
				if (!messages.get(position).isIsRead()) {
					markRead("" + messages.get(position).getId(), position);
				}
				// The H5Window gets the message's URL and title, and its callback pops it off the
				// stack, returning to this list.
				HomePageWindow.addPage(H5Window.create(context, new HamePageMessage() {

					@Override
					public void sendMessage(boolean bol) {
						HomePageWindow.popPage();
					}
				}, messages.get(position).getUrl(), messages.get(position)
						.getTitle()));
			}
		});
		// onScroll only marks that the last row is visible. The load runs when scrolling settles,
		// so one stop asks for at most one page.
		listView.setOnScrollListener(new OnScrollListener() {
			boolean atBottom = false;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: 8 + 4 == 12 with 12 rows means the last row is on screen.
				// totalItemCount > 0 keeps an empty list from matching with 0 + 0 == 0.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount
						&& totalItemCount > 0) {
					atBottom = true;
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (atBottom && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					if (!lastPageReached) {
						// Raised first because loadNextPage reads page on its background thread.
						page++;
						loadNextPage();
					} else {
						Toast.makeText(context, "沒有更多数据", Toast.LENGTH_SHORT)
								.show();
					}
					// Reset so the next request needs a new scroll to the bottom.
					atBottom = false;
				}
			}
		});
		// Requests page 1 once the adapter and listeners are in place.
		loadNextPage();
	}

	private void initAnimations() {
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
		// Fill-after keeps the summary block at each animation's final state instead of restoring
		// it afterwards.
		inAnimation.setFillEnabled(true);
		inAnimation.setFillAfter(true);
		outAnimation.setFillAfter(true);
		outAnimation.setFillEnabled(true);
	}

	public void loadNextPage() {
		new AsyncTask<Void, Void, SystemMessageResult>() {
			@Override
			protected SystemMessageResult doInBackground(Void... params) {
				// Reads page on the background thread, after the scroll listener has raised it.
				return ApiClient.getInstance(context).getSystemMessages(page);
			}

			@Override
			protected void onPostExecute(SystemMessageResult result) {
				super.onPostExecute(result);
				// Empty or null pages are ignored, so the list simply stops growing when the
				// server runs out; the page goes back, so the next scroll asks for it again.
				if (result != null && result.getData() != null
						&& result.getData().size() > 0) {
					// Appended behind the existing rows, which keeps earlier positions valid for
					// markRead.
					messages.addAll(result.getData());
					adapter.notifyDataSetChanged();
				} else {
					page--;
				}
			}
		}.execute();
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not used.
			View inflate = View.inflate(context, MResource.getIdByName(context,
					"layout", "system_message_item"), null);
			TextView title = inflate.findViewById(MResource
					.getIdByName(context, "id", "title"));
			TextView time = inflate.findViewById(MResource
					.getIdByName(context, "id", "time"));
			TextView content = inflate.findViewById(MResource
					.getIdByName(context, "id", "content"));
			View unreadMarker = inflate.findViewById(MResource.getIdByName(context,
					"id", "view_p"));
			title.setText(messages.get(position).getTitle());
			time.setText(messages.get(position).getDateline());
			// Visibility is set in both branches, so a row redrawn after markRead succeeds drops
			// its unread marker.
			if (messages.get(position).isIsRead()) {
				unreadMarker.setVisibility(View.GONE);
			} else {
				unreadMarker.setVisibility(View.VISIBLE);
			}
			content.setText(messages.get(position).getContent());
			return inflate;
		}
	}

	public void showSummary() {
		sumLayout = cachedView.findViewById(MResource
				.getIdByName(context, "id", "sum_lin"));
		// Attaches inAnimation to play on the next draw, so initAnimations must have run before
		// this.
		sumLayout.setAnimation(inAnimation);
		sumLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == closeButton.getId()) {
			// Disabled at once so taps during the delay cannot schedule another callback.
			closeButton.setClickable(false);
			sumLayout.setAnimation(outAnimation);
			sumLayout.setVisibility(View.INVISIBLE);
			// The callback runs 500 ms later with false, after the exit animation has had that
			// long to play.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callback.sendMessage(false);
				}
			}, 500);
		}

	}

}
