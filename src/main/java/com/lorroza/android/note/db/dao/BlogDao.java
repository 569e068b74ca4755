/*
 * Wraps the ORMLite DAO for Blog rows, with lookup by id and lookup and removal by website id.
 * Each checked SQLException is rethrown as an IllegalStateException, so callers need no try
 * blocks.
 */
package com.lorroza.android.note.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lorroza.android.note.db.model.Blog;

import java.sql.SQLException;
import java.util.List;

public class BlogDao {

    private final Dao<Blog, String> dao;

    BlogDao(Dao<Blog, String> dao) {
        this.dao = dao;
    }

    /**
     * Returns null when no blog has the id.
     */
    public Blog find(String id) {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<Blog> findByWebsiteId(String websiteId) {
        try {
            // SelectArg binds the website id as a parameter instead of pasting it into the SQL
            // text; a website with no blogs gives an empty list.
            return dao.queryBuilder().where().eq(Blog.WEBSITE_ID, new SelectArg(websiteId)).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void insert(Blog blog) {
        try {
            // The id is the primary key, so inserting a blog whose id already exists fails and
            // comes out as IllegalStateException.
            dao.create(blog);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deleteByWebsiteId(String websiteId) {
        try {
            DeleteBuilder<Blog, String> deleteBuilder = dao.deleteBuilder();
            // Removes every blog of the website in a single DELETE; when no rows match, nothing is
            // deleted and no error is raised.
            deleteBuilder.where().eq(Blog.WEBSITE_ID, new SelectArg(websiteId));
            deleteBuilder.delete();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
