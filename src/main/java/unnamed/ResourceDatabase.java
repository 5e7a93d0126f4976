package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources downloaded from the server (images...), kept on the device. Each row has a name, a
 * type, a tag grouping rows (for example "startup_images", "cached") and the data.
 */
public class ResourceDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "resources";
    private static ResourceDatabase instance;

    private ResourceDatabase(Context context) {
        // Version 1; raising it runs onUpgrade, which drops every stored resource.
        super(context, "resources.db", null, 1);
    }

    public static synchronized ResourceDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold an activity alive.
            instance = new ResourceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT, type INTEGER NOT NULL, tag TEXT, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every row rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Returns the data of the first resource of that type; a null name or tag matches any. Null
     * when there is none.
     */
    public byte[] getResource(String name, int type, String tag) {
        // A null name or tag adds no condition, so rows with any value there, null included,
        // match.
        StringBuilder where = new StringBuilder("type = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(type));
        if (name != null) {
            where.append(" AND name = ?");
            args.add(name);
        }
        if (tag != null) {
            where.append(" AND tag = ?");
            args.add(tag);
        }
        // Limit "1" with no ordering: when several rows match, SQLite picks which one comes back.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"data"}, where.toString(),
                args.toArray(new String[0]), null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    public void deleteByTag(String tag) {
        getWritableDatabase().delete(TABLE, "tag = ?", new String[]{tag});
    }

    /**
     * Gives the space of deleted rows back to the file system.
     */
    public void cleanup() {
        getWritableDatabase().execSQL("VACUUM");
    }

    /**
     * Closes the database; the next getInstance() opens it again.
     */
    @Override
    public synchronized void close() {
        super.close();
        // Same lock as getInstance(). The singleton is cleared only if it is still this instance,
        // so closing an older one leaves a newer one in place.
        synchronized (ResourceDatabase.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
