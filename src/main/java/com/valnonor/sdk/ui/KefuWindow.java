/*
 * Builds the customer-service page as a LinearLayout for the home page stack. The constructor
 * inflates it into the static cachedView, loads enter and exit animations for the current
 * orientation, plays the enter animation on the summary block, and wires the back and copy
 * buttons. Copy puts a fixed text on the clipboard and confirms with a toast. Back plays the exit
 * animation and, 500 ms later, calls the HamePageMessage callback with false.
 */
package com.valnonor.sdk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.util.MResource;

public class KefuWindow implements OnClickListener {
	/**
	 * Static, so it refers to the view of the latest window; create returns it.
	 */
	private static LinearLayout cachedView;
	private Context context;
	private Handler handler;
	private Animation inAnimation;
	private Animation outAnimation;
	private LayoutInflater inflater;
	private HamePageMessage callback;
	private LinearLayout sumLayout;
	private ImageView closeButton;

	// Always builds a fresh view; the constructor stores it in cachedView.
	public static LinearLayout create(Context context, HamePageMessage callback) {
		if (cachedView == null) {
			new KefuWindow(context, callback);
		} else {
			cachedView = null;
			new KefuWindow(context, callback);
		}
		return cachedView;
	}

	KefuWindow(Context context, HamePageMessage callback) {
		handler = new Handler();
		this.callback = callback;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cachedView = (LinearLayout) inflater.inflate(MResource.getIdByName(
				context, "layout", "fragment_ke_fu_t"), null);
		// initAnimations has to come first because showSummary attaches inAnimation.
		initAnimations();
		showSummary();
		closeButton = cachedView.findViewById(MResource
				.getIdByName(context, "id", "back"));
		closeButton.setOnClickListener(this);
		setupCopyButton();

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
		inAnimation.setFillEnabled(true);
		inAnimation.setFillAfter(true);
		outAnimation.setFillEnabled(true);
		outAnimation.setFillAfter(true);
	}

	public void setupCopyButton() {
		// The copy button gets its own anonymous listener, so the class-level onClick serves only
		// the back button.
		cachedView.findViewById(MResource.getIdByName(context, "id", "jump"))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clipboard service comes from the stored context. The clip replaces
						// whatever was on the clipboard before.
						ClipboardManager clipboard = (ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setPrimaryClip(ClipData.newPlainText(
								"simple text", "示例游戏"));
						Toast.makeText(context, "复制成功", Toast.LENGTH_LONG).show();
					}

				});
	}

	public void showSummary() {
		sumLayout = cachedView.findViewById(MResource
				.getIdByName(context, "id", "sum_lin"));
		sumLayout.setAnimation(inAnimation);
		sumLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		// No id check is made because the back button is the only view registered with this
		// listener. Disabling it stops further taps from scheduling more callbacks.
		closeButton.setClickable(false);
		sumLayout.setAnimation(outAnimation);
		sumLayout.setVisibility(View.INVISIBLE);

		// The callback runs 500 ms later, after the exit animation has had that long to play, and
		// it always passes false.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.sendMessage(false);
			}
		}, 500);
	}

}
