/*
 * Mutable bean for a content collection. It holds an id, website id, navigation title, enabled
 * flag, type name, comment count, URL id and demo flag, each with a getter and setter. A few other
 * queries return fixed values whatever the state. Because the constructor takes no arguments,
 * fields are filled one at a time through setters.
 */
package com.lorroza.android.squarespaceapi.model;

public class ContentCollection {
    private String id;
    private String websiteId;
    private String navigationTitle;
    private boolean enabled;
    private String typeName;
    private int commentCount;
    private String urlId;
    private boolean isDemoContent;

    /**
     * Leaves strings null, the comment count 0 and both flags false until setters run.
     */
    public ContentCollection() {
    }

    public String getId() {
        return id;
    }

    public void setId(String nodeId) {
        this.id = nodeId;
    }

    public String getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(String websiteId) {
        this.websiteId = websiteId;
    }

    public String getNavigationTitle() {
        return navigationTitle;
    }

    public void setNavigationTitle(String title) {
        this.navigationTitle = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * This and the two iTunes checks below always return false; no field or setter affects them.
     */
    public boolean isFolder() {
        return false;
    }

    public boolean isiTunesEnabled() {
        return false;
    }

    public boolean isiTunesExplicit() {
        return false;
    }

    public String getUrlId() {
        return urlId;
    }

    public void setUrlId(String urlId) {
        this.urlId = urlId;
    }

    /**
     * Always reports type 1, regardless of typeName.
     */
    public int getType() {
        return 1;
    }

    /**
     * Reads isDemoContent, which only setDemo changes; it is false until then.
     */
    public boolean isDemo() {
        return isDemoContent;
    }

    public void setDemo(boolean isDemoContent) {
        this.isDemoContent = isDemoContent;
    }
}
