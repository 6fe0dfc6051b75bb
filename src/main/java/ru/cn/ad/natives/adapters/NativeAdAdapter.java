/*
 * Extends AdAdapter with a replaceable Presenter for native ads. The adapter only stores the
 * Presenter it is given. A Presenter shows an ad by pulling the ad's content through a ViewBinder
 * into its own views, and is torn down with destroy.
 */
package ru.cn.ad.natives.adapters;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.cn.ad.AdAdapter;
import ru.cn.api.money_miner.replies.AdSystem;

public abstract class NativeAdAdapter extends AdAdapter {
	/**
	 * Null until setPresenter is called; no default is created.
	 */
	private Presenter presenter;

	public NativeAdAdapter(Context context, String adSpotId, AdSystem adSystem) {
		super(context, adSpotId, adSystem);
	}

	public Presenter getPresenter() {
		return presenter;
	}

	public void setPresenter(Presenter presenter) {
		this.presenter = presenter;
	}

	public interface ViewBinder {
		void bind(TextView view, int type);
		void bind(ImageView view, int type);
		void bind(Button view, int type);
		View registerTemplate(View adView, List<View> clickable);
		int getAdType();
	}

	public interface Presenter {
		void show(ViewBinder binder, Runnable onClose);
		void destroy();
	}
}
