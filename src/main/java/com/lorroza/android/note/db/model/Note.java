/*
 * ORMLite row for one note: its text, the file name of the local image copy, the source URI, a
 * location, and the send state. That state is kept as two flags and two sets of service ids. The
 * URI is stored as text and parsed again on each getImageUri call.
 */
package com.lorroza.android.note.db.model;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A note with its optional image. The service id sets are stored as comma-joined text, so each
 * getter hands out a new set and only the setters change what is stored.
 */
@DatabaseTable
public class Note {

    /**
     * Column name shared with NoteDao's query for unsent notes.
     */
    public static final String SENT = "sent";

    private static final String SEPARATOR = ",";

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField
    private String content;

    // File name of the copy in the app's files directory.
    @DatabaseField
    private String image;

    /**
     * The URI's string form, or null when the note has no image.
     */
    @DatabaseField
    private String imageUri;

    /**
     * Latitude and longitude default to 0 until they are set.
     */
    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField(columnName = SENT)
    private boolean sent;

    @DatabaseField
    private boolean queued;

    /**
     * Both sets start as empty text rather than null, so a new note reads back empty sets.
     */
    @DatabaseField
    private String servicesToSend = "";

    @DatabaseField
    private String failedServicesToSend = "";

    Note() {
        // For ORMLite.
    }

    public Note(String content, Uri imageUri) {
        this.content = content;
        // A null URI is stored as null, and getImageUri returns null for it.
        this.imageUri = imageUri == null ? null : imageUri.toString();
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Uri getImageUri() {
        return imageUri == null ? null : Uri.parse(imageUri);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    public Set<String> getServicesToSend() {
        return toSet(servicesToSend);
    }

    public void setServicesToSend(Set<String> servicesToSend) {
        this.servicesToSend = join(servicesToSend);
    }

    public Set<String> getFailedServicesToSend() {
        return toSet(failedServicesToSend);
    }

    public void setFailedServicesToSend(Set<String> failedServicesToSend) {
        this.failedServicesToSend = join(failedServicesToSend);
    }

    private static Set<String> toSet(String joined) {
        Set<String> set = new HashSet<String>();
        // Empty text gives an empty set; split alone would give a set that holds one empty string.
        if (joined != null && joined.length() > 0) {
            // An id that contains a comma would come back as two ids; for example "a,b" always
            // reads as {a, b}.
            set.addAll(Arrays.asList(joined.split(SEPARATOR)));
        }
        return set;
    }

    private static String join(Set<String> set) {
        StringBuilder sb = new StringBuilder();
        // The set's iteration order decides the stored order; {a, b} may join to "a,b" or "b,a",
        // and both read back as the same set.
        for (String s : set) {
            // A separator is added only between items, so a single id is stored without a comma
            // and an empty set becomes "".
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
