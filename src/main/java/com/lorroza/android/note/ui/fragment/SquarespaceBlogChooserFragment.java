/*
 * Lets the user pick the blog that one SquarespaceService publishes to, for the service whose id
 * arrives in the SERVICE_ID argument. Once the views exist, getBlogs reads the blogs stored for
 * the service's website when offline or when the activity intent carries THEME_CHANGED, and
 * otherwise runs a BlogFetchingTask that falls back to those stored blogs on failure. Both paths
 * end in blogsFetched, which keeps the list in the blogs field, attaches the adapter and swaps the
 * progress overlay for the list. onStop cancels a running fetch and onStart restarts it if no list
 * arrived. The adapter reads blogs and the service's blog id, and checking a row writes that id
 * back to the service.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroza.android.commons.internal.NetworkConnector;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.model.Blog;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.threads.BlogFetchingTask;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.view.BounceCheckBox;

import java.util.List;

public class SquarespaceBlogChooserFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SquarespaceBlogChooserFragment.class.getSimpleName();
    /**
     * Blog id sentinel; SquarespaceDetailsFragment shows "none" when the service's blog id equals
     * this value.
     */
    public static final String SELECTED_BLOG_ID_NONE = "SELECTED_BLOG_ID_NONE";
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;

    /**
     * Stays null until the first network fetch; onStart and onStop read its cancelled state to
     * decide whether to stop or restart that fetch.
     */
    private BlogFetchingTask blogFetchingTask;
    private Callbacks listener;
    private SquarespaceService service;
    private ListView blogList;
    /**
     * Null until blogsFetched runs, which onStart takes as "no list arrived yet"; the adapter
     * reads it directly for count and rows.
     */
    private List<Blog> blogs;
    private View progressbarContainer;
    private View upCaret;


    /**
     * The host must call setListener before the up caret can be tapped, since onClick calls the
     * listener without a null check.
     */
    public interface Callbacks {
        void onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a non-null arguments bundle, and the id must belong to a SquarespaceService or the
        // cast throws ClassCastException.
        long id = getArguments().getLong("SERVICE_ID");
        service = (SquarespaceService) ServiceDepot.getInstance().getServiceById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.squarespace_blog_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        blogList = (ListView) view.findViewById(R.id.squarespace_blog_list);

        upCaret = view.findViewById(R.id.upCaret);
        progressbarContainer = view.findViewById(R.id.progressbar_container);
        // A click listener makes the overlay clickable, so taps on it reach onClick, which ignores
        // them, instead of the views below.
        progressbarContainer.setOnClickListener(this);

        upCaret.setOnClickListener(this);

        // Runs after every view is found because the stored-blogs path calls blogsFetched at once,
        // and that touches blogList and progressbarContainer.
        getBlogs();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fetch stopped in onStop before its blogs arrived starts again.
        if (blogs == null && blogFetchingTask != null && blogFetchingTask.isCancelled()) {
            getBlogs();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a fetch still running when the fragment leaves the screen; onStart fetches again.
        if (blogFetchingTask != null && !blogFetchingTask.isCancelled()) {
            blogFetchingTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the up caret is handled; progress overlay clicks fall through with no action.
        if (v == upCaret) {
            listener.onBackPressed();
        }
    }

    public  void setListener(Callbacks listener) {
        this.listener = listener;
    }

    private void getBlogs() {
        if (useCachedBlogs()) {
            getBlogsFromDb();
        } else {
            // On failure the stored blogs are shown instead, so the list still replaces the
            // progress overlay when the network call fails.
            BlogFetchingTask.Callbacks listener = new BlogFetchingTask.Callbacks() {
                @Override
                public void onSuccess(List<Blog> blogs) {
                    blogsFetched(blogs);
                }

                @Override
                public void onFail() {
                    getBlogsFromDb();
                }
            };

            // A new task is created on every network fetch and replaces the old reference, so
            // onStart and onStop always check the latest one.
            blogFetchingTask = new BlogFetchingTask(service, listener);
            blogFetchingTask.execute();
        }
    }
    private void getBlogsFromDb() {
        List<Blog> blogs = DaoDepot.get().getBlogDao().findByWebsiteId(service.getWebsiteId());
        blogsFetched(blogs);
    }

    /**
     * Builds a fresh adapter over the new list each time instead of refreshing the old one.
     */
    private void blogsFetched(List<Blog> blogs) {
        this.blogs = blogs;
        blogList.setAdapter(new SquarespaceBlogChooserAdapter());
        blogList.setVisibility(View.VISIBLE);
        progressbarContainer.setVisibility(View.GONE);
    }

    private boolean useCachedBlogs() {
        // Stored blogs are used when there is no connection or the THEME_CHANGED extra is true;
        // for example, online with no extra leads to a network fetch.
        NetworkConnector networkConnector = new NetworkConnector((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        return !networkConnector.isConnected() || getActivity().getIntent().getBooleanExtra("THEME_CHANGED", false);
    }

    private class SquarespaceBlogChooserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return blogs.size();
        }

        @Override
        public Object getItem(int position) {
            return blogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.squarespace_blog_chooser_item, parent, false);
                holder.toggle = (BounceCheckBox) convertView.findViewById(R.id.squarespace_blog_toggle);
                holder.identifier = (TextView) convertView.findViewById(R.id.squarespace_blog_identifier);
                holder.name = (TextView) convertView.findViewById(R.id.squarespace_blog_name);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Blog blog = blogs.get(position);
            // Clears the old listener first, because a recycled row's listener still holds the
            // previous row's blog and would fire when the check state is reset below.
            holder.toggle.setOnCheckedChangeListener(null);
            if (isBlogSelected(blog)) {
                convertView.setActivated(true);
                holder.toggle.setCheckedNoAnim(true);
            } else {
                convertView.setActivated(false);
                holder.toggle.setCheckedNoAnim(false);
            }

            // Either text view may be missing from the item layout; a null blog leaves the
            // recycled text in place.
            if (holder.identifier != null && blog != null) {
                holder.identifier.setText(blog.getTitle());
            }

            if (holder.name != null && blog != null) {
                holder.name.setText(blog.getTitle());
            }

            final ViewHolder finalHolder = holder;
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a row stores its id and rebinds every row, so the previously
                    // checked row is redrawn unchecked. Unchecking the selected row checks it
                    // again, which calls this listener with true: the same id is stored and rows
                    // refresh, so a selection cannot be cleared by tapping.
                    if (isChecked) {
                        service.setBlogId(blog.getId());
                        notifyDataSetChanged();
                    } else {
                        if (isBlogSelected(blog)) {
                            finalHolder.toggle.setChecked(true);
                        }
                    }
                }
            });

            // The divider is hidden only for the last row, in the dark theme, when that row is
            // checked; the check state read here is the one set above.
            if (position == blogs.size()-1 && themeManager.getSavedTheme() == ThemeEnum.DARK  && holder.toggle.isChecked()) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            // A tap anywhere on the row flips the checkbox and goes through the same listener as a
            // direct tap.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalHolder.toggle.toggle();
                }
            });

            return convertView;
        }

        private boolean isBlogSelected(Blog blog) {
            // Null blogs count as unselected; getId() must be non-null, because equals is called
            // on it.
            return blog != null && blog.getId().equals(service.getBlogId());
        }

        class ViewHolder {
            BounceCheckBox toggle;
            TextView identifier;
            TextView name;
            View divider;
        }
    }
}
