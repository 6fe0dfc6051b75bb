/*
 * Keeps the account for each contractor id in a process-wide in-memory cache backed by the private
 * "auth" SharedPreferences file. A lookup checks the cache first, then the JSON saved under
 * "account"+id, then a bare access token saved under "token"+id, and caches whichever it finds.
 * Saves write only the JSON key and update the cache, while removal drops the cache entry and both
 * keys.
 */
package ru.cn.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AccountStorage {
    /**
     * Cache keyed by contractor id, shared by all callers and filled by every successful load and
     * save, so an entry is not read from disk again until it is removed.
     */
    private static final LongSparseArray<Account> accounts = new LongSparseArray<>();

    public static Account getAccount(Context context, long contractorId) {
        Account account = accounts.get(contractorId, null);

        if (account == null) {
            Account savedAccount = getSavedV2Account(context, contractorId);
            if (savedAccount != null) {
                account = savedAccount;
            } else {
                // Only reached when no JSON account exists; the legacy entry is returned without
                // being rewritten in the JSON format.
                Account savedLegacyAccount = getSavedV1Account(context, contractorId);
                if (savedLegacyAccount != null) {
                    account = savedLegacyAccount;
                }
            }
        }

        return account;
    }

    private static Account getSavedV1Account(Context context, long contractorId) {
        SharedPreferences sp = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        String accessToken = sp.getString("token" + contractorId, null);
        Account acc = null;

        if (accessToken != null) {
            Account.Token token = new Account.Token();
            token.accessToken = accessToken;

            // Legacy entries hold only an access token, so the account has no login and no refresh
            // token.
            acc = new Account(null, token);

            accounts.put(contractorId, acc);
        }

        return acc;
    }

    private static Account getSavedV2Account(Context context, long contractorId) {
        SharedPreferences sp = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        String savedAccount = sp.getString("account" + contractorId, null);
        Account acc = null;

        if (savedAccount != null) {
            acc = new Gson().fromJson(savedAccount, Account.class);
            if (acc != null) {
                accounts.put(contractorId, acc);
            }
        }

        return acc;
    }

    public static void removeAccount(Context context, long contractorId) {
        accounts.remove(contractorId);

        SharedPreferences sp = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.remove("account" + contractorId);
        editor.remove("token" + contractorId);
        editor.apply();
    }

    public static void saveAccount(Context context, Account account, long contractorId) {
        // Only fields marked with @Expose are written, whereas loading uses a default Gson.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String serialized = gson.toJson(account);

        SharedPreferences sp = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("account" + contractorId, serialized);
        editor.apply();

        accounts.put(contractorId, account);
    }
}
