/*
 * Shows an alert dialog with two actions for one user playlist, whose id, name and location travel
 * in the fragment arguments. The positive button opens UserPlaylistAddEditDialog pre-filled with
 * the same three values, and a non-empty location there selects its edit mode. The negative button
 * deletes the provider rows for the stored location on a background task, then dismisses the
 * dialog.
 */
package ru.cn.tw.playlists;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.cn.api.provider.TvContentProviderContract;

public class PlaylistActionDialog extends DialogFragment {
    /**
     * The delete runs off the main thread. The button's click has already closed the dialog, so the
     * resolver is taken while the fragment is still attached.
     */
    private void deletePlaylist(final String location, final DialogInterface dialog) {
        final ContentResolver resolver = getActivity().getContentResolver();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Uri uri = TvContentProviderContract.playlistUri();
                // Rows are selected by location, not by the playlist id kept in the arguments; the
                // deleted-row count the resolver returns is ignored.
                resolver.delete(uri, "location", new String[]{location});
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread once the delete has returned, using the DialogInterface
                // handed over from the click.
                dialog.dismiss();
            }
        };

        task.execute();
    }

    /**
     * The values go into the arguments bundle so they survive fragment recreation; onCreateDialog
     * reads them back under the same keys "playlistId", "title" and "location".
     */
    public static PlaylistActionDialog newInstance(long playlistId, String playlistName, String playlistLocation) {
        PlaylistActionDialog f = new PlaylistActionDialog();

        Bundle args = new Bundle();
        args.putLong("playlistId", playlistId);
        args.putString("title", playlistName);
        args.putString("location", playlistLocation);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Held as a final local so both anonymous button listeners can read it after
        // onCreateDialog returns.
        final Bundle arguments = getArguments();

        return new AlertDialog.Builder(getActivity())
                .setMessage(2131624287)
                .setTitle(2131624292)
                .setPositiveButton(2131623969, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The three values are forwarded unchanged; the new dialog is shown
                        // through this fragment's own fragment manager with no tag.
                        UserPlaylistAddEditDialog.newInstance(
                                arguments.getLong("playlistId"),
                                arguments.getString("title"),
                                arguments.getString("location")).show(PlaylistActionDialog.this.getFragmentManager(), null);
                    }
                })
                .setNegativeButton(2131623968, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        String location = arguments.getString("location");
                        deletePlaylist(location, dialog);
                    }
                }).create();
    }
}
