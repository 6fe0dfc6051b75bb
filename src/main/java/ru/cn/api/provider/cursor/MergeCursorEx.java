/*
 * A MergeCursor that can carry an extras Bundle: getExtras returns Bundle.EMPTY rather than null
 * when none is set, and close empties and drops the bundle before closing the merged cursors.
 */
package ru.cn.api.provider.cursor;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;

public class MergeCursorEx extends MergeCursor {
    private Bundle extras;

    public MergeCursorEx(Cursor[] cursors) {
        super(cursors);
    }

    @Override
    public void close() {
        if(extras != null)
            extras.clear();

        extras = null;
        super.close();
    }

    @Override
    public Bundle getExtras() {
        return extras == null ? Bundle.EMPTY : extras;
    }

    @Override
    @SuppressLint("Override")
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
