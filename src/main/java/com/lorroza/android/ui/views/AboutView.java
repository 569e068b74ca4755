/*
 * Builds an About screen as a RelativeLayout that inflates a fixed layout into itself, reads the
 * app label and version text from XML attributes, and fills them in during construction. Click
 * behaviour for the label, logo, third-party-libraries, terms and privacy entries is set through
 * setters; the URL-based setters wrap a URL in a listener that opens it with an ACTION_VIEW
 * intent. Terms and privacy get URL listeners from string resources by default, and calling their
 * setters later replaces those. All setters use child views looked up in init, so they work only
 * after construction.
 */
package com.lorroza.android.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorroza.android.ui.R;
import com.lorroza.android.ui.typeface.TypefacedTextView;

public class AboutView extends RelativeLayout {

    private TypefacedTextView appLabel;
    private TypefacedTextView aboutMessage;
    private TypefacedTextView termsOfService;
    private TypefacedTextView privacyPolicy;
    private TypefacedTextView versionTxt;
    private TypefacedTextView thirdPartyLibraries;
    private View aboutLogo;


    /**
     * Only the attribute-set constructor is defined, so attrs is where init finds the label and
     * version text.
     */
    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        // The two zeros mean no default style attribute and no default style resource, so only
        // values from attrs or the theme are resolved.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AboutView,
                0, 0);

        String appLabelText, versionLabelText;

        // Both strings are read before the finally block recycles the TypedArray, which must not
        // be used after recycling; an attribute that is not set yields null.
        try {
            appLabelText = a.getString(R.styleable.AboutView_appLabel);
            versionLabelText = a.getString(R.styleable.AboutView_versionLabel);
        } finally {
            a.recycle();
        }

        // Inflation must come before the findViewById calls below, and passing this as the root
        // attaches the layout's views as children of this view.
        inflate(getContext(), R.layout.about_view, this);

        appLabel = (TypefacedTextView)findViewById(R.id.about_app_label);
        versionTxt = (TypefacedTextView) findViewById(R.id.about_version);
        aboutMessage = (TypefacedTextView) findViewById(R.id.about_message);
        thirdPartyLibraries = (TypefacedTextView) findViewById(R.id.about_third_party_libs);
        termsOfService = (TypefacedTextView) findViewById(R.id.about_terms_of_service);
        privacyPolicy = (TypefacedTextView) findViewById(R.id.about_privacy_policy);
        // The logo is kept as a plain View because only its click listener is ever set.
        aboutLogo = findViewById(R.id.logo_button);


        // The values from the attributes are applied here, and callers can overwrite them later
        // through the same public setters.
        setAppLabel(appLabelText);
        setVersionNumber(versionLabelText);

        // default clickers
        setTermsOfServiceListener(onClickFromURL(getResources().getString(R.string.lib_ui_url_terms_of_service)));
        setPrivacyPolicyListener(onClickFromURL(getResources().getString(R.string.lib_ui_url_privacy_policy)));
    }


    /**
     * Each call returns a new listener capturing the URL; the URL is parsed only when the view is
     * clicked, and the intent is started from the clicked view's context.
     */
    private static View.OnClickListener onClickFromURL(final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                v.getContext().startActivity(i);
            }
        };
    }


    public void setAppLabel(String labeltext) {
        appLabel.setText(labeltext);
    }


    public void setVersionNumber(String version_string) {
        versionTxt.setText(version_string);
    }


    /**
     * Each URL setter builds a listener with onClickFromURL and hands it to the matching listener
     * setter, so a later call to either setter replaces the earlier listener.
     */
    public void setAppLabelUrl(final String url) {
        setAppLabelListener(onClickFromURL(url));
    }


    public void setAboutLogoUrl(final String url) {
        setAboutLogoListener(onClickFromURL(url));
    }


    public void setThirdPartyLibsURL(String url) {
        setThirdPartyLibrariesListener(onClickFromURL(url));
    }


    /**
     * Set the OnClickListener for the "3rd Party Libs" button in this view.
     * @param l
     */
    public void setThirdPartyLibrariesListener(OnClickListener l) {
        thirdPartyLibraries.setOnClickListener(l);
    }


    /**
     * Set the OnClickListener for the "Terms of Service" button in this view.
     * @param l
     */
    public void setTermsOfServiceListener(OnClickListener l) {
        termsOfService.setOnClickListener(l);
    }


    /**
     * Set the OnClickListener for the "Privacy Policy" button in this view.
     * @param l
     */
    public void setPrivacyPolicyListener(OnClickListener l) {
        privacyPolicy.setOnClickListener(l);
    }


    /**
     * Set the OnClickListener for the "App Label" button in this view.
     * @param appLabelListener
     */
    public void setAppLabelListener(OnClickListener appLabelListener) {
        appLabel.setOnClickListener(appLabelListener);
    }

    /**
     * Set the OnClickListener for the "About Logo" button in this view.
     * @param aboutLogoListener
     */
    public void setAboutLogoListener(OnClickListener aboutLogoListener) {
        this.aboutLogo.setOnClickListener(aboutLogoListener);
    }


}
