/*
 * ORMLite row with the collection id as primary key; the WEBSITE_ID constant names the column, so
 * the annotation and the DAO queries use the same name.
 */
package com.lorroza.android.note.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.squarespaceapi.model.ContentCollection;

/**
 * A blog collection of a website, keyed by its collection id.
 */
@DatabaseTable
public class Blog {

    public static final String WEBSITE_ID = "websiteId";

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String title;

    @DatabaseField(columnName = WEBSITE_ID)
    private String websiteId;

    /**
     * Copies the id and navigation title but leaves websiteId null; callers set it before insert
     * so that findByWebsiteId can match the row.
     */
    public static Blog create(ContentCollection collection) {
        Blog blog = new Blog();
        blog.id = collection.getId();
        blog.title = collection.getNavigationTitle();
        return blog;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setWebsiteId(String websiteId) {
        this.websiteId = websiteId;
    }
}
