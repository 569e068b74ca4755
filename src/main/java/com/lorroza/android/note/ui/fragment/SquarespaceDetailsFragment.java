/*
 * Shows and edits the settings of one SquarespaceService: site title and host, selected blog,
 * publish type, image size and whether it is the default service. onCreate resolves the service
 * from the SERVICE_ID argument and loads its Website record, and onViewCreated binds views, sets
 * the default switch and registers handlers. onResume refills the text fields from the service on
 * every return, so values changed on other screens appear here. Taps are forwarded to the
 * Callbacks set through setListener, with the service attached. The fragment itself writes only
 * the default flag; the SETUP argument shows a confirm button that reports onEditingDone.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.model.Website;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.ObservableScrollView;
import com.lorroza.android.note.ui.view.ParallaxImageView;

public class SquarespaceDetailsFragment extends Fragment implements View.OnClickListener, RemoveAccountDialogFragment.RemoveAccountListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = SquarespaceDetailsFragment.class.getSimpleName();
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;
    /**
     * Used both to read the default flag into the switch and to write it back when the switch
     * changes.
     */
    private ServiceDepot serviceDepot = ServiceDepot.getInstance();

    private Callbacks listener;
    private SquarespaceService service;
    /**
     * Loaded once in onCreate; initWebsite in onResume reuses this object rather than looking it
     * up again.
     */
    private Website website;

    private View siteContainer;
    private View publishToContainer;
    private View publishTypeContainer;
    private View removeAccount;
    private View upCaret;
    private View okMenu;
    private ImageView confirmIcn;
    private View imageSizeContainer;

    private ImageView logo;
    private ParallaxImageView heroImage;
    private Switch optionDefault;
    private TextView siteName;
    private TextView siteIdentifier;
    private TextView blogName;
    private TextView publishType;
    private TextView imageSize;
    private TextView imageSizeDescription;

    private ObservableScrollView scrollView;
    /**
     * Copied from the SETUP argument; getBoolean returns false when it is absent, which hides the
     * confirm button.
     */
    private boolean setup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs non-null arguments with SERVICE_ID, and the service must be a SquarespaceService
        // or the cast throws.
        long id = getArguments().getLong("SERVICE_ID");
        setup = getArguments().getBoolean("SETUP");
        service = (SquarespaceService) ServiceDepot.getInstance().getServiceById(id);
        String websiteId = service.getWebsiteId();
        // initWebsite dereferences this record without a null check, so a website must be stored
        // for the service's id.
        website = DaoDepot.get().getWebsiteDao().find(websiteId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.details_squarespace, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scrollView = (ObservableScrollView) view.findViewById(R.id.scrollview);
        heroImage = (ParallaxImageView) view.findViewById(R.id.squarespace_hero_image);
        logo = (ImageView) view.findViewById(R.id.logo);
        siteName = (TextView) view.findViewById(R.id.squarespace_site_name);
        siteIdentifier = (TextView) view.findViewById(R.id.squarespace_site_identifier);
        removeAccount = view.findViewById(R.id.option_remove_container);
        publishToContainer = view.findViewById(R.id.squarespace_publish_to_container);
        blogName = (TextView) view.findViewById(R.id.squarespace_publish_to_description);
        publishTypeContainer = view.findViewById(R.id.squarespace_post_type_container);
        publishType = (TextView) view.findViewById(R.id.squarespace_post_type_description);
        optionDefault = (Switch) view.findViewById(R.id.option_default_switch);
        okMenu = view.findViewById(R.id.editMenu);
        confirmIcn = (ImageView) view.findViewById(R.id.edit);
        imageSizeContainer = view.findViewById(R.id.option_image_size_container);
        imageSize = (TextView) view.findViewById(R.id.option_image_size);
        imageSizeDescription = (TextView) view.findViewById(R.id.option_image_size_description);
        siteContainer = view.findViewById(R.id.squarespace_site_container);

        upCaret = view.findViewById(R.id.upCaret);

        // The switch gets its initial state before its listener is attached below, so that first
        // setChecked does not call setDefault.
        initFromServiceDepot();
        removeAccount.setOnClickListener(this);
        publishToContainer.setOnClickListener(this);
        publishTypeContainer.setOnClickListener(this);
        siteContainer.setOnClickListener(this);
        upCaret.setOnClickListener(this);
        okMenu.setOnClickListener(this);
        imageSizeContainer.setOnClickListener(this);
        optionDefault.setOnCheckedChangeListener(this);

        initScrollView();
        initMenu();
    }

    private void initMenu() {
        if (setup) {
            okMenu.setVisibility(View.VISIBLE);
        } else {
            okMenu.setVisibility(View.GONE);
        }

        VisualUtils.setEditIcon(themeManager, confirmIcn, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so titles, blog, publish type and image size reflect edits made on
        // the chooser screens.
        initWebsite();
        initBlog();
        initPublishType();
        initImageSize();
    }

    private void initImageSize() {
        // Shows the name of the service's current image size; the service must return a non-null
        // size.
        imageSizeDescription.setText(service.getImageSize().getSizeName());
    }
    private void initWebsite() {
        siteName.setText(website.getTitle());
        // Builds the host name from the identifier, e.g. "myblog" becomes
        // "myblog.lorroza.com".
        siteIdentifier.setText(website.getIdentifier() + ".lorroza.com");
    }

    private void initBlog() {
        String blogId = service.getBlogId();

        // A null, empty or sentinel blog id shows the "none" string in upper case; any other id is
        // looked up in the blog table for its title.
        if (TextUtils.isEmpty(blogId) || blogId.equals(SquarespaceBlogChooserFragment.SELECTED_BLOG_ID_NONE)) {
            blogName.setText(getString(R.string.none).toUpperCase());
        } else {
            // The blog with this id must exist in the database, since getTitle is called on the
            // lookup result directly.
            blogName.setText(DaoDepot.get().getBlogDao().find(service.getBlogId()).getTitle());
        }
    }

    private void initFromServiceDepot() {
        // Reads from the depot whether this service is the current default.
        optionDefault.setChecked(serviceDepot.isDefault(service));
    }

    private void initPublishType() {
        publishType.setText(service.getSquarespacePublishType());
    }

    private void initScrollView() {
        scrollView.setOnScrollViewListener(new ObservableScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(int yDiff, int total) {
                // The logo moves by half the scroll delta, using integer division, e.g. yDiff 40
                // gives 20 and 7 gives 3; the hero image gets the absolute scroll position
                // instead.
                int parallaxOffset = yDiff / 2;

                int scrollY = scrollView.getScrollY();
                heroImage.setyOffset(scrollY);
                logo.setTranslationY(parallaxOffset);

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Registers the scroll listener again when the fragment handles a configuration change
        // itself.
        initScrollView();
    }

    @Override
    public void onClick(View v) {
        // Only remove-account is handled here, through a dialog; every other tap is forwarded to
        // the listener, which must already be set.
        if (v == removeAccount) {
            showRemoveAccountDialog();
        } else if (v == publishToContainer) {
            startBlogChooser();
        } else if (v == publishTypeContainer) {
            startPublishTypeChooser();
        } else if (v == upCaret) {
            listener.onBackPressed();
        } else if (v == okMenu) {
            listener.onEditingDone();
        } else if (v == imageSizeContainer) {
            listener.onImageSizeDetailsRequested(service);
        } else if (v == siteContainer) {
            listener.onSiteChooserRequested(service);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton == optionDefault) {
            // The default flag changes only through this switch and only for this fragment's
            // service.
            serviceDepot.setDefault(service, isChecked);
        }
    }

    private void showRemoveAccountDialog() {
        // Passes this fragment so the dialog can report the user's choice back through
        // onRemoveSelected.
        RemoveAccountDialogFragment.showRemoveAccountDialog(this, getActivity());
    }

    private void startBlogChooser() {
        listener.onBlogChooserRequested(service);
    }

    private void startPublishTypeChooser() {
        listener.onPublishTypeChooserRequested(service);
    }

    @Override
    public void onRemoveSelected() {
        // Reached from the remove-account dialog; removing the service is left to the host.
        listener.onRemoveService(service);
    }

    /**
     * Implemented by the host, which opens the chooser screens and handles removal, confirmation
     * and navigation for the service it is given.
     */
    public interface Callbacks {
        void onRemoveService(Service service);
        void onBlogChooserRequested(Service service);
        void onPublishTypeChooserRequested(Service service);
        void onSiteChooserRequested(Service service);
        void onEditingDone();
        void onImageSizeDetailsRequested(Service service);
        void onBackPressed();
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }
}
