/*
 * Shows one guide page: a title, a description and an image, each given as a resource id.
 * newInstance stores the ids in the fragment's arguments, and onViewCreated reads them back by the
 * same keys and applies them to the inflated views.
 */
package ru.cn.guides;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class GuidesFragmentItem extends Fragment {

    public static GuidesFragmentItem newInstance(int title, int description, int image) {

        GuidesFragmentItem fragment = new GuidesFragmentItem();

        // Arguments are restored by the fragment framework when the fragment is recreated, so the
        // page can rebuild itself after a state restore.
        Bundle args = new Bundle();
        args.putInt("titleId", title);
        args.putInt("descriptionId", description);
        args.putInt("imageId", image);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guides_fragment_item, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.description);
        ImageView image = (ImageView) view.findViewById(R.id.image);

        // These keys must match the ones written in newInstance.
        Bundle args = getArguments();
        int titleId = args.getInt("titleId");
        int descriptionId = args.getInt("descriptionId");
        int imageId = args.getInt("imageId");

        title.setText(titleId);
        description.setText(descriptionId);
        image.setImageResource(imageId);
    }
}
