/*
 * Shows the about screen: it inflates the about layout, fills in the app version read from the
 * package manager, and turns taps on the knowledge-base and third-party-libraries views into calls
 * on a Callbacks listener. The fragment is the click listener for both views, and the host
 * supplies the listener through setListener, which must happen before either view is tapped
 * because onClick calls it directly.
 */
package com.lorroza.android.note.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;

/**
 * About in which we provide the user with information
 *
 */
public class AboutFragment extends Fragment implements View.OnClickListener {

    private static final Logger LOG = new Logger(AboutFragment.class);
    public static final String TAG = AboutFragment.class.getSimpleName();

    private TextView versionTxt;
    private View appKnowledgeBase;
    private View thirdPartyLibraries;

    private Callbacks listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        versionTxt = (TextView)view.findViewById(R.id.about_version);
        appKnowledgeBase = view.findViewById(R.id.about_app_knowledge_base);
        appKnowledgeBase.setOnClickListener(this);
        thirdPartyLibraries = view.findViewById(R.id.about_third_party_libs);
        thirdPartyLibraries.setOnClickListener(this);
        // Runs after the lookups above because it writes into versionTxt.
        setProperVersion();
    }


    private void setProperVersion() {
        try {
            // versionName and versionCode come from the same package info and go to the
            // about_version format in that order; any failure is only logged and leaves the text
            // as laid out.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            int versionNumber = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            versionTxt.setText(
                    String.format(getString(R.string.about_version), versionName, versionNumber));
        } catch (Exception e) {
            LOG.error("" + e.getMessage(), e);
        }
    }


    @Override
    public void onClick(View v) {
        // Views are matched by identity against the ones stored in onViewCreated.
        if (v == appKnowledgeBase) {
            listener.onAppKnowledgeBaseRequested();
        }
        if (v == thirdPartyLibraries) {
            listener.onThirdPartyLibrariesInfoRequested();
        }
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    public interface Callbacks {
        public void onBackPressed();
        public void onAppKnowledgeBaseRequested();
        public void onThirdPartyLibrariesInfoRequested();
    }
}
