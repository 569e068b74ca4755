// Stand-in for com.zendesk.sdk.support.SupportActivity (Zendesk Support SDK 1.x help centre screen, not
// served). There is no help centre to load: it shows a plain screen naming the help centre and the
// article labels it was given, and has the SDK's contact menu item. The labels it read are kept so a
// test can check them.
package com.zendesk.sdk.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zendesk.sdk.R;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.io.Serializable;

public class SupportActivity extends AppCompatActivity {

    private String[] labelNames;
    private ContactUsButtonVisibility contactUsButtonVisibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            labelNames = extras.getStringArray("extra_label_names");
            Serializable visibility = extras.getSerializable("extra_contact_us_button_visibility");
            contactUsButtonVisibility = visibility instanceof ContactUsButtonVisibility
                    ? (ContactUsButtonVisibility) visibility : null;
        }
        setTitle("Help Center");

        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setId(R.id.zendesk_sdk_support_text);
        String url = ZendeskConfig.INSTANCE.getZendeskUrl();
        text.setText("Help Center" + (url != null ? " " + url : "") + "\n"
                + (labelNames != null && labelNames.length > 0
                        ? "Articles labelled: " + TextUtils.join(", ", labelNames)
                        : "All articles"));
        setContentView(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (contactUsButtonVisibility != ContactUsButtonVisibility.OFF) {
            menu.add(Menu.NONE, R.id.fragment_help_menu_contact, Menu.NONE, "Contact us")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String[] getLabelNames() {
        return labelNames;
    }
}
