// Plain stand-in for the app store's in-app billing: there is no store on this machine, so it
// owns nothing and every purchase ends unpaid with BILLING_UNAVAILABLE (3).
package ru.cn.billing.stores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class GooglePlayPurchaseStore extends PurchaseStore {
    public static final int BILLING_UNAVAILABLE = 3;

    @Override
    public void init(Context context) {
    }

    @Override
    public boolean hasPurchases() {
        return false;
    }

    @Override
    public void purchase(Activity activity, String productId, OnPurchaseFinishListener listener) {
        listener.onPurchaseCompleted(BILLING_UNAVAILABLE, productId);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
