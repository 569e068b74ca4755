/*
 * Posts a note to a Squarespace blog as a content item. The body text gets HTML line breaks and
 * JSON escaping, and an attached image is uploaded first and rendered into the body. The item is
 * then saved as a draft or as published, depending on a stored setting. Account, website, blog and
 * publish-type settings come from preferences keyed by this instance's id, so setId must run
 * before any of them. Failures are logged, tracked, broadcast on the bus when they are auth
 * errors, and rethrown unchecked.
 */
package com.lorroza.android.note.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.business.ImageResizer;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.db.model.Website;
import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.note.internal.StorageAccessor;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.AuthErrorEvent;
import com.lorroza.android.note.util.NoteEventTracker;
import com.lorroza.android.note.util.Utils;
import com.lorroza.android.squarespaceapi.ContentClient;
import com.lorroza.android.squarespaceapi.ImageUploadRequest;
import com.lorroza.android.squarespaceapi.PostForge;
import com.lorroza.android.squarespaceapi.ProgressListener;
import com.lorroza.android.squarespaceapi.RawItem;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.SquarespaceImage;
import com.lorroza.android.squarespaceapi.model.ContentItem;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.minidev.json.JSONObject;

public class SquarespaceService implements Service {

    private static final Logger LOG = new Logger(SquarespaceService.class.getSimpleName());
    private ContentClient client;
    private StorageAccessor storageAccessor;
    private PreferenceAccessor prefs;
    private long id;
    private int position;
    private Bus bus;

    public SquarespaceService() {
        this.prefs = PreferenceAccessor.getInstance();
        this.storageAccessor = StorageAccessor.getInstance();
        this.bus = BusProvider.getBus();
    }

    @Override
    public void send(Note note) {

        // Fetched on every send and kept in the field because uploadImage reads it, so uploadImage
        // relies on send having set it first.
        client = ExternalDepot.get().getContentClient();

        try {
            //get the vars we need to send to the client
            String ownerId = getAccountId();
            String websiteId = getWebsiteId();
            // The website identifier, looked up from the stored website id, addresses both the
            // image upload and the final save.
            String identifier = DaoDepot.get().getWebsiteDao().find(websiteId).getIdentifier();
            String blogId = getBlogId();
            String body = note.getContent();

            // Newlines become "<br />" before escaping, e.g. "a\nb" becomes "a<br />b"; a null or
            // empty body skips both steps.
            if (!TextUtils.isEmpty(body)) {
                body = body.replace("\n", "<br />");
                body = JSONObject.escape(body);
            }

            // if attaching an image, upload it and render it into the body
            if (note.getImage() != null) {
                // The image is uploaded before the post is built so its returned content item id
                // can be rendered into the body.
                String imageId = uploadImage(note, identifier);
                body = PostForge.get().renderBody(body, imageId);

                // otherwise render the content alone
            } else {
                body = PostForge.get().renderBody(body);
            }

            // set the workflow state of the post
            int workflowState;

            // item is a draft
            if (getSquarespacePublishType().equals("Draft"))
                workflowState = 4;

            // item is published
            else
                workflowState = 1;

            // generate a title
            String title = Utils.excerpt(note.getContent());

            // build the content item
            ContentItem item = new ContentItem();
            item.setCollectionId(blogId);
            item.setAuthorId(ownerId);
            // The title is taken from the raw note content, not from the escaped HTML body.
            item.setTitle(title);
            item.setPublishOn(new Date().getTime());
            // Only the exact stored value "Draft" gives 4 and any other value gives 1; a null
            // publish type throws inside the try and takes the error path.
            item.setWorkflowState(workflowState);

            // wrap the body and content item
            RawItem req = new RawItem(null, body, item);

            // make the save
            client.saveContentItem(identifier, req);
            NoteEventTracker.serviceUpdate(this.getServiceType().getTextRepresentation(), "sent");
        } catch (Exception e) {
            LOG.error("Error sending note", e);

            //report auth failures on the bus
            if (e instanceof SquarespaceAuthException) {
                // Only SquarespaceAuthException is broadcast, carrying this instance; every
                // failure is still tracked and rethrown.
                bus.post(new AuthErrorEvent(this));
            }
            NoteEventTracker.serviceUpdate(this.getServiceType().getTextRepresentation(), "error");
            NoteEventTracker.error(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.SQUARESPACE;
    }

    @Override
    public String getUserName() {
        return prefs.getSquarespaceUsername(id);
    }

    /**
     * Copies the identifier of the stored website into the per-instance username that getUserName
     * returns, so the website id must already be stored and its row must exist.
     */
    @Override
    public void initialize(Context context) {
        Website website = DaoDepot.get().getWebsiteDao().find(getWebsiteId());
        prefs.setSquarespaceUsername(website.getIdentifier(), id);
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setImageSize(ImageResizer.ImageSize imageSize) {
        prefs.setImageSize(imageSize.getSize(), id);
    }

    @Override
    public ImageResizer.ImageSize getImageSize() {
        return ImageResizer.ImageSize.fromSize(prefs.getImageSize(id));
    }

    public String getWebsiteId() {
        return prefs.getSquarespaceWebsiteId(id);
    }

    /**
     * Looks the website up on every call instead of using the username cached by initialize.
     */
    public String getWebsiteName() {
        return DaoDepot.get().getWebsiteDao().find(getWebsiteId()).getIdentifier(); 
    }

    public void setWebsiteId(String websiteId) {
        prefs.setSquarespaceWebsiteId(websiteId, id);
    }

    public String getBlogId() {
        return prefs.getSquarespaceBlog(id);
    }

    public void setBlogId(String blogId) {
        prefs.setSquarespaceBlog(blogId, id);
    }

    /**
     * Stores the account id that send later sets as the post's author id.
     */
    public void loginComplete(String accountId) {
        prefs.squarespaceLogin(accountId, id);
    }

    public void setSquarespacePublishType(String publishType) {
        prefs.setSquarespacePublishType(publishType, id);
    }

    public String getSquarespacePublishType() {
        return prefs.getSquarespacePublishType(id);
    }

    public String getAccountId() {
        return prefs.getSquarespaceMemberAccountId(id);
    }

    public void saveEmail(String email) {
        prefs.setSquarespaceEmail(email, id);
    }

    public String getEmail() {
        return prefs.getSquarespaceEmail(id);
    }

    /**
     * Reads the resized photo as bytes and uploads it under a name generated from the note; the
     * progress listener ignores updates and never reports cancellation.
     */
    private String uploadImage(Note note, String identifier) throws IOException,
    SquarespaceAuthException {
        byte[] image;
        File photo = ImageResizer.getInstance().getResizedImage(note, this);
        image = storageAccessor.getImageAsBytes(photo);
        ImageUploadRequest req = new ImageUploadRequest.Builder() //
        .filename(StorageAccessor.generateImageName(note)) //
        .data(image) //
        .listener(new ProgressListener() {

            @Override
            public void update(double progress) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        }) //
        .numberOfUpdates(100) //
        .build();

        SquarespaceImage uploadedImage = client.uploadImage(identifier, req);
        // renderBody embeds this content item id in the post body.
        return uploadedImage.getContentItemId();
    }

    @Override
    public int compareTo(Service another) {
        // Ascending position order, as in the other services; for example, 1 against 4 gives -3.
        return position - another.getPosition();
    }

}
