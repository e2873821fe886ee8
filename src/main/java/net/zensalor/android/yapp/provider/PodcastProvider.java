/*
 * Serves the podcasts and episodes tables through four URI shapes. match() maps each URI to a code
 * and throws on anything else, isPodcastUri and table() pick the podcast or episode side, and
 * whereWithId and argsWithId narrow a single-row URI to its id. insert and applyBatch run in
 * transactions. notifyChange is the shared exit of every write, and mInBatch mutes it on a thread
 * while applyBatch runs there. DatabaseHelper creates the tables, views and index on first open.
 */
package net.zensalor.android.yapp.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Podcasts and their episodes in SQLite. Queries read views: podcasts_view adds num_podcasts (the
 * count of new episodes, never started and not downloaded) and episodes_view adds the podcast's
 * image and podcast_title. Writes go to the tables. Any change notifies both directory URIs, and
 * every cursor watches its directory URI, so loaders on either side refresh.
 */
public class PodcastProvider extends ContentProvider {
    private static final int PODCASTS = 1;
    private static final int PODCAST_ID = 2;
    private static final int EPISODES = 3;
    private static final int EPISODE_ID = 4;

    /**
     * The "#" wildcard matches numeric segments only, so a URI like .../podcasts/abc is unknown
     * and match() throws.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(PodcastContract.AUTHORITY, "podcasts", PODCASTS);
        sUriMatcher.addURI(PodcastContract.AUTHORITY, "podcasts/#", PODCAST_ID);
        sUriMatcher.addURI(PodcastContract.AUTHORITY, "episodes", EPISODES);
        sUriMatcher.addURI(PodcastContract.AUTHORITY, "episodes/#", EPISODE_ID);
    }

    /** Columns a feed refresh may overwrite on an existing row; all other columns are user state. */
    private static final List<String> PODCAST_FEED_COLUMNS = Arrays.asList(
            "title", "description", "image", "feed_url", "last_updated");
    /**
     * Episode user state (status, download_id, download_progress, position, duration, last_played)
     * stays as it is when a feed is refreshed.
     */
    private static final List<String> EPISODE_FEED_COLUMNS = Arrays.asList(
            "title", "description", "url", "pub_date", "podcast_url");

    private DatabaseHelper mHelper;

    /** True on a thread running applyBatch, which notifies once at its end. */
    private final ThreadLocal<Boolean> mInBatch = new ThreadLocal<Boolean>();

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // match() throws on unknown URIs, so only EPISODE_ID reaches the default branch.
        switch (match(uri)) {
        case PODCASTS:
            return "vnd.android.cursor.dir/vnd.net.zensalor.android.yapp.podcast";
        case PODCAST_ID:
            return "vnd.android.cursor.item/vnd.net.zensalor.android.yapp.podcast";
        case EPISODES:
            return "vnd.android.cursor.dir/vnd.net.zensalor.android.yapp.episode";
        default:
            return "vnd.android.cursor.item/vnd.net.zensalor.android.yapp.episode";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        String view = isPodcastUri(match) ? "podcasts_view" : "episodes_view";
        Cursor cursor = mHelper.getReadableDatabase().query(view, projection,
                whereWithId(match, selection), argsWithId(uri, match, selectionArgs), null, null,
                sortOrder);
        // Watching the directory URI, also for single-row queries, matches the only URIs that
        // notifyChange sends.
        cursor.setNotificationUri(getContext().getContentResolver(), isPodcastUri(match)
                ? PodcastContract.Podcasts.CONTENT_URI : PodcastContract.Episodes.CONTENT_URI);
        return cursor;
    }

