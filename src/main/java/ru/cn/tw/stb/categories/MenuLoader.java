/*
 * Runs four cursor loads against the TV content provider: one for the contractor record and three
 * channel queries. Each result is reduced to a field, either the contractor id and private office
 * URI or a flag telling whether the query returned any rows. Results arrive independently through
 * onLoadFinished, and each one updates only its own field before notifying the listener. A
 * listener may therefore rebuild its menu several times per load, and it sees the defaults until
 * each query finishes.
 */
package ru.cn.tw.stb.categories;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import ru.cn.api.provider.TvContentProviderContract;

final class MenuLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Context context;
    private Listener listener;

    /**
     * Defaults reported until the matching loader finishes: no contractor, id -1, and all flags
     * false.
     */
    private String contractorUri = null;
    private long contractorId = -1;
    private boolean hasPorno = false;
    private boolean hasHDChannels = false;
    private boolean hasCameras = false;

    MenuLoader(Context context) {
        this.context = context;
    }

    long getContractorId() {
        return contractorId;
    }

    String getContractorUri() {
        return contractorUri;
    }

    boolean hasCameras() {
        return hasCameras;
    }

    boolean hasHDChannels() {
        return hasHDChannels;
    }

    boolean hasPorno() {
        return hasPorno;
    }

    /**
     * restartLoader drops any earlier result for the same id, so calling this again rereads all
     * four queries. The ids must match the cases in onCreateLoader and onLoadFinished.
     */
    void load(LoaderManager loaderManager) {
        loaderManager.restartLoader(0, null, this);
        loaderManager.restartLoader(1, null, this);
        loaderManager.restartLoader(3, null, this);
        loaderManager.restartLoader(4, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri = null;
        String selection = null;

        switch (id) {
            case 0:
                uri = TvContentProviderContract.contractor();
                break;
            case 1:
                uri = TvContentProviderContract.channels();
                // These strings go to the provider as the selection argument of the query.
                selection = "porno";
                break;
            case 3:
                uri = TvContentProviderContract.channels();
                selection = "hd";
                break;
            case 4:
                uri = TvContentProviderContract.channels();
                selection = "intersections";
                break;
        }

        return new CursorLoader(context, uri, null, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case 0:
                // Only the first contractor row is read. A null or empty cursor resets both values
                // to their defaults.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    contractorId = cursor.getLong(cursor.getColumnIndex("_id"));
                    contractorUri = cursor.getString(cursor.getColumnIndex("private_office_uri"));
                } else {
                    contractorId = -1;
                    contractorUri = null;
                }
                break;
            case 1:
                // Only the row count matters; a single row is enough to set the flag.
                if(cursor != null && cursor.getCount() > 0) {
                    hasPorno = true;
                } else {
                    hasPorno = false;
                }
                break;
            case 3:
                if(cursor != null && cursor.getCount() > 0) {
                    hasHDChannels = true;
                } else {
                    hasHDChannels = false;
                }
                break;
            case 4:
                if(cursor != null && cursor.getCount() > 0) {
                    hasCameras = true;
                } else {
                    hasCameras = false;
                }
                break;
        }
        // Runs after whichever of the four loaders finished, not only after the last one.
        listener.onMenuChange();
    }

    /**
     * Leaves the fields at their last loaded values.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    public interface Listener {
        void onMenuChange();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
