/*
 * Stateless static helpers: timestamps in three formats, a map link from coordinates, slugs and
 * one-line excerpts, network and email checks, random identifiers, Base64 file encoding, MD5 hex
 * digests, and copying the signed-in account's details to the tracker and the help desk helper.
 * Each date method builds a new SimpleDateFormat per call, so no formatter is shared between
 * threads.
 */
package com.lorroza.android.note.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Patterns;

import com.lorroza.android.commons.internal.NetworkConnector;
import com.lorroza.android.commons.util.IoUtils;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.tracker.Tracker;
import com.lorroza.android.zendesk.ZendeskHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Utils {

    /**
     * Uses the device locale, so month names follow the user's language.
     */
    private static final String CONTENT_DATE_FORMAT = "MMMM d, yyyy h:mm a";
    /**
     * US locale keeps digits ASCII in filenames whatever the device locale; the 24-hour hour sorts
     * in time order.
     */
    private static final String FILENAME_DATE_FORMAT = "yyyy-MM-dd-HHmmss";
    private static final String SENT_ON_DATE_FORMAT = "MMM d, h:mm a";
    private static final String GOOGLE_MAPS_LINK = "https://maps.google.com/maps?q=%s,%s";
    private static final int EXCERPT_LENGTH = 50;
    private static final int SLUG_LENGTH = 50;

    private Utils() {
        //Not intended for instantiation.
    }

    public static String getCurrentFormattedDateForContent() {
        return new SimpleDateFormat(CONTENT_DATE_FORMAT, Locale.getDefault()).format(new Date());
    }

    public static String getCurrentFormattedDateForFilename() {
        return new SimpleDateFormat(FILENAME_DATE_FORMAT, Locale.US).format(new Date());
    }

    public static String getCurrentFormattedDateForSentOn() {
        return new SimpleDateFormat(SENT_ON_DATE_FORMAT, Locale.getDefault()).format(new Date());
    }

    public static String createGoogleMapsLink(double latitude, double longitude) {
        // String.valueOf always writes a dot as the decimal separator, which a locale-dependent
        // number format might not.
        return String.format(GOOGLE_MAPS_LINK, String.valueOf(latitude), String.valueOf(longitude));
    }

    /**
     * Lower-case letters and digits joined by single dashes, at most 50 characters, e.g.
     * "Hello, World!" gives "hello-world"; accents are dropped from their letters ("Café" gives "cafe").
     */
    public static String toSlug(String s) {
        // NFD splits an accented letter into the base letter and a combining mark, and the marks
        // are then removed.
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // US locale keeps lower-casing the same on every device; text with no letters or digits,
        // such as "!!!", gives "".
        String slug = plain.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (slug.length() > SLUG_LENGTH) {
            // A dash left at the cut is dropped, so a long slug can end up 49 characters long.
            slug = slug.substring(0, SLUG_LENGTH).replaceAll("-$", "");
        }
        return slug;
    }

    public static String excerpt(String s) {
        return excerpt(s, EXCERPT_LENGTH);
    }

    /**
     * The text on one line, cut to at most length characters; null gives "".
     */
    public static String excerpt(String s, int length) {
        if (s == null) {
            return "";
        }
        // Runs of spaces, tabs and newlines become one space: "a\n\t b" gives "a b".
        String excerpt = s.replaceAll("\\s+", " ").trim();
        // The trim after cutting can make the result shorter than length when the cut ends at a
        // space.
        return excerpt.length() > length ? excerpt.substring(0, length).trim() : excerpt;
    }

    public static boolean isNetworkAvailable(Context context) {
        return new NetworkConnector((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .isConnected();
    }

    /**
     * A positive number, so it never equals the -1 that stands for "none yet".
     */
    public static int generateEmailRandomIdentifier() {
        // nextInt returns 0 to MAX_VALUE - 2, so the result runs from 1 to MAX_VALUE - 1.
        return 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
    }

    public static String encodeFileToBase64Binary(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The whole file is read into memory; NO_WRAP keeps the result on one line.
            return Base64.encodeToString(IoUtils.asBytes(in), Base64.NO_WRAP);
        } finally {
            // Runs even when reading fails, so the stream is closed on every path.
            IoUtils.close(in);
        }
    }

    /**
     * The MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String getMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns a signed byte such as -1 into 255, written "ff"; %02x pads 10 to
                // "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Both MD5 and UTF-8 are required on every Java platform, so this throw is not
            // expected in practice.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Gives the tracker and the help screens the account of the last configured Squarespace
     * service. Returns false, and clears both, when there is none.
     */
    public static boolean setSquarespaceUserTrackingDetails() {
        SquarespaceService service = null;
        // The loop does not stop at a match, so a later matching service replaces an earlier one.
        for (Service s : ServiceDepot.getInstance().getConfiguredServices()) {
            if (s.getServiceType() == ServiceType.SQUARESPACE) {
                service = (SquarespaceService) s;
            }
        }

        if (service == null) {
            // All four tracker fields are cleared, so details from a removed account do not
            // remain.
            Tracker.setMemberAccountId(null);
            Tracker.setMemberAccountEmail(null);
            Tracker.setWebsiteId(null);
            Tracker.setWebsiteIdentifier(null);
            ZendeskHelper.resetAuth();
            return false;
        }

        Tracker.setMemberAccountId(service.getAccountId());
        Tracker.setMemberAccountEmail(service.getEmail());
        Tracker.setWebsiteId(service.getWebsiteId());
        Tracker.setWebsiteIdentifier(service.getUserName());
        // The help desk login gets null as its first argument and the account's email.
        ZendeskHelper.setupUserAuth(null, service.getEmail());
        return true;
    }
}
