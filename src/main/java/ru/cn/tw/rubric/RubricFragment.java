/*
 * Base for fragments that load one rubric by id and let subclasses build their UI from it.
 * setRubricId stores the id, drops the previous result and calls init, which starts loader 0 only
 * once the fragment is added, the id is positive and no loader is running. onViewCreated calls
 * init again, so an id set before the fragment is attached is loaded later. onLoadFinished parses
 * the first row's "data" JSON into currentRubric and posts rubricInfoLoaded; an empty result calls
 * rubricInfoLoadeError instead. Subclasses supply the layout and react in these two hooks.
 */
package ru.cn.tw.rubric;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.telecasts.TelecastsListFragment;

public abstract class RubricFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final int RUBRIC_LOADER_ID = 0;

    private long rubricId;

    /**
     * Null until a load finishes, and reset to null by every setRubricId call.
     */
    protected Rubric currentRubric = null;
    /**
     * Subclasses pass this on to the child lists they create.
     */
    protected TelecastsListFragment.TelecastsListFragmentListener listener;

    /**
     * Resource id inflated by onCreateView.
     */
    protected abstract int layout();

    protected void rubricInfoLoaded(Rubric rubric) {}

    protected void rubricInfoLoadeError() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layout(), null);
        return v;
    }

    public RubricFragment setRubricId(long rubricId) {
        // Stops a load still running for the old id before the id changes; only loader 0 is ever
        // started here.
        if(isAdded() && getLoaderManager().hasRunningLoaders()) {
            getLoaderManager().destroyLoader(RUBRIC_LOADER_ID);
        }

        this.rubricId = rubricId;

        currentRubric = null;

        init();

        return this;
    }

    private void init() {
        // An id of 0 or below means no rubric, and the running-loader check keeps an in-progress
        // load from being restarted.
        if(isAdded() && rubricId > 0 && !getLoaderManager().hasRunningLoaders()) {
            getLoaderManager().restartLoader(RUBRIC_LOADER_ID, null, this);
        }
    }

    public RubricFragment setListener(TelecastsListFragment.TelecastsListFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader loader = null;
        switch(id) {
            case RUBRIC_LOADER_ID:
                Uri rubricUri = TvContentProviderContract.rubricatorUri(rubricId);
                loader = new CursorLoader(getActivity(), rubricUri, null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case RUBRIC_LOADER_ID:
                // An empty cursor means the rubric was not found, so subclasses get the error
                // hook.
                if(cursor.getCount() > 0) {

                    cursor.moveToFirst();

                    currentRubric = Rubric.fromJson(cursor.getString(cursor.getColumnIndex("data")));

                    Handler processHandler;
                    processHandler = new Handler();
                    // The hook is posted, not called directly, because subclasses commit fragment
                    // transactions in it, which the support library does not allow inside
                    // onLoadFinished; front of queue makes it run before other pending messages.
                    processHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            rubricInfoLoaded(currentRubric);
                        }
                    });

                } else {
                    rubricInfoLoadeError();
                }
                break;

        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
    }
}
