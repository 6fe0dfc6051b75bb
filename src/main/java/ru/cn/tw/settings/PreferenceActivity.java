/*
 * Hosts the settings screens: a toolbar serves as action bar with an up button, and
 * MainPreferenceFragment is put into the content container. Up is routed through onBackPressed,
 * which pops one fragment back-stack entry before falling back to the default behaviour.
 */
package ru.cn.tw.settings;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PreferenceActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(2131492999);

		Toolbar toolbar = (Toolbar) findViewById(2131296715);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Only on first creation; on recreation the fragment manager restores the fragment itself,
		// so adding it again would make a duplicate.
		if (savedInstanceState == null) {
			MainPreferenceFragment fragment = new MainPreferenceFragment();

			getSupportFragmentManager().beginTransaction()
					.replace(2131296377, fragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();

		// popBackStackImmediate returns false when there was nothing to pop, and only then does
		// default back handling run.
		if(!fm.popBackStackImmediate())
			super.onBackPressed();
	}
}
