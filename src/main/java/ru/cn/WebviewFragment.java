/*
 * Hosts a JavaScript-enabled WebView in a support fragment, showing a progress view while a page
 * loads and an error text when loading fails. Page events go to an optional
 * WebviewFragmentListener. URLs starting with any registered prefix are kept out of the WebView
 * and passed to the listener's handleUrl instead. Two pending flags, needRequestFocus and
 * needClearHistory, hold a focus request or history wipe that runs once the next page finishes.
 * Views are looked up in onViewCreated, so goBack, load, requestFocus and stopLoading need the
 * view to exist first.
 */
package ru.cn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import ru.cn.utils.http.HttpClient;

public class WebviewFragment extends Fragment {
    public interface WebviewFragmentListener {
        void onError(int errorCode, String description);
        void onPageFinishLoading(WebView webView);
        void onReceivedTitle(String title);
        void handleUrl(String url);
    }

    private View progress;
    private TextView errorText;
    protected WebView webView;
    private Boolean needRequestFocus = false;
    private Boolean needClearHistory = false;
    private WebviewFragmentListener listener;
    /**
     * URL prefixes matched with startsWith; being a set, adding the same prefix twice has no
     * effect.
     */
    private Set<String> handledUrls = new HashSet<>();

    public void addHandledUrl(String handledUrl) {
        this.handledUrls.add(handledUrl);
    }

    /**
     * Returns false when there is no history to go back into, so the host can fall back to its own
     * back handling.
     */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    public boolean isFocused() {
        return webView.isFocusable();
    }

    public void load(String url) { webView.loadUrl(url); }

    /**
     * The flag is consumed in onPageFinished, so history is cleared after the new page has loaded
     * and the old page is not left behind it in the back list.
     */
    public void load(String url, boolean clearHistory) {
        needClearHistory = clearHistory;
        load(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_view_fragment, null);
    }

    protected void onPageFinished(WebView view, String url) { }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        progress = v.findViewById(R.id.progress);
        errorText = (TextView) v.findViewById(R.id.error_text);
        webView = (WebView) v.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(HttpClient.defaultUserAgent());

        webView.setWebChromeClient(
            new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                    new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                        .show();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
                    new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                        .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                        .show();
                    return true;
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);

                    if (listener != null) {
                        listener.onReceivedTitle(title);
                    }
                }
            }
        );

        webView.setWebViewClient(
            new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (listener != null) {
                        listener.onPageFinishLoading(webView);
                    }

                    progress.setVisibility(View.GONE);

                    if (needRequestFocus) {
                        needRequestFocus = false;
                        webView.requestFocus();
                    }

                    if (needClearHistory) {
                        needClearHistory = false;
                        webView.clearHistory();
                    }

                    // The subclass hook runs last, so overrides see focus and history already
                    // updated.
                    WebviewFragment.this.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // A page whose URL starts with a handled prefix returns early, so it neither
                    // shows the progress view nor hides an error already on screen.
                    for (String handledUrl : handledUrls) {
                        if (url.startsWith(handledUrl)) {
                            return;
                        }
                    }

                    progress.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    if (listener != null) {
                        listener.onError(errorCode, description);
                    }

                    progress.setVisibility(View.GONE);
                    errorText.setText(description);
                    errorText.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    for (String handledUrl : handledUrls) {
                        if (url.startsWith(handledUrl)) {
                            if (listener != null) {
                                listener.handleUrl(url);
                            }

                            return true;
                        }
                    }

                    return false;
                }
            }
        );
    }

    public boolean requestFocus() {
        // If the WebView cannot take focus now, the request is remembered and retried when the
        // next page finishes loading.
        if (webView.requestFocus()) {
            return true;
        } else {
            needRequestFocus = true;
            return false;
        }
    }

    public void setListener(WebviewFragmentListener listener) {
        this.listener = listener;
    }

    public void stopLoading() {
        // Clears any deferred focus request so a later page finish does not grab focus after the
        // caller stopped loading.
        needRequestFocus = false;
        webView.stopLoading();
    }
}
