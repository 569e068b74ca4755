/*
 * Adds an Email service through the app's screens on phone and tablet layouts, edits it, sets
 * every option and checks each survives recreation and a restart. ServiceScreens drives the
 * screens throughout: it taps rows, types, clicks and recreates or restarts the app. A PNG
 * registered for the first address lets the gravatar show; the edited address has none, so the
 * picture is hidden at the end. A second test removes the network before picking Google Drive and
 * checks the failure dialog is rebuilt after recreation.
 */
package com.lorroza.android.note.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.fragment.AddServiceFragment;
import com.lorroza.android.note.ui.fragment.EmailBodyDetailsFragment;
import com.lorroza.android.note.ui.fragment.EmailDetailsFragment;
import com.lorroza.android.note.ui.fragment.EmailFromAddressDetailsFragment;
import com.lorroza.android.note.ui.fragment.EmailServiceConfigFragment;
import com.lorroza.android.note.ui.fragment.EmailSubjectLineDetailsFragment;
import com.lorroza.android.note.ui.fragment.ImageSizeChooserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.Standin;

/** An Email service: added through the UI, edited, each option chosen and kept. */
@RunWith(RobolectricTestRunner.class)
public class EmailServiceTest {

    @Test
    public void phone() throws Exception {
        addEditAndChooseOptions();
    }

    @Test
    @Config(qualifiers = ServiceScreens.TABLET)
    public void tablet() throws Exception {
        addEditAndChooseOptions();
    }

    private void addEditAndChooseOptions() throws Exception {
        ServiceScreens ui = new ServiceScreens();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 picture registered for the first address, so the details screen's gravatar shows.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Standin.gravatar().register("jo@example.com", png.toByteArray());

        ui.tapRow(R.id.channels, "Add service");
        assertTrue(ui.current() instanceof AddServiceFragment);
        ui.tapRow(R.id.add_service_list, "EMAIL");
        assertTrue(ui.current() instanceof EmailServiceConfigFragment);
        // An address without '@' must be refused: a dialog appears and nothing is saved.
        ui.type(R.id.edit_email_label, "jo at example");
        ui.click(R.id.editMenu);
        assertNotNull(ui.dialog("InvalidEmailDialogFragment"));
        assertTrue(ServiceDepot.getInstance().getConfiguredServices().isEmpty());
        ui.tapDialog("InvalidEmailDialogFragment", R.id.ok);
        assertNull(ui.dialog("InvalidEmailDialogFragment"));
        ui.type(R.id.edit_email_label, "jo@example.com");
        ui.type(R.id.edit_email_name, "Jo");
        ui.click(R.id.editMenu);

        assertTrue(ui.current() instanceof EmailDetailsFragment);
        // The full name is shown upper-cased, so "Jo" appears as "JO".
        assertEquals("JO", ui.text(R.id.email_user_fullname));
        assertEquals("jo@example.com", ui.text(R.id.email_user_address));
        assertEquals(View.VISIBLE, gravatarVisibility(ui));

        ui.click(R.id.email_user_fullname_container);
        ui.type(R.id.edit_email_name_label, "Jo at home");
        ui.type(R.id.edit_email_label, "jo@home.example");
        ui.click(R.id.edit_email_confirm);
        assertEquals("JO AT HOME", ui.text(R.id.email_user_fullname));
        assertEquals("jo@home.example", ui.text(R.id.email_user_address));

        ui.click(R.id.option_subject_line_container);
        assertTrue(ui.current() instanceof EmailSubjectLineDetailsFragment);
        ui.click(R.id.custom_prefix_container);
        ui.type(R.id.custom_prefix_edittext, "[note]");
        ui.click(R.id.ok);
        ui.click(R.id.upCaret);
        ui.click(R.id.option_from_address_container);
        assertTrue(ui.current() instanceof EmailFromAddressDetailsFragment);
        // Recreated while the chooser is open, so its state must survive before the next choice is
        // made.
        ui.recreate();
        ui.click(R.id.address_unique_container);
        ui.click(R.id.upCaret);
        ui.click(R.id.option_email_body_container);
        assertTrue(ui.current() instanceof EmailBodyDetailsFragment);
        ui.recreate();
        ui.click(R.id.body_none_container);
        ui.click(R.id.upCaret);
        ui.click(R.id.option_image_size_container);
        assertTrue(ui.current() instanceof ImageSizeChooserFragment);
        ui.click(R.id.size_small_container);
        ui.click(R.id.upCaret);
        ui.click(R.id.option_location_switch);
        // This click turns the default switch off, as assertOptions checks it unchecked.
        ui.click(R.id.option_default_switch);
        assertOptions(ui);

        ui.recreate();
        assertOptions(ui);

        // After a restart the service is reopened from the list by its upper-cased name.
        ui.restart();
        ui.click(R.id.editMenu);
        ui.tapRow(R.id.channels, "JO AT HOME");
        assertOptions(ui);
        EmailService service = (EmailService) ServiceDepot.getInstance().getConfiguredServices().get(0);
        assertEquals("[note]", service.getCustomPrefix());
        // Not active, matching the default switch turned off earlier.
        assertEquals(false, ServiceDepot.getInstance().isActive(service));
        assertEquals("jo@home.example", ui.text(R.id.email_user_address));
        // Hidden, as no picture is registered for the edited address.
        assertEquals(View.GONE, gravatarVisibility(ui));
    }

