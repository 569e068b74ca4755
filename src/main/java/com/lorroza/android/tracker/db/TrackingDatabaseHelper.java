/*
 * Manages one shared SQLite helper for tracking data through the ORM, handing out DAOs for its
 * entity classes. getInstance creates the helper lazily and counts each caller. Each caller must
 * pair that with one close(), and the database is closed only when the count reaches zero. A
 * version change drops and recreates every table.
 */
package com.lorroza.android.tracker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lorroza.android.tracker.model.Event;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackingDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Every class listed here gets a table on create and is dropped and recreated on upgrade.
     */
    private static final Set<Class> TABLES = new HashSet<Class>() {
        {
            add(Event.class);
        }
    };

    /**
     * Counts getInstance calls that have not yet been matched by close().
     */
    private static final AtomicInteger USAGE_COUNT = new AtomicInteger(0);
    private static TrackingDatabaseHelper instance;

    private static final String DATABASE_NAME = "squarespace-tracking";
    /**
     * Raising this number makes onUpgrade run on existing installs, which discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * The count rises even when the existing helper is reused, so every caller, including the
     * first, must call close() once.
     */
    public synchronized static TrackingDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingDatabaseHelper(context);
        }
        USAGE_COUNT.incrementAndGet();
        return instance;
    }

    public TrackingDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            for (final Class table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Drop errors are ignored, for example when a table is missing, and then the table is
        // recreated. Stored events do not survive an upgrade.
        for (final Class table : TABLES) {
            try {
                TableUtils.dropTable(connectionSource, table, false);
            } catch (Exception e) {}

            try {
                TableUtils.createTable(connectionSource, table);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The caller chooses D. If the DAO's real type differs, the ClassCastException appears at the
     * caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <D extends Dao<T, ?>, T> D dao(Class<T> type) {
        try {
            return (D) getDao(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        // The database closes only when the last user closes. Clearing instance makes the next
        // getInstance open a new helper. It holds getInstance's lock, so no caller is handed the
        // helper while it closes.
        synchronized (TrackingDatabaseHelper.class) {
            if (USAGE_COUNT.decrementAndGet() == 0) {
                super.close();
                instance = null;
            }
        }
    }
}
