/*
 * Uploads a note to a Dropbox account as a text file and, when present, an image file, and keeps
 * this service's settings in preferences keyed by its id. initialize builds the Dropbox client
 * from the stored access token and, when no username is cached, fetches the account name in the
 * background. send and tryToGetUser both call through that client, which only initApi creates, so
 * initialize has to succeed first. An upload failure is logged, tracked and rethrown unchecked,
 * and an invalid token also posts an AuthErrorEvent on the shared bus.
 */
package com.lorroza.android.note.service;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.business.ImageResizer;
import com.lorroza.android.note.business.NoteContentBuilder;
import com.lorroza.android.note.business.NoteSubjectBuilder;
import com.lorroza.android.note.business.ServiceInitializationFailedException;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.internal.StorageAccessor;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.AuthErrorEvent;
import com.lorroza.android.commons.util.IoUtils;
import com.lorroza.android.note.util.NoteEventTracker;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileInputStream;

public class DropboxService implements Service {
    private static final Logger LOG = new Logger(DropboxService.class.getSimpleName());

    public static final String DROPBOX_HEADER = "NotesApp/2.0";

    /**
     * Preference reads and writes below pass id, so setId must be called before any setting is
     * touched.
     */
    private final PreferenceAccessor prefs = PreferenceAccessor.getInstance();
    private final StorageAccessor storageAccessor = StorageAccessor.getInstance();

    /**
     * Stays null until initApi finds a non-empty access token.
     */
    private DbxClientV2 dropboxAPI;

    private long id;
    private int position;

    private Bus bus = BusProvider.getBus();

    @Override
    public void send(Note note) {
        try {
            // The body is built up front, but the text upload below depends on the note's raw
            // content, so a note with only an image uploads just the image.
            String noteBody = NoteContentBuilder.getInstance().build(note, this);
            if (!TextUtils.isEmpty(note.getContent())) {
                // The local file is named from the note subject, and that name becomes the upload
                // path at the account root.
                File file = storageAccessor.storeText(NoteSubjectBuilder.getInstance().build(note, this), noteBody);
                FileInputStream inputStream = new FileInputStream(file);
                try {
                    // Names repeat (same text, or no text), so a taken name gets a number rather than failing.
                    dropboxAPI.files().uploadBuilder("/" + file.getName()).withAutorename(true).uploadAndFinish(inputStream);
                } finally {
                    IoUtils.close(inputStream);
                }
            }

            if (note.getImage() != null) {
                File imageFile = storageAccessor.createDropboxImageFile(note, NoteSubjectBuilder.getInstance().build(note, this), this);

                FileInputStream fileInputStream = new FileInputStream(imageFile);
                try {
                    dropboxAPI.files().uploadBuilder("/" + imageFile.getName()).withAutorename(true).uploadAndFinish(fileInputStream);
                } finally {
                    IoUtils.close(fileInputStream);
                    // Only the image copy is removed, sent or not; the stored text file stays.
                    imageFile.delete();
                }
            }

            // Reached only when every needed upload returned; a note with neither content nor
            // image also counts as sent.
            NoteEventTracker.serviceUpdate(getServiceType().getTextRepresentation(), "sent");
        } catch(Exception e) {
            LOG.error("Error sending note", e);
            // Only an invalid token posts AuthErrorEvent; any other failure is logged and tracked
            // without it.
            if (e instanceof InvalidAccessTokenException) {
                bus.post(new AuthErrorEvent(this));
            }
            NoteEventTracker.serviceUpdate(getServiceType().getTextRepresentation(), "error");
            NoteEventTracker.error(e);
            throw new RuntimeException(e);
        }
    }

    public ServiceType getServiceType() {
        return ServiceType.DROPBOX;
    }

    public String getUserName() {
        // The username is stored per service id, while the access token is read without one.
        return prefs.getDropboxUsername(getId());
    }

    public void setId(long id) {
        this.id = id;
    }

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
        // Stored as the enum's numeric size and turned back with fromSize in getImageSize.
        prefs.setImageSize(imageSize.getSize(), id);
    }

    @Override
    public ImageResizer.ImageSize getImageSize() {
        return(ImageResizer.ImageSize.fromSize(prefs.getImageSize(id)));
    }

    public DbxClientV2 getApi() {
        return dropboxAPI;
    }

    public void initialize(Context context) throws ServiceInitializationFailedException {
        // initApi runs first so a stored token yields a client; with no token the check below
        // throws and the client stays null.
        initApi();
        if (TextUtils.isEmpty(prefs.getDropboxAccessToken())) {
            throw new ServiceInitializationFailedException(this);
        }

        if (TextUtils.isEmpty(prefs.getDropboxUsername(id))) {
            // A null callback means the fetched name is only saved to preferences.
            tryToGetUser(null);
        }
    }

    private void initApi() {
        DbxRequestConfig requestConfig;
        String accessToken = prefs.getDropboxAccessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            // DROPBOX_HEADER is the client identifier sent with each request, and OkHttp3 carries
            // the HTTP calls.
            requestConfig = DbxRequestConfig.newBuilder(DropboxService.DROPBOX_HEADER)
                                            .withHttpRequestor(OkHttp3Requestor.INSTANCE)
                                            .build();
            // The token is not checked here; a rejected token first shows up as
            // InvalidAccessTokenException in send or as a logged failure in tryToGetUser.
            dropboxAPI = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public interface CallBacks {
        public abstract void onUserFetched(String username);
    }

    public void tryToGetUser(final CallBacks cb) {
        try {
            // The account lookup runs in doInBackground off the main thread; onPostExecute then
            // saves the name and calls back on the main thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String result = null;
                    try {
                        FullAccount account = dropboxAPI.users().getCurrentAccount();
                        result = account.getName().getDisplayName();
                    } catch (DbxException e) {
                        // On failure the result stays null, so onPostExecute neither saves nor
                        // calls back and the caller gets no signal.
                        LOG.error("Failure", e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String username) {
                    if (username != null) {
                        prefs.setDropboxUsername(username, getId());
                        if (cb != null) {
                            cb.onUserFetched(username);
                        }
                    }
                }
            }.execute();
        } catch(Exception e) {
            // Only errors raised while starting the task land here; they are logged and swallowed.
            LOG.error("Error executing async task", e);
        }
    }

    @Override
    public int compareTo(Service another) {
        // Ascending by position: positions 2 and 5 give -3, so this service sorts first.
        return(this.position - another.getPosition());
    }

}
