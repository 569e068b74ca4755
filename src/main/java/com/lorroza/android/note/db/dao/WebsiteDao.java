/*
 * Looks up, adds and removes Website rows through ORMLite, rethrowing each SQLException as
 * IllegalStateException.
 */
package com.lorroza.android.note.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.lorroza.android.note.db.model.Website;

import java.sql.SQLException;
import java.util.List;

public class WebsiteDao {

    private final Dao<Website, String> dao;

    WebsiteDao(Dao<Website, String> dao) {
        this.dao = dao;
    }

    /**
     * Returns null when no website has the id.
     */
    public Website find(String websiteId) {
        try {
            return dao.queryForId(websiteId);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<Website> findByAccountId(String accountId) {
        try {
            // Matches on the stored accountId, which is null until setAccountId is called, so a
            // website stored without it is never found here.
            return dao.queryBuilder().where().eq(Website.ACCOUNT_ID, new SelectArg(accountId)).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void insert(Website website) {
        try {
            // websiteId is the primary key, so inserting an existing website fails with
            // IllegalStateException.
            dao.create(website);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(Website website) {
        try {
            // Deletes by the object's website id; blog rows of that website are left in place.
            dao.delete(website);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
