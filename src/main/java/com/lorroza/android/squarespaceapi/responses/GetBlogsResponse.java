/*
 * Holds a list of blog collections together with three site-level flags for comments and markdown
 * mode.
 */
package com.lorroza.android.squarespaceapi.responses;

import com.lorroza.android.squarespaceapi.model.ContentCollection;

import java.util.ArrayList;
import java.util.List;

public class GetBlogsResponse {

    /**
     * Starts empty and getBlogs returns this list itself, so addBlog and any caller changes to it
     * show up in later reads.
     */
    private List<ContentCollection> blogs = new ArrayList<>();
    private boolean commentsEnabled;
    private boolean commentsEnabledByDefault;
    private boolean markdownMode;

    /**
     * Leaves all three flags false and the blog list empty.
     */
    public GetBlogsResponse() {
    }

    public GetBlogsResponse(boolean commentsEnabled, boolean commentsEnabledByDefault,
                            boolean markdownMode) {
        this.commentsEnabled = commentsEnabled;
        this.commentsEnabledByDefault = commentsEnabledByDefault;
        this.markdownMode = markdownMode;
    }

    public List<ContentCollection> getBlogs() {
        return blogs;
    }

    public void addBlog(ContentCollection blog) {
        blogs.add(blog);
    }

    public boolean areCommentsEnabled() {
        return commentsEnabled;
    }

    public boolean areCommentsEnabledByDefault() {
        return commentsEnabledByDefault;
    }

    public boolean isMarkdownMode() {
        return markdownMode;
    }
}
