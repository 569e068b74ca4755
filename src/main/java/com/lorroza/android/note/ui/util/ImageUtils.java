package com.lorroza.android.note.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lorroza.android.commons.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loading, rotating and resizing of the note's image.
 */
public class ImageUtils {

    private static final Logger LOG = new Logger(ImageUtils.class);

    /**
     * Asks the media scanner to pick up the image so it shows in the gallery.
     */
    public static void addToGallery(Activity activity, Uri uri) {
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * Decodes the image scaled down to about the screen's larger side and turns it upright as its
     * EXIF orientation says. Returns null when the image cannot be read.
     */
    public static Bitmap fixWrongRotationOnLoadedImage(Uri uri, Activity activity) {
        if (uri == null || activity == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(activity, uri, options);

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = decode(activity, uri, options);
            if (bitmap == null) {
                return null;
            }

            int degrees = getExifRotation(activity, uri);
            if (degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException | SecurityException e) {
            LOG.error("Could not load image " + uri, e);
            return null;
        }
    }

    /**
     * Scales and center-crops the bitmap to the given size in dp.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, Activity activity, int newWidth, int newHeight) {
        float density = activity.getResources().getDisplayMetrics().density;
        return ThumbnailUtils.extractThumbnail(bitmap, Math.round(newWidth * density), Math.round(newHeight * density));
    }

    private static Bitmap decode(Activity activity, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream is = activity.getContentResolver().openInputStream(uri);
        if (is == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
    }

    /**
     * ExifInterface reads a stream only from API 24; below that the image is left as it is.
     */
    private static int getExifRotation(Activity activity, Uri uri) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        InputStream is = activity.getContentResolver().openInputStream(uri);
        if (is == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } finally {
            is.close();
        }
    }
}
