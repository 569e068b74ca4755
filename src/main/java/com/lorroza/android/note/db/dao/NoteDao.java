package com.lorroza.android.note.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.lorroza.android.note.db.model.Note;

import java.sql.SQLException;
import java.util.List;

/**
 * SQLExceptions come out unchecked, like DatabaseHelper.dao.
 */
public class NoteDao {

    private final Dao<Note, Long> dao;

    NoteDao(Dao<Note, Long> dao) {
        this.dao = dao;
    }

    /**
     * Notes not yet sent to every service, queued ones included, oldest first.
     */
    public List<Note> getUnsentNotes() {
        try {
            return dao.queryBuilder().orderBy("id", true).where().eq(Note.SENT, new SelectArg(false)).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same notes as getUnsentNotes: a note that failed stays unsent until a retry succeeds.
     */
    public List<Note> getFailedNotes() {
        return getUnsentNotes();
    }

    public void insert(Note note) {
        try {
            dao.create(note);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(Note note) {
        try {
            dao.update(note);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(Note note) {
        try {
            dao.delete(note);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
