/*
 * Shows the configured services in a list the user can reorder by dragging. In normal mode,
 * tapping a row toggles that service active; in edit mode it opens the service's details, and a
 * footer row for adding a service is shown. init copies the services from ServiceDepot into a
 * local list sorted by position, swapItems rewrites positions while the user drags, and onPause
 * writes them back to the depot. The fragment and its inner adapter share the editMode and
 * doAnimate flags: handleEditMode flips editMode, raises doAnimate for 300 ms and notifies the
 * adapter, so getView runs the crossfade and footer animations. Edit mode and help-menu visibility
 * are kept as extras on the host activity's Intent, so onCreate and onViewCreated can restore them
 * when the fragment is recreated under the same activity; navigation is handed to the CallBacks
 * listener, which must be set before any click arrives.
 */
package com.lorroza.android.note.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.util.Swappable;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.model.Website;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.ServiceRemovedEvent;
import com.lorroza.android.note.service.EmailService;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.AnimImageView;
import com.lorroza.android.note.ui.view.BounceCheckBox;
import com.lorroza.android.note.util.NoteEventTracker;
import com.lorroza.android.note.util.Utils;
import com.lorroza.android.zendesk.ZendeskActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class ServicesFragment extends Fragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener {

    public static final String TAG = ServicesFragment.class.getSimpleName();

    /**
     * Intent extra key holding the edit-mode flag; handleEditMode writes it and onCreate reads it
     * back.
     */
    private static final String EDIT_MODE = "EDIT_MODE_SERVICES";
    /**
     * Intent extra key that marks the help menu as open; toggleMenu sets and removes it, and
     * isHelpMenuShowing and onViewCreated read it.
     */
    private static final String HELP_MENU_SHOWING = "HELP_MENU_SHOWING";
    private static final String HELP_URL = "https://support.help.example/hc/en-us/articles/206544767";
    private static String CUSTOMER_CARE_ADDRESS = "customercare@mail.example";
    private static String SUBJECT = "RE: note/1.1.8";
    /**
     * The OS release and device model are computed once and placed on the first line of the
     * support email body.
     */
    private static final String OS_HEADER = "android/" + Build.VERSION.RELEASE;
    private static final String HARDWARE_HEADER = Build.MODEL;

    private final ThemeManager themeManager = BusinessDepot.get().themeManager;
    private final ServiceDepot serviceDepot = ServiceDepot.getInstance();

    private DynamicListView channelsListView;
    private View shadowView;
    private View overflowMenu;
    private View upCaret;
    private View editMenu;
    private View helpMenuContainer;
    private TextView tutorial;
    private TextView knowledgeBase;
    private TextView customerCare;
    private TextView feedback;
    private TextView about;
    private ImageView editIcon;
    private CallBacks listener;
    /**
     * Counts setShadowAlpha calls with a fractional alpha, so that only every seventh such call
     * changes the shadow's opacity.
     */
    private int cycle = 0;
    private boolean editMode = false;
    /**
     * While true, the adapter counts the footer row even outside edit mode and animates toggles
     * and the footer instead of setting their visibility directly.
     */
    private boolean doAnimate = false;
    private ServicesAdapter servicesAdapter;
    /**
     * Local working copy of the configured services; swapItems reorders it and init replaces it on
     * every resume.
     */
    private List<Service> services;
    private Bus bus = BusProvider.getBus();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is copied into a new ArrayList, so sorting and swapping reorder only this
        // fragment's list; the depot only sees the Service objects' positions, which onPause
        // writes back.
        services = new ArrayList<>(serviceDepot.getConfiguredServices());
        // Restores edit mode from the activity Intent, where handleEditMode stored it.
        editMode = getActivity().getIntent().getBooleanExtra(EDIT_MODE, false);
        // Any change in default shared preferences triggers refresh; this registration is matched
        // by the unregister in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.services, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        shadowView = v.findViewById(R.id.channels_shadow);
        channelsListView = (DynamicListView)v.findViewById(R.id.channels);
        overflowMenu = v.findViewById(R.id.overflow_menu_container);
        overflowMenu.setVisibility(View.VISIBLE);
        helpMenuContainer = v.findViewById(R.id.help_menu_container);
        tutorial = (TextView)v.findViewById(R.id.menu_tutorial);
        knowledgeBase = (TextView)v.findViewById(R.id.menu_knowledge_base);
        customerCare = (TextView)v.findViewById(R.id.menu_contact_customer_care);
        feedback = (TextView)v.findViewById(R.id.menu_feedback);
        about = (TextView)v.findViewById(R.id.menu_about);
        servicesAdapter = new ServicesAdapter();
        channelsListView.setAdapter(servicesAdapter);
        channelsListView.setLongClickable(true);
        upCaret = v.findViewById(R.id.upCaret);
        editMenu = v.findViewById(R.id.editMenu);
        editIcon = (ImageView)v.findViewById(R.id.edit);
        editMenu.setVisibility(View.VISIBLE);
        upCaret.setOnClickListener(this);
        editMenu.setOnClickListener(this);
        overflowMenu.setOnClickListener(this);
        tutorial.setOnClickListener(this);
        knowledgeBase.setOnClickListener(this);
        customerCare.setOnClickListener(this);
        feedback.setOnClickListener(this);
        about.setOnClickListener(this);
        helpMenuContainer.setOnClickListener(this);

        // Drag-and-drop is on by default and turned off while in edit mode; drags start only from
        // touches on the row's service_item_container.
        channelsListView.enableDragAndDrop();
        channelsListView.setOnItemClickListener(this);
        channelsListView.setDraggableManager(new TouchViewDraggableManager(R.id.service_item_container));
        channelsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Clears doAnimate once the visible range ends at or before the last service row,
                // so rebinding rows during a scroll does not replay the animations. For example,
                // with 5 services, first 0 and 5 visible, 0 + 5 <= 5 clears it, while 6 visible
                // (footer on screen) keeps it.
                if (firstVisibleItem + visibleItemCount <= services.size()) {
                    doAnimate = false;
                }
            }
        });
        channelsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press starts dragging that row; returning true consumes the event, so no
                // item click follows.
                channelsListView.startDragging(position);
                return true;
            }
        });

        // Reopens the help menu without animation if it was open when the view was last built.
        if (getActivity().getIntent().getBooleanExtra(HELP_MENU_SHOWING, false)) {
            toggleMenu(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up services the depot gained, lost or reordered while
        // this fragment was paused.
        init();
        // The bus is registered only between onResume and onPause, so ServiceRemovedEvent is
        // handled only while the fragment is in the foreground.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // persist position of services after reordering
        for (Service service : services) {
            serviceDepot.setPosition(service, service.getPosition());
        }
        bus.unregister(this);
    }

    private void init() {
        services = new ArrayList<>(serviceDepot.getConfiguredServices());
        // The sort uses Service's natural ordering, which swapItems also relies on to move rows
        // after it changes their positions.
        Collections.sort(services);
        refresh();
        initMenu();
    }

    private void initMenu() {
        // The edit button is hidden when there are no services to edit.
        if (services.size() > 0) {
            editMenu.setVisibility(View.VISIBLE);
        } else {
            editMenu.setVisibility(View.GONE);
        }
        VisualUtils.setEditIcon(themeManager, editIcon, editMode);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by comparing the view's identity against the fields bound in
        // onViewCreated.
        if (v == upCaret) {
            handleBackPressed();
        } else if (v == editMenu) {
            handleEditMode();
        } else if (v == overflowMenu) {
            toggleMenu(true);
        } else if (v == tutorial) {
            listener.onTutorialRequested();
        } else if (v == knowledgeBase) {
            showHelpArticles();
        } else if (v == customerCare) {
            startCustomerCareOption();
        } else if (v == about) {
            listener.onAboutRequested();
        } else if (v == helpMenuContainer) {
            // Tapping the backdrop around the open help menu closes it, because toggleMenu hides
            // the menu when it is not GONE.
            toggleMenu(true);
        } else if (v == feedback) {
            listener.onFeedbackRequested();
        }
    }

    private void showHelpArticles() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(HELP_URL));
        getActivity().startActivity(intent);
    }

    private void handleBackPressed() {
        // The help menu is closed first so the HELP_MENU_SHOWING extra is removed before the host
        // navigates back.
        if (isHelpMenuShowing()) {
            toggleMenu(true);
        }
        listener.onBackSelected();
    }

    private void handleEditMode() {
        editMode = !editMode;
        if (isHelpMenuShowing()) {
            toggleMenu(true);
        }
        // Dragging is turned off in edit mode, where taps open details, and turned back on with
        // the same draggable manager that onViewCreated installs.
        if (editMode) {
            channelsListView.disableDragAndDrop();
        } else {
            channelsListView.enableDragAndDrop();
            channelsListView.setDraggableManager(new TouchViewDraggableManager(R.id.service_item_container));
        }
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            Intent intent = currentActivity.getIntent();
            // Stored on the activity Intent so that a recreated fragment starts in the same mode.
            intent.putExtra(EDIT_MODE, editMode);
        }
        VisualUtils.setEditIcon(themeManager, editIcon, editMode);

        // doAnimate makes the adapter keep the footer row and crossfade toggles and indicators;
        // after 300 ms it is cleared and the list is redrawn in its static state for the new mode.
        doAnimate = true;
        servicesAdapter.notifyDataSetChanged();
        channelsListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                doAnimate = false;
                servicesAdapter.notifyDataSetChanged();
            }
        }, 300);
    }

    /**
     * Grows or shrinks the add-service footer by animating its layout height over 200 ms. When
     * growing, the target is the first row's height, or 96 dp when the list has no children (for
     * example 192 px at density 2.0). When shrinking, it goes from the first row's height down to
     * 1, then hides the footer.
     */
    private void animateFooter(final View addServiceFooter) {
        if (editMode) {
            addServiceFooter.setVisibility(View.VISIBLE);
            int height;
            if (channelsListView.getChildCount() == 0) {
                height = (int) (getActivity().getResources().getDisplayMetrics().density * 96);
            } else {
                height = channelsListView.getChildAt(0).getHeight();
            }
            final ViewGroup.LayoutParams params = addServiceFooter.getLayoutParams();
            ValueAnimator animator = ValueAnimator.ofInt(1, height).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.height = (Integer)valueAnimator.getAnimatedValue();
                    addServiceFooter.setLayoutParams(params);
                }
            });
            animator.start();
        } else {
            int height = channelsListView.getChildAt(0).getHeight();
            final ViewGroup.LayoutParams lp = addServiceFooter.getLayoutParams();
            ValueAnimator animator = ValueAnimator.ofInt(height, 1).setDuration(200);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    addServiceFooter.setVisibility(View.GONE);
                    // Clearing doAnimate before refresh removes the footer from getCount outside
                    // edit mode, so the list shrinks by one row after the collapse.
                    doAnimate = false;
                    refresh();
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    lp.height = (Integer)valueAnimator.getAnimatedValue();
                    addServiceFooter.setLayoutParams(lp);
                }
            });
            animator.start();
        }

    }

    /**
     * The adapter is null until onViewCreated has run, so a preference change that arrives earlier
     * only runs the Utils call.
     */
    public void refresh() {
        if (servicesAdapter != null) {
            servicesAdapter.notifyDataSetChanged();
        }
        Utils.setSquarespaceUserTrackingDetails();
    }

    /**
     * Shows the help menu when it is GONE and hides it otherwise. The extra is updated at once, so
     * isHelpMenuShowing reports the target state even while an animation runs. The animate flag
     * only affects showing; hiding always animates, and the container becomes GONE only when the
     * inner menu's hide animation ends.
     */
    public void toggleMenu(boolean animate) {
        if (helpMenuContainer.getVisibility() == View.GONE) {
            getActivity().getIntent().putExtra(HELP_MENU_SHOWING, true);
            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.help_menu_show);
                Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                fadeIn.setDuration(100);
                helpMenuContainer.findViewById(R.id.help_menu).startAnimation(anim);
                helpMenuContainer.startAnimation(fadeIn);
            }
            helpMenuContainer.setVisibility(View.VISIBLE);
        } else {
            getActivity().getIntent().removeExtra(HELP_MENU_SHOWING);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.help_menu_hide);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            if (fadeOut != null) {
                fadeOut.setDuration(300);
            }
            assert anim != null;
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    helpMenuContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            helpMenuContainer.findViewById(R.id.help_menu).startAnimation(anim);
            helpMenuContainer.startAnimation(fadeOut);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or beyond services.size() belong to the footer, which handles its own
        // clicks.
        if (parent == channelsListView && position < services.size()) {
            final Service service = services.get(position);
            doAnimate = false;
            if (!editMode) {
                // Outside edit mode a tap flips the service's active state in the depot, tells the
                // host, and redraws so the row's activated state and checkbox follow.
                serviceDepot.setActive(service, !serviceDepot.isActive(service));
                listener.onServiceSeleted(service);
                servicesAdapter.notifyDataSetChanged();
            } else {
                startServiceDetails(service);
            }
        }
    }

    @Subscribe
    public void on(ServiceRemovedEvent e) {
        init();
        Utils.setSquarespaceUserTrackingDetails();
    }

    private void startServiceDetails(Service service) {
        doAnimate = false;
        listener.onServiceDetailsRequested(service);
    }

    private void startAddService() {
        doAnimate = false;
        listener.onAddServiceRequested();
    }

    /**
     * An alpha of exactly 0 or 1 hides the shadow; any value in between shows it and, on every
     * seventh call, sets its opacity to 1 - alpha, so 0.3 gives 0.7.
     */
    public void setShadowAlpha(float alpha) {
        if (alpha != 0 && alpha != 1) {
            // only update the alpha on every 7th call
            cycle++;
            if (shadowView.getVisibility() != View.VISIBLE) {
                showShadowView();
            }
            if (cycle % 7 == 0) {
                shadowView.setAlpha(1 - alpha);
            }
        } else {
            hideShadowView();
        }
    }

    public void hideShadowView() {
        shadowView.setVisibility(View.GONE);
    }

    public void showShadowView() {
        shadowView.setVisibility(View.VISIBLE);
    }

    public void setDoAnimate(boolean doAnimate) {
        this.doAnimate = doAnimate;
    }

    public void setListener(CallBacks listener) {
        this.listener = listener;
    }

    /**
     * Goes through handleEditMode so drag, icon, Intent extra and animations are all reset as if
     * the edit button were tapped.
     */
    public void leaveEditMode() {
        if (editMode) {
            handleEditMode();
        }
    }

    private void startCustomerCareOption() {
        // The boolean returned by this Utils call chooses between the activity built by
        // ZendeskActivity.createIntent with the knowledge-base filter and the email fallback.
        if (Utils.setSquarespaceUserTrackingDetails()) {
            Intent intent = ZendeskActivity.createIntent(getActivity(),
                                                         getString(R.string.zendesk_kb_filter),
                                                         R.anim.fade_in,
                                                         R.anim.fade_out);
            startActivity(intent);
        } else {
            startEmailForCustomerCare();
        }
    }

    /**
     * Builds a support email whose body holds the device model and OS release, plus the site
     * identifier and title when a service of type SQUARESPACE is configured, then lets the user
     * pick an email app.
     */
    private void startEmailForCustomerCare() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device/OS: ").append(HARDWARE_HEADER).append(" ").append(OS_HEADER).append("\n\n");
        SquarespaceService service = null;
        // Every configured service is scanned, and the last one of this type in depot order wins.
        for (Service s : ServiceDepot.getInstance().getConfiguredServices()) {
            if (s.getServiceType() == ServiceType.SQUARESPACE) {
                service = (SquarespaceService)s;
            }
        }
        Website site;
        if (service != null) {
            // The site is looked up by the service's website id, and its identifier and title go
            // into the body.
            site = DaoDepot.get().getWebsiteDao().find(service.getWebsiteId());
            sb.append("Site ID: ").append(site.getIdentifier()).append(".lorroza.com").append("\n\n");
            sb.append("Site display name: ").append(site.getTitle()).append("\n\n").append("\n\n");
        } else {
            sb.append("User not authenticated.");
        }

        String body = sb.toString();

        // ACTION_SENDTO with a mailto Uri, wrapped in a chooser, limits the offered apps to ones
        // that handle mailto.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", CUSTOMER_CARE_ADDRESS, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, "Send email..."));
        NoteEventTracker.supportEmail();
    }

    public boolean isHelpMenuShowing() {
        // Returns false when the fragment is detached or the activity has no Intent, rather than
        // reading the extra.
        return getActivity() != null &&
                getActivity().getIntent() != null &&
                getActivity().getIntent().getBooleanExtra(HELP_MENU_SHOWING, false);
    }

    /**
     * Backs the list with one row per service in list order, plus a footer at index
     * services.size() when counted by calculateSize. Swappable lets the drag-and-drop list reorder
     * rows through swapItems.
     */
    private class ServicesAdapter extends BaseAdapter implements Swappable {

        private int TYPE_SERVICE = 0;
        private int TYPE_FOOTER_ADD_SERVICE = 1;

        @Override
        public int getCount() {
            return calculateSize();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            return calculateId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Only the index just past the last service is the footer; each other index maps to
            // services.get(position).
            return position == services.size() ? TYPE_FOOTER_ADD_SERVICE : TYPE_SERVICE;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private int calculateSize() {
            int size;
            // The footer is counted in edit mode or while animating, and the result is at least 1,
            // so an empty list still shows the footer. For example, 3 services in edit mode give 4
            // rows, and 0 services in normal mode give 1.
            if (editMode || doAnimate) {
                size = services.size() + 1;
            } else {
                size = services.size();
            }
            return Math.max(1, size);
        }

        private long calculateId(int position) {
            // The footer gets the fixed id -2; service rows use the Service id, so ids stay with
            // their services when rows are swapped.
            return position == services.size() ? -2 : services.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // The footer is inflated anew on each bind and ignores convertView, which may belong
            // to a service row.
            if (getItemViewType(position) == TYPE_FOOTER_ADD_SERVICE) {
                v = getActivity().getLayoutInflater().inflate(R.layout.services_add_service_footer, parent, false);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startAddService();
                    }
                });
                // When the footer is the only row (no services), it stays visible in either mode;
                // otherwise it animates while doAnimate is set, or is hidden in normal mode.
                if (getCount() != 1) {
                    if (doAnimate) {
                        animateFooter(v);
                    } else if (!editMode) {
                        v.setVisibility(View.GONE);
                    }
                }
            } else {
                ViewHolder holder;

                // Recycled views carry a ViewHolder in their tag, so findViewById runs only when a
                // row is first inflated.
                if (v == null) {
                    holder = new ViewHolder();
                    v = getActivity().getLayoutInflater().inflate(R.layout.service_item, parent, false);
                    holder.name = (TextView)v.findViewById(R.id.channel_title);
                    holder.username = (TextView)v.findViewById(R.id.channel_subtitle);
                    holder.toggleActive = (BounceCheckBox)v.findViewById(R.id.toggle_button);
                    holder.indicator = (AnimImageView)v.findViewById(R.id.service_indicator);
                    holder.divider = v.findViewById(R.id.service_divider);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder)v.getTag();
                }

                final Service service = services.get(position);

                // The activated state shows whether the service is active, but only outside edit
                // mode.
                if (!editMode) {
                    v.setActivated(serviceDepot.isActive(service));
                } else {
                    v.setActivated(false);
                }

                // Email services show their custom name, or the default email label when that name
                // is empty; other types show their type text, all upper-cased.
                if (service.getServiceType() == ServiceType.EMAIL) {
                    String name = ((EmailService)service).getServiceName();
                    if (!TextUtils.isEmpty(name)) {
                        holder.name.setText(name.toUpperCase());
                    } else {
                        holder.name.setText(getString(R.string.email).toUpperCase());
                    }
                } else {
                    holder.name.setText(service.getServiceType().getTextRepresentation().toUpperCase());
                }
                // The subtitle is filled only for configured services, with a fixed domain suffix
                // appended for the SQUARESPACE type.
                if (serviceDepot.isConfigured(service)) {
                    if (service.getServiceType() == ServiceType.SQUARESPACE) {
                        holder.username.setText(service.getUserName() + ".lorroza.com");
                    } else {
                        holder.username.setText(service.getUserName());
                    }
                }
                // The divider under the last row is hidden only in the dark theme when that
                // service is active and edit mode is off.
                if (position == services.size() - 1 &&
                        themeManager.getSavedTheme() == ThemeEnum.DARK &&
                        serviceDepot.isActive(service) &&
                        !editMode) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.divider.bringToFront();
                }

                // The old listener is removed before the checked state is set, so rebinding a
                // recycled row cannot fire the previous row's listener or change the depot.
                holder.toggleActive.setOnCheckedChangeListener(null);
                holder.toggleActive.setCheckedNoAnim(serviceDepot.isActive(service));
                holder.toggleActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Only configured services change state; notifyDataSetChanged then
                        // rebinds, so the checkbox snaps back to the depot value for an
                        // unconfigured service.
                        if (serviceDepot.isConfigured(service)) {
                            serviceDepot.setActive(service, isChecked);
                            listener.onServiceSeleted(service);
                        }
                        notifyDataSetChanged();
                    }
                });

                // During the animation window, the toggle and the edit indicator crossfade;
                // otherwise their visibility is set directly for the current mode.
                if (doAnimate) {
                    if (editMode) {
                        holder.toggleActive.fadeOut();
                        holder.indicator.fadeIn();
                    } else {
                        holder.toggleActive.fadeIn();
                        holder.indicator.fadeOut();
                    }
                } else {
                    if (editMode) {
                        holder.toggleActive.setVisibility(View.GONE);
                        holder.indicator.setVisibility(View.VISIBLE);
                    } else {
                        holder.toggleActive.setVisibility(View.VISIBLE);
                        holder.indicator.setVisibility(View.GONE);
                    }
                }
            }
            return v;
        }

        @Override
        public void swapItems(int positionOne, int positionTwo) {
            services.get(positionOne).setPosition(positionTwo);
            services.get(positionTwo).setPosition(positionOne);
            Collections.sort(services);
            notifyDataSetChanged();
        }

        class ViewHolder {

            TextView name;
            TextView username;
            BounceCheckBox toggleActive;
            AnimImageView indicator;
            View divider;
        }
    }

    /**
     * Implemented by the host to receive navigation and selection requests; the fragment calls
     * these methods directly, without null checks, from click handlers.
     */
    public interface CallBacks {

        public void onServiceSeleted(Service service);

        public void onBackSelected();

        public void onAddServiceRequested();

        public void onServiceDetailsRequested(Service service);

        public void onTutorialRequested();

        public void onContactCustomerCareRequested();

        public void onAboutRequested();

        public void onFeedbackRequested();
    }
}
