/*
 * Produces a copy of a note's image sized to a service's chosen ImageSize. getResizedImage() takes
 * a longest-side limit from getMaxSize() and measures the image without loading its pixels. Only
 * when the longest side is over the limit does it decode a subsampled bitmap, scale it to fit and
 * write it as JPEG into a temp file from StorageAccessor. Otherwise it copies the original bytes
 * into that file. Any failure is logged and yields null. The nested ImageSize enum maps each size
 * to a stored numeric code and a display name.
 */
package com.lorroza.android.note.business;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.internal.StorageAccessor;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.commons.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageResizer {

    private static final Logger LOG = new Logger(ImageResizer.class);

    private static ImageResizer instance;

    private StorageAccessor storageAccessor;

    private ImageResizer() {
        this.storageAccessor = StorageAccessor.getInstance();
    }


    public static synchronized ImageResizer getInstance() {
        if (instance == null) {
            instance = new ImageResizer();
        }
        return instance;
    }


    /**
     * Returns the createTempImageFileForNote file, filled with the resized or copied image. It
     * returns null when getImageForNote gives null or any step throws; errors are logged, not
     * rethrown.
     */
    public File getResizedImage(Note note, Service service) {
        try {

            File imageFile = storageAccessor.getImageForNote(note);
            File resizedFile = storageAccessor.createTempImageFileForNote(note);
            if (imageFile == null) {
                return null;
            }

            InputStream in = null;
            try {
                
                // -1 stands for ORIGINAL: nothing is decoded and the bytes are copied as they are.
                int maxSize = getMaxSize(service);
                Bitmap result = null;
                in = new FileInputStream(imageFile);
                
                if (maxSize != -1) {
                    // We get the dimensions of the image we are going to resize. 
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                    // bitmap is built. This stream is consumed by that pass, which is why it is
                    // closed and reopened.
                    options.inJustDecodeBounds = true;
        
                    BitmapFactory.decodeStream(in, null, options);
                    in.close();
        
                    int originalWidth = options.outWidth;
                    int originalHeight = options.outHeight;
        
                    // We reopen the InputStream.
                    in = new FileInputStream(imageFile);
        
                    options = new BitmapFactory.Options();
                    // Integer division, so subsampling only happens when one side is at least
                    // twice maxSize; an image whose longest side is over maxSize is scaled below
                    // either way. Example: 4000x3000 with maxSize 1600 gives max(2, 1) = 2,
                    // so it decodes at 2000x1500.
                    int scale = Math.max(originalWidth / maxSize, originalHeight / maxSize);
                    // The decoder rounds inSampleSize down to a power of two and treats values
                    // below 1 as 1. So b can still be larger than maxSize and needs the scaling
                    // step below; a scale of 3, for example, decodes at half size.
                    options.inSampleSize = scale;
        
                    if (Math.max(originalWidth, originalHeight) > maxSize) {
        
                        // We create the intermediary bitmap.
                        Bitmap b = BitmapFactory.decodeStream(in, null, options);
        
                        int destinationBitmapWidth;
                        int destinationBitmapHeight;
                        // The target keeps the aspect ratio with the longer side at maxSize. For
                        // 4000x3000 and 1600 that is 1600x1200 (3000*1600/4000). A square image
                        // takes the else branch and gets maxSize on both sides.
                        if (originalWidth > originalHeight) {
                            destinationBitmapWidth = maxSize;
                            destinationBitmapHeight = originalHeight * maxSize / originalWidth;
                        } else {
                            destinationBitmapHeight = maxSize;
                            destinationBitmapWidth = originalWidth * maxSize / originalHeight;
                        }
        
                        // We setup a matrix to generate the new scaled resolution.
                        Matrix m = new Matrix();
                        // ScaleToFit.CENTER applies one uniform factor, the smaller of the two
                        // ratios, so values[0] (x scale) and values[4] (y scale) are equal. A
                        // 2000x1500 b fitted into 1600x1200 gives 0.8 for both, producing
                        // 1600x1200.
                        m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()),
                                new RectF(0, 0, destinationBitmapWidth, destinationBitmapHeight),
                                Matrix.ScaleToFit.CENTER);
                        float[] values = new float[9];

                        m.getValues(values);
        
                        result = Bitmap.createScaledBitmap(b,
                                (int) (b.getWidth() * values[0]),
                                (int) (b.getHeight() * values[4]),
                                true);
        
                    }
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(resizedFile);
                    // When result is null (original size, or no side over maxSize), the
                    // still-open stream is copied as is. Both streams are closed below.
                    if (result != null) {
                        // The output is always JPEG at quality 80, whatever the source format.
                        result.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    } else {
                        IoUtils.copy(in, resizedFile);
                    }
                    return resizedFile;
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                } finally {
                    IoUtils.close(out);
                }
            } catch (IOException e1) {
                LOG.error(e1.getMessage(), e1);
            } finally {
                IoUtils.close(in);
            }

        } catch (Exception e2) {
            LOG.error(e2.getMessage(), e2);
        }
        return null;
    }


    /**
     * Maps the service's ImageSize to a longest-side limit in pixels: 1600, 1200 or 600. It
     * returns -1 for ORIGINAL or any other value.
     */
    private int getMaxSize(Service service) {
        int maxSize = -1;
        switch (service.getImageSize()) {
        case ORIGINAL:
            break;
        case LARGE:
            maxSize = 1600;
            break;
        case MEDIUM:
            maxSize = 1200;
            break;
        case SMALL:
            maxSize = 600;
            break;
        default:
            break;
        }
        return maxSize;
    }

    /**
     * Numeric codes let a size be stored as an int; fromSize(getSize()) returns the same constant
     * for each of the four values.
     */
    public enum ImageSize {
        ORIGINAL(0),
        LARGE(1),
        MEDIUM(2),
        SMALL(3);

        int size;

        ImageSize(int size) {
            this.size = size;
        }


        public int getSize() {
            return size;
        }

        /**
         * Starts as "Original", so the default path gives the same name as ORIGINAL.
         */
        public String getSizeName() {
            String name = "Original";
            switch (this) {
            case ORIGINAL:
                name = "Original";
                break;
            case LARGE:
                name = "Large";
                break;
            case MEDIUM:
                name = "Medium";
                break;
            case SMALL:
                name = "Small";
                break;
            default:
                break;
            }
            return name;
        }

        /**
         * Inverse of getSize(). Any code outside 0 to 3 falls back to ORIGINAL, which getMaxSize()
         * treats as no resizing.
         */
        public static ImageSize fromSize(int size) {
            ImageSize type = ORIGINAL;

            switch (size) {
            case 0:
                type = ORIGINAL;
                break;
            case 1:
                type = LARGE;
                break;
            case 2:
                type = MEDIUM;
                break;
            case 3:
                type = SMALL;
                break;
            default:
                type = ORIGINAL;
                break;
            }

            return type;
        }

    }

}
