/*
 * Star image that shows and toggles a channel's favourite state. favourite() binds the channel and
 * its state and enables the view only for a nonzero id. A click disables the view and hands the
 * current state to a FavouriteWorker, which writes the opposite state in the background.
 */
package ru.cn.tw;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

public class FavouriteStar extends AppCompatImageView implements View.OnClickListener, Checkable {

    /**
     * Added to the drawable state when checked, so a state-list drawable can pick its checked
     * image.
     */
    private static final int[] CheckedStateSet = { android.R.attr.state_checked };
    private boolean isFavourite = false;
    private long channelId = 0;

    public FavouriteStar(Context context, AttributeSet  attrs) {
        super(context, attrs);

        this.setOnClickListener(this);
    }

    public void favourite(long channelId, boolean isFavourite) {
        this.channelId = channelId;

        setChecked(isFavourite);

        // Id 0 means no channel, so the star is left disabled.
        if (this.channelId != 0) {
            this.setEnabled(true);
            this.setContentDescription(isFavourite ? getResources().getString(R.string.un_add_favorite) : getResources().getString(R.string.add_favorites));
        } else {
            this.setEnabled(false);
        }

        // setChecked does not refresh drawables itself, so this call applies the new checked
        // state.
        this.refreshDrawableState();
    }

    @Override
    public void onClick(View v) {
        // The view stays disabled until favourite() is called again, which blocks repeated toggles
        // in the meantime.
        setEnabled(false);
        new FavouriteWorker(channelId, isFavourite, getContext()).toggleFavourite();
    }

    @Override
    public boolean isChecked() {
        return isFavourite;
    }

    @Override
    public void setChecked(boolean checked) {
        isFavourite = checked;
    }

    @Override
    public void toggle() {
        setChecked(!isFavourite);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CheckedStateSet);
        }

        return drawableState;
    }
}
