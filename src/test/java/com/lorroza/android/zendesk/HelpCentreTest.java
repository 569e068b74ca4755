/*
 * Opens "contact customer care" from the main screen's overflow menu and checks where it leads.
 * With a Squarespace account signed in, ZendeskActivity opens; from it the knowledge base opens
 * with one label filter, and a message sent on the contact-us screen is read back as the last
 * CreateRequest the Zendesk request provider recorded. Without an account, an email chooser
 * wrapping a mailto intent is started instead. The helper open takes the next explicitly targeted
 * intent an activity started, so the order of clicks decides which intent each open call gets.
 */
package com.lorroza.android.zendesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.ui.activity.MainActivity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import standin.Platform;

/** J19 contact customer care and J25 the help centre screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpCentreTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void customerCareOpensHelpCentreWhenABlogAccountExists() throws Exception {
        // The blog service as SquarespaceLoginFragment leaves it after sign-in.
        SquarespaceService blog = (SquarespaceService) ServiceDepot.getInstance().createService(ServiceType.SQUARESPACE);
        // The fields are filled before loginComplete, which comes last with the member id; the
        // email saved here is the one the request must carry.
        blog.setWebsiteId("website-1");
        blog.saveEmail(Platform.MEMBER_EMAIL);
        blog.setBlogId("blog-1");
        PreferenceAccessor.getInstance().setSquarespaceUsername("mysite", blog.getId());
        blog.loginComplete(Platform.MEMBER_ID);

        // With the account in place, the menu entry leads to ZendeskActivity rather than to the
        // email chooser.
        Activity help = open(customerCare(), ZendeskActivity.class);
        View contactUs = help.findViewById(R.id.zendesk_contact_us);
        assertEquals(View.VISIBLE, contactUs.getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.zendesk_start_chat).getVisibility());

        // contactUs is kept in a variable because it is clicked again after the knowledge base has
        // been opened.
        help.findViewById(R.id.zendesk_knowledgebase).performClick();
        // The knowledge base gets exactly one label, the zendesk_kb_filter string.
        ZendeskKnowledgeBaseActivity knowledgeBase = (ZendeskKnowledgeBaseActivity) open(help, ZendeskKnowledgeBaseActivity.class);
        assertArrayEquals(new String[]{help.getString(com.lorroza.android.note.R.string.zendesk_kb_filter)},
                knowledgeBase.getLabelNames());

        contactUs.performClick();
        // getNextStartedActivity removes each intent it returns, so the knowledge-base intent
        // taken earlier is not seen again and this call gets the contact-us one.
        Activity contact = open(help, ZendeskContactUsActivity.class);
        ((EditText) contact.findViewById(R.id.zendesk_contact_us_message)).setText("My notes stopped syncing");
        contact.findViewById(R.id.zendesk_contact_us_send).performClick();
        // Runs the work posted by the send click, so the request is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<CreateRequest> requests = ZendeskConfig.INSTANCE.provider().requestProvider().getCreatedRequests();
        // The last request is the one just sent, even if earlier ones were recorded.
        CreateRequest request = requests.get(requests.size() - 1);
        assertEquals("My notes stopped syncing", request.getDescription());
        assertEquals(Platform.MEMBER_EMAIL, request.getEmail());
        assertEquals(help.getString(com.lorroza.android.note.R.string.zendesk_request_subject), request.getSubject());
        assertEquals(Collections.singletonList("android"), request.getTags());
        // Only the first custom field is checked; its value is the app name.
        assertEquals(help.getString(com.lorroza.android.note.R.string.app_name), request.getCustomFields().get(0).getValue());
        assertTrue(contact.isFinishing());
    }

    @Test
    public void customerCareOpensEmailChooserWithoutBlogAccount() throws Exception {
        Activity main = customerCare();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Intents started before the chooser are skipped; if no chooser was started,
        // getNextStartedActivity returns null and the loop fails with a NullPointerException.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("User not authenticated."));
    }

    /** Opens the main screen and taps the help menu's "contact customer care". */
    private static Activity customerCare() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(com.lorroza.android.note.R.id.overflow_menu_container).performClick();
        main.findViewById(com.lorroza.android.note.R.id.menu_contact_customer_care).performClick();
        // Returned so the caller can read the intents the screen started.
        return main;
    }

    /** Starts the activity the given one asked for, checking it is of the expected class. */
    private static Activity open(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Intents without a component are skipped until an explicitly targeted one turns up.
        while (next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Built from the started intent itself, so its extras reach the new screen; idling then
        // runs the work it posted.
        Activity activity = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
