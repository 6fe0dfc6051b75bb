/*
 * Lists the user's playlists, the rows with contractor_id 0, through a CursorLoader on the content
 * provider. The options menu item opens the add dialog. Tapping a row opens a chooser backed by a
 * two-row MatrixCursor, whose positions 0 and 1 map to edit and delete. onViewCreated must run
 * before the loader callbacks, because those touch the views it looks up, and the loader is
 * started at its end. Dialogs opened from here go through the child fragment manager.
 */
package ru.cn.tw.playlists;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.guides.R;

public class UserPlaylistsFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private UserPlaylistsAdapter adapter;
    private View progressView;
    private View emptyTextView;
    private ListView list;
    private SimpleCursorAdapter channelActionsAdapter;

    /**
     * Carries the tapped row's values into the chooser; which is the chosen position in
     * channelActionsAdapter.
     */
    private class ChannelActionsItemClickListener implements DialogInterface.OnClickListener {
        private final long playlistId;
        private final String title;
        private final String location;

        public ChannelActionsItemClickListener(long playlistId, String title, String location) {
            this.playlistId = playlistId;
            this.title = title;
            this.location = location;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            switch (which) {
                case 0: // edit
                    // A non-empty location opens the add/edit dialog in edit mode.
                    DialogFragment addFragment = UserPlaylistAddEditDialog.newInstance(playlistId, title, location);
                    addFragment.show(getChildFragmentManager(), null);
                    break;

                case 1: // delete
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Uri uri = TvContentProviderContract.playlistUri();
                            // Deletes by location off the main thread and closes the chooser when
                            // done; the list refreshes through the adapter's content observer.
                            getActivity().getContentResolver().delete(uri, "location", new String[]{location});
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            dialog.dismiss();
                        }
                    };

                    task.execute();
                    break;
            }
        }
    }

    AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
            // getItem returns the cursor moved to the tapped position, and id is that row's _id.
            Cursor cursor = (Cursor) adapter.getItem(position);

            final long playlistId = id;
            final String title = cursor.getString(cursor.getColumnIndex("title"));
            final String location = cursor.getString(cursor.getColumnIndex("location"));

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(2131624292)
                    .setAdapter(channelActionsAdapter, new ChannelActionsItemClickListener(playlistId, title, location))
                    .setNegativeButton(2131624002, null)
                    .create();

            dialog.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts with no cursor; onLoadFinished supplies one.
        adapter = new UserPlaylistsAdapter(getActivity(), 2131493040, null);

        // The _id values 0 and 1 follow row order, which must match the cases in
        // ChannelActionsItemClickListener. The labels use the same string resources as
        // PlaylistActionDialog's positive and negative buttons.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title"});
        cursor.addRow(new Object[]{0, getString(2131623969)});
        cursor.addRow(new Object[]{1, getString(2131623968)});

        channelActionsAdapter = new SimpleCursorAdapter(
                getActivity(), android.R.layout.simple_list_item_1,
                cursor, new String[]{"title"},
                new int[]{android.R.id.text1},
                2);

        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The content set in onCreateView fills this plain dialog; the dialog itself supplies only
        // the title.
        Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(2131624302);
        return dialog;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = TvContentProviderContract.playlistUri();

        // Progress shows and the empty text hides while the query runs; this relies on
        // onViewCreated having set both views.
        progressView.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);

        // "contractor_id=0" matches the rows addNewPlaylist inserts.
        return new CursorLoader(getActivity(), uri, null, "contractor_id=0", null, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 2 is the one matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 2, Menu.NONE, 2131624302)
                .setIcon(2131231411)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493039, container, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        progressView.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);

        if (data != null) {
            // changeCursor closes the previous cursor; null data leaves the current one in place.
            adapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        progressView.setVisibility(View.GONE);
        // Drops the cursor the loader is about to close, so the adapter keeps no reference to it.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                // The no-argument instance opens in new-playlist mode.
                UserPlaylistAddEditDialog addFragment = UserPlaylistAddEditDialog.newInstance();
                addFragment.show(getChildFragmentManager(), null);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        emptyTextView = view.findViewById(R.id.text);
        progressView = view.findViewById(2131296608);

        View empty = view.findViewById(2131296420);
        list = (ListView) view.findViewById(android.R.id.list);
        // The ListView shows this view whenever the adapter has no rows.
        list.setEmptyView(empty);
        list.setOnItemClickListener(mListItemClickListener);
        list.setAdapter(adapter);

        // restartLoader rather than initLoader, so each new view starts a fresh query on loader id
        // 0.
        getLoaderManager().restartLoader(0, null, this);

        super.onViewCreated(view, savedInstanceState);
    }

}
