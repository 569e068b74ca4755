/*
 * Builds one wrapper DAO per model class from the helper at startup and keeps them for the life of
 * the process. Every caller shares those same wrappers through get.
 */
package com.lorroza.android.note.db.dao;

import com.lorroza.android.note.db.DatabaseHelper;
import com.lorroza.android.note.db.model.Blog;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.db.model.ServiceInstance;
import com.lorroza.android.note.db.model.Website;

/**
 * Holds one DAO per table over the app's single DatabaseHelper. initialize must run once, before
 * get is used.
 */
public class DaoDepot {

    /**
     * Written only inside the synchronized initialize; get reads it without a lock and returns
     * null until initialize has run.
     */
    private static DaoDepot instance;

    private final NoteDao noteDao;
    private final ServiceInstanceDao serviceInstanceDao;
    private final WebsiteDao websiteDao;
    private final BlogDao blogDao;

    /**
     * Each wrapper gets the helper's ORMLite DAO for its model class; the wrapper constructors are
     * package-private, so only code in this package can build them.
     */
    private DaoDepot(DatabaseHelper helper) {
        noteDao = new NoteDao(helper.dao(Note.class));
        serviceInstanceDao = new ServiceInstanceDao(helper.dao(ServiceInstance.class));
        websiteDao = new WebsiteDao(helper.dao(Website.class));
        blogDao = new BlogDao(helper.dao(Blog.class));
    }

    public static synchronized void initialize(DatabaseHelper helper) {
        // A second call throws instead of replacing DAOs that callers may already hold.
        if (instance != null) {
            throw new IllegalStateException("Already initialized!");
        }
        instance = new DaoDepot(helper);
    }

    public static DaoDepot get() {
        return instance;
    }

    public NoteDao getNoteDao() {
        return noteDao;
    }

    public ServiceInstanceDao getServiceInstanceDao() {
        return serviceInstanceDao;
    }

    public WebsiteDao getWebsiteDao() {
        return websiteDao;
    }

    public BlogDao getBlogDao() {
        return blogDao;
    }
}
