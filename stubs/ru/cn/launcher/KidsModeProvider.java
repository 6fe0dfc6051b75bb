// Plain stand-in for the TV launcher app ru.cn.launcher, another program on a TV box: its kids-mode
// provider answers the app from the parental password and the kids-mode state that the launcher was
// installed with (the device's start or a test gives them).
package ru.cn.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class KidsModeProvider extends ContentProvider {
    public static final String AUTHORITY = "ru.cn.launcher";

    private final String password;
    private final boolean kidsMode;
    private final boolean allowByLimits;
    private final int birthYear;

    public KidsModeProvider(String password, boolean kidsMode, boolean allowByLimits, int birthYear) {
        this.password = password;
        this.kidsMode = kidsMode;
        this.allowByLimits = allowByLimits;
        this.birthYear = birthYear;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** /check_password takes the password as the first selection argument; /kids_mode gives the state. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if ("/check_password".equals(uri.getPath())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"is_correct_password"});
            cursor.addRow(new Object[]{args != null && args.length > 0 && password.equals(args[0]) ? 1 : 0});
            return cursor;
        }
        if ("/kids_mode".equals(uri.getPath())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"is_kids_mode", "is_allow_by_limits", "birth_year"});
            cursor.addRow(new Object[]{kidsMode ? 1 : 0, allowByLimits ? 1 : 0, birthYear});
            return cursor;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
