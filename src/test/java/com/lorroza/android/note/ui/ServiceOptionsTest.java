/*
 * Walks through each signed-in service's details screen and its option choosers on phone and
 * tablet layouts, picks a different image size for three services, then restarts the app and
 * checks that each service kept its own size. signedIn writes the preferences, database rows and
 * service objects the app holds after all four sign-ins, and RemoveServiceTest reuses it.
 * ServiceScreens does the clicking and settling. Every chooser is left through the up caret, after
 * which the details screen's description shows the choice.
 */
package com.lorroza.android.note.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.ImageResizer.ImageSize;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.model.Blog;
import com.lorroza.android.note.db.model.Website;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.ui.fragment.DropboxDetailsFragment;
import com.lorroza.android.note.ui.fragment.EvernoteDetailsFragment;
import com.lorroza.android.note.ui.fragment.EvernoteNotebookListFragment;
import com.lorroza.android.note.ui.fragment.EvernoteTitleChooserFragment;
import com.lorroza.android.note.ui.fragment.GoogleDriveDetailsFragment;
import com.lorroza.android.note.ui.fragment.ImageSizeChooserFragment;
import com.lorroza.android.note.ui.fragment.SquarespaceBlogChooserFragment;
import com.lorroza.android.note.ui.fragment.SquarespaceDetailsFragment;
import com.lorroza.android.note.ui.fragment.SquarespacePublishTypeChooserFragment;
import com.lorroza.android.squarespaceapi.Site;
import com.lorroza.android.squarespaceapi.model.ContentCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Dropbox;
import standin.Evernote;
import standin.Platform;

