/*
 * Shows the support menu screen: a fragment whose layout offers a knowledge-base entry and a
 * contact-us entry, each routed through Router to another activity. The knowledge-base filter tag
 * travels in the fragment arguments, set by create and read back in onCreate, so the fragment is
 * built through create. Contact-us is hidden when the Zendesk configuration reports no
 * authentication available, and the chat entry is always hidden.
 */
package com.lorroza.android.zendesk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.zendesk.util.Router;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/**
 * Zendesk main {@link Fragment}.
 */
public class ZendeskFragment extends Fragment {

    protected View knowledgeBase;
    protected View contactUs;
    protected View startChat;

    private static final Logger LOG = new Logger(ZendeskFragment.class);

    public static final String TAG = ZendeskFragment.class.getSimpleName();

    private String knowledgeBaseFilterTag;

    /**
     * Keeping the tag in the arguments bundle rather than only in a field lets it survive the
     * system recreating the fragment; a null tag is stored as null.
     */
    public static ZendeskFragment create(final String knowledgeTag) {
        final ZendeskFragment zendeskFragment = new ZendeskFragment();

        final Bundle bundle = new Bundle();
        bundle.putString(ZendeskActivity.ZENDESK_TAG, knowledgeTag);
        zendeskFragment.setArguments(bundle);

        return zendeskFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by create; getString gives null when the tag passed to
        // create was null.
        knowledgeBaseFilterTag = getArguments().getString(ZendeskActivity.ZENDESK_TAG);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zendesk, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        knowledgeBase = view.findViewById(R.id.zendesk_knowledgebase);
        contactUs = view.findViewById(R.id.zendesk_contact_us);
        startChat = view.findViewById(R.id.zendesk_start_chat);

        knowledgeBase.setOnClickListener(ignored ->
                Router.showZendeskKnowledgeBaseActivity(getActivity(), knowledgeBaseFilterTag));

        contactUs.setOnClickListener(ignored -> Router.showZendeskContactUsActivity(getActivity()));

        // Visibility is decided once, when the view is created, so a change in authentication
        // availability shows only after the view is rebuilt.
        final boolean isAnonymous = !ZendeskConfig.INSTANCE.isAuthenticationAvailable();
        contactUs.setVisibility(isAnonymous ? View.GONE : View.VISIBLE);
        startChat.setVisibility(View.GONE);
    }
}