    /**
     * Upsert on the directory URIs: a podcast is matched by feed_url, an episode by url. A new row
     * takes all values; an existing row takes only the feed columns among them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        // A single-row URI has no place in the upsert, which finds its row by the key column
        // instead.
        if (match != PODCASTS && match != EPISODES) {
            throw new IllegalArgumentException("Insert needs a directory URI: " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        // The lookup and the write share one transaction, so no other write to the database can
        // come between them.
        db.beginTransaction();
        try {
            if (match == PODCASTS) {
                id = upsert(db, "podcasts", "feed_url", PODCAST_FEED_COLUMNS, values);
            } else {
                id = upsert(db, "episodes", "url", EPISODE_FEED_COLUMNS, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sent after the commit. Inside applyBatch it is muted and sent once at the batch's end.
        notifyChange();
        // For example, row id 7 on the podcasts URI gives .../podcasts/7, whether the row was new
        // or already existed.
        return ContentUris.withAppendedId(uri, id);
    }

    private long upsert(SQLiteDatabase db, String table, String keyColumn, List<String> feedColumns,
            ContentValues values) {
        // values must carry keyColumn, and -1 marks that no row has that key.
        long id = -1;
        Cursor c = db.query(table, new String[] { "_id" }, keyColumn + "=?",
                new String[] { values.getAsString(keyColumn) }, null, null, null);
        if (c.moveToFirst()) {
            id = c.getLong(0);
        }
        c.close();

        if (id == -1) {
            // insertOrThrow raises an SQLException on failure, so insert() skips
            // setTransactionSuccessful and the transaction rolls back.
            return db.insertOrThrow(table, null, values);
        }

        // Keys are removed from a copy while the original's keys are iterated, so the set being
        // iterated never changes. For example, {feed_url, title, subscribed=1} on an existing
        // podcast leaves {feed_url, title}, and the user's subscribed flag is kept.
        ContentValues feedValues = new ContentValues(values);
        for (String column : values.keySet()) {
            if (!feedColumns.contains(column)) {
                feedValues.remove(column);
            }
        }
        // An episode upsert with only {url, status} leaves nothing here, since url is not a feed
        // column, so the update is skipped.
        if (feedValues.size() > 0) {
            db.update(table, feedValues, "_id=?", new String[] { String.valueOf(id) });
        }
        return id;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        // SQLiteDatabase.update rejects empty values, so an empty change returns 0 with no write
        // and no notification.
        if (values == null || values.size() == 0) {
            return 0;
        }
        int count = mHelper.getWritableDatabase().update(table(match), values,
                whereWithId(match, selection), argsWithId(uri, match, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        // A null selection on a directory URI deletes every row of that table.
        int count = mHelper.getWritableDatabase().delete(table(match),
                whereWithId(match, selection), argsWithId(uri, match, selectionArgs));
        notifyChange();
        return count;
    }

    /** Runs the whole batch in one transaction and notifies once at its end. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Set before super.applyBatch, which calls this provider's insert, update and delete on
        // the same thread, so their notifyChange calls are muted.
        mInBatch.set(Boolean.TRUE);
        // insert's own transaction nests inside this one, and an operation that throws skips
        // setTransactionSuccessful, so the whole batch rolls back.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on success and on failure alike. The flag is cleared first so that the
            // notifyChange below actually sends, once for a batch of three inserts instead of
            // three times.
            db.endTransaction();
            mInBatch.set(Boolean.FALSE);
            notifyChange();
        }
    }

    private void notifyChange() {
        // A ThreadLocal, so a batch on one thread does not mute single writes on another thread.
        // An unset value reads as null, which counts as not in a batch.
        if (!Boolean.TRUE.equals(mInBatch.get())) {
            getContext().getContentResolver().notifyChange(PodcastContract.Podcasts.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(PodcastContract.Episodes.CONTENT_URI, null);
        }
    }

    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isPodcastUri(int match) {
        return match == PODCASTS || match == PODCAST_ID;
    }

    private static String table(int match) {
        return isPodcastUri(match) ? "podcasts" : "episodes";
    }

    /** A single-row URI adds "_id=?" in front of the caller's selection. */
    private static String whereWithId(int match, String selection) {
        if (match == PODCASTS || match == EPISODES) {
            return selection;
        }
        // For example, EPISODE_ID with "status=? OR position=0" gives "_id=? AND (status=? OR
        // position=0)". The parentheses keep the OR from escaping the id condition.
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** A single-row URI puts its id in front of the caller's selection arguments. */
    private static String[] argsWithId(Uri uri, int match, String[] selectionArgs) {
        if (match == PODCASTS || match == EPISODES) {
            return selectionArgs;
        }
        // The id goes first to line up with the "_id=?" that whereWithId puts first. For example,
        // .../episodes/12 with {"failed"} gives {"12", "failed"}.
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[] { id };
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "podcasts.db";
        /**
         * onCreate runs once, when the database file does not exist yet. SQLiteOpenHelper calls
         * onUpgrade when this number is higher than the stored one.
         */
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // feed_url UNIQUE is the key that upsert uses to look up podcasts.
            db.execSQL("CREATE TABLE podcasts ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "feed_url TEXT NOT NULL UNIQUE, "
                    + "title TEXT, "
                    + "description TEXT, "
                    + "image TEXT, "
                    + "last_updated INTEGER DEFAULT 0, "
                    + "subscribed INTEGER DEFAULT 0, "
                    + "auto_update INTEGER DEFAULT 0)");
            // url is the episode's upsert key. podcast_url links to podcasts.feed_url by value
            // only, with no foreign key.
            db.execSQL("CREATE TABLE episodes ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "podcast_url TEXT, "
                    + "url TEXT NOT NULL UNIQUE, "
                    + "title TEXT, "
                    + "description TEXT, "
                    + "pub_date INTEGER DEFAULT 0, "
                    + "status TEXT, "
                    + "download_id INTEGER DEFAULT 0, "
                    + "download_progress INTEGER DEFAULT 0, "
                    + "position INTEGER DEFAULT 0, "
                    + "duration INTEGER DEFAULT 0, "
                    + "last_played INTEGER DEFAULT 0)");
            // Serves the podcast_url lookups in both views.
            db.execSQL("CREATE INDEX episodes_podcast_url ON episodes (podcast_url)");
            // A podcast with no matching episodes gets 0 from COUNT(*).
            db.execSQL("CREATE VIEW podcasts_view AS SELECT podcasts.*, "
                    + "(SELECT COUNT(*) FROM episodes WHERE episodes.podcast_url = podcasts.feed_url "
                    + "AND episodes.status IS NULL AND episodes.position = 0) AS num_podcasts "
                    + "FROM podcasts");
            // The LEFT JOIN keeps episodes whose podcast row is missing, and their image and
            // podcast_title are then null.
            db.execSQL("CREATE VIEW episodes_view AS SELECT episodes.*, "
                    + "podcasts.image AS image, podcasts.title AS podcast_title "
                    + "FROM episodes LEFT JOIN podcasts ON episodes.podcast_url = podcasts.feed_url");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only schema so far.
        }
    }
}