/** The image size and the option screens of Dropbox, Google Drive, Evernote and the blog/website service: each opens from its service's details; sizes are kept per service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceOptionsTest {

    @Test
    public void phone() throws Exception {
        openOptionScreens();
    }

    @Test
    @Config(qualifiers = ServiceScreens.TABLET)
    public void tablet() throws Exception {
        openOptionScreens();
    }

    /** The Dropbox, Drive, Evernote and blog services as the app keeps them after each sign-in. */
    static void signedIn() throws Exception {
        PreferenceAccessor prefs = PreferenceAccessor.getInstance();
        ServiceDepot depot = ServiceDepot.getInstance();
        // The Dropbox token is stored once for the app, while the username and other values are
        // stored per service id.
        prefs.setDropboxAccessToken("dropbox-token");
        Service dropbox = depot.createService(ServiceType.DROPBOX);
        prefs.setDropboxUsername(Dropbox.DISPLAY_NAME, dropbox.getId());
        dropbox.initialize(RuntimeEnvironment.getApplication());
        prefs.setGoogleDriveAccountName("jo@gmail.example", depot.createService(ServiceType.GOOGLEDRIVE).getId());
        // Creation order (Dropbox, Drive, Evernote, Squarespace) sets each service's index in
        // getConfiguredServices, which the size check below and RemoveServiceTest depend on.
        long evernote = depot.createService(ServiceType.EVERNOTE).getId();
        prefs.setEvernoteUsername(Evernote.USERNAME, evernote);
        prefs.setEvernoteSelectedNotebookId("notebook-1", evernote);
        prefs.setEvernoteSelectedNotebookName("Journal", evernote);

        // The website and blog rows are inserted before the service is created, because its
        // details screen shows the site identifier and the blog's navigation title from them.
        Site site = new Site();
        site.websiteId = "website-1";
        site.identifier = "mysite";
        site.title = "My Site";
        Website website = Website.create(site);
        // Tying the website to Platform.MEMBER_ID matches the id given to loginComplete and lets
        // RemoveServiceTest check that these rows are deleted.
        website.setAccountId(Platform.MEMBER_ID);
        DaoDepot.get().getWebsiteDao().insert(website);
        ContentCollection collection = new ContentCollection();
        collection.setId("blog-1");
        collection.setNavigationTitle("Journal");
        Blog blog = Blog.create(collection);
        // It must be the same website id that the Squarespace service is given below.
        blog.setWebsiteId("website-1");
        DaoDepot.get().getBlogDao().insert(blog);
        SquarespaceService squarespace = (SquarespaceService) depot.createService(ServiceType.SQUARESPACE);
        squarespace.setWebsiteId("website-1");
        squarespace.saveEmail(Platform.MEMBER_EMAIL);
        squarespace.setBlogId("blog-1");
        squarespace.initialize(RuntimeEnvironment.getApplication());
        // loginComplete comes last, once the website, email and blog are all set on the service.
        squarespace.loginComplete(Platform.MEMBER_ID);
    }

    private void openOptionScreens() throws Exception {
        signedIn();
        ServiceScreens ui = new ServiceScreens();

        ui.details("DROPBOX", DropboxDetailsFragment.class);
        // With the permission denied, Dropbox's location switch must end up off.
        assertFalse(ui.locationSwitchAfterDenial());
        chooseImageSize(ui, R.id.size_large_container, "Large");
        ui.click(R.id.upCaret);
        ui.details("GOOGLE DRIVE", GoogleDriveDetailsFragment.class);
        chooseImageSize(ui, R.id.size_medium_container, "Medium");
        ui.click(R.id.upCaret);

        ui.details("EVERNOTE", EvernoteDetailsFragment.class);
        // "Journal" is the notebook name stored in signedIn.
        assertEquals("Journal", ui.text(R.id.option_notebook_name));
        chooseImageSize(ui, R.id.size_small_container, "Small");
        ui.click(R.id.evernote_notebook_container);
        assertTrue(ui.current() instanceof EvernoteNotebookListFragment);
        ui.click(R.id.upCaret);
        ui.click(R.id.evernote_custom_title_container);
        assertTrue(ui.current() instanceof EvernoteTitleChooserFragment);
        ui.click(R.id.entire_note_container);
        ui.click(R.id.upCaret);
        assertEquals("Entire note", ui.text(R.id.option_custom_title_name));
        ui.click(R.id.upCaret);

        ui.details("SQUARESPACE", SquarespaceDetailsFragment.class);
        // The details screen shows the site identifier "mysite" with a domain added.
        assertEquals("mysite.lorroza.com", ui.text(R.id.squarespace_site_identifier));
        assertEquals("Journal", ui.text(R.id.squarespace_publish_to_description));
        ui.click(R.id.squarespace_publish_to_container);
        assertTrue(ui.current() instanceof SquarespaceBlogChooserFragment);
        ui.click(R.id.upCaret);
        ui.click(R.id.squarespace_post_type_container);
        assertTrue(ui.current() instanceof SquarespacePublishTypeChooserFragment);
        ui.click(R.id.squarespace_publish_type_publish_container);
        ui.click(R.id.upCaret);
        assertEquals("Published", ui.text(R.id.squarespace_post_type_description));
        // Squarespace's size was never changed, so it still shows Original.
        assertEquals("Original", ui.text(R.id.option_image_size_description));

        // After the restart the services are rebuilt from storage, so the sizes checked below are
        // the saved ones.
        ui.restart();
        // Listed in signedIn's creation order: Dropbox Large, Drive Medium, Evernote Small,
        // Squarespace left at Original.
        ImageSize[] sizes = {ImageSize.LARGE, ImageSize.MEDIUM, ImageSize.SMALL, ImageSize.ORIGINAL};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], ServiceDepot.getInstance().getConfiguredServices().get(i).getImageSize());
        }
    }

    /**
     * Must be called on a details screen that has the image-size row; it returns there through the
     * up caret and checks that the row's description names the chosen size.
     */
    private static void chooseImageSize(ServiceScreens ui, int size, String name) {
        ui.click(R.id.option_image_size_container);
        assertTrue(ui.current() instanceof ImageSizeChooserFragment);
        ui.click(size);
        ui.click(R.id.upCaret);
        assertEquals(name, ui.text(R.id.option_image_size_description));
    }
}
