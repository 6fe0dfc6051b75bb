/*
 * Shows a dialog fragment listing the strings of an array resource and reports which row was
 * tapped. newInstance packs title, key and array id into the fragment arguments. onCreateView
 * reads them back to build a ListView. onItemClick dismisses the dialog and passes the row
 * position and the key to the listener given to setListener.
 */
package ru.cn.tw.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class PreferenceListDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public static interface PreferenceListListener {
        void onListItemSelected(int index, String key);
    }

    private PreferenceListListener listener;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why all
     * inputs travel in the arguments Bundle.
     */
    public PreferenceListDialog() {
    }

    /**
     * options is an array resource id, not a count; the values are read from the Bundle again
     * whenever the view is built, so they survive the fragment being recreated.
     */
    public static PreferenceListDialog newInstance(String title, String key, int options) {
        PreferenceListDialog frag = new PreferenceListDialog();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("key", key);
        args.putInt("options", options);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getArguments().getString("title");

        getDialog().setTitle(title);

        ListView listView = new ListView(getActivity());
        int optionsId = getArguments().getInt("options");
        // The row positions reported to the listener are indexes into this string array.
        String[] values = getActivity().getResources().getStringArray(optionsId);

        listView.setAdapter(new ArrayAdapter(this.getActivity(), android.R.layout.simple_list_item_1, values));
        listView.setOnItemClickListener(this);

        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the listener is told, and with no listener set a tap only
        // closes it; the listener itself is held in a field, not in the arguments, so it must be
        // set again on a recreated fragment.
        getDialog().dismiss();

        if (listener != null) {
            listener.onListItemSelected(position, getArguments().getString("key"));
        }
    }

    public void setListener(PreferenceListListener listener) {
        this.listener = listener;
    }
}
