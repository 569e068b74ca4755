/*
 * Uploads a note to the user's Google Drive as a JPEG file, a plain-text file, or both, placed in
 * one named folder that is created when it is first needed. initialize builds the credential and
 * the Drive client from the account name stored under this instance's id, so setId must run before
 * initialize, and send needs that client to exist. Each send finds or creates the folder and then
 * uploads each part the note has. On failure, send posts an AuthErrorEvent for auth errors and
 * then rethrows.
 */
package com.lorroza.android.note.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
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
import com.lorroza.android.note.util.NoteEventTracker;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.Arrays;

public class GoogleDriveService implements Service {
    private static final Logger
            LOG = new Logger(GoogleDriveService.class.getSimpleName());

    public static final int PICK_ACCOUNT_REQUEST = 13;
    /**
     * MIME type Google Drive gives to folders; getOrInsertFolder uses it both to filter the search
     * and to create the folder.
     */
    public static final String FOLDER_VND = "application/vnd.google-apps.folder";
    /**
     * Title used to find the upload folder; if no non-trashed folder has exactly this title, a new
     * one is created.
     */
    public static final String FOLDER_NAME = "Squarespace Note";

    /**
     * Stays null until initService finds a stored account name; a send while it is null fails
     * through the catch below.
     */
    private Drive service;
    private GoogleAccountCredential credential;
    /**
     * Key for the per-instance preferences read here, such as the account name and image size.
     */
    private long id;
    private int position;
    private final PreferenceAccessor prefs = PreferenceAccessor.getInstance();
    private Bus bus = BusProvider.getBus();

    @Override
    public void send(Note note) {
        try {
            // Both uploads use this subject as their title, so a note with an image and text
            // yields two Drive files of the same name with different MIME types.
            String subject = NoteSubjectBuilder.getInstance().build(note, this);
            // Resolved before either upload so both files share one parent; each send costs a list
            // request, plus an insert when the folder is missing.
            String folder = getOrInsertFolder();
            if (note.getImage() != null) {
                File body = StorageAccessor.createGoogleDriveFile(subject, "image/jpeg");
                body.setParents(Arrays.asList(new ParentReference().setId(folder)));
                java.io.File imageFile = ImageResizer.getInstance().getResizedImage(note, this);
                service.files().insert(body, new FileContent("image/jpeg", imageFile)).execute();
            }
            // TextUtils.isEmpty treats null and "" alike, so an image-only note uploads just the
            // JPEG, and a note with neither part uploads nothing but is still tracked as sent.
            if (!TextUtils.isEmpty(note.getContent())) {
                File body = StorageAccessor.createGoogleDriveFile(subject, "text/plain");
                body.setParents(Arrays.asList(new ParentReference().setId(folder)));
                service.files()
                        .insert(body, ByteArrayContent
                                .fromString("text/plain", NoteContentBuilder.getInstance().build(note, this)))
                        .execute();
            }
            NoteEventTracker.serviceUpdate(this.getServiceType().getTextRepresentation(), "sent");
        } catch (Exception e) {
            LOG.error("Error sending note", e);

            //report auth failures on the bus
            if (e instanceof GoogleAuthIOException) {
                // Only GoogleAuthIOException is broadcast, carrying this instance; every other
                // failure is only logged, tracked and rethrown.
                bus.post(new AuthErrorEvent(this));
            }
            NoteEventTracker.serviceUpdate(this.getServiceType().getTextRepresentation(), "error");
            NoteEventTracker.error(e);
            // Every failure is rethrown unchecked, with its cause.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void initialize(Context context) throws ServiceInitializationFailedException {
        initService(context);
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.GOOGLEDRIVE;
    }

    @Override
    public String getUserName() {
        return prefs.getGoogleDriveAccountName(id);
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return this.id;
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

    /**
     * The credential is limited to the DRIVE_FILE scope. With no stored account name, the client
     * is simply not built and no error is raised. Any exception becomes
     * ServiceInitializationFailedException, which ServiceDepot handles by removing the service.
     */
    private void initService(Context context) throws ServiceInitializationFailedException {
        try {
            credential = GoogleAccountCredential
                    .usingOAuth2(context, Arrays.asList(DriveScopes.DRIVE_FILE));

            if (prefs.getGoogleDriveAccountName(id) != null) {
                credential.setSelectedAccountName(prefs.getGoogleDriveAccountName(id));
                service = getDriveService(credential);
            }
        } catch (Exception exception) {
            throw new ServiceInitializationFailedException(this);
        }

    }

    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .build();
    }

    /**
     * Null before initialize; returns the same credential object the Drive client was built with.
     */
    public GoogleAccountCredential getCredential() {
        return credential;
    }

    /**
     * With no matching folder, it creates one without a parent and returns the new id; with
     * several matches, it takes the first item the list returns.
     */
    private String getOrInsertFolder() throws IOException {
        String folderId = null;

        Drive.Files.List request =
                service
                .files()
                        .list()
                        .setQ("mimeType='" + FOLDER_VND + "' and " + "trashed=false and " + "title='"
                                + FOLDER_NAME + "'");
        FileList results = request.execute();

        if (results.getItems().size() == 0) {
            File body = new File();
            body.setTitle(FOLDER_NAME);
            body.setMimeType(FOLDER_VND);

            File file = service.files().insert(body).execute();
            folderId = file.getId();

        } else {
            folderId = results.getItems().get(0).getId();
        }

        return folderId;
    }

    @Override
    public int compareTo(Service another) {
        // Orders by ascending position; positions 2 and 5 give -3, so this service sorts first.
        return position - another.getPosition();
    };

}
