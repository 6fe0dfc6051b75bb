package ru.cn.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ru.cn.billing.stores.GooglePlayPurchaseStore;
import ru.cn.billing.stores.PurchaseStore;

/**
 * In-app purchases through the app store. The only product sold is the subscription that turns
 * off ads, so any owned product disables them.
 */
public final class PurchaseManager {
    static PurchaseStore store = new GooglePlayPurchaseStore();

    public static void Init(Context context) {
        store.init(context.getApplicationContext());
    }

    public static boolean isAdDisabled() {
        return store.hasPurchases();
    }

    public static void makePurchase(Activity activity, PurchaseStore.OnPurchaseFinishListener listener, String productId) {
        store.purchase(activity, productId, listener);
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return store.handleActivityResult(requestCode, resultCode, data);
    }
}
