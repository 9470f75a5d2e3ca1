/*
 * Singleton owning the app's SQLite store of media-store audio tracks, saved playlists, excluded
 * tracks and artists, and position locks, plus the prepared statements used for bulk writes.
 * initialize must run before anything else: it builds the open helper, stores the context and
 * compiles the statements, and compiling is what first opens the database and triggers schema
 * creation or upgrade. Bulk methods split their input into chunks and write each chunk in its own
 * transaction, logging and rolling back a failing chunk rather than throwing. Registered
 * DataListeners hear about added and deleted chunks and receive profiled tracks during
 * buildCacheAndPerformIntegrity, which also loads exclusions into CacheController and removes rows
 * whose files are gone. Track rows move through TrackStatus codes stored as integers, NEW on
 * insert and PROFILED once feature vectors are written.
 */
package com.telvedex.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

enum DataController {

    /**
     * The single instance; every caller shares its listener list, context and open helper, while
     * the compiled statements are static fields.
     */
    INSTANCE;

    private static final String LOG_TAG = "DataController";

    /**
     * Shared-preferences key for a boolean set by onUpgrade when the album id column is added;
     * updateRowsIfNeeded reads it and clears it once ids have been pulled from the media store.
     */
    private static final String PREFS_KEY_UPDATE_ALBUM_ID = "update_album_id";

    /**
     * Integer codes stored in the status column; queries compare against getValue(), so
     * renumbering would misclassify rows already on disk. Rows start as NEW from insertTracks and
     * become PROFILED from updateTracksWithProfilingData; any code, UNPROFILED included, can be
     * written through updateTrackStatus.
     */
    public enum TrackStatus {
        NEW(0), UNPROFILED(1), PROFILED(2);

        private Integer value;

        private TrackStatus(int value) {
            this.value = value;
        }

        private Integer getValue() {
            return value;
        }
    };
    private static final String DATABASE_NAME = "Telvedex";
    private static final String DATABASE_TABLE_TRACKS = "Tracks";
    private static final String DATABASE_TABLE_SAVED_PLAYLISTS = "saved_playlists";
    private static final String DATABASE_TABLE_PLAYLIST_TRACKS = "playlist_tracks";
    private static final String DATABASE_TABLE_EXLUDED_TRACKS = "excluded_tracks";
    private static final String DATABASE_TABLE_EXLUDED_ARTISTS = "excluded_artists";
    private static final String DATABASE_TABLE_LOCKED_TRACKS = "locked_tracks";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened.
     */
    private static final int DATABASE_VERSION = 57;

    public static final String KEY_ID = "id"; // db id
    public static final String KEY_MEDIA_STORE_ID = "media_store_id"; // platform
                                                                      // id
    public static final String KEY_ARTIST = "artist";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ALBUM = "album";
    public static final String KEY_MEDIA_STORE_ALBUM_ID = "media_store_album_id";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_FILEPATH = "filepath";
    public static final String KEY_TID = "tid"; // track id
    public static final String KEY_AID = "aid"; // artist id
    public static final String KEY_STATUS = "status";
    public static final String KEY_FV = "fv"; // feature vector
    public static final String KEY_AFV = "afv"; // artist average feature vector
    public static final String KEY_COMPOSER = "composer";
    public static final String KEY_YEAR = "year";

    public static final String KEY_PLAYLIST_ID = "playlist_id";
    public static final String KEY_PLAYLIST_NAME = "playlist_name";
    public static final String KEY_TRACK_POSITION = "track_position";

    private static final String KEY_PROFILED_VERSION = "profiled_version"; //
    // version
    // of
    // the
    // profiling
    // client
    private static final String KEY_FEATURE_SET_VERSION = "feature_set_version"; //
    // version
    // of
    // the
    // feature
    // set

    private static final String KEY_PROFILED_DATE = "profiled_date"; // TODO:
                                                                     // save
                                                                     // date
                                                                     // when
                                                                     // tracks
                                                                     // are
                                                                     // profiled

    public static final String KEY_SYNC_TIMESTAMP = "sync_timestamp"; // last
                                                                      // time
                                                                      // the
                                                                      // track's
                                                                      // data
                                                                      // has
                                                                      // been
                                                                      // updated

    private static final String TABLE_TRACKS_CREATE = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_TRACKS + " ("
            + KEY_ID + " integer primary key autoincrement, " + KEY_MEDIA_STORE_ID + " integer unique not null, "
            + KEY_TID + " integer, " + KEY_AID + " integer, " + KEY_TITLE + " text, " + KEY_ARTIST + " text, "
            + KEY_ALBUM + " text, " + KEY_MEDIA_STORE_ALBUM_ID + " integer default -1, " + KEY_COMPOSER + " text," + KEY_YEAR + " integer," + "album_art text, " + KEY_DURATION
            + " text," + KEY_FILEPATH + " text unique," + KEY_STATUS + " integer," + KEY_SYNC_TIMESTAMP
            + " datetime default 0," + KEY_PROFILED_DATE + " datetime,"
            + KEY_FV + " BLOB,"
            + KEY_AFV + " BLOB,"
            + KEY_PROFILED_VERSION + " integer,"
            + KEY_FEATURE_SET_VERSION + " integer" + "); ";
    /**
     * Playlist names are unique, so savePlaylist's insert for a name already saved fails with -1
     * and nothing else is written.
     */
    private static final String TABLE_PLAYLIST_CREATE = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_SAVED_PLAYLISTS
            + " (" + KEY_PLAYLIST_ID + " integer primary key autoincrement, " + KEY_PLAYLIST_NAME + " text unique "
            + "); ";
    /**
     * One row per track per playlist position with no key, so the same track may appear at several
     * positions of one playlist.
     */
    private static final String TABLE_PLAYLIST_TRACKS_CREATE = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_PLAYLIST_TRACKS
            + " (" + KEY_ID + " integer not null, "
            + KEY_PLAYLIST_ID + " integer not null, "
            + KEY_TRACK_POSITION + " integer not null, "
            + "foreign key(" + KEY_PLAYLIST_ID + ") references " + DATABASE_TABLE_SAVED_PLAYLISTS + "(" + KEY_PLAYLIST_ID + "), "
            + "foreign key(" + KEY_ID + ") references " + DATABASE_TABLE_TRACKS + "(" + KEY_ID + ")); ";

