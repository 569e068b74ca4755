package com.lorroza.android.note.internal;

import android.content.ContentResolver;

import com.lorroza.android.commons.util.IoUtils;
import com.lorroza.android.note.business.ImageResizer;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.service.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the notes: the image copy kept in the files directory until every service has it, and
 * the temporary files made for sending, in the cache directory.
 */
public class StorageAccessor {

    private static final String IMAGE_PREFIX = "IMG_";
    private static final String IMAGE_EXTENSION = ".jpg";
    private static final String TEXT_EXTENSION = ".txt";
    private static final String RESIZED_PREFIX = "resized_";

    private static StorageAccessor instance;

    private File cacheDir;
    private File filesDir;
    private ContentResolver contentResolver;
    private boolean initialized;

    private StorageAccessor() {
    }

    public static synchronized StorageAccessor getInstance() {
        if (instance == null) {
            instance = new StorageAccessor();
        }
        return instance;
    }

    public synchronized void initialize(File cacheDir, File filesDir, ContentResolver contentResolver) {
        this.cacheDir = cacheDir;
        this.filesDir = filesDir;
        this.contentResolver = contentResolver;
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Copies the image behind the note's URI into the files directory and returns the copy's
     * name, which is what Note.setImage takes.
     */
    public String copyImageToFilesDir(Note note) throws IOException {
        String name = IMAGE_PREFIX + System.currentTimeMillis() + IMAGE_EXTENSION;
        InputStream in = contentResolver.openInputStream(note.getImageUri());
        try {
            IoUtils.copy(in, new File(filesDir, name));
        } finally {
            IoUtils.close(in);
        }
        return name;
    }

    /**
     * Returns null when the note has no image.
     */
    public File getImageForNote(Note note) {
        return note.getImage() == null ? null : new File(filesDir, note.getImage());
    }

    public void deleteImage(Note note) {
        File image = getImageForNote(note);
        if (image != null) {
            image.delete();
        }
    }

    public File createTempImageFileForNote(Note note) {
        return new File(cacheDir, RESIZED_PREFIX + generateImageName(note));
    }

    /**
     * The name the image is uploaded under; it ends in .jpg, from which the MIME type is guessed.
     */
    public static String generateImageName(Note note) {
        return note.getImage() == null ? IMAGE_PREFIX + System.currentTimeMillis() + IMAGE_EXTENSION : note.getImage();
    }

    /**
     * Writes the text to name.txt in the cache directory, for upload.
     */
    public File storeText(String name, String text) throws IOException {
        File file = new File(cacheDir, name + TEXT_EXTENSION);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            IoUtils.close(out);
        }
        return file;
    }

    /**
     * The note's image, resized for the service, as name.jpg in the cache directory. The caller
     * deletes it after the upload.
     */
    public File createDropboxImageFile(Note note, String name, Service service) throws IOException {
        File resized = ImageResizer.getInstance().getResizedImage(note, service);
        if (resized == null) {
            throw new IOException("Could not resize the image of the note");
        }
        File file = new File(cacheDir, name + IMAGE_EXTENSION);
        if (!resized.renameTo(file)) {
            throw new IOException("Could not rename " + resized + " to " + file);
        }
        return file;
    }

    public byte[] getImageAsBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return IoUtils.asBytes(in);
        } finally {
            IoUtils.close(in);
        }
    }

    public static com.google.api.services.drive.model.File createGoogleDriveFile(String title, String mimeType) {
        return new com.google.api.services.drive.model.File().setTitle(title).setMimeType(mimeType);
    }
}
