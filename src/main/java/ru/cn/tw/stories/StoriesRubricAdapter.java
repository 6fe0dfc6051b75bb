/*
 * Binds rubric rows from a content-provider cursor to list items that show an image, a title and,
 * for STORIES rubrics, a description. newView inflates the layout given to the constructor and
 * stores its child views in a ViewHolder tag. bindView later reads that tag back and fills the
 * views from the cursor's current row. The image view may be missing from the layout, and it is
 * skipped when null.
 */
package ru.cn.tw.stories;

import android.content.Context;
import android.database.Cursor;
import android.support.design.R;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.provider.TvContentProviderContract;

public class StoriesRubricAdapter extends CursorAdapter {
    private final int itemLayout;

    /**
     * Caches the child-view lookups so that each recycled row runs findViewById only once, in
     * newView.
     */
    private static class ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView description;
    }

    public StoriesRubricAdapter(Context context, Cursor c, int itemLayout) {
        super(context, c, 0);

        this.itemLayout = itemLayout;
    }

    @Override
    public void bindView(View itemView, Context context, Cursor cursor) {
        // The tag was set in newView, so a row is bound only after this adapter has created it.
        ViewHolder holder = (ViewHolder) itemView.getTag();

        final String title = TvContentProviderContract.Helper.getRubricTitle(cursor);
        String description = null;
        final Rubric.UiHintType uiHint = TvContentProviderContract.Helper.getRubricUiHint(cursor);

        // A description is read only for rubrics hinted as STORIES. For any other rubric it stays
        // null and the description view is hidden.
        if(uiHint == Rubric.UiHintType.STORIES) {
            description = TvContentProviderContract.Helper.getRubricDescription(cursor);
        }

        // A local drawable id wins over a URL. With imageRes 5 and a URL, the resource is shown.
        // With imageRes 0 and a URL, Picasso loads the URL. With neither, the image is hidden.
        final int imageRes = cursor.getInt(cursor.getColumnIndex("image_resource"));
        final String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));

        if(holder.image != null) {
            if (imageRes > 0) {
                holder.image.setImageResource(imageRes);
                holder.image.setVisibility(View.VISIBLE);

            } else if (imageUrl != null) {
                // Made visible before the asynchronous load because a recycled row may have hidden
                // it, and fit() waits until the view has a size.
                holder.image.setVisibility(View.VISIBLE);
                Picasso.with(context).load(imageUrl).fit().into(holder.image);

            } else {
                holder.image.setVisibility(View.GONE);
            }
        }

        holder.title.setText(title);

        if(description != null) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(description);
        } else if (holder.description != null) {
            holder.description.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout params are not resolved against the list
        // during inflation.
        View view = inflater.inflate(itemLayout, null, false);

        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.description = (TextView) view.findViewById(2131296399);

        // bindView reads this tag back, so it must be set before the view is returned.
        view.setTag(holder);

        return view;
    }
}