    /** A service that can't be reached offline offers its failure dialog again when the screen is rebuilt. */
    @Test
    public void offlineAddShowsFailedDialogAgainAfterRecreation() throws Exception {
        ServiceScreens ui = new ServiceScreens();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ui.tapRow(R.id.channels, "Add service");
        // The network is removed only after the add screen is open, so only connecting the service
        // fails.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ui.tapRow(R.id.add_service_list, "GOOGLE DRIVE");
        assertNotNull(ui.dialog("ConnectServiceFailedDialogFragment"));
        // The dialog must be rebuilt with the service name still in its text.
        ui.recreate();
        TextView text = ui.dialog("ConnectServiceFailedDialogFragment").getDialog().findViewById(R.id.failed_to_link);
        assertTrue(text.getText().toString(), text.getText().toString().contains("GOOGLE DRIVE"));
        assertTrue(ServiceDepot.getInstance().getConfiguredServices().isEmpty());
    }

    private static void assertOptions(ServiceScreens ui) {
        assertTrue(ui.current() instanceof EmailDetailsFragment);
        assertEquals("JO AT HOME", ui.text(R.id.email_user_fullname));
        assertEquals("Excerpt + Custom prefix", ui.text(R.id.option_subject_line_description));
        assertEquals("Unique", ui.text(R.id.option_from_address_description));
        assertEquals("None", ui.text(R.id.option_email_body_description));
        assertEquals("Small", ui.text(R.id.option_image_size_description));
        assertEquals(true, ((Switch) ui.screen().findViewById(R.id.option_location_switch)).isChecked());
        assertEquals(false, ((Switch) ui.screen().findViewById(R.id.option_default_switch)).isChecked());
    }

    /** Waits for the details screen's gravatar download to end, then gives the picture's visibility. */
    private static int gravatarVisibility(ServiceScreens ui) throws Exception {
        // The private download task is read by reflection, and its result awaited for up to 20
        // seconds.
        Field task = EmailDetailsFragment.class.getDeclaredField("downloadGravatarTask");
        task.setAccessible(true);
        ((AsyncTask<?, ?, ?>) task.get(ui.current())).get(20, TimeUnit.SECONDS);
        // Lets the work the finished task posted to the UI run before the visibility is read.
        ui.settle();
        return ui.screen().findViewById(R.id.gravatar_image).getVisibility();
    }
}
