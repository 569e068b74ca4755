/*
 * Opens the three support screens from an activity: the knowledge base for a named section, the
 * contact form and the user's tickets. Each method builds its intent and hands it, with the
 * calling activity, to TransitionUtils.transitionDeeper.
 */
package com.lorroza.android.zendesk.util;

import android.app.Activity;
import android.content.Intent;

import com.lorroza.android.zendesk.ZendeskContactUsActivity;
import com.lorroza.android.zendesk.ZendeskKnowledgeBaseActivity;
import com.lorroza.android.zendesk.ZendeskMyTicketsActivity;

public class Router {

    public static void showZendeskKnowledgeBaseActivity(Activity context, String sectionName) {
        TransitionUtils.transitionDeeper(context, ZendeskKnowledgeBaseActivity.getStartIntent(context, sectionName));
    }

    public static void showZendeskContactUsActivity(Activity context) {
        // The contact screen's intent factory sits on a companion object, reached from Java as
        // Companion.
        TransitionUtils.transitionDeeper(context, ZendeskContactUsActivity.Companion.createIntent(context));
    }

    public static void showZendeskMyTicketsActivity(Activity context) {
        // A plain explicit intent with no extras starts the tickets screen.
        Intent intent = new Intent(context, ZendeskMyTicketsActivity.class);
        TransitionUtils.transitionDeeper(context, intent);
    }
}
