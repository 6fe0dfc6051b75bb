/*
 * Hosts SignInFragment under a toolbar and passes it the contractor id from the launching intent,
 * or 0 when absent. It forwards web-view events: callback URLs go to the fragment, page titles
 * become the toolbar title and errors end the activity.
 */
package ru.cn.tw.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import ru.cn.WebviewFragment;
import ru.cn.tw.R;

public class SignInActivity extends AppCompatActivity implements WebviewFragment.WebviewFragmentListener {
    private SignInFragment fragment;

    @Override
    public void handleUrl(String url) {
        // Only URLs with the callback prefix complete authorization; any other URL reported here
        // is ignored.
        if (url.startsWith("ptv29783051://callback")) {
            fragment.proceedAuthorization(url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_tv);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        long contractorId = intent.getLongExtra(SignInFragment.CONTRACTOR, 0);
        // On recreation the fragment manager restores the fragment itself, so it is looked up by
        // its tag and only given a fresh listener instead of being added twice.
        if (savedInstanceState == null) {
            fragment = SignInFragment.newInstance(contractorId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment, "fragment")
                    .commit();
        } else {
            fragment = (SignInFragment) getSupportFragmentManager().findFragmentByTag("fragment");
        }
        fragment.setListener(this);
    }

    @Override
    public void onError(int errorCode, String description) {
        // Errors return RESULT_OK, the same code the fragment uses when sign-in does not succeed,
        // so the caller sees them as an unsuccessful attempt.
        setResult(RESULT_OK);
        finish();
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
    public void onPageFinishLoading(WebView view) {
    }

    @Override
    public void onReceivedTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

}