    /**
     * Keyed by the track's database id, so excluding the same track twice makes the second insert
     * fail.
     */
    private static final String TABLE_EXCLUDED_TRACKS_CREATE = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_EXLUDED_TRACKS
            + " (" + KEY_ID + " integer primary key, "
            + "foreign key(" + KEY_ID + ") references " + DATABASE_TABLE_TRACKS + "(" + KEY_ID + ")); ";
    private static final String TABLE_EXCLUDED_ARTISTS_CREATE = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_EXLUDED_ARTISTS
            + " (" + KEY_AID + " integer primary key, "
            + "foreign key(" + KEY_AID + ") references " + DATABASE_TABLE_TRACKS + "(" + KEY_AID + ")); ";
    /**
     * Position is the primary key, so each slot holds at most one locked track and
     * lockTrackToPosition's replace overwrites whatever was locked there.
     */
    private static final String TABLE_LOCKED_TRACKS_CREATE = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_LOCKED_TRACKS
            + " (" + KEY_TRACK_POSITION + " integer primary key, "
            + KEY_ID + " integer not null, "
            + "foreign key(" + KEY_ID + ") references " + DATABASE_TABLE_TRACKS + "(" + KEY_ID + ")); ";
    /**
     * Built without IF NOT EXISTS; onCreate runs it last so that when onUpgrade re-runs onCreate
     * on an existing database, the error it raises is caught after every table statement has
     * already run.
     */
    private static final String INDEX_TRACKS_CREATE = "CREATE INDEX " + DATABASE_TABLE_TRACKS + "_idx on "
            + DATABASE_TABLE_TRACKS
            + "(" + KEY_ID + ");";

    /**
     * Compiled once in initilizePreparedStatements against the helper's database and shared by
     * every caller; they must exist before the insert, update and count methods run, and are
     * released only by close.
     */
    private static SQLiteStatement insertTrackOrIgnoreStatement;
    private static SQLiteStatement countTotaltTracksStatement;
    private static SQLiteStatement countUnprofiledTracksStatement;
    private static SQLiteStatement countProfiledTracksStatement;
    private static SQLiteStatement updateTrackStatusStatement;
    private static SQLiteStatement updateTracksWithProfilingDataStatement;

    /**
     * Copy-on-write, so each notification loop walks a snapshot and listeners may register or
     * unregister from inside a callback without disturbing the loop.
     */
    private CopyOnWriteArrayList<DataListener> dataListeners = new CopyOnWriteArrayList<DataListener>();

    private Context context;

    private DatabaseHelper dbHelper;

    /**
     * The context is stored before the statements are compiled because compiling opens the
     * database, which can run onUpgrade, and onUpgrade calls setUpdateAlbumIDs, which reads this
     * context.
     */
    public void initialize(final Context context) {
        dbHelper = new DatabaseHelper(context);
        this.context = context;
        initilizePreparedStatements();
    }

