package com.lorroza.android.squarespaceapi.utils;

import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import com.lorroza.android.squarespaceapi.requests.ImageFileUploadRequest;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * Static checks run on an image before upload: type, byte size and pixel count.
 */
public class ImageUploadUtils {

    private static final long MAX_IMAGE_RESOLUTION = 60000000; // 60 megapixels
    private static final long MAX_IMAGE_SIZE = 20971520; // 20 MB

    private static final List<String> SUPPORTED_IMAGE_TYPES = Arrays.asList("png", "jpeg", "jpg", "gif",
            "image/png", "image/jpeg", "image/jpg", "image/gif");

    // Prevent instantiation of statics-only util class
    private ImageUploadUtils() {}

    /**
     * Validates the image file of the given upload request
     *
     * @param fileUploadRequest
     * @throws ImageResolutionTooLargeException
     * @throws ImageTypeNotSupportedException
     * @throws ImageSizeTooLargeException
     * @throws ImageSizeTooSmallException
     */
    public static void validateImageForUpload(ImageFileUploadRequest fileUploadRequest) throws ImageResolutionTooLargeException,
            ImageTypeNotSupportedException, ImageSizeTooLargeException, ImageSizeTooSmallException {

        validateImageFile(fileUploadRequest.getType(), fileUploadRequest.getFile(), fileUploadRequest.getFileName());
    }

    /**
     * Validate the supplied imageFile: Needs to be under 20 MB, below 60 megapixels, and of supported type
     *
     * @param fileType the type hint for the resource, maybe null
     * @param imageFile the image we are checking
     * @param fileName the file name of the image
     * @throws ImageSizeTooLargeException if the max file upload size is reached
     * @throws ImageResolutionTooLargeException if the image dimensions are above max supported size
     * @throws ImageTypeNotSupportedException if the image type isn't one of the supported types
     * @throws ImageSizeTooSmallException if the file data cannot be read
     */
    public static void validateImageFile(String fileType, File imageFile, String fileName) throws ImageTypeNotSupportedException,
            ImageSizeTooLargeException, ImageSizeTooSmallException, ImageResolutionTooLargeException {
        // Order matters. Size runs before resolution, so an empty or missing file is rejected
        // before any decoding is tried.
        validateImageFileType(fileType, imageFile, fileName);
        validateImageFileSize(imageFile);
        validateImageResolution(imageFile);
    }

    /**
     * Checks file type is supported
     *
     * @param fileType
     * @param imageFile
     * @param fileName
     * @throws ImageTypeNotSupportedException
     */
    private static void validateImageFileType(String fileType, File imageFile, String fileName) throws ImageTypeNotSupportedException {
        // We can't trust 100% the fileType passed in nor the file extension/header
        // That's why we keep these different elements of validation separate
        // If even just one of these tests passes - we don't throw the Image type not supported exception
        boolean imageByTypeSupported = true;
        boolean imageByHeaderSupported = true;
        boolean imageByExtSupported = true;
        boolean imageByNameSupported = true;

        // The list holds both bare extensions and MIME types, because the sources checked below
        // return either form.
        if (fileType == null || !SUPPORTED_IMAGE_TYPES.contains(fileType.toLowerCase())) {
            imageByTypeSupported = false;
        }

        if (!imageByTypeSupported) {
            // This may return a MIME type or, if no mapping exists, the bare extension.
            String fileTypeFromURI = getFileTypeFromExtension(imageFile);
            // Check the extension first and only check the header (magic numbers) if the extension fails the test
            if (fileTypeFromURI == null || !SUPPORTED_IMAGE_TYPES.contains(fileTypeFromURI.toLowerCase())) {
                imageByExtSupported = false;
                // The file is only decoded when both the type hint and the extension have failed.
                String fileTypeFromHeader = getFileTypeFromHeader(imageFile); // magic numbers check

                if (fileTypeFromHeader == null || !SUPPORTED_IMAGE_TYPES.contains(fileTypeFromHeader.toLowerCase())) {
                    // if the header fails - try URL Connection type from file name - i.e. based on extension
                    imageByHeaderSupported = false;
                    // guessContentTypeFromName returns null for names it does not know, which
                    // fails the check.
                    String filetypeFromName = URLConnection.guessContentTypeFromName(fileName);

                    if (filetypeFromName == null || !SUPPORTED_IMAGE_TYPES.contains(filetypeFromName.toLowerCase())) {
                        imageByNameSupported = false;
                    }
                }
            }
        }

        // If all fail default to throwing the Type Not Supported Exception
        if (!imageByTypeSupported && !imageByExtSupported && !imageByHeaderSupported && !imageByNameSupported)
            throw new ImageTypeNotSupportedException();
    }

    /**
     * Makes sure the file size is supported
     */
    private static void validateImageFileSize(File imageFile) throws ImageSizeTooLargeException, ImageSizeTooSmallException {
        // MAX_IMAGE_SIZE is 20 * 1024 * 1024 bytes. length() is 0 for a missing file, so that case
        // is reported as too small.
        if (imageFile.length() > MAX_IMAGE_SIZE)
            throw new ImageSizeTooLargeException();
        if (imageFile.length() <= 0)
            throw new ImageSizeTooSmallException();
    }

    /**
     * Considered valid if dimensions <= 60MP
     *
     * @param imageFile
     * @throws ImageResolutionTooLargeException
     */
    private static void validateImageResolution(File imageFile) throws ImageResolutionTooLargeException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so the dimensions are read without allocating the pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        int imageWidth = options.outWidth;
        // A file that cannot be decoded leaves both values at -1, so this check does not reject
        // it.
        int imageHeight = options.outHeight;

        // For example, 8000 x 8000 = 64,000,000 pixels is over the limit, while 6000 x 4000 =
        // 24,000,000 passes.
        if ((long) imageWidth * imageHeight > MAX_IMAGE_RESOLUTION)
            throw new ImageResolutionTooLargeException();
    }

    /**
     * Attempt to get the file type as a MIME String from the file extension
     */
    private static String getFileTypeFromExtension(File imageFile) {
        String fileType = "";

        // try to get the extension from the file path first
        String extension = MimeTypeMap.getFileExtensionFromUrl(imageFile.getAbsolutePath());

        // Then if successful, return the file type as a MIME String from the extension
        if (extension != null) {
            fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if (fileType != null) {
            return fileType;
        }

        // Falls back to the bare extension, which is matched against the extension entries in
        // SUPPORTED_IMAGE_TYPES.
        return extension;
    }

    /**
     * Attempt to get the header or magic numbers for this image and return its type
     */
    private static String getFileTypeFromHeader(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getPath(), options);
        // This is null when the header is not a format BitmapFactory can read.
        return options.outMimeType;
    }
}
