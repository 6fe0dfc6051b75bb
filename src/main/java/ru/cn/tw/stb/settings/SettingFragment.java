/*
 * Builds the settings screen as one list from an in-memory cursor, which buildAdapter rebuilds
 * whenever a loader finishes, a preference dialog saves a choice or the PIN check reports back.
 * Two loaders feed it: loader 0 supplies the user playlists kept in playlistCursor, and loader 1
 * sets needParentalControl from whether the "porno" channel query returns any rows. Each row
 * carries an item_type that the adapter uses to pick a layout, and a Type name that
 * onListItemClick turns back into an action. PIN actions go out through the
 * SettingFragmentListener, while playlist and playback options open dialogs that write Preferences
 * and then rebuild the list.
 */
package ru.cn.tw.stb.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ListView;

import ru.cn.api.experiments.ExperimentsManager;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.player.exoplayer.ExoPlayerUtils;
import ru.cn.tw.playlists.PlaylistActionDialog;
import ru.cn.tw.playlists.UserPlaylistAddEditDialog;
import ru.cn.tw.settings.PreferenceItem;
import ru.cn.tw.settings.PreferenceListDialog;
import ru.cn.tw.settings.Preferences;
import ru.cn.tw.settings.UdpProxyDialog;
import ru.cn.tw.stb.parental.PinCode;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;

