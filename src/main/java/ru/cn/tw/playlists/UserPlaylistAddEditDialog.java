/*
 * Lets the user add a playlist by title and location, or rename an existing one whose location is
 * locked. onCreateDialog picks the mode from the arguments, and onStart, once the dialog's buttons
 * exist, routes the positive button and the keyboard Done action to savePlaylist. savePlaylist
 * rejects blank fields; otherwise CheckPlaylistTask checks the location is an absolute
 * hierarchical URI, loads channels from it, then inserts or updates the provider row. The task
 * returns null or an error code, and onPostExecute either maps the code to a message or dismisses
 * the dialog.
 */
package ru.cn.tw.playlists;

import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.R;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.cn.api.BaseAPI;
import ru.cn.api.iptv.ChannelsM3UParser;
import ru.cn.api.iptv.IptvLoader;
import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.dialog.ErrorDialog;
import ru.cn.utils.http.NetworkException;

public class UserPlaylistAddEditDialog extends DialogFragment {

    /**
     * Mode is set in onCreateDialog and read in onStart, in the background task and in
     * onPostExecute.
     */
    private enum DialogTypes {
        newPlaylist,
        editplaylist
    }

    private EditText titleEditText;
    private EditText locationEditText;
    /**
     * Progress view, shown by the task's onPreExecute and hidden again in onPostExecute.
     */
    private View progress;
    /**
     * Captured in onStart; the task disables it while it runs, so a second save cannot start
     * before the first finishes.
     */
    private Button positiveButton;
    private DialogTypes currentDialogType;

    /**
     * Called from the background task. contractor_id 0 is the value UserPlaylistsFragment's loader
     * filters on, so the inserted row shows up in that list. Returns true only when the resolver
     * gives back a row Uri.
     */
    private boolean addNewPlaylist(String title, String location) {
        ContentValues values = new ContentValues();
        values.put(TvContentProviderContract.PlaylistColumn.title.toString(), title);
        values.put(TvContentProviderContract.PlaylistColumn.location.toString(), location);
        values.put(TvContentProviderContract.PlaylistColumn.contractor_id.toString(), 0);
        values.put(TvContentProviderContract.PlaylistColumn.priority.toString(), 0);

        Uri uri = TvContentProviderContract.playlistUri();
        Uri newUri = getActivity().getContentResolver().insert(uri, values);

        return (newUri != null) ? true : false;
    }

    /**
     * Only the title column is written, for rows matched by location. A count of 0 returns false,
     * which the task reports as "playlist".
     */
    private boolean editPlaylist(String location, String title) {
        ContentValues values = new ContentValues();
        values.put(TvContentProviderContract.PlaylistColumn.title.toString(), title);

        Uri uri = TvContentProviderContract.playlistUri();
        int updated = getActivity().getContentResolver().update(uri, values, "location", new String[]{location});

        return (updated > 0) ? true : false;
    }

