/*
 * Shows the SDK's ticket list with the app's action bar and an up button, hides the add-ticket
 * menu item, and applies an upward transition on every finish. Back and up both just finish, while
 * a selection of the add item starts the contact-us screen and closes this one.
 */
package com.lorroza.android.zendesk;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorroza.android.zendesk.util.Router;
import com.lorroza.android.zendesk.util.TransitionUtils;
import com.lorroza.android.zendesk.util.UiUtils;
import com.zendesk.sdk.requests.RequestActivity;

public class ZendeskMyTicketsActivity extends RequestActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UiUtils.setCustomActionBar(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean didCreateMenu =  super.onPrepareOptionsMenu(menu);

        // The add item is hidden and disabled here, so the add branch in onOptionsItemSelected is
        // reached only if the item is made visible and enabled again.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);

            if (item.getItemId() == com.zendesk.sdk.R.id.activity_request_list_add_icon) {
                item.setVisible(false);
                item.setEnabled(false);
            }
        }
        return didCreateMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled so the home and add branches report true; only the fallback branch
        // takes the superclass result.
        boolean didHandle = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == com.zendesk.sdk.R.id.activity_request_list_add_icon) {
            // The contact screen is started before this activity finishes, so going back from it
            // does not return to this ticket list.
            Router.showZendeskContactUsActivity(this);
            finish();
        } else {
            didHandle = super.onOptionsItemSelected(item);
        }

        return didHandle;
    }

    @Override
    public void onBackPressed() {
        // Back is routed through finish so the overridden exit transition runs for it too.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        TransitionUtils.transitionUp(this);
    }
}
