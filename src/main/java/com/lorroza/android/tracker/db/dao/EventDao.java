package com.lorroza.android.tracker.db.dao;

import com.j256.ormlite.dao.Dao;
import com.lorroza.android.tracker.model.Event;

import java.sql.SQLException;
import java.util.List;

/**
 * Stored tracking events. Single-row operations turn SQLException into an unchecked exception.
 */
public class EventDao {

    private final Dao<Event, Long> dao;

    public EventDao(final Dao<Event, Long> dao) {
        this.dao = dao;
    }

    /**
     * ORMLite sets the generated id on the event.
     */
    public void insert(final Event event) {
        try {
            dao.create(event);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(final Event event) {
        try {
            dao.update(event);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(final Event event) {
        try {
            dao.delete(event);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deleteAll() throws SQLException {
        dao.deleteBuilder().delete();
    }

    /**
     * The oldest stored events first, at most limit of them.
     */
    public List<Event> findOldest(final long limit) {
        try {
            return dao.queryBuilder().orderBy("id", true).limit(limit).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
