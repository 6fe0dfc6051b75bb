/*
 * Adapts an array of TrackInfo to list rows, showing each track's description and a mark on the
 * single row at selectedPosition. selectedPosition starts at 0, so the first row is marked until
 * setSelectedPosition is called. The setter does not redraw rows already on screen; the caller
 * must refresh the list to move the mark.
 */
package ru.cn.player.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.cn.player.TrackInfo;

public class TrackInfoSimpleAdapter extends ArrayAdapter<TrackInfo> {
    TrackInfo[] trackInfos;
    private int selectedPosition;

    public TrackInfoSimpleAdapter(Context context, int resource, TrackInfo[] objects) {
        super(context, resource, objects);
        trackInfos = objects;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrackInfo entry = getItem(position);
        if (convertView == null) {
            // Rows are reused through convertView, so the mark's visibility is set on every call;
            // otherwise a reused row would keep its old state.
            convertView = LayoutInflater.from(getContext()).inflate(2131492960, null);
        }

        ((TextView) convertView.findViewById(2131296717)).setText(entry.getDescription());

        ImageView selected = (ImageView) convertView.findViewById(2131296355);
        if (selectedPosition == position) {
            selected.setVisibility(View.VISIBLE);
        } else {
            selected.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
