/*
 * Lists content providers as a preference screen; tapping one returns its id to the calling
 * activity as the "contractor" extra and finishes that activity. onCreate makes an empty
 * mainScreen and starts loader 1. onLoadFinished adds one preference per cursor row through
 * addContractor and only then installs mainScreen, so addContractor depends on mainScreen already
 * existing. Each row's icon is loaded asynchronously by Picasso into a Target that sets it on that
 * row's preference.
 */
package ru.cn.tw.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import ru.cn.api.provider.TvContentProviderContract;

public class AccountsPreferenceFragment extends PreferenceFragmentCompat implements LoaderManager.LoaderCallbacks<Cursor> {
	private PreferenceScreen mainScreen;
	/**
	 * Picasso holds targets only weakly, so this list keeps them reachable until the icons arrive.
	 */
	private final List<Target> iconTargets = new ArrayList<>();

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	/**
	 * contractorId is final because the click listener captures it and sends it back in the
	 * result.
	 */
	private void addContractor(String title, final long contractorId, String imageUrl){
		final PreferenceScreen account = getPreferenceManager().createPreferenceScreen(getActivity());

		account.setLayoutResource(2131492955);
		account.setTitle(title);
		account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.putExtra("contractor", contractorId);
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
				return true;
			}
		});

		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// Callbacks can arrive after the fragment is detached; getActivity() is then null
				// and the icon update is skipped.
				if(getActivity() == null) return;

				Drawable icon = new BitmapDrawable(getResources(), bitmap);
				account.setIcon(icon);
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {

			}

			@Override
			public void onPrepareLoad(Drawable placeholderDrawable) {
				if(getActivity() == null) return;

				account.setIcon(placeholderDrawable);
			}
		};
		iconTargets.add(target);
		// The placeholder drawable reaches onPrepareLoad first, and the loaded bitmap replaces it;
		// a failed load keeps the placeholder.
		Picasso.with(getActivity()).load(imageUrl).placeholder(2131231408).into(target);

		mainScreen.addPreference(account);
	}

	private void load(){
		getLoaderManager().restartLoader(1, null, this);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainScreen = getPreferenceManager().createPreferenceScreen(getActivity());
		load();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		// Only id 1 is handled; any other id returns null.
		switch (id) {
			case 1:
				loader = new CursorLoader(getContext(), TvContentProviderContract.contentProviders(), null, null, null, null);
				break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case 1:
				// A null or empty cursor adds nothing and leaves the preference screen
				// uninstalled.
				if (cursor == null || cursor.isAfterLast()) break;

				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String image = cursor.getString(cursor.getColumnIndex("image"));
					String title = cursor.getString(cursor.getColumnIndex("name"));
					String brandName = cursor.getString(cursor.getColumnIndex("brand_name"));

					// A non-null brand_name is shown in place of name.
					if(brandName != null)
						title = brandName;

					addContractor(title, id, image);

					cursor.moveToNext();
				}

				// Set after every row is added, so the screen appears complete.
				setPreferenceScreen(mainScreen);

				break;
			default:
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

}
