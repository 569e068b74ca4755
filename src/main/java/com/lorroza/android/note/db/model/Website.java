/*
 * ORMLite row for one site, with the website id as primary key; ACCOUNT_ID names the column that
 * WebsiteDao queries.
 */
package com.lorroza.android.note.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.squarespaceapi.Site;

/**
 * A website of a signed-in account, keyed by its website id.
 */
@DatabaseTable
public class Website {

    public static final String ACCOUNT_ID = "accountId";

    @DatabaseField(id = true)
    private String websiteId;

    @DatabaseField
    private String identifier;

    @DatabaseField
    private String title;

    @DatabaseField(columnName = ACCOUNT_ID)
    private String accountId;

    /**
     * Copies the id, identifier and title from the API Site; accountId stays null until
     * setAccountId, and findByAccountId depends on it being set.
     */
    public static Website create(Site site) {
        Website website = new Website();
        website.websiteId = site.websiteId;
        website.identifier = site.identifier;
        website.title = site.title;
        return website;
    }

    public String getWebsiteId() {
        return websiteId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
