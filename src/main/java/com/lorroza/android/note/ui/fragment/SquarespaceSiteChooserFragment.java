/*
 * Lists the websites stored for the service's account and turns a tap on one into a configured
 * service handed to the host. onCreate resolves the service from the "SERVICE_ID" argument and
 * loads the site list once, and SiteAdapter reads that list for its count, items and rows. A row's
 * click listener, set in getView, checks the row and calls startSquarespaceDetails, which stores
 * the website id, username and blog on the service and then notifies the Callbacks listener 500
 * milliseconds later. The listener must be set through setListener before a row or the up caret is
 * tapped.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.model.Blog;
import com.lorroza.android.note.db.model.Website;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.ui.view.BounceCheckBox;

import java.util.List;

public class SquarespaceSiteChooserFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SquarespaceSiteChooserFragment.class.getSimpleName();

    private Callbacks listener;
    private SquarespaceService service;
    private ListView siteList;
    /**
     * Loaded once in onCreate and never reloaded, so the adapter only shows sites present when the
     * fragment was created.
     */
    private List<Website> sites;
    private View upCaret;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long id = getArguments().getLong("SERVICE_ID");
        service = (SquarespaceService) ServiceDepot.getInstance().getServiceById(id);
        // Only websites whose account id matches the service's account are offered.
        sites = DaoDepot.get().getWebsiteDao().findByAccountId(service.getAccountId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.squarespace_site_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        siteList = (ListView) view.findViewById(R.id.squarespace_site_list);
        siteList.setAdapter(new SiteAdapter());
        upCaret = view.findViewById(R.id.upCaret);
        upCaret.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        if (v == upCaret) {
            listener.onBackPressed();
        }
    }

    /**
     * Runs from a row's click listener; the service writes happen at once and only the host
     * callback is delayed.
     */
    private void startSquarespaceDetails(Website website) {
        // The website id and username are written before the blog lookup.
        service.setWebsiteId(website.getWebsiteId());
        PreferenceAccessor.getInstance().setSquarespaceUsername(website.getIdentifier(), service.getId());

        // Use the first blog of the chosen website, or none when it has no stored blogs
        List<Blog> blogs = DaoDepot.get().getBlogDao().findByWebsiteId(website.getWebsiteId());
        service.setBlogId(blogs.isEmpty() ? SquarespaceBlogChooserFragment.SELECTED_BLOG_ID_NONE : blogs.get(0).getId());

        // The callback fires 500 milliseconds after the tap, so the checked toggle and activated
        // row set just before stay visible for that time; the listener is read when the runnable
        // runs, not when it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onStartSquarespaceDetails(service);
            }
        }, 500);
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    /**
     * Backed directly by the sites field: getCount and getItem index that list, and getItemId
     * returns 0 for every row.
     */
    private class SiteAdapter extends BaseAdapter {
        @Override public int getCount() { return sites.size(); }
        @Override public Object getItem(final int position) { return sites.get(position); }
        @Override public long getItemId(final int position) { return 0; }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            final ViewHolder holder;

            // A row is inflated only when no recycled view is passed in; its child views are
            // cached in a ViewHolder tag so reused rows skip the findViewById lookups.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.squarespace_site_chooser_item, parent, false);
                holder = new ViewHolder();
                holder.siteName = (TextView) v.findViewById(R.id.squarespace_site_name);
                holder.siteIdentifier = (TextView) v.findViewById(R.id.squarespace_site_identifier);
                holder.toggleBtn = (BounceCheckBox) v.findViewById(R.id.squarespace_site_toggle);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final Website website = sites.get(position);
            // The title is upper-cased with the default locale, so it must not be null.
            holder.siteName.setText(website.getTitle().toUpperCase());
            // An identifier of "mysite" shows as "mysite.lorroza.com".
            holder.siteIdentifier.setText(website.getIdentifier() + ".lorroza.com");

            // A new listener is set on every bind so a recycled row captures the website at its
            // current position, not the one it showed before.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Checks and activates only the tapped row; no other row is unchecked here.
                    holder.toggleBtn.setChecked(true);
                    v.setActivated(true);
                    startSquarespaceDetails(website);
                }
            });

            return v;
        }

        class ViewHolder {
            TextView siteName;
            TextView siteIdentifier;
            BounceCheckBox toggleBtn;
        }
    }

    /**
     * onStartSquarespaceDetails receives the service after its website id, username and blog id
     * have been written.
     */
    public static interface Callbacks {
        public void onBackPressed();
        public void onStartSquarespaceDetails(Service service);
    }
}
