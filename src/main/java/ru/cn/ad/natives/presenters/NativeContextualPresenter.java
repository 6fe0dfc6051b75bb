/*
 * Shows a native ad as a full-width view added to a container with bottom gravity. One template is
 * inflated in the constructor and refilled on every show call, where the binder fills it and wraps
 * it via registerTemplate. The returned view is added to the container, and onClose is run after
 * 60 s unless destroy cancels it first.
 */
package ru.cn.ad.natives.presenters;

import android.content.Context;
import android.os.Handler;
import android.support.design.R;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import ru.cn.ad.natives.adapters.NativeAdAdapter;

public class NativeContextualPresenter implements NativeAdAdapter.Presenter {
	private View adView;
	private final View templateView;
	private final ViewGroup containerView;
	private final Handler handler;

	public NativeContextualPresenter(Context context, ViewGroup containerView) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Inflated once without a parent and reused by every show, so leftover content from an
		// earlier ad must be reset there.
		templateView = inflater.inflate(2131493022, null);
		this.containerView = containerView;
		handler = new Handler();
	}

	public void destroy() {
		// A null token removes every pending callback, including the 60-second onClose posted by
		// show.
		handler.removeCallbacksAndMessages(null);
		containerView.removeView(adView);
	}

	public void show(NativeAdAdapter.ViewBinder binder, final Runnable onClose) {
		ImageView imageView = (ImageView) templateView.findViewById(2131296518);
		// Cleared first so an earlier ad's image does not remain when the binder sets none.
		imageView.setImageDrawable(null);
		binder.bind(imageView, 3);

		binder.bind((TextView) templateView.findViewById(R.id.title), 1);
		binder.bind((TextView) templateView.findViewById(R.id.native_contextual_ad_description),
				2);

		Button button = (Button) this.templateView.findViewById(R.id.native_contextual_ad_callToAction);
		// Stays null unless the button is shown, and is passed to registerTemplate as is.
		List<View> clickables = null;

		// Ad type 2 shows a call-to-action button
		if (binder.getAdType() == 2) {
			button.setVisibility(View.VISIBLE);
			binder.bind(button, 4);

			clickables = Arrays.asList((View) button);
		} else if (button != null) {
			button.setVisibility(View.GONE);
		}

		ImageView closeView =
				(ImageView) templateView.findViewById(R.id.native_contextual_ad_close);

		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose.run();
			}
		});

		adView = binder.registerTemplate(templateView, clickables);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		containerView.addView(adView, params);

		// The same onClose the close icon runs also fires 60000 ms after show.
		handler.postDelayed(onClose, 60000);
	}
}
