package ru.cn.billing.stores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * An app store that sells the in-app products. Results are reported with the store's response
 * code; -1005 means the user cancelled the purchase.
 */
public abstract class PurchaseStore {
    public interface OnPurchaseFinishListener {
        void onPurchaseCompleted(int response, String productId);
    }

    public abstract void init(Context context);

    /**
     * True when the store reports at least one owned product.
     */
    public abstract boolean hasPurchases();

    public abstract void purchase(Activity activity, String productId, OnPurchaseFinishListener listener);

    /**
     * True when the result belongs to this store's purchase flow.
     */
    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