    /**
     * Duplicates are rejected by equals, so a listener added twice is still notified once per
     * event.
     */
    public void addDataListener(DataListener listener) {
        if (!dataListeners.contains(listener)) {
            this.dataListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removeDataListener(DataListener listener) {
        this.dataListeners.remove(listener);
    }

    /**
     * The same list instance goes to every listener, and buildCacheAndPerformIntegrity clears it
     * as soon as this returns, so a listener that wants to keep the tracks must copy them during
     * the callback.
     */
    private void notifyProfiledTracksLoaded(List<ProfiledTrack> profiledTrackSubset) {
        for (DataListener listener : dataListeners) {
            if (listener != null)
                listener.onProfiledTracksLoaded(profiledTrackSubset);
        }
    }

    /**
     * Like the other notify helpers, this skips null entries and calls each listener on the
     * calling thread in the order they were added.
     */
    private void notifyBuildingCacheStarted() {
        for (DataListener listener : dataListeners) {
            if (listener != null)
                listener.onBuildingCacheStarted();
        }
    }

    private void notifyBuildingCacheFinished() {
        for (DataListener listener : dataListeners) {
            if (listener != null)
                listener.onBuildingCacheFinished();
        }
    }

    private void notifyTracksAdded() {
        for (DataListener listener : dataListeners) {
            if (listener != null)
                listener.onTracksAdded();
        }
    }

    private void notifyTracksDeleted() {
        for (DataListener listener : dataListeners) {
            if (listener != null)
                listener.onTracksDeleted();
        }
    }

    private void notifyIntegrityCheckDone() {
        for (DataListener listener : dataListeners) {
            if (listener != null)
                listener.onIntegrityCheckDone();
        }
    }

    /**
     * This is the first open after initialize, so schema creation or upgrade happens inside this
     * call.
     */
    public void initilizePreparedStatements() throws SQLException {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // initialize prepared statements
        String sql = "INSERT OR IGNORE INTO " + DATABASE_TABLE_TRACKS
                + "("
                + KEY_MEDIA_STORE_ID + ","
                + KEY_MEDIA_STORE_ALBUM_ID + ","
                + KEY_TITLE + ","
                + KEY_ARTIST + ","
                + KEY_ALBUM + ","
                + KEY_COMPOSER + ","
                + KEY_YEAR + ","
                + KEY_DURATION + ","
                + KEY_FILEPATH + ","
                + KEY_STATUS +
                ")"
                + "VALUES ( ?, ?, ?, ?, ?, ?, ?, ? , ?, ? " + ")";

        // Binding order follows the column list above, 1 media store id through 10 status. OR
        // IGNORE skips, without error, a row whose media store id or file path already exists,
        // since both columns are unique.
        insertTrackOrIgnoreStatement = db.compileStatement(sql);
        countTotaltTracksStatement = db.compileStatement("SELECT COUNT(*) FROM " + DATABASE_TABLE_TRACKS);
        // Counts every row whose status is not PROFILED, so NEW and UNPROFILED rows both count.
        countUnprofiledTracksStatement = db.compileStatement("SELECT COUNT(*) FROM " + DATABASE_TABLE_TRACKS
                + " WHERE " + KEY_STATUS + " != " + String.valueOf(TrackStatus.PROFILED.getValue()));
        countProfiledTracksStatement = db.compileStatement("SELECT COUNT(*) FROM " + DATABASE_TABLE_TRACKS + " WHERE "
                + KEY_STATUS + " = " + String.valueOf(TrackStatus.PROFILED.getValue()));

        // Parameters: 1 status code, 2 sync timestamp, 3 database id.
        sql = "UPDATE " + DATABASE_TABLE_TRACKS + " SET " + KEY_STATUS + " =? , " + KEY_SYNC_TIMESTAMP + " =? "
                + "WHERE " + KEY_ID + "=?";
        updateTrackStatusStatement = db.compileStatement(sql);

        // Parameters: 1 track id, 2 artist id, 3 status, 4 and 5 the track and artist feature
        // vectors as bytes, 6 sync timestamp, 7 database id.
        sql = "UPDATE " + DATABASE_TABLE_TRACKS + " SET " + KEY_TID + "=?, "
                + KEY_AID + "=?, " + KEY_STATUS + "=?, " + KEY_FV + "=?, " + KEY_AFV + "=?, " + KEY_SYNC_TIMESTAMP
                + "=?"
                + " WHERE " + KEY_ID + "=?";
        updateTracksWithProfilingDataStatement = db.compileStatement(sql);

    }

    /**
     * Closes every compiled statement, then the database.
     */
    public synchronized void close() {
        // Statements are closed before the helper because they belong to the database the helper
        // closes.
        insertTrackOrIgnoreStatement.close();
        updateTrackStatusStatement.close();
        updateTracksWithProfilingDataStatement.close();
        countTotaltTracksStatement.close();
        countUnprofiledTracksStatement.close();
        countProfiledTracksStatement.close();
        dbHelper.close();
    }

    /**
     * Inserts in chunks of 50, one transaction each, and calls onTracksAdded after every chunk
     * whether or not it committed. For 120 tracks the chunks are 0–49, 50–99 and 100–119: three
     * transactions and three notifications.
     */
    public void insertTracks(List<BaseTrack> trackList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<BaseTrack> subList = new ArrayList<BaseTrack>();
        final int listSize = trackList.size();
        final int insertChunkSize = 50;
        for (int i = 0; i < listSize; i += insertChunkSize) {
            final int end = Math.min(listSize, i + insertChunkSize);
            subList = trackList.subList(i, end);

            db.beginTransaction();

            try {
                // bindString throws on a null value, so one track with a null title, artist,
                // album, composer, duration or path aborts its whole chunk, which the catch logs
                // and endTransaction rolls back.
                for (BaseTrack track : subList) {
                    insertTrackOrIgnoreStatement.bindLong(1, track.getMediaStoreID());
                    insertTrackOrIgnoreStatement.bindLong(2, track.getMediaStoreAlbumID());
                    insertTrackOrIgnoreStatement.bindString(3, track.getTitle());
                    insertTrackOrIgnoreStatement.bindString(4, track.getArtist());
                    insertTrackOrIgnoreStatement.bindString(5, track.getAlbum());
                    insertTrackOrIgnoreStatement.bindString(6, track.getComposer());
                    insertTrackOrIgnoreStatement.bindLong(7, track.getYear());
                    insertTrackOrIgnoreStatement.bindString(8, track.getDuration());
                    insertTrackOrIgnoreStatement.bindString(9, track.getFilepath());
                    // Every newly inserted row starts as NEW; rows skipped by OR IGNORE keep their
                    // existing status.
                    insertTrackOrIgnoreStatement.bindLong(10, TrackStatus.NEW.getValue());

                    insertTrackOrIgnoreStatement.execute();
                }
                // Reached only when every row in the chunk executed; without it endTransaction
                // rolls the chunk back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(LOG_TAG, e.toString());
            } finally {
                db.endTransaction();
            }

            notifyTracksAdded();
        }

    }

    /**
     * Writes profiler results and marks each row PROFILED with the given timestamp, batchSize rows
     * per transaction. batchSize must be above zero, since the loop index advances by it. A
     * failure rolls back only its own batch; earlier batches stay committed, and no listener is
     * told either way.
     */
    public void updateTracksWithProfilingData(List<ProfiledTrack> trackList, final int batchSize,
            final long timeStamp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<ProfiledTrack> subList = new ArrayList<ProfiledTrack>();
        final int listSize = trackList.size();

        for (int i = 0; i < listSize; i += batchSize) {
            final int end = Math.min(listSize, i + batchSize);
            subList = trackList.subList(i, end);
            db.beginTransaction();

            try {
                for (ProfiledTrack track : subList) {
                    updateTracksWithProfilingDataStatement.bindLong(1, track.getTID());
                    updateTracksWithProfilingDataStatement.bindLong(2, track.getAID());
                    updateTracksWithProfilingDataStatement.bindLong(3, TrackStatus.PROFILED.getValue());
                    updateTracksWithProfilingDataStatement.bindBlob(4, track.getFeatureSet().getFeatureValuesAsBytes());
                    updateTracksWithProfilingDataStatement.bindBlob(5, track.getArtistFeatureSet()
                            .getFeatureValuesAsBytes());
                    updateTracksWithProfilingDataStatement.bindLong(6, timeStamp);
                    // The row is matched by database id, so a track with no stored row updates
                    // nothing and raises no error.
                    updateTracksWithProfilingDataStatement.bindLong(7, track.getDatabaseID());

                    // execute statement
                    updateTracksWithProfilingDataStatement.execute();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(LOG_TAG, e.toString());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * For each track, deletes its playlist links, its row, its lock and its exclusion, all by
     * database id, 50 tracks per transaction, and calls onTracksDeleted once per chunk.
     */
    public void deleteTracks(List<PersistantTrack> trackList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<PersistantTrack> subList = new ArrayList<PersistantTrack>();
        final int listSize = trackList.size();
        final int insertChunkSize = 50;
        for (int i = 0; i < listSize; i += insertChunkSize) {
            final int end = Math.min(listSize, i + insertChunkSize);
            subList = trackList.subList(i, end);

            db.beginTransaction();

            try {
                for (PersistantTrack track : subList) {
                    db.delete(DATABASE_TABLE_PLAYLIST_TRACKS, "id=?", new String[] { String.valueOf(track
                            .getDatabaseID()) });
                    db.delete(DATABASE_TABLE_TRACKS, "id=?",
                            new String[] { String.valueOf(track.getDatabaseID()) });
                    db.delete(DATABASE_TABLE_LOCKED_TRACKS, "id=?", new String[] { String.valueOf(track
                            .getDatabaseID()) });
                    db.delete(DATABASE_TABLE_EXLUDED_TRACKS, "id=?", new String[] { String.valueOf(track
                            .getDatabaseID()) });
                }

                // Removes every saved playlist left with no linked track, including one saved with
                // no tracks at all; it runs once per chunk inside that chunk's transaction.
                db.delete(DATABASE_TABLE_SAVED_PLAYLISTS, "playlist_id NOT IN (SELECT " + KEY_PLAYLIST_ID + " FROM "
                        + DATABASE_TABLE_PLAYLIST_TRACKS + ")", null);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(LOG_TAG, e.toString());
            } finally {
                db.endTransaction();
            }
            notifyTracksDeleted();
        }

    }

    /**
     * Sets only the sync timestamp of each track's row, chunkSize rows per transaction; chunkSize
     * must be above zero for the loop to advance.
     */
    public void updateSyncTimestamp(List<PersistantTrack> tracksList, Long timeStamp, final int chunkSize) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<PersistantTrack> subList = new ArrayList<PersistantTrack>();
        final int listSize = tracksList.size();
        for (int i = 0; i < listSize; i += chunkSize) {
            final int end = Math.min(listSize, i + chunkSize);
            subList = tracksList.subList(i, end);

            db.beginTransaction();

            try {
                for (PersistantTrack track : subList) {
                    final String trackID = String.valueOf(track.getDatabaseID());
                    // A fresh ContentValues holding only the timestamp, so the update leaves every
                    // other column untouched.
                    ContentValues args = new ContentValues();
                    args.put(KEY_SYNC_TIMESTAMP, timeStamp);
                    db.update(DATABASE_TABLE_TRACKS, args, KEY_ID + "=?", new String[] { trackID });
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(LOG_TAG, e.toString());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Sets status and sync timestamp together through the compiled statement, batchSize rows per
     * transaction; a batch that throws is logged and rolled back while the other batches still
     * commit.
     */
    public void updateTrackStatus(List<PersistantTrack> trackList, TrackStatus status, final int batchSize,
            Long syncTimestamp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<PersistantTrack> subList = new ArrayList<PersistantTrack>();
        final int listSize = trackList.size();

        for (int i = 0; i < listSize; i += batchSize) {
            final int end = Math.min(listSize, i + batchSize);
            subList = trackList.subList(i, end);
            db.beginTransaction();

            try {
                for (PersistantTrack track : subList) {
                    updateTrackStatusStatement.bindLong(1, status.getValue());
                    updateTrackStatusStatement.bindLong(2, syncTimestamp);
                    updateTrackStatusStatement.bindLong(3, track.getDatabaseID());

                    // execute statement
                    updateTrackStatusStatement.execute();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(LOG_TAG, e.toString());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns up to batchSize rows not yet PROFILED whose artist and title are non-empty and whose
     * sync timestamp is older than lastSyncTime: NEW rows first, then UNPROFILED, each group
     * oldest-synced first. A query failure yields an empty or partial list instead of an
     * exception.
     */
    public List<PersistantTrack> getTracksForProfiling(final int batchSize, Long lastSyncTime) {
        List<PersistantTrack> unprofiledTracksList = new ArrayList<PersistantTrack>();
        try {
            // Filter out profiled tracks without loading full tracks
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Query for items from the database,
            String[] columns = { KEY_ID, KEY_MEDIA_STORE_ID, KEY_TITLE, KEY_ARTIST, KEY_ALBUM, KEY_MEDIA_STORE_ALBUM_ID, KEY_COMPOSER, KEY_YEAR, KEY_DURATION, KEY_FILEPATH };
            String[] selectionArgs = { String.valueOf(TrackStatus.PROFILED.getValue()) };
            // lastSyncTime is appended as text rather than bound. New rows default to
            // sync_timestamp 0, so with lastSyncTime 1000 a fresh row qualifies (0 < 1000), while
            // a row stamped 1000 waits for a larger lastSyncTime.
            String WHERE_CLAUSE = KEY_STATUS + " !=" + " ?" + " AND LENGTH(" + KEY_ARTIST + ") > 0" + " AND LENGTH("
                    + KEY_TITLE + ") > 0" + " AND "
                    + KEY_SYNC_TIMESTAMP + " < " + lastSyncTime;

            // The limit argument is the batch size as text; sorting status ascending puts code 0
            // (NEW) before 1 (UNPROFILED).
            Cursor cursor = db
                    .query(DATABASE_TABLE_TRACKS, columns, WHERE_CLAUSE, selectionArgs, null, null,
                            KEY_STATUS + " ASC" + ", " + KEY_SYNC_TIMESTAMP, String.valueOf(batchSize));

            while (cursor.moveToNext()) {
                try {
                    // A row that can't be read is logged and skipped, so the list may hold fewer
                    // rows than matched; the trailing empty string fills the album art argument.
                    PersistantTrack unprofiledTrack = new PersistantTrack(
                            cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(KEY_MEDIA_STORE_ID)),
                            cursor.getLong(cursor.getColumnIndexOrThrow(KEY_MEDIA_STORE_ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(KEY_TITLE)),
                            cursor.getString(cursor.getColumnIndexOrThrow(KEY_ARTIST)),
                            cursor.getString(cursor.getColumnIndexOrThrow(KEY_ALBUM)),
                            cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPOSER)),
                            cursor.getInt(cursor.getColumnIndexOrThrow(KEY_YEAR)),
                            cursor.getString(cursor.getColumnIndexOrThrow(KEY_DURATION)),
                            cursor.getString(cursor.getColumnIndexOrThrow(KEY_FILEPATH)), "");// album
                                                                                             // art
                    unprofiledTracksList.add(unprofiledTrack);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
        }
        return unprofiledTracksList;
    }

    /**
     * Returns 0 if the query throws; the count is narrowed to int.
     */
    public int getCountTotalTracks() {
        Long result = 0L;
        try {
            result = countTotaltTracksStatement.simpleQueryForLong();
        } catch (Exception e) {
            Log.d(LOG_TAG, e.toString());
        }

        return result.intValue();
    }

    /**
     * Unlike getCountTotalTracks, an exception from the query reaches the caller.
     */
    public int getCountUnprofiledTracks() {
        Long result = countUnprofiledTracksStatement.simpleQueryForLong();

        return result.intValue();
    }

    public int getCountProfiledTracks() {
        Long result = countProfiledTracksStatement.simpleQueryForLong();

        return result.intValue();
    }

    /**
     * Fixed order: start notice, one-time album id refresh, exclusions copied into
     * CacheController, every row read and split by status, profiled tracks with existing files
     * streamed to listeners, finish notice, then rows whose files are gone deleted and the
     * integrity notice sent. Listeners therefore see onBuildingCacheFinished before missing-file
     * rows are removed.
     */
    public void buildCacheAndPerformIntegrity() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Tell listeners cache building will start now
        notifyBuildingCacheStarted();

        // Some changes added in update may require a one time only update to the database
        updateRowsIfNeeded();

        // Cache the excluded tracks and artists
        List<ProfiledTrack> excludedTracks = getExcludedTracks();
        // Exclusions reach CacheController before any profiled track reaches a listener.
        for (ProfiledTrack track : excludedTracks) {
            CacheController.INSTANCE.addExcludedTrack(track);
        }

        // Only the artist ids are used here; the names that key the map are ignored.
        Map<String, Long> excludedArtists = getExcludedArtists();
        for (Long AID : excludedArtists.values()) {
            CacheController.INSTANCE.addExcludedArtist(AID);
        }

        // Create cursor for all tracks
        Cursor cursor = db.query(DATABASE_TABLE_TRACKS, null, null, null, null, null, null, null);

        // Divide tracks into unprofiled and profiled tracks
        List<ProfiledTrack> profiledTracks = new ArrayList<ProfiledTrack>();
        List<PersistantTrack> unprofiledTracks = new ArrayList<PersistantTrack>();
        // Every row is read into memory first, so the cursor is closed before the slower file
        // checks and deletions run.
        while (cursor.moveToNext()) {
            try {
                Integer status = cursor.getInt(cursor.getColumnIndex(KEY_STATUS));

                // status is boxed so equals compares it with getValue's Integer. A profiled row
                // whose feature data can't be built throws inside this branch and is caught by the
                // outer handler, so it lands in neither list and is neither delivered nor deleted.
                if (status.equals(TrackStatus.PROFILED.getValue())) {

                    // Create ProfiledTrack and save to list
                    ProfiledTrack track = retrieveProfiledTrackFromCursor(cursor);
                    profiledTracks.add(track);
                } else {

                    // Create track object , track could be unprofiled or
                    // partially profiled, but still must be added to Tracks
                    try {
                        PersistantTrack track = retrieveUnprofiledTrackFromCursor(cursor);
                        unprofiledTracks.add(track);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cursor.close();

        List<ProfiledTrack> profiledTracksSubset = new ArrayList<ProfiledTrack>();
        List<PersistantTrack> tracksForDeletion = new ArrayList<PersistantTrack>();
        // Check that the file exists for each profiled track
        for (ProfiledTrack profiledTrack : profiledTracks) {
            // Profiled tracks are checked against the file system one by one; only those whose
            // path exists are delivered.
            String filepath = profiledTrack.getFilepath();
            File file = new File(filepath);
            if (file.exists()) {
                profiledTracksSubset.add(profiledTrack);
                // send tracks to listeners in batches of 50
                if (profiledTracksSubset.size() >= 50) {
                    // With 120 existing profiled tracks, listeners receive lists of 50 and 50 here
                    // and the last 20 after the loop.
                    notifyProfiledTracksLoaded(profiledTracksSubset);
                    profiledTracksSubset.clear();
                }
            } else {
                tracksForDeletion.add(profiledTrack);
            }
        }

        // Sends the remainder that didn't fill a batch of 50.
        if (profiledTracksSubset.size() > 0) {
            notifyProfiledTracksLoaded(profiledTracksSubset);
        }

        // Tell listeners cache building has finished
        notifyBuildingCacheFinished();

        // Check that the file exists for unprofiled track
        for (PersistantTrack unprofiledTrack : unprofiledTracks) {
            // Unprofiled rows are only checked for missing files; they are never delivered to
            // listeners.
            final String filepath = unprofiledTrack.getFilepath();
            File file = new File(filepath);
            if (!file.exists()) {
                tracksForDeletion.add(unprofiledTrack);
            }
        }

        // Delete from database tracks whose files no longer exist on disk
        if (tracksForDeletion.size() > 0) {
            // deleteTracks sends onTracksDeleted for each chunk of 50 before the integrity notice
            // below.
            deleteTracks(tracksForDeletion);
        }

        // Tell listeners that the integrity check has finished
        notifyIntegrityCheckDone();

    }

    /**
     * True when a row has this media store id; as the column is unique, at most one can.
     */
    public Boolean doesTrackExist(Long mediaStoreID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(DATABASE_TABLE_TRACKS, new String[] { KEY_MEDIA_STORE_ID }, KEY_MEDIA_STORE_ID
                + "= ?", new String[] { String.valueOf(mediaStoreID) }, null,
                null, null);

        Boolean returnValue = cursor.moveToFirst();
        cursor.close();

        return returnValue;
    }

    /**
     * Matches only PROFILED rows, so it returns null for unknown ids, for rows not yet profiled
     * and for rows whose data can't be built.
     */
    public ProfiledTrack getProfiledTrackFromMediaStoreID(int mediaStoreID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ProfiledTrack returnValue = null;

        Cursor cursor = db.query(DATABASE_TABLE_TRACKS, null, KEY_MEDIA_STORE_ID + "= ? AND " + KEY_STATUS + " = ?",
                new String[] { String.valueOf(mediaStoreID), String.valueOf(TrackStatus.PROFILED.getValue()) }, null,
                null, null);

        if (cursor.moveToFirst()) {
            try {
                returnValue = retrieveProfiledTrackFromCursor(cursor);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

        cursor.close();

        return returnValue;
    }

    // get track from database ID
    private ProfiledTrack getProfiledTrack(Long databaseID) {
        // No status filter here: the row is built as a profiled track whatever its status, and a
        // build failure yields null.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ProfiledTrack returnTrack = null;

        Cursor cursor = db.query(DATABASE_TABLE_TRACKS, null, KEY_ID + "= ?", new String[] { String.valueOf(databaseID)
                },
                null,
                null, null);

        if (cursor.moveToFirst()) {
            try {
                returnTrack = retrieveProfiledTrackFromCursor(cursor);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

        cursor.close();

        return returnTrack;
    }

    /**
     * Reads the cursor's current row without moving it; the cursor must carry every column named
     * here or getColumnIndexOrThrow throws. Album art is always passed as an empty string.
     */
    private PersistantTrack retrieveUnprofiledTrackFromCursor(Cursor cursor) throws Exception {

        PersistantTrack returnTrack = new PersistantTrack(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_MEDIA_STORE_ID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_MEDIA_STORE_ALBUM_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_ARTIST)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_ALBUM)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPOSER)),
                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_YEAR)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_DURATION)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_FILEPATH)), "");

        return returnTrack;
    }

    /**
     * Builds both feature sets from their blobs before reading the plain columns, so a row with
     * unusable blobs fails before any track is created. Also used on joined cursors, where the
     * join condition makes duplicate id columns hold equal values.
     */
    private ProfiledTrack retrieveProfiledTrackFromCursor(Cursor cursor) throws Exception {
        // profiler data
        byte[] fvData = cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_FV));
        FeatureSet.Builder fvBuilder = new FeatureSet.Builder(fvData);
        FeatureSet featureSet = fvBuilder.build();

        byte[] artistFVData = cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_AFV));
        FeatureSet artistFeatureSet = new FeatureSet.Builder(artistFVData).build();

        // create track
        ProfiledTrack returnTrack = new ProfiledTrack(
                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_MEDIA_STORE_ID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_MEDIA_STORE_ALBUM_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_ARTIST)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_ALBUM)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_COMPOSER)),
                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_YEAR)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_DURATION)),
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_FILEPATH)),
                "",
                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_TID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_AID)),
                featureSet,
                artistFeatureSet,
                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_FEATURE_SET_VERSION)),
                cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PROFILED_VERSION)));

        return returnTrack;
    }

    /**
     * Lighter form carrying only the database id and the two feature sets.
     */
    private IntermediateWorkerTrack retrieveIntermediateWorkerTrackFromCursor(Cursor cursor) {
        // profiler data
        byte[] fvData = cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_FV));
        FeatureSet.Builder fvBuilder = new FeatureSet.Builder(fvData);
        FeatureSet featureSet = fvBuilder.build();

        byte[] artistFVData = cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_AFV));
        FeatureSet.Builder artistFVBuilder = new FeatureSet.Builder(artistFVData);
        FeatureSet artistFeatureSet = artistFVBuilder.build();

        // create track
        IntermediateWorkerTrack returnTrack = new IntermediateWorkerTrack(
                cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)),
                featureSet,
                artistFeatureSet);

        return returnTrack;
    }

    // Playlist methods
    public void savePlaylist(Playlist playlist, String name) {
        // One transaction covers everything; the name row comes first because its generated id
        // links each track row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Save playlist name
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_PLAYLIST_NAME, name);
            long id = db.insert(DATABASE_TABLE_SAVED_PLAYLISTS, null, initialValues);
            // insert returns -1 on failure, such as a name already saved; returning here still
            // runs finally, and without setTransactionSuccessful nothing is kept.
            if (id < 0) {
                return;
            }

            // Save the tracks in the playlist
            List<ProfiledTrack> trackList = playlist.asList();
            // Positions start at 0 and follow the playlist's list order; getPlaylist sorts by them
            // to restore that order.
            int trackPositionCounter = 0;
            for (ProfiledTrack track : trackList) {
                ContentValues trackValues = new ContentValues();
                trackValues.put(KEY_ID, track.getDatabaseID());

                // the id of the playlist that it should be linked to
                trackValues.put(KEY_PLAYLIST_ID, id);

                // current position
                trackValues.put(KEY_TRACK_POSITION, trackPositionCounter);

                db.insert(DATABASE_TABLE_PLAYLIST_TRACKS, null, trackValues);
                trackPositionCounter++;
            }

            // mark transaction as successful
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Joins tracks, saved playlists and link rows on id and playlist id, filtered by name and
     * ordered by position.
     */
    public Playlist getPlaylist(String playListName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ProfiledTrack> trackList = new ArrayList<ProfiledTrack>();

        // Get all tracks, whose ids can be found in the playlist tracks table
        Cursor cursor = db.query(DATABASE_TABLE_TRACKS + " T, "
                + DATABASE_TABLE_SAVED_PLAYLISTS + " SP, "
                + DATABASE_TABLE_PLAYLIST_TRACKS + " PT",
                null,
                KEY_PLAYLIST_NAME + " = ? AND " +
                        "T." + KEY_ID + " = " + "PT." + KEY_ID
                        + " AND " +
                        "SP." + KEY_PLAYLIST_ID + "= " + "PT." + KEY_PLAYLIST_ID,
                new String[] { playListName },
                null, null,
                KEY_TRACK_POSITION + " ASC");

        // All columns of the three tables come back; both id columns and both playlist_id columns
        // are equal by the join, so whichever the cursor resolves gives the same value. Rows that
        // can't be built are skipped.
        while (cursor.moveToNext()) {
            try {
                ProfiledTrack track = retrieveProfiledTrackFromCursor(cursor);
                trackList.add(track);
            } catch (Exception e) {
                Log.d(LOG_TAG, e.toString());
            }
        }

        cursor.close();

        Playlist playlist;
        // An unknown name, or a playlist whose tracks all failed to build, yields the shared
        // Playlist.EMPTY, which gets no name here.
        if (trackList.size() > 0) {
            playlist = new Playlist(trackList);
            playlist.setName(playListName);
        } else {
            playlist = Playlist.EMPTY;
        }

        return playlist;
    }

    /**
     * Names come back in whatever order SQLite returns, as no sort is given.
     */
    public List<String> getSavedPlaylists() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<String> playlistNameList = new ArrayList<String>();

        Cursor cursor = db.query(DATABASE_TABLE_SAVED_PLAYLISTS, new String[] { KEY_PLAYLIST_NAME }, null, null, null,
                null,
                null);

        while (cursor.moveToNext()) {
            String playlistName = cursor.getString(cursor.getColumnIndexOrThrow(KEY_PLAYLIST_NAME));
            playlistNameList.add(playlistName);
        }

        cursor.close();

        return playlistNameList;
    }

    public void deletePlaylist(String playlistName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Link rows go first because the subquery finds the playlist id through the name row,
        // which the next line removes.
        db.delete(DATABASE_TABLE_PLAYLIST_TRACKS, KEY_PLAYLIST_ID + " IN (SELECT " + KEY_PLAYLIST_ID + " FROM " + DATABASE_TABLE_SAVED_PLAYLISTS + " WHERE " + KEY_PLAYLIST_NAME + " =?)", new String[] { playlistName });
        db.delete(DATABASE_TABLE_SAVED_PLAYLISTS, KEY_PLAYLIST_NAME + "= ?", new String[] { playlistName });
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when the track is already
     * excluded.
     */
    public long addExcludedTrack(ProfiledTrack track) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, track.getDatabaseID());
        long id = db.insert(DATABASE_TABLE_EXLUDED_TRACKS, null, initialValues);

        return id;
    }

    /**
     * True when a row was removed.
     */
    public boolean removeExcludedTrack(ProfiledTrack track) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long databaseID = track.getDatabaseID();
        return db.delete(DATABASE_TABLE_EXLUDED_TRACKS, KEY_ID + "=" + String.valueOf(databaseID), null) > 0;
    }

    /**
     * Each excluded id is looked up with its own query through getProfiledTrack; ids whose track
     * can't be loaded are left out of the list while their exclusion row stays.
     */
    public List<ProfiledTrack> getExcludedTracks() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ProfiledTrack> exludedTractList = new ArrayList<ProfiledTrack>();

        Cursor cursor = db.query(DATABASE_TABLE_EXLUDED_TRACKS, new String[] { KEY_ID }, null, null, null, null, null);

        while (cursor.moveToNext()) {
            Long databaseID = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID));

            ProfiledTrack track = getProfiledTrack(databaseID);
            if (track != null) {
                exludedTractList.add(track);
            }
        }

        cursor.close();

        return exludedTractList;
    }

    /**
     * Same return rule as addExcludedTrack: -1 when the artist id is already excluded.
     */
    public long addExcludedArtist(Long AID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_AID, AID);
        long id = db.insert(DATABASE_TABLE_EXLUDED_ARTISTS, null, initialValues);

        return id;
    }

    public boolean removeExcludedArtist(Long AID) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        return db.delete(DATABASE_TABLE_EXLUDED_ARTISTS, KEY_AID + "=" + AID, null) > 0;
    }

    /**
     * Matches on artist id alone without a status check; rows that can't be built as profiled
     * tracks are logged and skipped.
     */
    public List<ProfiledTrack> getProfiledTracksFromArtist(Long AID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ProfiledTrack> trackList = new ArrayList<ProfiledTrack>();

        Cursor cursor = db.query(DATABASE_TABLE_TRACKS, null, KEY_AID + "=?", new String[] { String.valueOf(AID) }, null,
                null,
                null);

        while (cursor.moveToNext()) {
            try {
                ProfiledTrack excludedTrack = retrieveProfiledTrackFromCursor(cursor);
                trackList.add(excludedTrack);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

        cursor.close();

        return trackList;
    }

    /**
     * DISTINCT applies to the pair of artist id and name, limited to ids in the exclusion table.
     * The map is keyed by name, so two ids sharing a name keep only the last one read, and one id
     * stored under two spellings appears twice.
     */
    public Map<String, Long> getExcludedArtists() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Map<String, Long> excludedArtistsMap = new HashMap<String, Long>();

        Cursor cursor = db.query(DATABASE_TABLE_TRACKS, new String[] { "DISTINCT " + KEY_AID, KEY_ARTIST
        }, DATABASE_TABLE_TRACKS + "."
                + KEY_AID + " IN (SELECT " + KEY_AID + " FROM " + DATABASE_TABLE_EXLUDED_ARTISTS + ")", null, null,
                null,
                null);

        while (cursor.moveToNext()) {
            Long AID = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_AID));
            String artistName = cursor.getString(cursor.getColumnIndexOrThrow(KEY_ARTIST));
            if (artistName != null && AID != null) {
                excludedArtistsMap.put(artistName, AID);
            }
        }

        cursor.close();

        return excludedArtistsMap;
    }

    /**
     * Frees the slot by position only, whichever track holds it; the returned copy is flagged
     * unlocked while the argument itself is left as it was.
     */
    public ProfiledTrack unlockTrackInPosition(ProfiledTrack track, int position) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(DATABASE_TABLE_LOCKED_TRACKS, KEY_TRACK_POSITION + " = ?", new String[] { String
                .valueOf(position) });

        ProfiledTrack returnTrack = new ProfiledTrack(track);
        returnTrack.setLocked(false);

        return returnTrack;
    }

    /**
     * Reads the locked tracks before clearing the table, since getLockedTracks needs the rows the
     * delete removes; the returned map, keyed by position, holds freshly built tracks flagged
     * unlocked.
     */
    public Map<Integer, ProfiledTrack> unlockAllTracks() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // unlock in list
        Map<Integer, ProfiledTrack> trackMap = getLockedTracks();
        for (Integer i : trackMap.keySet()) {
            ProfiledTrack track = trackMap.get(i);
            track.setLocked(false);
        }

        // delete from table
        db.delete(DATABASE_TABLE_LOCKED_TRACKS, null, null);

        return trackMap;
    }

    /**
     * Replace displaces any track already locked at this position, and one track may be locked at
     * several positions since id isn't unique in that table. The given object is flagged locked
     * only when the write succeeds, and is returned either way.
     */
    public ProfiledTrack lockTrackToPosition(ProfiledTrack track, int position) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, track.getDatabaseID());
        initialValues.put(KEY_TRACK_POSITION, position);
        long row = db.replace(DATABASE_TABLE_LOCKED_TRACKS, null, initialValues);

        if (row >= 0) {
            track.setLocked(true);
        }

        return track;
    }

    /**
     * Inner join on id, one map entry per locked position, each track flagged locked.
     */
    public Map<Integer, ProfiledTrack> getLockedTracks() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Map<Integer, ProfiledTrack> trackMap = new HashMap<Integer, ProfiledTrack>();

        Cursor cursor = db.query(DATABASE_TABLE_TRACKS + "," + DATABASE_TABLE_LOCKED_TRACKS, null, DATABASE_TABLE_TRACKS + "." + KEY_ID + "=" + DATABASE_TABLE_LOCKED_TRACKS + "." + KEY_ID, null, null, null, null);

        while (cursor.moveToNext()) {
            int keyPosition = cursor.getInt(cursor
                    .getColumnIndexOrThrow(KEY_TRACK_POSITION));
            try {
                ProfiledTrack lockedTrack = retrieveProfiledTrackFromCursor(cursor);
                lockedTrack.setLocked(true);
                trackMap.put(keyPosition, lockedTrack);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

        cursor.close();

        return trackMap;
    }
    
    /**
     * A flag never written reads as false, so a database created fresh by onCreate never runs the
     * album id refresh.
     */
    private boolean shouldUpdateAlbumIDs() {
    	SharedPreferences preferences = this.context.getSharedPreferences(TelveDexService.sharedPreferencesName, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFS_KEY_UPDATE_ALBUM_ID, false);
    }
    
    /**
     * commit writes synchronously, so the flag is stored before onUpgrade or updateRowsIfNeeded
     * continues.
     */
    private void setUpdateAlbumIDs(boolean value) {
    	SharedPreferences sharedPrefs = this.context.getSharedPreferences(TelveDexService.sharedPreferencesName, Context.MODE_PRIVATE);
            
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(PREFS_KEY_UPDATE_ALBUM_ID, value);        
        editor.commit();
    }
    
    /**
     * Pairs a media store audio id with its album id while the media store cursor is read.
     */
    private static final class AlbumIDContainer {
    	public final long mediaStoreID;
    	public final long mediaStoreAlbumID;
    	
    	public AlbumIDContainer(long mediaStoreID, long mediaStoreAlbumID) {
    		this.mediaStoreID = mediaStoreID;
    		this.mediaStoreAlbumID = mediaStoreAlbumID;
    	}
    }
    
    /**
     * Copies every audio id and album id from the external media store into memory, then writes
     * each album id to the row with the matching media store id.
     */
    private void updateRowsIfNeeded() {
    	
    	try {
	    	if (shouldUpdateAlbumIDs()) {
	    		// grab album ID's and track ID's from media store, save these in DB 
	    		// using mediaStoreID as key
	    		
	    		final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	    		final String[] projection = {
	    				MediaStore.Audio.Media._ID,
	    				MediaStore.Audio.Media.ALBUM_ID,
	    		};
	    		
	    		// Two columns and no filter, so every audio item in external storage is read.
	    		Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, null);
	    		
	            List<AlbumIDContainer> archive = new ArrayList<AlbumIDContainer>();
	            
	            while (cursor.moveToNext()) {
	            	long mediaStoreID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
	            	long mediaStoreAlbumID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
	            	
	            	AlbumIDContainer idContainer = new AlbumIDContainer(mediaStoreID, mediaStoreAlbumID);
	            	archive.add(idContainer);
	            }
	            
	            cursor.close();
	              
	            // The flag is cleared before the rows are written, so only an exception before
	            // this point leaves it set for another attempt on the next cache build.
	            setUpdateAlbumIDs(false);
	            updateTracksWithAlbumIDs(archive);
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * All updates share one transaction, so a failure keeps none of them. One ContentValues is
     * reused, each put replacing its single album id value; media store items with no matching row
     * update nothing.
     */
    private void updateTracksWithAlbumIDs(List<AlbumIDContainer> data) {
    	
    	SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    	db.beginTransaction();
    	
    	try {		
        	ContentValues args = new ContentValues();
        	for (AlbumIDContainer idContainer : data) {	
        		args.put(KEY_MEDIA_STORE_ALBUM_ID, idContainer.mediaStoreAlbumID);
        		db.update(DATABASE_TABLE_TRACKS, args, KEY_MEDIA_STORE_ID + "= ?", new String[]{String.valueOf(idContainer.mediaStoreID)});
        	}
        	
    		db.setTransactionSuccessful();
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		db.endTransaction();
    	}
    }

    /**
     * Opened lazily by the first getReadableDatabase or getWritableDatabase call, which is when
     * onCreate or onUpgrade runs.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table uses IF NOT EXISTS so this can be re-run on an existing database; an
            // error is logged rather than thrown, leaving any statement after it unrun.
            try {
                db.execSQL(TABLE_TRACKS_CREATE);
                db.execSQL(TABLE_PLAYLIST_CREATE);
                db.execSQL(TABLE_PLAYLIST_TRACKS_CREATE);
                db.execSQL(TABLE_EXCLUDED_TRACKS_CREATE);
                db.execSQL(TABLE_EXCLUDED_ARTISTS_CREATE);
                db.execSQL(TABLE_LOCKED_TRACKS_CREATE);
                db.execSQL(INDEX_TRACKS_CREATE);
            } catch (Exception e) {
                Log.d(LOG_TAG, e.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Databases at version 55 or older lack the album id column: it is added with default
			// -1, and the flag is set so updateRowsIfNeeded fills it from the media store on the
			// next cache build.
			if (oldVersion <= 55) {
				// add album id column and schedule filling it from the media store
				String alter = "ALTER TABLE " + DATABASE_TABLE_TRACKS + " ADD " + KEY_MEDIA_STORE_ALBUM_ID + " integer default -1";
				db.execSQL(alter);
				
				DataController.INSTANCE.setUpdateAlbumIDs(true);
			}
			
			// Re-running onCreate creates any table missing from the old schema while leaving
			// existing tables and their rows untouched.
			onCreate(db);
			
        }

    }
}
