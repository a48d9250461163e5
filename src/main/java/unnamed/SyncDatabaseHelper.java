package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The sync adapter's record of Drive files: "files" holds each known remote file (column order as
 * the adapter's positional insert expects), "deletions" the ids to trash remotely. Names compare
 * without case, as the adapter's merge of local and recorded names does.
 */
public final class SyncDatabaseHelper extends SQLiteOpenHelper {
    public SyncDatabaseHelper(GoogleDriveSyncAdapter adapter, Context context) {
        // Schema version 1. Raising it calls onUpgrade, which changes nothing.
        super(context, "sync.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because of UNIQUE NOCASE, "Game.sav" and "game.sav" cannot both be recorded; inserting
        // the second fails.
        db.execSQL("CREATE TABLE files (id TEXT PRIMARY KEY, name TEXT UNIQUE COLLATE NOCASE, last_modified INTEGER, revision TEXT)");
        db.execSQL("CREATE TABLE deletions (id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
