/*
 * Main settings screen: inflates preferences from XML, then wires sign-in, log-out, UDP proxy,
 * nested screens, feedback and three player options. The sign-in, profile and log-out rows follow
 * the stored account for contractor 2, refreshed in onResume and right after log-out. The player
 * options are hidden when ExoPlayer is unavailable; otherwise the advanced playback choice enables
 * or disables caching and quality. Each of the three change listeners saves the choice itself
 * through Preferences, updates value and summary, and returns false so the framework does not
 * store it again. NestedFragmentsOpener swaps a sub-screen into the activity's container with a
 * back-stack entry.
 */
package ru.cn.tw.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import ru.cn.api.authorization.Account;
import ru.cn.api.authorization.AccountStorage;
import ru.cn.player.exoplayer.ExoPlayerUtils;
import ru.cn.tw.authorization.SignInActivity;
import ru.cn.tw.authorization.SignInFragment;
import ru.cn.utils.Feedback;

public class MainPreferenceFragment extends PreferenceFragmentCompat {
	private Preference signInPreference;
	private Preference logOutPreference;
	private Preference profilePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAccountSection();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(2131820544);
		signInPreference = findPreference("sign_in");
		profilePreference = findPreference("profile");
		logOutPreference = findPreference("log_out");

		SignInFragment.newInstance(2L);

		signInPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), SignInActivity.class);
				intent.putExtra("contractor", 2L);
				// Request code 101 is the one onActivityResult checks to show its dialog.
				startActivityForResult(intent, 101);
				return true;
			}
		});

		logOutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The account is removed before updateAccountSection runs, so the rows switch back
				// to sign-in right away.
				AccountStorage.removeAccount(getActivity(), 2L);
				updateAccountSection();

				Uri.Builder builder = new Uri.Builder();
				builder.scheme("content");
				builder.authority("ru.cn.api.tw");
				builder.appendPath("clear_cache");

				// A delete on the clear_cache URI asks the content provider to drop its cached
				// data after log-out.
				getActivity().getContentResolver().delete(builder.build(), null, null);

				return true;
			}
		});

		findPreference("udp_proxy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new UdpProxyDialog().show(getFragmentManager(), "udp_proxy");
				return true;
			}
		});

		// Each opener holds one fragment instance created here, and that same instance is put into
		// the container on every click.
		findPreference("accounts_inner").setOnPreferenceClickListener(new NestedFragmentsOpener(new AccountsPreferenceFragment()));
		findPreference("legal_inner").setOnPreferenceClickListener(new NestedFragmentsOpener(new LegalPreferenceFragment()));

		Preference feedback = findPreference("feedback");
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Any failure to build or launch the feedback chooser ends in a short toast
				// instead of an exception.
				try {
					Intent intent = Feedback.generateIntent(getActivity());
					startActivity(Intent.createChooser(intent, getString(2131624059)));
				} catch (Exception e) {
					Toast.makeText(getActivity(), getText(2131624119), Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		final ListPreference advancedPlayback = (ListPreference) findPreference("advanced_playback");
		final ListPreference cachingLevel = (ListPreference) findPreference("caching_level");
		final ListPreference qualityLevel = (ListPreference) findPreference("quality_level");

		if (!ExoPlayerUtils.isAvailable(getActivity())) {
			advancedPlayback.setVisible(false);
			cachingLevel.setVisible(false);
			qualityLevel.setVisible(false);
		} else {
			boolean isUsable = ExoPlayerUtils.isUsable(getContext());
			// Index 1 stands for usable, 0 for not; the summary shows the chosen value string.
			advancedPlayback.setValueIndex(isUsable ? 1 : 0);
			advancedPlayback.setSummary(advancedPlayback.getValue());

			// The stored int is used directly as a value index, so it has to stay within this
			// list's entries.
			cachingLevel.setValueIndex(Preferences.getInt(getContext(), "caching_level"));
			cachingLevel.setSummary(cachingLevel.getValue());
			cachingLevel.setEnabled(isUsable);

			qualityLevel.setValueIndex(Preferences.getInt(getContext(), "quality_level"));
			qualityLevel.setSummary(qualityLevel.getValue());
			qualityLevel.setEnabled(isUsable);

			advancedPlayback.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Usable only when the new value sits at index 1 of the list's values.
					boolean isUsable = advancedPlayback.findIndexOfValue(newValue.toString()) == 1;

					// Stored as a boolean under its own key rather than as the list's string
					// value.
					Preferences.setBoolean(getContext(), "advanced_playback", isUsable);
					advancedPlayback.setValue(newValue.toString());
					advancedPlayback.setSummary(newValue.toString());
					cachingLevel.setEnabled(isUsable);
					qualityLevel.setEnabled(isUsable);

					// Returning false stops the framework from persisting newValue; value and
					// summary were set by hand above.
					return false;
				}
			});

			cachingLevel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Stores the index of the chosen value, e.g. the third entry stores 2, which
					// setValueIndex reads back on the next onCreate.
					Preferences.setInt(getContext(), "caching_level", cachingLevel.findIndexOfValue(newValue.toString()));
					cachingLevel.setSummary(newValue.toString());
					cachingLevel.setValue(newValue.toString());
					return false;
				}
			});

			qualityLevel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Same index scheme as caching level: the stored int is the position of the
					// chosen value.
					Preferences.setInt(getContext(), "quality_level", qualityLevel.findIndexOfValue(newValue.toString()));
					qualityLevel.setSummary(newValue.toString());
					qualityLevel.setValue(newValue.toString());
					return false;
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful sign-in from request 101 shows the confirmation dialog; other results
		// are ignored.
		if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				new AlertDialog.Builder(getActivity())
						.setMessage(2131624255)
						.setPositiveButton(2131623997, null)
						.show();
			}
		}
	}

	private void updateAccountSection() {
		Account account = AccountStorage.getAccount(getContext(), 2L);
		// An account counts as present only if it exists and has a non-null login.
		boolean accontPresnt = account != null && account.getLogin() != null;

		signInPreference.setVisible(!accontPresnt);
		profilePreference.setVisible(accontPresnt);
		logOutPreference.setVisible(accontPresnt);

		if(accontPresnt){
			// The login is inserted into the profile title's format string.
			String title = String.format(getString(2131624252), account.getLogin());
			profilePreference.setTitle(title);
		}
	}

	private class NestedFragmentsOpener implements Preference.OnPreferenceClickListener {
		private Fragment fragment;

		public NestedFragmentsOpener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {

			// Replaces whatever is in the container and names the back-stack entry by the
			// fragment's class name, so back returns to the previous screen.
			getFragmentManager().beginTransaction()
					.replace(2131296377, fragment)
					.addToBackStack(fragment.getClass().getSimpleName())
					.commit();
			return true;
		}
	}
}
