/*
 * Delivers a note as an e-mail to the address stored as this service's username, through the
 * EmailClient from ExternalDepot, and keeps the service's options in preferences keyed by its id.
 * sendEmail builds the subject, a plain and an HTML body, a sender address chosen by option and an
 * optional resized-image attachment, then hands them to the client. initialize must have stored
 * the random identifier before the unique sender address is used. When the image runs the process
 * out of memory, the stored image size is stepped down and the send retried.
 */
package com.lorroza.android.note.service;

import android.content.Context;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.business.ImageResizer;
import com.lorroza.android.note.business.NoteContentBuilder;
import com.lorroza.android.note.business.NoteSubjectBuilder;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.note.external.api.EmailClient;
import com.lorroza.android.note.external.api.EmailRequest;
import com.lorroza.android.note.util.NoteEventTracker;
import com.lorroza.android.note.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EmailService implements Service {
    private static final Logger LOG = new Logger(EmailService.class.getSimpleName());
    public static final String EMAIL_ENDPOINT = "https://www.notes-app.example";
    public static final String SOURCE_EMAIL = "notes@notes-app.example";
    /**
     * The %s receives the per-service random identifier in getUniqueEmailAddress.
     */
    public static final String SOURCE_EMAIL_UNIQUE = "notes-%s@notes-app.example";
    private static final String REPLY_TO_EMAIL = "notes@notes-app.example";
    /**
     * d=404 makes Gravatar answer 404 instead of a default picture when no avatar exists.
     */
    private static final String GRAVATAR_URL = "http://www.gravatar.com/avatar/%s.png?d=404";

    private final PreferenceAccessor prefs = PreferenceAccessor.getInstance();
    private EmailClient emailClient = ExternalDepot.get().getEmailClient();
    private long id;
    private int position;

    @Override
    public void send(Note note) {
        sendEmail(note);
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.EMAIL;
    }

    @Override
    public String getUserName() {
        return(prefs.getEmailUsername(id));
    }

    @Override
    public void initialize(Context context) {
        // -1 marks an identifier not yet generated; once set it is kept, so the unique sender
        // address stays the same across sends.
        if (prefs.getEmailRandomIdentifier(id) == -1) {
            prefs.setEmailRandomIdentifier(Utils.generateEmailRandomIdentifier(), id);
        }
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

    private void sendEmail(Note note) {
        try {
            String title = NoteSubjectBuilder.getInstance().build(note, this);
            // Body option 1 (None in EmailBodyDetailsFragment) sends an empty body.
            String body = getBodyOption() == 1 ? "" : NoteContentBuilder.getInstance().build(note, this);
            // Only newlines are converted for the HTML part; an empty body stays empty in both
            // parts.
            String htmlBody = body.replace("\n", "<br/>");
            String toEmail = prefs.getEmailUsername(id);

            String replyToEmail = EmailService.REPLY_TO_EMAIL;

            String fromEmail;
            // Option 0 selects the shared sender; any other value uses the unique address built
            // from the random identifier.
            if (getFromAddressOption() == 0) {
                fromEmail = EmailService.SOURCE_EMAIL;
            } else {
                fromEmail = getUniqueEmailAddress();
            }

            List<EmailRequest.EmailAttachment> attachments = buildAttachments(note);

            // The client reports failure by returning false rather than throwing.
            boolean result = emailClient.sendEmail(fromEmail, toEmail, replyToEmail, title, body, htmlBody, attachments);
            // This path records a serviceUpdate error before throwing; exceptions raised elsewhere
            // in the try reach the catch without one, and both kinds then get
            // NoteEventTracker.error.
            if (!result) {
                NoteEventTracker.serviceUpdate(getServiceType().getTextRepresentation(), "error");
                throw new RuntimeException();
            }

            NoteEventTracker.serviceUpdate(getServiceType().getTextRepresentation(), "sent");
        } catch (Exception e) {
            LOG.error("Error sending email", e);
            NoteEventTracker.error(e);
            throw new RuntimeException(e);
        } catch (OutOfMemoryError e) {
            if (!reduceImageSize()) {
                throw new RuntimeException("Not enough memory to handle the image!");
            } else {
                sendEmail(note);
            }
        }
    }

    /**
     * Returns an empty list when the note has no image URI or resizing yields no file; the e-mail
     * is still sent then.
     */
    private List<EmailRequest.EmailAttachment> buildAttachments(Note note) throws IOException {
        List<EmailRequest.EmailAttachment> attachments = new ArrayList<EmailRequest.EmailAttachment>();
        // An attachment is added only when the note has an image URI and resizing returns a file.
        // The data is Base64 and labelled image/jpeg, as ImageResizer writes JPEG.
        if (note.getImageUri() != null) {
            File resized = ImageResizer.getInstance().getResizedImage(note, this);
            if (resized != null) {
                EmailRequest.EmailAttachment attachment = new EmailRequest.EmailAttachment();
                attachment.setFileName(resized.getName());
                // The file goes out as Base64 text rather than raw bytes.
                attachment.setData(Utils.encodeFileToBase64Binary(resized));
                attachment.setContentType("image/jpeg");
                attachments.add(attachment);
            }
        }
        return(attachments);
    }

    /**
     * Stored per service id like every option below; sendEmail reads the body and from-address
     * options at send time.
     */
    public String getCustomPrefix() {
        return (prefs.getCustomPrefix(getId()));
    }

    public void setCustomPrefix (String customPrefix) {
        prefs.setCustomPrefix(customPrefix, getId());
    }

    public void setBodyOption(int bodyOption){
        prefs.setEmailBodyOption(bodyOption, id);
    }

    public int getBodyOption(){
        return(prefs.getEmailBodyOption(id));
    }

    public void setFromAddressOption(int fromAddressOption){
        prefs.setEmailFromAddressOption(fromAddressOption, id);
    }

    public int getFromAddressOption(){
        return(prefs.getEmailFromAddressOption(id));
    }

    public void setSubjectLineOption(int subjectLineOption){
        prefs.setSubjectLineOption(subjectLineOption, id);
    }

    public int getSubjectLineOption(){
        return(prefs.getSubjectLineOption(id));
    }

    public String getUniqueEmailAddress() {
        // Relies on initialize: before it runs, the stored identifier is the -1 marker, which
        // would be formatted into the address.
        return String.format(SOURCE_EMAIL_UNIQUE, prefs.getEmailRandomIdentifier(id));
    }

    public String getGravatarUrl() {
        // Gravatar URL from the md5 hash of the e-mail address
        return String.format(GRAVATAR_URL, Utils.getMD5(getUserName()));
    }

    public String getServiceName() {
        return(prefs.getEmailServiceName(id));
    }

    public void setServiceName(String serviceName) {
        prefs.setEmailServiceName(serviceName, id);
    }

    /**
     * Moves the stored size one step down per call and returns false only when it is already
     * SMALL, the floor.
     */
    private boolean reduceImageSize(){
        if (getImageSize() == ImageResizer.ImageSize.SMALL) {
            return false;
        } else {
            if (getImageSize() == ImageResizer.ImageSize.ORIGINAL) {
                setImageSize(ImageResizer.ImageSize.LARGE);
            } else if (getImageSize() == ImageResizer.ImageSize.LARGE) {
                setImageSize(ImageResizer.ImageSize.MEDIUM);
            } else if (getImageSize() == ImageResizer.ImageSize.MEDIUM) {
                setImageSize(ImageResizer.ImageSize.SMALL);
            }
            return true;
        }
    }

    @Override
    public int compareTo(Service another) {
        // Ascending by position, as in the other services.
        return(this.position - another.getPosition());
    }

}
