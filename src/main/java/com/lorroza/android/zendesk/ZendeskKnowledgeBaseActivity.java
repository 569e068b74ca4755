/*
 * Launches the SDK's help-center support screen with the app's own action bar, removes the contact
 * menu item, and applies an upward transition when finishing. getStartIntent builds the launching
 * intent; when a filter tag is given it fills SDK extras with that label and sets the contact-us
 * and article-voting flags to off. With a null tag no extras are added, so the SDK's defaults
 * apply.
 */
package com.lorroza.android.zendesk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorroza.android.zendesk.util.TransitionUtils;
import com.lorroza.android.zendesk.util.UiUtils;
import com.zendesk.sdk.support.ContactUsButtonVisibility;
import com.zendesk.sdk.support.SupportActivity;

/**
 * Custom {@link com.zendesk.sdk.support.SupportActivity} with the app's action bar and transitions.
 */
public class ZendeskKnowledgeBaseActivity extends SupportActivity {

    /**
     * Factory method to create this {@link android.app.Activity}.
     *
     * @param context  Context needed to create this {@link Intent}.
     * @param filterTag Optional filter tag.
     * @return {@link Intent} to start this {@link ZendeskKnowledgeBaseActivity}.
     */
    public static Intent getStartIntent(final Context context, final String filterTag) {
        Intent intent = new Intent(context, ZendeskKnowledgeBaseActivity.class);

        // The tag is wrapped in one-element arrays because the label extras are string arrays, and
        // the same tag goes under both label keys.
        if (filterTag != null) {
            final Bundle bundle = new Bundle();
            bundle.putStringArray("extra_label_names", new String[] {filterTag});
            bundle.putStringArray("article_labels", new String[] {filterTag});
            bundle.putBoolean("extra_categories_collapsed", false);
            bundle.putBoolean("extra_show_contact_us_button", false);
            bundle.putSerializable("extra_contact_us_button_visibility", ContactUsButtonVisibility.OFF);
            bundle.putBoolean("article_voting_enabled", false);
            intent.putExtras(bundle);
        }

        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate so it follows the SDK activity's own setup.
        UiUtils.setCustomActionBar(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean didCreateMenu =  super.onPrepareOptionsMenu(menu);

        // Every item the superclass prepared is scanned, and the contact item is both hidden and
        // disabled so it can neither be seen nor triggered; the superclass result is returned
        // unchanged.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);

            if (item.getItemId() == com.zendesk.sdk.R.id.fragment_help_menu_contact) {
                item.setVisible(false);
                item.setEnabled(false);
            }
        }

        return didCreateMenu;
    }

    @Override
    public void finish() {
        // TransitionUtils.transitionUp runs right after super.finish so its transition applies to
        // this exit.
        super.finish();
        TransitionUtils.transitionUp(this);
    }
}
