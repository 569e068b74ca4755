/*
 * onCreate wires the send button to send, which checks the trimmed message, builds a CreateRequest
 * and disables the button while the request provider works. The callback then either toasts and
 * finishes, or logs, re-enables the button and shows the reason so the user can try again. Every
 * finish, the up button included, slides the screen out through TransitionUtils.
 */
package com.lorroza.android.zendesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.zendesk.util.TransitionUtils;
import com.lorroza.android.zendesk.util.UiUtils;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

/**
 * Contact-us form of the help centre: the message becomes a new support request, with the subject
 * and tags of {@link ZendeskHelper#getZendeskFeedbackConfiguration()}. Callers build its intent
 * through {@link #Companion}.
 */
public class ZendeskContactUsActivity extends AppCompatActivity {

    /**
     * Single instance, so callers write ZendeskContactUsActivity.Companion.createIntent(from); the
     * private constructor keeps it the only one.
     */
    public static final Companion Companion = new Companion();
    private static final Logger LOG = new Logger(ZendeskContactUsActivity.class);

    private EditText messageView;
    private Button sendButton;

    public static final class Companion {
        private Companion() {
        }

        public Intent createIntent(Activity from) {
            return new Intent(from, ZendeskContactUsActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zendesk_contact_us);
        // getSupportActionBar can return null, so the up arrow is enabled only when an action bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        UiUtils.setCustomActionBar(this, getString(R.string.zendesk_contact_us));

        messageView = findViewById(R.id.zendesk_contact_us_message);
        sendButton = findViewById(R.id.zendesk_contact_us_send);
        sendButton.setOnClickListener(ignored -> send());
    }

    private void send() {
        String message = messageView.getText().toString().trim();
        // Whitespace alone counts as empty: "  " trims to "", so an error shows on the field and
        // nothing is sent.
        if (message.isEmpty()) {
            messageView.setError(getString(R.string.zendesk_contact_us_empty));
            return;
        }

        ZendeskFeedbackConfiguration configuration = ZendeskHelper.getZendeskFeedbackConfiguration();
        CreateRequest request = new CreateRequest();
        // With no configuration, the request goes out with only the description and no subject or
        // tags.
        if (configuration != null) {
            request.setSubject(configuration.getRequestSubject());
            request.setTags(configuration.getTags());
        }
        request.setDescription(message);

        // Stops a second tap from sending the same message twice; only onError turns it back on,
        // since success closes the screen.
        sendButton.setEnabled(false);
        ZendeskConfig.INSTANCE.provider().requestProvider().createRequest(request, new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(CreateRequest result) {
                LOG.info("Support request sent");
                Toast.makeText(ZendeskContactUsActivity.this, R.string.zendesk_contact_us_sent, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(ErrorResponse error) {
                // error may be null, so the reason is logged and shown as null rather than read
                // from a null object.
                LOG.error("Support request failed: " + (error == null ? null : error.getReason()));
                sendButton.setEnabled(true);
                Toast.makeText(ZendeskContactUsActivity.this,
                        getString(R.string.zendesk_contact_us_failed, error == null ? null : error.getReason()),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        TransitionUtils.transitionUp(this);
    }
}
