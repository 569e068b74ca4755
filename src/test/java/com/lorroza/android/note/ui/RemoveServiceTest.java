/*
 * Signs in four services with ServiceOptionsTest.signedIn, then removes DROPBOX through
 * RemoveAccountDialogFragment and SQUARESPACE through the auth error dialog posted on the bus, on
 * both phone and tablet layouts. Cancelling the confirm dialog first shows that nothing is removed
 * until Remove is tapped. After each removal the test checks that the list row is gone and that
 * the service's stored keys, email or website rows are cleared. A final restart over the same
 * storage shows that only the other two services were kept.
 */
package com.lorroza.android.note.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.AuthErrorEvent;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.fragment.DropboxDetailsFragment;
import com.lorroza.android.note.ui.fragment.RemoveAccountDialogFragment;
import com.lorroza.android.note.ui.fragment.ServiceAuthErrorDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Platform;

/** A service removed through the confirm dialog, another through the auth error dialog. */
@RunWith(RobolectricTestRunner.class)
public class RemoveServiceTest {

    @Test
    public void phone() throws Exception {
        removeServices();
    }

    /**
     * Runs the same steps under the ServiceScreens.TABLET qualifiers, and ServiceScreens picks its
     * screens from R.bool.isTablet.
     */
    @Test
    @Config(qualifiers = ServiceScreens.TABLET)
    public void tablet() throws Exception {
        removeServices();
    }

    private void removeServices() throws Exception {
        ServiceOptionsTest.signedIn();
        PreferenceAccessor prefs = PreferenceAccessor.getInstance();
        ServiceScreens ui = new ServiceScreens();
        // The key and secret are set here, on top of the token from signedIn, so the null checks
        // below show that removal clears all three.
        prefs.setDropboxAccessKey("dropbox-key");
        prefs.setDropboxAccessSecret("dropbox-secret");

        ui.details("DROPBOX", DropboxDetailsFragment.class);
        ui.click(R.id.option_remove_container);
        ui.tapDialog(RemoveAccountDialogFragment.TAG, R.id.cancel);
        assertTrue(ui.current() instanceof DropboxDetailsFragment);
        // Cancel must leave all four services from signedIn in place.
        assertEquals(4, ServiceDepot.getInstance().getConfiguredServices().size());
        ui.click(R.id.option_remove_container);
        ui.tapDialog(RemoveAccountDialogFragment.TAG, R.id.remove);
        assertEquals(-1, ui.row(R.id.channels, "DROPBOX"));
        // Polls up to 100 times at 100 ms each, about 10 s, so the token assertion does not run
        // before the token is cleared.
        for (int i = 0; i < 100 && prefs.getDropboxAccessToken() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(prefs.getDropboxAccessToken());
        assertNull(prefs.getDropboxAccessKey());
        assertNull(prefs.getDropboxAccessSecret());

        // signedIn created Dropbox, Google Drive, Evernote and Squarespace in that order, so with
        // Dropbox gone Squarespace sits at index 2.
        Service squarespace = ServiceDepot.getInstance().getConfiguredServices().get(2);
        BusProvider.getBus().post(new AuthErrorEvent(squarespace));
        // settle runs the main looper so the dialog raised by the event is showing before it is
        // looked up.
        ui.settle();
        assertNotNull(ui.dialog(ServiceAuthErrorDialogFragment.TAG));
        assertTrue(((TextView) ui.dialog(ServiceAuthErrorDialogFragment.TAG).getDialog()
                .findViewById(R.id.error_title)).getText().toString().contains("SQUARESPACE"));
        ui.tapDialog(ServiceAuthErrorDialogFragment.TAG, R.id.ok);
        assertEquals(-1, ui.row(R.id.channels, "SQUARESPACE"));
        assertNull(prefs.getSquarespaceEmail(squarespace.getId()));
        assertTrue(DaoDepot.get().getWebsiteDao().findByAccountId(Platform.MEMBER_ID).isEmpty());

        // restart re-runs Application.onCreate over the same storage, so these checks read
        // persisted state rather than in-memory lists.
        ui.restart();
        assertEquals(-1, ui.row(R.id.channels, "DROPBOX"));
        assertEquals(-1, ui.row(R.id.channels, "SQUARESPACE"));
        assertTrue(ui.row(R.id.channels, "EVERNOTE") >= 0);
        // Four services minus the two removed leaves 2.
        assertEquals(2, ServiceDepot.getInstance().getConfiguredServices().size());
    }
}