    /**
     * An empty bundle makes getString("location") return null, so onCreateDialog opens in
     * new-playlist mode.
     */
    public static UserPlaylistAddEditDialog newInstance() {
        UserPlaylistAddEditDialog f = new UserPlaylistAddEditDialog();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    /**
     * A non-empty location in these arguments puts the dialog in edit mode with the location field
     * disabled.
     */
    public static UserPlaylistAddEditDialog newInstance(long playlistId, String playlistName, String playlistLocation) {
        UserPlaylistAddEditDialog f = new UserPlaylistAddEditDialog();

        Bundle args = new Bundle();
        args.putLong("playlistId", playlistId);
        args.putString("title", playlistName);
        args.putString("location", playlistLocation);
        f.setArguments(args);

        return f;
    }

    /**
     * Both fields are trimmed first, so a title of "   " counts as empty. It is cleared and
     * focused, and the error dialog is shown instead of starting the task. When both fields are
     * blank, only the title is focused, because it is checked first.
     */
    private void savePlaylist() {
        final String title = titleEditText.getText().toString().trim();
        final String location = locationEditText.getText().toString().trim();

        if (title.isEmpty() || location.isEmpty()) {
            if (title.isEmpty()) {
                titleEditText.setText("");
                titleEditText.requestFocus();
            } else {
                locationEditText.setText("");
                locationEditText.requestFocus();
            }

            ErrorDialog.create(getActivity(), getResources().getText(2131624089)).show();

        } else {
            new CheckPlaylistTask(title, location).execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(2131493041, null);

        titleEditText = (EditText) view.findViewById(R.id.title);
        locationEditText = (EditText) view.findViewById(2131296514);
        // Runs before any setText below, so it places the cursor at the end of the inflated text
        // only.
        locationEditText.setSelection(locationEditText.getText().length());

        progress = view.findViewById(2131296608);

        String title = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            String playlistLocation = arguments.getString("location");
            // Edit mode needs a non-empty location. The location is shown but locked, so only the
            // title can change, matching editPlaylist, which updates the title by location.
            if (playlistLocation != null && playlistLocation.length() > 0) {
                currentDialogType = DialogTypes.editplaylist;

                title = getString(2131624293);

                locationEditText.setEnabled(false);

                String playlistTitle = arguments.getString("title");

                locationEditText.setText(playlistLocation);
                titleEditText.setText(playlistTitle);

            }
        }

        // No arguments or no location key selects new-playlist mode with both fields editable.
        if (arguments == null || arguments.getString("location") == null) {
            currentDialogType = DialogTypes.newPlaylist;

            title = getString(2131624291);
        }


        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(2131624217, null)
                .setNegativeButton(2131624002, null).create();
        // Opens the soft keyboard along with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getButton returns the buttons only after the dialog exists, which is why they are wired
        // here rather than in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePlaylist();
                }
            });

            // Done on the location field saves; returning true consumes the action, and any other
            // action id is left to the default handling.
            locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        savePlaylist();
                        handled = true;
                    }
                    return handled;
                }
            });

            // In edit mode the location field is disabled, so the title field gets the Done action
            // instead.
            if (currentDialogType == DialogTypes.editplaylist) {
                titleEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            savePlaylist();
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        }
    }


    /**
     * Executed with no parameters; the title and location come through the constructor. A null
     * result means success, anything else is an error code.
     */
    class CheckPlaylistTask extends AsyncTask<String, Void, String> {
        private String title;
        private String location;

        public CheckPlaylistTask(String title, String location) {
            this.title = title;
            this.location = location;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;

            // If the fragment is detached, nothing is checked or written and null is returned;
            // onPostExecute also skips its work without an activity.
            if (getActivity() != null) {
                try {
                    // проверяем валидность URL
                    boolean isValid = false;
                    Uri uri = Uri.parse(location);
                    if (uri != null) {
                        if (uri.isAbsolute() && uri.isHierarchical()) {
                            isValid = true;
                        }
                    }

                    if (isValid) {
                        // пытаемся получить список каналов
                        IptvLoader.getUserChannels(getActivity(), location);

                        if (currentDialogType == DialogTypes.newPlaylist) {
                            if (!addNewPlaylist(title, location)) {
                                result = "playlist";
                            }
                        } else {
                            if (!editPlaylist(location, title)) {
                                result = "playlist";
                            }
                        }
                    } else {
                        result = "format";
                    }
                } catch (NetworkException e) {
                    e.printStackTrace();
                    result = "net";

                } catch (ChannelsM3UParser.M3UParserException e) {
                    e.printStackTrace();
                    result = "line:" + e.line;

                } catch (BaseAPI.ParseException e) {
                    e.printStackTrace();
                    result = "parse";

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure is reported with the same "net" code as a network error.
                    result = "net";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String errorCode) {
            if (getActivity() != null) {
                // Undoes what onPreExecute disabled, except that the location stays locked in edit
                // mode.
                positiveButton.setEnabled(true);
                locationEditText.setEnabled(currentDialogType != DialogTypes.editplaylist);
                locationEditText.requestFocus();
                titleEditText.setEnabled(true);
                progress.setVisibility(View.GONE);

                String errorMessage = null;
                if (errorCode != null) {
                    if (errorCode.equals("net")) {
                        errorMessage = getString(2131624299);
                    } else if (errorCode.equals("parse")) {
                        errorMessage = getString(2131624297);
                    } else if (errorCode.equals("playlist")) {
                        errorMessage = getString(2131624300);
                    } else if (errorCode.startsWith("line")) {
                        // substring(5) skips the "line:" prefix; the number shown is one more than
                        // the stored value, so "line:4" shows 5.
                        int line = Integer.parseInt(errorCode.substring(5));
                        errorMessage = String.format(getString(2131624298), line + 1);
                    } else if (errorCode.equals("format")) {
                        errorMessage = getString(2131624301);
                    } else {
                        // Any other non-null code gets a generic message.
                        errorMessage = getString(2131624295);
                    }
                }

                // On error the dialog stays open so the input can be corrected; a null code closes
                // it.
                if (errorMessage != null) {
                    ErrorDialog.create(getActivity(), errorMessage).show();
                } else {
                    dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Inputs and the save button are locked and the progress view is shown for the
            // duration of the check.
            if (getActivity() != null) {
                progress.setVisibility(View.VISIBLE);
                titleEditText.setEnabled(false);
                locationEditText.setEnabled(false);
                positiveButton.setEnabled(false);
            }
        }
    }
}
