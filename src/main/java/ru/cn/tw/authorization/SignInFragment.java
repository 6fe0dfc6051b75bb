/*
 * Drives a code-based sign-in inside a web view. A background task requests a
 * CodeAuthorizationChallenge for the contractor id and the callback URL, and the page at its
 * authorize URI is loaded. When the hosting activity passes the callback URL to
 * proceedAuthorization, the challenge completes on a background thread. The activity then finishes
 * with RESULT_FIRST_USER on success or RESULT_OK otherwise.
 */
package ru.cn.tw.authorization;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import ru.cn.WebviewFragment;
import ru.cn.api.authorization.Authorization;
import ru.cn.api.authorization.CodeAuthorizationChallenge;

public class SignInFragment extends WebviewFragment {
    /**
     * Key shared with SignInActivity, which reads its intent extra under the same name.
     */
    static final String CONTRACTOR = "contractor";
    private long contractorId;
    private CodeAuthorizationChallenge challenge;

    public static SignInFragment newInstance(long contractorId) {
        Bundle arguments = new Bundle();
        arguments.putLong(CONTRACTOR, contractorId);
        SignInFragment fragment = new SignInFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    private void load() {
        new AsyncTask<Void, Void, CodeAuthorizationChallenge>() {

            @Override
            protected CodeAuthorizationChallenge doInBackground(Void... params) {
                CodeAuthorizationChallenge result = null;
                // The fragment may be detached while the task runs; a null result then ends the
                // flow just like a failed request.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    try {
                        result = Authorization.codeChallenge(activity, contractorId, "ptv29783051://callback");
                    } catch (Exception e) {
                        Log.e("SignInFragment", "Unable to get authorization uri", e);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(CodeAuthorizationChallenge challenge) {
                startChallenge(challenge);
            }
        }.execute();
    }

    private void sendResult(int result) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(result);
            activity.finish();
        }
    }

    /**
     * A null challenge, from an exception or a detached fragment, finishes with RESULT_OK.
     * Otherwise the challenge is kept for the callback step and its URI goes to the one-argument
     * load overload.
     */
    private void startChallenge(CodeAuthorizationChallenge challenge) {
        if (challenge == null) {
            sendResult(Activity.RESULT_OK);
        } else {
            this.challenge = challenge;
            load(challenge.authorizeUri().toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        contractorId = arguments.getLong(CONTRACTOR);
        // This is the same callback prefix passed to codeChallenge and checked in
        // SignInActivity.handleUrl.
        addHandledUrl("ptv29783051://callback");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request starts only while no challenge is held, so returning to the fragment after the
        // page loaded does not start another one.
        if (challenge == null) {
            load();
        }
    }

    public void proceedAuthorization(final String url) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Needs the challenge stored by startChallenge, because the callback URL arrives
                // only after its authorize page has loaded.
                return challenge.proceedAuthorization(url);
            }

            @Override
            protected void onPostExecute(Boolean success) {

                sendResult(success ? Activity.RESULT_FIRST_USER : Activity.RESULT_OK);
            }
        }.execute();
    }
}
