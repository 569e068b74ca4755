/*
 * Saves notes into an Evernote account through the Evernote Android SDK and keeps this service's
 * settings in preferences keyed by its id. initialize builds the session and registers it as the
 * SDK singleton, which send, tryToGetUser and listNotebooks then reach through
 * EvernoteSession.getInstance(), so initialize has to run first. send turns the note into ENML
 * with an escaped body and an optional image resource, titles it, files it in the selected
 * notebook and creates it in one call. tryToGetUser and listNotebooks run asynchronously, caching
 * the username and a default notebook before handing results to the optional callbacks.
 */
package com.lorroza.android.note.service;

import android.content.Context;
import android.text.TextUtils;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.User;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.business.ImageResizer;
import com.lorroza.android.note.business.NoteContentBuilder;
import com.lorroza.android.note.business.NoteSubjectBuilder;
import com.lorroza.android.note.business.ServiceInitializationFailedException;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.AuthErrorEvent;
import com.lorroza.android.note.util.NoteEventTracker;
import com.squareup.otto.Bus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class EvernoteService implements Service {
    private static final Logger LOG = new Logger(EvernoteService.class);

    /**
     * Notes go to the production service, not the sandbox.
     */
    private static final EvernoteSession.EvernoteService EVERNOTE_HOST =
            EvernoteSession.EvernoteService.PRODUCTION;

    private static final String CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
    private final PreferenceAccessor prefs = PreferenceAccessor.getInstance();

    private long id;
    private int position;

    private Bus bus = BusProvider.getBus();

    /**
     * The same object that getInstance returns once initialize has called asSingleton; the other
     * methods here use getInstance instead of this field.
     */
    protected EvernoteSession evernoteSession;

    public void initialize(final Context context) throws ServiceInitializationFailedException {
        try {
            evernoteSession = new EvernoteSession.Builder(context)
                    .setEvernoteService(EVERNOTE_HOST)
                    .setForceAuthenticationInThirdPartyApp(true)
                    .build(CONSUMER_KEY, CONSUMER_SECRET)
                    .asSingleton();
        } catch (Exception e) {
            // Any builder failure becomes ServiceInitializationFailedException, without the
            // original cause.
            throw new ServiceInitializationFailedException(this);
        }

        // The username is fetched only when none is cached for this id, with no callback.
        if (TextUtils.isEmpty(prefs.getEvernoteUsername(id))) {
            tryToGetUser(null);
        }
    }

    @Override
    public void send(Note note) {
        com.evernote.edam.type.Note en_note = new com.evernote.edam.type.Note();
        // Stays empty without an image, so the content then carries no media tag.
        String mediaEntity = "";

        try {
            if (note.getImage() != null) {
                File resized = ImageResizer.getInstance().getResizedImage(note, this);
                // first, hash the data
                InputStream in = new BufferedInputStream(new FileInputStream(resized));
                // The resource's data carries this hash of the file's bytes, and the media tag
                // created below refers to the resource by it.
                FileData data = new FileData(EvernoteUtil.hash(in), resized);
                in.close();

                // create Resource
                Resource resource = new Resource();
                resource.setData(data);
                resource.setUpdateSequenceNum(0);
                // Each note carries at most this one resource, so the fixed file name never
                // repeats within a note.
                resource.setMime("image/jpeg");

                ResourceAttributes attr = new ResourceAttributes();
                attr.setFileName("image1.jpg");
                resource.setAttributes(attr);

                en_note.addToResources(resource);
                // get ENML resource tag
                mediaEntity = EvernoteUtil.createEnMediaTag(resource);
            }

            String body = NoteContentBuilder.getInstance().build(note, this);
            // The text is escaped for the ENML markup, then newlines become <br /> so it keeps its breaks.
            if (!TextUtils.isEmpty(body)) {
                body = TextUtils.htmlEncode(body).replace("\n", "<br />");
            }

            // For example a body a<b, newline, c becomes a&lt;b<br />c, then two breaks and the
            // media tag, if any, close the en-note.
            String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>" +
                             body + "<br /><br />" +
                             mediaEntity +
                             "</en-note>";

            en_note.setContent(content);

            // Surrounding whitespace is trimmed before it becomes the note title.
            String subject = NoteSubjectBuilder.getInstance().build(note, this).trim();

            en_note.setTitle(subject);

            // The notebook id comes from preferences, which listNotebooks fills with a default
            // when none is stored.
            en_note.setNotebookGuid(prefs.getEvernoteSelectedNotebookId(id));

            // A blocking call; any failure it throws goes to the catch below.
            EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient().createNote(en_note);

            NoteEventTracker.serviceUpdate(getServiceType().getTextRepresentation(), "sent");
        } catch (Exception e) {
            LOG.error("Error sending note", e);
            // Only an EDAMUserException with AUTH_EXPIRED posts AuthErrorEvent; every other
            // failure is just logged and tracked.
            if (e instanceof EDAMUserException) {
                // Expired authentication: the user has to log in again.
                if ((((EDAMUserException) e).getErrorCode() == EDAMErrorCode.AUTH_EXPIRED)) {
                    bus.post(new AuthErrorEvent(this));
                }
            }
            NoteEventTracker.serviceUpdate(getServiceType().getTextRepresentation(), "error");
            NoteEventTracker.error(e);
            // All failures leave as a RuntimeException wrapping the original.
            throw new RuntimeException(e);
        }
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.EVERNOTE;
    }

    @Override
    public String getUserName() {
        return(prefs.getEvernoteUsername(id));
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
        return(this.position);
    }

    @Override
    public void setImageSize(ImageResizer.ImageSize imageSize) {
        prefs.setImageSize(imageSize.getSize(), id);
    }

    @Override
    public ImageResizer.ImageSize getImageSize() {
        return(ImageResizer.ImageSize.fromSize(prefs.getImageSize(id)));
    }

    /**
     * Null until initialize succeeds.
     */
    public EvernoteSession getSession() {
        return evernoteSession;
    }

    public interface CallBacks {
        public abstract void onUserFetched(User user);
        public abstract void onNotebooksFetched(List<Notebook> notebooks);
    }

    public void tryToGetUser(final CallBacks cb) {
        try {
            // The request returns at once; the result arrives later in onSuccess or onException.
            EvernoteSession.getInstance().getEvernoteClientFactory().getUserStoreClient().getUserAsync(new EvernoteCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    // The username is cached under this id before the optional callback sees the
                    // user.
                    prefs.setEvernoteUsername(user.getUsername(), id);
                    if(cb!=null) {
                        cb.onUserFetched(user);
                    }
                }

                // An asynchronous failure leaves the cached username and the callback untouched.
                @Override
                public void onException(Exception e) {

                }
            });
        } catch(Exception e) {
            // Only errors raised while starting the request reach this catch.
            LOG.error("Error getting user", e);
            NoteEventTracker.error(e);
        }
    }

    public void listNotebooks(final CallBacks cb) {
        try {
            EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient().listNotebooksAsync(new EvernoteCallback<List<Notebook>>() {
                @Override
                public void onSuccess(List<Notebook> data) {
                    // The first notebook becomes the default only when none is stored, so an
                    // existing choice is kept; with notebooks A and B and nothing stored, A is
                    // saved.
                    if (data != null && data.size() > 0) {
                        if (TextUtils.isEmpty(prefs.getEvernoteSelectedNotebookId(id))) {
                            Notebook nb = data.get(0);
                            prefs.setEvernoteSelectedNotebookId(nb.getGuid(), id);
                            prefs.setEvernoteSelectedNotebookName(nb.getName(), id);
                        }
                    }
                    // The callback still gets the list when it is empty or null.
                    if (cb != null) {
                        cb.onNotebooksFetched(data);
                    }
                }

                @Override
                public void onException(Exception e) {
                    LOG.error("Error getting evernote notebooks", e);
                    NoteEventTracker.error(e);
                }
            });
        } catch (Exception e) {
            LOG.error("Error listing notebooks", e);
            NoteEventTracker.error(e);
        }
    }

    public void setCustomTitleOption(int customTitleOption){
        // This preference call takes id first, unlike the other setters here.
        prefs.setEvernoteCustomTitleOption(id, customTitleOption);
    }

    public int getCustomTitleOption(){
        return(prefs.getEvernoteCustomTitleOption(id));
    }

    public void setCustomTitle(String customTitle){
        prefs.setEvernoteCustomTitle(customTitle, id);
    }

    public String getCustomTitle(){
        return(prefs.getEvernoteCustomTitle(id));
    }

    @Override
    public int compareTo(Service another) {
        // Ascending by position, as in the other services.
        return(this.position - another.getPosition());
    }

}
