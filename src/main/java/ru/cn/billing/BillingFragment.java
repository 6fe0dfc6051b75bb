/*
 * Shows the operator's office page for one contractor. The setters must run before the view is
 * created: onViewCreated reads autoLoad, and the loader reads contractorId, channelId and
 * peersTVPlus. With autoLoad set, it loads the contractor row, takes its private_office_uri, adds
 * the query parameters and opens the result in the web view. Calls from the page reach the
 * listener on the main thread. Stopping can clear the provider cache and then tells the listener.
 */
package ru.cn.billing;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import ru.cn.WebviewFragment;
import ru.cn.tw.R;

/**
 * The operator's private office page. The page buys in-app products and manages subscriptions
 * through the "billing" JavaScript object.
 */
public class BillingFragment extends WebviewFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public interface BillingFragmentListener {
        void onBillingFragmentStop();
        void onManageSubscribe(int id);
        void onPurchase(String productId);
    }

    private boolean autoLoad;
    private long contractorId;
    /**
     * -1 means no channel, and onLoadFinished then adds no channel parameter.
     */
    private long channelId = -1;
    private boolean needReloadCacheOnStop;
    private boolean peersTVPlus;
    private BillingFragmentListener billingListener;

    public BillingFragment() {
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setContractorId(long contractorId) {
        this.contractorId = contractorId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public void setNeedReloadCacheOnStop(boolean needReloadCacheOnStop) {
        this.needReloadCacheOnStop = needReloadCacheOnStop;
    }

    public void setPeersTVPlus(boolean peersTVPlus) {
        this.peersTVPlus = peersTVPlus;
    }

    public void setListener(BillingFragmentListener listener) {
        this.billingListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.billing_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Registered before any page is loaded, so scripts on the page can call the object named
        // "billing".
        webView.addJavascriptInterface(this, "billing");

        if (autoLoad) {
            // Without autoLoad nothing is loaded here. With it, the result arrives in
            // onLoadFinished.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @JavascriptInterface
    public void purchase(final String productId) {
        // Bridge calls arrive on a WebView background thread; posting to the view moves the
        // listener call onto the main thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (billingListener != null) {
                    billingListener.onPurchase(productId);
                }
            }
        });
    }

    @JavascriptInterface
    public void manageSubscribe(final int id) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (billingListener != null) {
                    billingListener.onManageSubscribe(id);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Deleting the clear_cache URI is how the provider is asked to drop cached data after a
        // visit; the delete count is ignored.
        if (needReloadCacheOnStop) {
            getContext().getContentResolver().delete(Uri.parse("content://ru.cn.api.tw/clear_cache"), null, null);
        }
        if (billingListener != null) {
            billingListener.onBillingFragmentStop();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // contractorId is 0 if setContractorId was never called.
        return new CursorLoader(getContext(), Uri.parse("content://ru.cn.api.tw/contractor/" + contractorId), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor, or a null office URI below, leaves the page unloaded with no
        // error shown.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }

        String officeUri = cursor.getString(cursor.getColumnIndex("private_office_uri"));
        if (officeUri == null) {
            return;
        }

        PrivateOffice.UriBuilder builder = new PrivateOffice.UriBuilder(officeUri).callback("http://close/");
        if (channelId != -1) {
            builder.channel(channelId);
        }
        if (peersTVPlus) {
            builder.plus();
        }
        load(builder.build().toString());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
