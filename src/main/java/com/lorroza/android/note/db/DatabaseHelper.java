/*
 * Sets up the SQLite database for the note, service instance, blog and website models through
 * OrmLite. It creates one table per registered model class and hands out DAOs for them. A version
 * upgrade drops and recreates every table, so rows stored before it are lost.
 */
package com.lorroza.android.note.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lorroza.android.note.db.model.Blog;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.db.model.ServiceInstance;
import com.lorroza.android.note.db.model.Website;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final int DATABASE_VERSION = 12;
    private static final String DATABASE_NAME = "squarespace-note";

    /**
     * Model classes that get a table. A class added here is created on install and on the next
     * upgrade. HashSet iteration order is unspecified, so tables are not created in a fixed order.
     */
    private static final Set<Class> TABLES = new HashSet<Class>() {
        {
            add(Note.class);
            add(ServiceInstance.class);
            add(Blog.class);
            add(Website.class);
        }
    };

    public DatabaseHelper(Context context) {
        this(context, DATABASE_NAME);
    }

    /**
     * Protected so a subclass can open a differently named database with the same schema version.
     */
    protected DatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {

            for (Class clazz : TABLES) {
                TableUtils.createTable(connectionSource, clazz);
            }

        } catch (SQLException e) {
            // Wrapped as an unchecked exception because the overridden onCreate cannot declare
            // SQLException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The generic return type lets callers assign the result to their specific Dao type without a
     * cast. Lookup failures surface as IllegalStateException.
     */
    public <D extends Dao<T, ?>, T> D dao(Class<T> clazz) {
        try {
            return getDao(clazz);

        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ignores both version numbers. Each table is dropped, with any drop failure such as a missing
     * table swallowed, and then created again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
        Log.i(TAG, "Murdering your database...");

        for (Class<?> clazz : TABLES) {

            try {
                TableUtils.dropTable(source, clazz, false);
            } catch (Exception e) {
                // oh well
            }

            try {
                TableUtils.createTable(source, clazz);
            } catch (SQLException e) {
                // A failed create aborts the upgrade, leaving the tables not yet reached in the
                // set unprocessed.
                throw new RuntimeException(e);
            }
        }
    }
}