public class SettingFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set only by loader 1; while false, buildAdapter leaves out the whole parental-control group.
     */
    private boolean needParentalControl = false;
    /**
     * Cursor delivered by loader 0, null until the first load finishes; its row positions become
     * the _id of playlist rows so a click can move back to the chosen playlist.
     */
    private Cursor playlistCursor;
    private SettingsAdapter adapter;
    private SettingFragmentListener listener;
    /**
     * Filled asynchronously by checkPinForExists; decides the renewPin title and whether a
     * changePin row appears.
     */
    private boolean pinExists = false;
    /**
     * Each item pairs a preference key with a title and an options array; they are created in
     * onViewCreated and read by buildAdapter and the click dialogs.
     */
    private PreferenceItem advancedPlaybackItem;
    private PreferenceItem cachingItem;
    private PreferenceItem qualityItem;
    private PreferenceItem scalingItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root parameters are not resolved against the
        // container.
        return inflater.inflate(2131492992, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before the buildAdapter call below, which reads these items' keys and option
        // arrays and would hit null fields otherwise.
        advancedPlaybackItem = new PreferenceItem("advanced_playback", 2131624223, 2130903043);
        cachingItem = new PreferenceItem("caching_level", 2131624224, 2130903042);
        qualityItem = new PreferenceItem("quality_level", 2131624225, 2130903044);
        scalingItem = new PreferenceItem("scaling_level", 2131624226, 2130903045);

        // Starts with no cursor, and the first buildAdapter call supplies one; the layout ids
        // follow the constructor's order of enabled item, disabled item, group header.
        adapter = new SettingsAdapter(getActivity(), null, 2131492994, 2131492993,
                2131492979);
        getListView().setAdapter(adapter);
        // Builds the list at once with no playlists and no parental group; the loaders and the PIN
        // check rebuild it as their results arrive.
        buildAdapter();

        // Loader 0 reads playlists and loader 1 checks for "porno" channels; both report to
        // onLoadFinished on this fragment.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);

        checkPinForExists();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Unchecks the tapped row so it is not left marked as a selection.
        getListView().setItemChecked(position, false);

        try {
            // Only rows with item_type 1 are enabled, so headers and grayed-out player rows are
            // not dispatched here and the clicked row has a Type name.
            switch (getItemType(position)) {
                case disablePin:
                    if (listener != null) {
                        listener.disablePinClicked();
                    }
                    break;
                case changePin:
                    if (listener != null) {
                        listener.changePinClicked();
                    }
                    break;
                case renewPin:
                    if (listener != null) {
                        listener.renewPinClicked();
                    }
                    break;
                case disablePorno:
                    if (listener != null) {
                        listener.disablePornoCat();
                    }
                    break;
                case addPlaylist:
                    UserPlaylistAddEditDialog dialog = UserPlaylistAddEditDialog.newInstance();
                    dialog.show(getChildFragmentManager(), null);
                    break;
                case playlist:
                    // The row's _id holds the playlist's position in playlistCursor, set in
                    // buildAdapter; the playlist's own _id is read from the playlist cursor below.
                    int playlistIndex = getPlaylistIndex(position);
                    playlistCursor.moveToPosition(playlistIndex);

                    String title = playlistCursor.getString(playlistCursor.getColumnIndex("title"));
                    String location = playlistCursor.getString(playlistCursor.getColumnIndex("location"));
                    int playlistId = playlistCursor.getInt(playlistCursor.getColumnIndex("_id"));

                    PlaylistActionDialog playlistDialog = PlaylistActionDialog.newInstance(playlistId, title, location);
                    playlistDialog.show(getChildFragmentManager(), null);
                    break;
                case scalingLevel:
                    PreferenceListDialog scalingDialog = PreferenceListDialog.newInstance(
                            this.getString(2131624226), scalingItem.key, scalingItem.optionsArrayId
                    );

                    scalingDialog.setListener(new PreferenceListDialog.PreferenceListListener() {
                        @Override
                        public void onListItemSelected(int which, String key) {
                            // which is the chosen index in the options array; buildAdapter later
                            // uses it to index the same array for the row title.
                            Preferences.setInt(getActivity(), key, which);
                            buildAdapter();
                        }
                    });
                    // Preference dialogs go to the parent fragment manager, while the playlist
                    // dialogs above use the child manager.
                    scalingDialog.show(getFragmentManager(), "dialog");
                    break;
                case udpProxy:
                    new UdpProxyDialog().show(getFragmentManager(), "dialog");
                    break;
                case advancedPlayback:
                    PreferenceListDialog advancedPlaybackDialog = PreferenceListDialog.newInstance(
                            this.getString(2131624223), advancedPlaybackItem.key,
                            advancedPlaybackItem.optionsArrayId
                    );
                    advancedPlaybackDialog.setListener(new PreferenceListDialog.PreferenceListListener() {
                        @Override
                        public void onListItemSelected(int which, String key) {
                            // Option index 1 turns advanced playback on and any other index turns
                            // it off, matching buildAdapter reading items[1] for on and items[0]
                            // for off.
                            boolean advancedPlayback = which == 1;
                            Preferences.setBoolean(getActivity(), advancedPlaybackItem.key, advancedPlayback);
                            buildAdapter();
                            // The channels URI is updated with no values after the preference is
                            // saved, the same step the multicast toggle takes.
                            Uri uri = TvContentProviderContract.channels();
                            getActivity().getContentResolver().update(uri, null, null, null);
                        }
                    });
                    advancedPlaybackDialog.show(getFragmentManager(), "dialog");
                    break;
                case cachingLevel:
                    PreferenceListDialog cachingDialog = PreferenceListDialog.newInstance(
                            this.getString(2131624224), cachingItem.key, cachingItem.optionsArrayId
                    );
                    cachingDialog.setListener(new PreferenceListDialog.PreferenceListListener() {
                        @Override
                        public void onListItemSelected(int which, String key) {
                            Preferences.setInt(getActivity(), key, which);
                            buildAdapter();
                        }
                    });
                    cachingDialog.show(getFragmentManager(), "dialog");
                    break;
                case qualityLevel:
                    PreferenceListDialog qualityDialog = PreferenceListDialog.newInstance(
                            this.getString(2131624225), qualityItem.key, qualityItem.optionsArrayId
                    );
                    qualityDialog.setListener(new PreferenceListDialog.PreferenceListListener() {
                        @Override
                        public void onListItemSelected(int which, String key) {
                            Preferences.setInt(getActivity(), key, which);
                            buildAdapter();
                        }
                    });
                    qualityDialog.show(getFragmentManager(), "dialog");
                    break;
                case multicast:
                    boolean multicastEnabled = Preferences.getBoolean(getContext(), "multicast_streams");
                    // The message is chosen from the current stored setting, one for enabled and
                    // one for disabled.
                    int message = multicastEnabled ? 2131624244 :
                            2131624243;

                    new AlertDialog.Builder(getActivity())
                            .setMessage(message)
                            .setPositiveButton(2131624000, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the preference again at confirm time and inverts that
                                    // value, so the toggle acts on the stored state rather than
                                    // the value captured when the dialog opened.
                                    boolean multicastEnabled = Preferences.getBoolean(getActivity(), "multicast_streams");
                                    Preferences.setBoolean(getActivity(), "multicast_streams", !multicastEnabled);
                                    buildAdapter();

                                    Uri uri = TvContentProviderContract.channels();
                                    getActivity().getContentResolver().update(uri, null, null, null);
                                }
                            })
                            .setNegativeButton(2131624002, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(true)
                            .show();
                    break;
            }
        } catch (ClassCastException e) {
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than 0 or 1 returns null.
        CursorLoader loader = null;
        Uri uri;

        switch (id) {
            case 0:
                uri = TvContentProviderContract.playlistUri();
                // Only playlists with contractor_id 0 are listed.
                loader = new CursorLoader(getActivity(), uri, null, "contractor_id=0", null,
                        null);
                break;
            case 1:
                uri = TvContentProviderContract.channels();
                // Passes "porno" as the whole selection clause; loader 1 only needs to know
                // whether any row comes back.
                loader = new CursorLoader(getActivity(), uri, null, "porno", null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                // Kept for buildAdapter and for playlist clicks; the loader owns this cursor.
                playlistCursor = data;
                break;
            case 1:
                // A null cursor counts as no such channels, which hides the parental-control
                // group.
                needParentalControl = data != null && data.getCount() > 0;
                break;
        }

        buildAdapter();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Rebuilds with the fields as they stand; playlistCursor is not cleared here.
        buildAdapter();
    }

    /**
     * Redraws the list and re-runs the PIN check, so pinExists catches up with any change made
     * outside this fragment.
     */
    public void reloadData() {
        buildAdapter();
        checkPinForExists();
    }

    private void buildAdapter() {
        // item_type is 0 for a header, 1 for an enabled row and 2 for a disabled row, as the
        // adapter reads it; type is a Type name, or null for headers.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id",
                "item_type", "type", "title"});

        if (this.needParentalControl) {
            // Header row: item_type 0 and no Type, so it cannot be clicked; its title is
            // upper-cased.
            cursor.addRow(new Object[]{0, 0, null, getString(2131624176).toUpperCase()});

            // Titles follow the stored flags, so the result of each parental action shows after
            // the next rebuild.
            int title = Preferences.getBoolean(getContext(), "porno_disabled") ?
                    2131624230 :
                    2131624232;
            cursor.addRow(new Object[]{0, 1, Type.disablePorno, getString(title)});

            title = Preferences.getBoolean(getContext(), "pin_disabled") ?
                    2131624231 :
                    2131624233;
            cursor.addRow(new Object[]{0, 1, Type.disablePin, getString(title)});
            // With a PIN present, renewPin gets a different title and a changePin row is added
            // after it.
            title = this.pinExists ? 2131624197 : 2131624191;
            cursor.addRow(new Object[]{0, 1, Type.renewPin, getString(title)});
            if (this.pinExists) {
                cursor.addRow(new Object[]{0, 1, Type.changePin,
                        getString(2131624186)});
            }
        }

        if (Config.restrictions().allows("playlists")) {
            cursor.addRow(new Object[]{0, 0, null, getString(2131624302).toUpperCase()});
            cursor.addRow(new Object[]{0, 1, Type.addPlaylist, getString(2131624288)});

            // Walks from the first row until after the last; on an empty cursor isAfterLast is
            // already true, so no playlist rows are added.
            if (playlistCursor != null) {
                playlistCursor.moveToFirst();
                while (!playlistCursor.isAfterLast()) {
                    String title = playlistCursor.getString(
                            playlistCursor.getColumnIndex("title"));
                    // Numbers rows from 1: the playlist at position 0 with title "News" shows as
                    // "1. News".
                    title = String.format("%d. %s", playlistCursor.getPosition() + 1, title);

                    // The cursor position is stored as _id so getPlaylistIndex can map a click
                    // back to this playlist.
                    cursor.addRow(new Object[]{playlistCursor.getPosition(), 1,
                            Type.playlist, title});

                    playlistCursor.moveToNext();
                }
            }
        }

        cursor.addRow(new Object[]{0, 0, null, getString(2131624141).toUpperCase()});
        cursor.addRow(new Object[]{0, 1, Type.udpProxy, getString(2131624271)});
        // The stored int is used directly as an index into the options array, so it must lie
        // within that array.
        String[] scalingLevels = getResources().getStringArray(scalingItem.optionsArrayId);
        int i = Preferences.getInt(getActivity(), scalingItem.key);
        String title = this.getString(2131624226) + " - " + scalingLevels[i].toLowerCase();
        cursor.addRow(new Object[]{0, 1, Type.scalingLevel, title});

        // The playback group appears only when ExoPlayerUtils reports availability; isUsable then
        // decides whether its dependent rows are enabled.
        if (ExoPlayerUtils.isAvailable(getActivity())) {
            boolean advancedPlayback = ExoPlayerUtils.isUsable(getActivity());
            title = this.getString(2131624223);
            String[] items = getResources().getStringArray(advancedPlaybackItem.optionsArrayId);
            title += " - " + items[advancedPlayback ? 1 : 0].toLowerCase();
            cursor.addRow(new Object[]{0, 1, Type.advancedPlayback, title});

            // Player options are shown grayed out while advanced playback is off
            int itemType = advancedPlayback ? 1 : 2;

            title = this.getString(2131624224);
            // While disabled, the row shows only the bare title without the current value.
            if(advancedPlayback) {
                items = this.getResources().getStringArray(cachingItem.optionsArrayId);
                i = Preferences.getInt(getActivity(), cachingItem.key);
                title += " - " + items[i].toLowerCase();
            }
            cursor.addRow(new Object[]{0, itemType, Type.cachingLevel, title});

            title = this.getString(2131624225);
            if(advancedPlayback) {
                items = this.getResources().getStringArray(qualityItem.optionsArrayId);
                i = Preferences.getInt(getActivity(), qualityItem.key);
                title += " - " + items[i].toLowerCase();
            }
            cursor.addRow(new Object[]{0, itemType, Type.qualityLevel, title});

            // The multicast row is added only when the device is not eligible for the
            // multicast_block experiment and Utils.maybeCanPlayMulticast returns true.
            if(!ExperimentsManager.eligibleForExperiment("multicast_block") &&
                    Utils.maybeCanPlayMulticast()) {
                title = this.getString(2131624229);
                if(advancedPlayback) {
                    boolean multicastEnabled = Preferences.getBoolean(getContext(), "multicast_streams");
                    title += " - " + (!multicastEnabled ? getString(2131624228) :
                            getString(2131624227));
                }
                cursor.addRow(new Object[]{0, itemType, Type.multicast, title});
            }
        }

        // changeCursor swaps in the new cursor and closes the previous one, so each rebuild
        // replaces the whole list.
        adapter.changeCursor(cursor);
    }

    private void checkPinForExists() {
        // The callback can arrive after the fragment is detached, which handleUserPinCodeCheck
        // guards against.
        PinCode.getPinCode(this.getActivity(), new PinCode.PinCodeCheckCallbacks() {
            @Override
            public void userPinCodeExist() {
                handleUserPinCodeCheck(true);
            }

            @Override
            public void userPinCodeNotExists() {
                handleUserPinCodeCheck(false);
            }
        });
    }

    private void handleUserPinCodeCheck(boolean exist) {
        //Fragment may not be attached to activity
        if (!this.isAdded()) {
            return;
        }

        // State and list are updated only while attached, since buildAdapter calls getString and
        // getResources, which need an attached fragment.
        this.pinExists = exist;
        this.buildAdapter();
    }

    private Type getItemType(int position) {
        Cursor cursor = (Cursor) this.adapter.getItem(position);
        // Reads the row's Type name back from the "type" column; header rows hold null there.
        return Type.valueOf(cursor.getString(cursor.getColumnIndex("type")));
    }

    private int getPlaylistIndex(int position) {
        Cursor cursor = (Cursor) this.adapter.getItem(position);
        // For playlist rows, _id holds the playlist's position in playlistCursor, not a database
        // id.
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    public void setSettingFragmentListener(SettingFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Constants are stored by name in the "type" column and restored with valueOf, so a row's
     * action depends on these exact names.
     */
    enum Type {
        disablePin,
        changePin,
        renewPin,
        disablePorno,
        addPlaylist,
        playlist,
        advancedPlayback,
        cachingLevel,
        qualityLevel,
        scalingLevel,
        multicast,
        udpProxy
    }

    /**
     * Implemented by the host to handle the parental-control actions that this fragment does not
     * perform itself.
     */
    public interface SettingFragmentListener {
        void disablePinClicked();

        void changePinClicked();

        void renewPinClicked();

        void disablePornoCat();
    }
}
