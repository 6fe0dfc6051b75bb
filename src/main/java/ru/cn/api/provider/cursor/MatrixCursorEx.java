package ru.cn.api.provider.cursor;

import android.annotation.SuppressLint;
import android.database.MatrixCursor;
import android.os.Bundle;

/**
 * A MatrixCursor that keeps extras, like MergeCursorEx. The lists read "error" and
 * "no_more_data" from them.
 */
public class MatrixCursorEx extends MatrixCursor {
    private Bundle extras;

    public MatrixCursorEx(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        // Never null: Bundle.EMPTY when no extras were set.
        return extras == null ? Bundle.EMPTY : extras;
    }

    @Override
    @SuppressLint("Override")
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
