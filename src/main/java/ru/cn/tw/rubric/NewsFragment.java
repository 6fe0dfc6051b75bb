/*
 * Shows the subrubrics of one rubric as a tappable list. newInstance puts the rubric id in the
 * arguments, and onViewCreated reads it back, attaches the adapter and starts loader 1 on the
 * rubricator URI. onLoadFinished parses the first row's JSON "data" column into a Rubric and turns
 * its subitems into a MatrixCursor for the adapter. A button restarts the same loader to reload,
 * and tapping a row reads its id, ui hint and title and passes them to the listener set through
 * setListener.
 */
package ru.cn.tw.rubric;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.stories.StoriesRubricAdapter;

public class NewsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * May be null; row taps are then ignored apart from unchecking the row.
     */
    private NewsFragmentListener listener;

    private long rubricId;

    private StoriesRubricAdapter adapter;

    /**
     * Adapter items are cursors already moved to the requested row, hence the cast.
     */
    private Cursor getItem(int position) {
        return (Cursor) adapter.getItem(position);
    }

    public static NewsFragment newInstance(long rubricId) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        // The "rubric" key must match the getLong in onViewCreated.
        args.putLong("rubric", rubricId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(2131493020, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be read before the loader starts, because onCreateLoader builds its URI from this
        // field.
        rubricId = getArguments().getLong("rubric");

        // Starts with no cursor; onLoadFinished supplies the rows.
        adapter = new StoriesRubricAdapter(getActivity(), null, 2131493021);
        setListAdapter(adapter);

        // restartLoader discards any earlier result, so each new view queries again instead of
        // reusing cached data.
        getLoaderManager().restartLoader(1, null, this);

        ((Button) view.findViewById(2131296616)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses loader id 1, so a reload replaces the previous query rather than running
                // beside it.
                getLoaderManager().restartLoader(1, null, NewsFragment.this);
            }
        });


        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                // Clears the check at once so a tap leaves no row selected.
                getListView().setItemChecked(position, false);
                MatrixCursor cursor = (MatrixCursor)NewsFragment.this.adapter.getCursor();

                if(null != listener) {
                    Cursor item = getItem(position);
                    long rubricId = TvContentProviderContract.Helper.getRubricId(item);
                    Rubric.UiHintType rubricUiHint = TvContentProviderContract.Helper.getRubricUiHint(item);
                    String rubricTitle = TvContentProviderContract.Helper.getRubricTitle(item);
                    String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));

                    listener.rubricClicked(rubricId, rubricUiHint, rubricTitle);
                }
            }
        });
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // Only id 1 is handled; any other id gets a null loader.
        switch(id) {
            case 1:
                Uri catalogueUri = TvContentProviderContract.rubricatorUri(rubricId);
                loader = new CursorLoader(getActivity(), catalogueUri, null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        MatrixCursor cursor = null;
        switch (loader.getId()) {
            case 1:
                // An empty result, or a rubric without subitems, leaves cursor null, so the
                // adapter is cleared rather than keeping old rows.
                if(data.getCount() > 0) {
                    data.moveToFirst();

                    // Only the first row is read; its "data" column holds the whole rubric as
                    // JSON.
                    Rubric rubric = Rubric.fromJson(data.getString(data.getColumnIndex("data")));

                    if(null != rubric.subitems) {
                        cursor = new MatrixCursor(new String[]{"_id", "title", "description", "image_resource", "image_url", "ui_hint"});

                        for(Rubric subitem : rubric.subitems) {
                            // One row per subitem, with image_resource 0 and image_url null;
                            // ui_hint comes from the parent rubric, so every row carries the same
                            // hint. For example, a rubric with 3 subitems yields 3 rows sharing
                            // the parent's hint.
                            cursor.addRow(new Object[]{
                                    subitem.id,
                                    subitem.title,
                                    subitem.description,
                                    0,
                                    null,
                                    rubric.uiHint.getValue()
                            });
                        }
                    }
                }
                // Runs even when cursor is null, so stale rows disappear after an empty reload.
                adapter.changeCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void setListener(NewsFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the id, ui hint and title of the tapped row.
     */
    public static interface NewsFragmentListener {
        void rubricClicked(long id, Rubric.UiHintType uiHint, String title);
    }
}
