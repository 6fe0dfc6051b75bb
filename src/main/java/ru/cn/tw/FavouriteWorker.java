/*
 * Background task that adds a channel to favourites or removes it through the content provider.
 * toggleFavourite flips the stored state and runs the task with the new value. An insert on the
 * favourite_channels/<id> URI adds the channel; a delete removes it.
 */
package ru.cn.tw;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public class FavouriteWorker extends AsyncTask<Boolean, Void, Void> {

    private final long channelId;
    private boolean isFavourite;
    private final Context context;

    public FavouriteWorker(long channelId, boolean isFavourite, Context context) {
        this.context = context;
        this.channelId = channelId;
        this.isFavourite = isFavourite;
    }

    public void toggleFavourite() {
        isFavourite = ! isFavourite;
        // An AsyncTask can execute only once, so each toggle needs a new worker.
        execute(isFavourite);
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // Example: a channel that was not a favourite arrives here as true and is inserted.
        boolean newFavouriteStatus = params[0];

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("ru.cn.api.tw");
        builder.appendPath("favourite_channels");
        builder.appendPath(String.valueOf(channelId));

        ContentResolver cr = context.getContentResolver();

        if (newFavouriteStatus) {
            cr.insert(builder.build(), null);
        } else {
            cr.delete(builder.build(), null, null);
        }

        return null;
    }
}
