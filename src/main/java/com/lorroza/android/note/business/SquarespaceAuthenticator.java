/*
 * Imports a member's Squarespace websites and their blogs into the local database after an OAuth
 * login. onOAuthLogin() lists the member's sites and asks the content client for the blogs of each
 * site that is not a cover page. It keeps a Website row only for sites with at least one blog. If
 * the caller's TaskStatus is still active, it then replaces the account's stored websites and
 * blogs with these. Sites with nothing usable surface as NoWebsitesException or
 * CoverPageOnlyWebsitesPresentException.
 */
package com.lorroza.android.note.business;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.commons.util.Utils;
import com.lorroza.android.note.db.dao.BlogDao;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.dao.WebsiteDao;
import com.lorroza.android.note.db.model.Blog;
import com.lorroza.android.note.db.model.Website;
import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.squarespaceapi.AuthenticationClient;
import com.lorroza.android.squarespaceapi.ContentClient;
import com.lorroza.android.squarespaceapi.Site;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.model.ContentCollection;
import com.lorroza.android.squarespaceapi.model.MemberAccount;

import java.util.ArrayList;
import java.util.List;

public class SquarespaceAuthenticator {

    public static final Logger LOG = new Logger(SquarespaceAuthenticator.class);

    private final AuthenticationClient authClient;

    private final ContentClient contentClient;

    private final BlogDao blogDao;

    private final WebsiteDao websiteDao;


    public SquarespaceAuthenticator() {
        this.authClient = ExternalDepot.get().getAuthClient();
        this.contentClient = ExternalDepot.get().getContentClient();
        this.blogDao = DaoDepot.get().getBlogDao();
        this.websiteDao = DaoDepot.get().getWebsiteDao();
    }


    public MemberAccount onOAuthLogin(MemberAccount account, TaskStatus status)
        throws SquarespaceAuthException, NoWebsitesException, CoverPageOnlyWebsitesPresentException {
        List<Site> sites = authClient.getSites(true);
        if (Utils.isEmpty(sites)) {
            throw new NoWebsitesException();
        }
        List<Website> wDtos = new ArrayList<Website>();
        List<Blog> bDtos = new ArrayList<Blog>();

        // Stays true only if every site is a cover page; such sites are skipped without any blog
        // request.
        boolean allSitesCoverPage = true;
        for (Site site : sites) {
            Website website = null;
            List<ContentCollection> blogs = null;
            if (site.siteType != Site.SiteType.COVER_PAGE) {
                allSitesCoverPage = false;

                try {
                    // There is one retry. If both calls fail, blogs stays null and the site is
                    // dropped, like a site with no blogs.
                    blogs = contentClient.getBlogs(site.identifier);
                } catch (Exception e) {
                    // Retry once if fetching the blogs fails.
                    try {
                        blogs = contentClient.getBlogs(site.identifier);
                    } catch (Exception e1) {
                        LOG.error("Failure", e1);
                    }
                }

                if (Utils.isNotEmpty(blogs)) {
                    // A website is only kept if it has at least one blog.
                    for (ContentCollection collection : blogs) {
                        LOG.info("Type: " + collection.getType());
                        Blog b = Blog.create(collection);
                        // Links each blog to its site's websiteId, the same key clearDB uses to
                        // delete blogs per website.
                        b.setWebsiteId(site.websiteId);
                        bDtos.add(b);
                    }

                    website = Website.create(site);
                    website.setAccountId(account.getId());
                    wDtos.add(website);
                }
            }
        }

        if (allSitesCoverPage) {
            throw new CoverPageOnlyWebsitesPresentException();
        }

        // If the task is no longer active, nothing is stored.
        if (!status.isActive()) {
            account = null;
        } else if (Utils.isNotEmpty(bDtos)) {
            // Import the blogs and websites read from Squarespace.
            clearDB(account);
            for (Blog dto : bDtos) {
                try {
                    blogDao.insert(dto);
                } catch (Exception e) {
                    LOG.error("Could not insert blog for: " + account.getId(), e);
                }
            }

            for (Website dto : wDtos) {
                try {
                    websiteDao.insert(dto);
                } catch (Exception e) {
                    LOG.error("Could not insert website for: " + account.getId(), e);
                }
            }
        } else {
            // Reached when sites existed and at least one was not a cover page, but none yielded
            // any blogs.
            throw new NoWebsitesException();
        }

        return account;
    }


    /**
     * Lets the caller report whether the login work is still wanted; it is queried once, after
     * fetching.
     */
    public interface TaskStatus {
        public boolean isActive();
    }


    /**
     * Deletes each website's blogs before the website row itself.
     */
    private void clearDB(MemberAccount account) {
        List<Website> websites = websiteDao.findByAccountId(account.getId());
        for (Website website : websites) {
            blogDao.deleteByWebsiteId(website.getWebsiteId());
            websiteDao.delete(website);
        }

    }

}
