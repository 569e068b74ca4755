/*
 * Wraps one SharedPreferences instance behind a lazily created singleton. It exposes typed getters
 * and setters for service credentials and options, theme, UI state, image and asset bookkeeping,
 * and custom host settings. Callers obtain the object through getInstance and must call initialize
 * once with the SharedPreferences before using it. Settings tied to a service are stored under a
 * base key plus an underscore and the numeric service id, so several services of the same kind
 * keep separate values; the remaining keys are global. Every write is committed synchronously with
 * its own editor.
 */
package com.lorroza.android.note.db;

import android.content.SharedPreferences;
import android.net.Uri;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.business.ImageResizer;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;

import java.util.Locale;

public class PreferenceAccessor {

    private static final Logger LOG = new Logger(PreferenceAccessor.class.getSimpleName());
    /**
     * Single shared instance, created on the first getInstance call and never reset by this class.
     */
    private static PreferenceAccessor instance;

    /**
     * Null until initialize runs. Every accessor except getSavedTheme dereferences it directly, so
     * calling them earlier throws NullPointerException.
     */
    private SharedPreferences prefs;

    /**
     * Guards initialize so the backing preferences can be set only once.
     */
    private boolean initialized;

    /**
     * These string values are the persisted key names. Changing one makes values already stored
     * under the old name unreachable.
     */
    private static final String DROPBOX_USERNAME = "DROPBOX_USERNAME";
    private static final String DROPBOX_ACCESS_TOKEN = "DROPBOX_ACCESS_TOKEN";

    private static final String GOOGLE_DRIVE_ACCOUNT_NAME_TEMP = "ACCOUNT_NAME_TEMP";
    private static final String GOOGLE_DRIVE_ACCOUNT_NAME = "ACCOUNT_NAME";

    private static final String SQUARESPACE_WEBSITE = "SQUARESPACE_WEBSITE";
    private static final String SQUARESPACE_BLOG = "SQUARESPACE_BLOG";
    private static final String SQUARESPACE_USERNAME = "SQUARESPACE_USERNAME";
    private static final String SQUARESPACE_PUBLISH_TYPE = "SQUARESPACE_PUBLISH_TYPE";
    private static final String SQUARESPACE_AUTH_TOKEN = "SQUARESPACE_AUTH_TOKEN";
    private static final String SQUARESPACE_INSTALLATION_ID = "SQUARESPACE_INSTALLATION_ID";
    private static final String SQUARESPACE_EMAIL = "SQUARESPACE_EMAIL";


    private static final String DROPBOX_ACCESS_KEY = "ACCESS_KEY";
    private static final String DROPBOX_ACCESS_SECRET = "ACCESS_SECRET";
    private static final String SQUARESPACE_PERSISTED_EMAIL = "SQUARESPACE_PERSISTED_EMAIL";
    private static final String SQUARESPACE_PERSISTED_PASSWORD = "SQUARESPACE_PERSISTED_PASSWORD";
    private static final String EVERNOTE_USERNAME = "EVERNOTE_USERNAME";
    private static final String EVERNOTE_NOTEBOOK_NAME = "EVERNOTE_NOTEBOOK_NAME";
    private static final String EVERNOTE_NOTEBOOK_ID = "EVERNOTE_NOTEBOOK_ID";
    private static final String EVERNOTE_CUSTOM_TITLE_OPTION = "EVERNOTE_CUSTOM_TITLE_OPTION";
    private static final String EVERNOTE_CUSTOM_TITLE = "EVERNOTE_CUSTOM_TITLE";
    private static final String EMAIL_CUSTOM_PREFIX = "EMAIL_CUSTOM_PREFIX";
    private static final String PERSISTED_EMAIL = "PERSISTED_EMAIL";
    private static final String ACTIVE_FRAGMENT = "ACTIVE_FRAGMENT";
    private static final String LABEL_TEXT = "LABEL_TEXT";

    private static final String EMAIL_SERVICE_NAME = "EMAIL_SERVICE_NAME";
    private static final String PERSISTED_EMAIL_SERVICE_NAME = "PERSISTED_EMAIL_SERVICE_NAME";
    private static final String EMAIL_BODY_OPTION = "EMAIL_BODY_OPTION";
    private static final String EMAIL_FROM_ADDRESS_OPTION = "EMAIL_FROM_ADDRESS_OPTION";
    private static final String EMAIL_RANDOM_IDENTIFIER = "EMAIL_RANDOM_IDENTIFIER";
    private static final String EMAIL_SUBJECT_LINE_OPTION = "EMAIL_SUBJECT_LINE_OPTION";
    private static final String EMAIL_USERNAME = "EMAIL_USERNAME";
    private static final String CURRENT_IMAGE_URI = "CURRENT_IMAGE_URI";
    private static final String TUTORIAL_SHOWN = "TUTORIAL_SHOWN";
    private static final String IMAGE_SIZE = "IMAGE_SIZE";
    private static final String IMAGE_COUNTER = "IMAGE_COUNTER";
    private static final String LAST_CONNECTION_STATUS = "LAST_CONNECTION_STATUS";
    private static final String SENDING_IN_PROGRESS = "SENDING_IN_PROGRESS";
    private static final String ACTIVE_SERVICE_ID = "ACTIVE_SERVICE_ID";
    private static final String ACTIVE_FRAGMENT_TAG = "ACTIVE_FRAGMENT_TAG";
    private static final String THEME = "THEME";
    private static final String COPYING_ASSETS = "copyingAssets";
    private static final String COPIED_ASSETS = "copiedAssets";

    private static final String MEMBER_ACCOUNT_ID_KEY = "memberAccountId";
    private static final String LOGGED_IN_KEY = "loggedIn";
    private static final String CUSTOM_HOST = "customHost";
    private static final String CUSTOM_SCHEME = "customScheme";


    /**
     * Synchronized so concurrent first calls cannot create two instances. The returned object
     * stays unusable until initialize has been called.
     */
    public static synchronized PreferenceAccessor getInstance() {
        if (instance == null) {
            instance = new PreferenceAccessor();
        }
        return instance;
    }

    private PreferenceAccessor() {
    }

    /**
     * Throws IllegalStateException on any second call, even with the same SharedPreferences, so
     * the backing store cannot be swapped later.
     */
    synchronized public void initialize(SharedPreferences prefs) {
        if (initialized) {
            throw new IllegalStateException("Already initialized!");
        }

        this.prefs = prefs;
        this.initialized = true;
    }

    public String getDropboxUsername(long serviceId) {
        // Per-service key: for serviceId 7 this reads "DROPBOX_USERNAME_7". Returns null when
        // nothing was stored.
        return prefs.getString(DROPBOX_USERNAME + '_' + serviceId, null);
    }

    public void setDropboxUsername(String username, long serviceId) {
        setString(DROPBOX_USERNAME + '_' + serviceId, username);
    }

    /**
     * Unlike the username, the Dropbox token, access key and access secret use global keys shared
     * by every service id.
     */
    public String getDropboxAccessToken() {
        return prefs.getString(DROPBOX_ACCESS_TOKEN, null);
    }

    public void setDropboxAccessToken(String accessToken) {
        setString(DROPBOX_ACCESS_TOKEN, accessToken);
    }

    public String getDropboxAccessKey() {
        return prefs.getString(DROPBOX_ACCESS_KEY, null);
    }

    public void setDropboxAccessKey(String key) {
        setString(DROPBOX_ACCESS_KEY, key);
    }

    public String getDropboxAccessSecret() {
        return prefs.getString(DROPBOX_ACCESS_SECRET, null);
    }

    public void setDropboxAccessSecret(String secret) {
        setString(DROPBOX_ACCESS_SECRET, secret);
    }

    // Email
    public String getEmailUsername(long serviceId) {
        // Uses the same per-service key scheme. removeEmailRecords deletes this username together
        // with the body, prefix, from-address and random-identifier values for the id.
        return prefs.getString(EMAIL_USERNAME + '_' + serviceId, null);
    }

    public void setEmailUsername(String username, long serviceId) {
        setString(EMAIL_USERNAME + '_' + serviceId, username);
    }

    // Evernote

    public String getEvernoteUsername(long serviceId) {
        return prefs.getString(EVERNOTE_USERNAME + '_' + serviceId, null);
    }

    public void setEvernoteUsername(String username, long serviceId) {
        setString(EVERNOTE_USERNAME + '_' + serviceId, username);
    }

    public void setEvernoteSelectedNotebookName(String notebookName, long serviceId) {
        setString(EVERNOTE_NOTEBOOK_NAME + '_' + serviceId, notebookName);
    }

    public String getEvernoteSelectedNotebookName(long serviceId) {
        return prefs.getString(EVERNOTE_NOTEBOOK_NAME + '_' + serviceId, null);
    }

    public String getEvernoteSelectedNotebookId(long serviceId) {
        return prefs.getString(EVERNOTE_NOTEBOOK_ID + '_' + serviceId, null);
    }

    public void setEvernoteSelectedNotebookId(String id, long serviceId) {
        setString(EVERNOTE_NOTEBOOK_ID + '_' + serviceId, id);
    }

    public void setEvernoteCustomTitleOption(long serviceId, int option) {
        // Ints are written with their own editor and commit rather than through setString.
        prefs.edit().putInt(EVERNOTE_CUSTOM_TITLE_OPTION + '_' + serviceId, option).commit();
    }

    public int getEvernoteCustomTitleOption(long serviceId) {
        // Defaults to 1 when no option was stored for the id.
        return prefs.getInt(EVERNOTE_CUSTOM_TITLE_OPTION + '_' + serviceId, 1);
    }

    public void setEvernoteCustomTitle(String evernoteCustomTitle, long serviceId) {
        setString(EVERNOTE_CUSTOM_TITLE + '_' + serviceId, evernoteCustomTitle);
    }

    public String getEvernoteCustomTitle(long serviceId) {
        return prefs.getString(EVERNOTE_CUSTOM_TITLE + '_' + serviceId, null);
    }

    // Google Drive

    public String getGoogleDriveAccountName(long serviceId) {
        // The per-service account name written by setGoogleDriveAccountName. It is distinct from
        // the temporary name below.
        return prefs.getString(GOOGLE_DRIVE_ACCOUNT_NAME + '_' + serviceId, null);
    }

    /**
     * The temporary account name is global, not per service, and removeGoogleDriveRecords leaves
     * it in place.
     */
    public void setGoogleDriveAccountTempName(String username) {
        setString(GOOGLE_DRIVE_ACCOUNT_NAME_TEMP, username);
    }
    public String getGoogleDriveAccountTempName() {
        return prefs.getString(GOOGLE_DRIVE_ACCOUNT_NAME_TEMP, null);
    }

    public void setGoogleDriveAccountName(String username, long serviceId) {
        setString(GOOGLE_DRIVE_ACCOUNT_NAME + '_' + serviceId, username);
    }

    // Label
    public void saveTextFromLabel(String text) {
        setString(LABEL_TEXT, text);
    }

    public String getTextForLabel() {
        // Defaults to an empty string rather than null, so callers get a usable value before
        // anything was saved.
        return prefs.getString(LABEL_TEXT, "");
    }

    // Active fragment

    public void saveActiveFragment(int activeFragment) {
        prefs.edit().putInt(ACTIVE_FRAGMENT, activeFragment).commit();
    }

    public int getActiveFragment() {
        // Returns 0 when no fragment index was saved.
        return prefs.getInt(ACTIVE_FRAGMENT, 0);
    }

    // Helper
    private void setString(String key, String value) {
        // Creates a fresh editor per call and commits at once, blocking until written. The boolean
        // result of commit is dropped.
        prefs.edit().putString(key, value).commit();
    }

    public String getCustomPrefix(long serviceId) {
        return prefs.getString(EMAIL_CUSTOM_PREFIX + '_' + serviceId, null);
    }

    public void setCustomPrefix(String customPrefix, long serviceId) {
        setString(EMAIL_CUSTOM_PREFIX + '_' + serviceId, customPrefix);
    }

    public String getPersistedEmail(long serviceId) {
        return prefs.getString(PERSISTED_EMAIL + '_' + serviceId, null);
    }

    public void setPersistedEmail(String persistedEmail, long serviceId) {
        setString(PERSISTED_EMAIL + '_' + serviceId, persistedEmail);
    }

    public String getPersistedEmailServiceName(long serviceId) {
        return prefs.getString(PERSISTED_EMAIL_SERVICE_NAME + '_' + serviceId, null);
    }

    public void setPersistedEmailServiceName(String persistedEmailServiceName, long serviceId) {
        setString(PERSISTED_EMAIL_SERVICE_NAME + '_' + serviceId, persistedEmailServiceName);
    }

    /**
     * Removes each key in its own commit, so an interruption midway leaves the later keys in
     * place. The subject line option, email service name, persisted email and persisted email
     * service name for this id are not touched.
     */
    public void removeEmailRecords(long serviceId) {
        prefs.edit().remove(EMAIL_BODY_OPTION + '_' + serviceId).commit();
        prefs.edit().remove(EMAIL_CUSTOM_PREFIX + '_' + serviceId).commit();
        prefs.edit().remove(EMAIL_FROM_ADDRESS_OPTION + '_' + serviceId).commit();
        prefs.edit().remove(EMAIL_USERNAME + '_' + serviceId).commit();
        prefs.edit().remove(EMAIL_RANDOM_IDENTIFIER + '_' + serviceId).commit();
    }

    /**
     * Clears all five per-service Evernote keys, each with its own commit.
     */
    public void removeEvernoteRecords(long serviceId) {
        prefs.edit().remove(EVERNOTE_NOTEBOOK_ID + '_' + serviceId).commit();
        prefs.edit().remove(EVERNOTE_NOTEBOOK_NAME + '_' + serviceId).commit();
        prefs.edit().remove(EVERNOTE_USERNAME + '_' + serviceId).commit();
        prefs.edit().remove(EVERNOTE_CUSTOM_TITLE + '_' + serviceId).commit();
        prefs.edit().remove(EVERNOTE_CUSTOM_TITLE_OPTION + '_' + serviceId).commit();
    }

    /**
     * Only the username is per service. The access key, secret and token are global, so clearing
     * one Dropbox service id also erases them for any other Dropbox service.
     */
    public void removeDropboxRecords(long serviceId) {
        prefs.edit().remove(DROPBOX_ACCESS_KEY).commit();
        prefs.edit().remove(DROPBOX_ACCESS_SECRET).commit();
        prefs.edit().remove(DROPBOX_USERNAME + '_' + serviceId).commit();
        prefs.edit().remove(DROPBOX_ACCESS_TOKEN).commit();
    }

    public void removeGoogleDriveRecords(long serviceId) {
        prefs.edit().remove(GOOGLE_DRIVE_ACCOUNT_NAME + '_' + serviceId).commit();
    }

    /**
     * Clears the login state, website, blog and both email keys for the id. The username, publish
     * type and auth token for the id, and the global installation id, stay stored.
     */
    public void removeSquarespaceRecords(long serviceId) {
        prefs.edit().remove(MEMBER_ACCOUNT_ID_KEY + '_' + serviceId).commit();
        prefs.edit().remove(LOGGED_IN_KEY + '_' + serviceId).commit();
        prefs.edit().remove(SQUARESPACE_WEBSITE + '_' + serviceId).commit();
        prefs.edit().remove(SQUARESPACE_BLOG + '_' + serviceId).commit();
        prefs.edit().remove(SQUARESPACE_PERSISTED_EMAIL + '_' + serviceId).commit();
        prefs.edit().remove(SQUARESPACE_EMAIL + '_' + serviceId).commit();
        prefs.edit().remove(SQUARESPACE_PERSISTED_PASSWORD + '_' + serviceId).commit();
    }

    // Theme

    public void saveTheme(ThemeEnum theme) {
        // Stores the theme's getName() string. A null theme throws NullPointerException here.
        setString(THEME, theme.getName());
    }

    /**
     * This is the only accessor that tolerates a missing initialize call, answering LIGHT in that
     * case. The stored name is uppercased and matched against the constant names through valueOf.
     * Any failure, such as an unknown name, is logged and falls back to LIGHT.
     */
    public ThemeEnum getSavedTheme() {

        if (prefs == null) {
            return ThemeEnum.LIGHT;
        }

        ThemeEnum theme;

        try {
            // Locale.ENGLISH keeps the uppercasing independent of the device locale. Rules such as
            // the Turkish dotted i would otherwise change letters and break the valueOf match.
            theme = ThemeEnum.valueOf(prefs.getString(THEME, ThemeEnum.LIGHT.getName()).toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            LOG.error("Error parsing theme enum");
            theme = ThemeEnum.LIGHT;
        }

        return theme;
    }

    // Squarespace
    public void squarespaceLogin(String memberAccountId, long serviceId) {
        // The account id and the logged-in flag go through one editor and one commit, so they are
        // written together.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MEMBER_ACCOUNT_ID_KEY + '_' + serviceId, memberAccountId);
        editor.putBoolean(LOGGED_IN_KEY + '_' + serviceId, true);
        editor.commit();
    }

    public String getSquarespaceMemberAccountId(long serviceId) {
        // Null until squarespaceLogin stores an id, and null again after removeSquarespaceRecords.
        return prefs.getString(MEMBER_ACCOUNT_ID_KEY + '_' + serviceId, null);
    }

    public void setSquarespaceEmail(String email, long serviceId) {
        setString(SQUARESPACE_EMAIL + '_' + serviceId, email);
    }

    public String getSquarespaceEmail(long serviceId) {
        return prefs.getString(SQUARESPACE_EMAIL + '_' + serviceId, null);
    }

    /**
     * False for any id that never went through squarespaceLogin or whose records were removed.
     */
    public boolean someoneIsLoggedIn(long serviceId) {
        return prefs.getBoolean(LOGGED_IN_KEY + '_' + serviceId, false);
    }

    public String getSquarespaceWebsiteId(long serviceId) {
        return prefs.getString(SQUARESPACE_WEBSITE + '_' + serviceId, null);
    }

    public void setSquarespaceWebsiteId(String websiteId, long serviceId) {
        setString(SQUARESPACE_WEBSITE + '_' + serviceId, websiteId);
    }

    public String getSquarespaceBlog(long serviceId) {
        return prefs.getString(SQUARESPACE_BLOG + '_' + serviceId, null);
    }

    public void setSquarespaceBlog(String blogId, long serviceId) {
        setString(SQUARESPACE_BLOG + '_' + serviceId, blogId);
    }

    public void setSquarespaceUsername(String username, long serviceId) {
        setString(SQUARESPACE_USERNAME + '_' + serviceId, username);
    }

    public String getSquarespaceUsername(long serviceId) {
        return prefs.getString(SQUARESPACE_USERNAME + '_' + serviceId, null);
    }

    public void setSquarespacePublishType(String publishType, long serviceId) {
        setString(SQUARESPACE_PUBLISH_TYPE + '_' + serviceId, publishType);
    }

    public String getSquarespacePublishType(long serviceId) {
        // Defaults to "Draft" when no publish type was stored for the id.
        return prefs.getString(SQUARESPACE_PUBLISH_TYPE + '_' + serviceId, "Draft");
    }

    public void setSquarespaceAuthToken(String authToken, long serviceId) {
        setString(SQUARESPACE_AUTH_TOKEN + '_' + serviceId, authToken);
    }

    public String getSquarespaceAuthToken(long serviceId) {
        // Null if never set. removeSquarespaceRecords does not clear it.
        return prefs.getString(SQUARESPACE_AUTH_TOKEN + '_' + serviceId, null);
    }

    public String getPersistedSquarespaceEmail(long serviceId) {
        return prefs.getString(SQUARESPACE_PERSISTED_EMAIL + '_' + serviceId, null);
    }

    public void setPersistedSquarespaceEmail(String persistedEmail, long serviceId) {
        setString(SQUARESPACE_PERSISTED_EMAIL + '_' + serviceId, persistedEmail);
    }

    public void setPersistedSquarespacePassword(String persistedPassword, long serviceId) {
        setString(SQUARESPACE_PERSISTED_PASSWORD + '_' + serviceId, persistedPassword);
    }

    // Squarespace Installation Id
   public String getSquarespaceInstallationId() {
       // Global key, not suffixed with a service id.
       return prefs.getString(SQUARESPACE_INSTALLATION_ID, null);
   }

    public void setSquarespaceInstallationId(String installationId) {
        setString(SQUARESPACE_INSTALLATION_ID, installationId);
    }

    /**
     * A null uri removes the key, so getCurrentImageUri then returns null. Otherwise the string
     * form is stored and parsed back on read.
     */
    public void setCurrentImageUri(Uri uri) {
        if (uri == null) {
            prefs.edit().remove(CURRENT_IMAGE_URI).commit();
        } else {
            setString(CURRENT_IMAGE_URI, uri.toString());
        }
    }

    public Uri getCurrentImageUri() {
        String uriStr = prefs.getString(CURRENT_IMAGE_URI, null);
        return uriStr != null ? Uri.parse(uriStr) : null;
    }

    public void setSendingInProgress(boolean inProgress) {
        prefs.edit().putBoolean(SENDING_IN_PROGRESS, inProgress).commit();
    }

    public boolean isSendingInProgress() {
        return prefs.getBoolean(SENDING_IN_PROGRESS, false);
    }

    public void setLastConnectionStatus(boolean isConnected) {
        prefs.edit().putBoolean(LAST_CONNECTION_STATUS, isConnected).commit();
    }

    public boolean getLastConnectionStatus() {
        // Reports false until a status has been saved.
        return prefs.getBoolean(LAST_CONNECTION_STATUS, false);
    }

    public void setEmailBodyOption(int option, long serviceId) {
        prefs.edit().putInt(EMAIL_BODY_OPTION + '_' + serviceId, option).commit();
    }

    public int getEmailBodyOption(long serviceId) {
        // Returns 0 when unset, as does the from-address option.
        return prefs.getInt(EMAIL_BODY_OPTION + '_' + serviceId, 0);
    }

    public void setEmailFromAddressOption(int option, long serviceId) {
        prefs.edit().putInt(EMAIL_FROM_ADDRESS_OPTION + '_' + serviceId, option).commit();
    }

    public int getEmailFromAddressOption(long serviceId) {
        return prefs.getInt(EMAIL_FROM_ADDRESS_OPTION + '_' + serviceId, 0);
    }

    public void setEmailRandomIdentifier(int emailRandomIdentifier, long serviceId) {
        prefs.edit().putInt(EMAIL_RANDOM_IDENTIFIER + '_' + serviceId, emailRandomIdentifier).commit();
    }

    public int getEmailRandomIdentifier(long serviceId) {
        // Returns -1 when no identifier was stored for the id.
        return prefs.getInt(EMAIL_RANDOM_IDENTIFIER + '_' + serviceId, -1);
    }

    public void setSubjectLineOption(int option, long serviceId) {
        prefs.edit().putInt(EMAIL_SUBJECT_LINE_OPTION + '_' + serviceId, option).commit();
    }

    public int getSubjectLineOption(long serviceId) {
        // Defaults to 1, unlike the body and from-address options, which default to 0.
        return prefs.getInt(EMAIL_SUBJECT_LINE_OPTION + '_' + serviceId, 1);
    }

    public void setEmailServiceName(String emailServiceName, long serviceId) {
        setString(EMAIL_SERVICE_NAME + '_' + serviceId, emailServiceName);
    }

    public String getEmailServiceName(long serviceId) {
        return prefs.getString(EMAIL_SERVICE_NAME + '_' + serviceId, null);
    }

    public void setTutorialShown(boolean isTutorialShown) {
        prefs.edit().putBoolean(TUTORIAL_SHOWN, isTutorialShown).commit();
    }

    public boolean isTutorialShown() {
        // False until setTutorialShown(true) has been committed.
        return prefs.getBoolean(TUTORIAL_SHOWN, false);
    }

    public void setImageSize(int size, long serviceId) {
        prefs.edit().putInt(IMAGE_SIZE + '_' + serviceId, size).commit();
    }

    public int getImageSize(long serviceId) {
        // Falls back to ImageResizer's ORIGINAL size when no size was stored for the id.
        return prefs.getInt(IMAGE_SIZE + '_' + serviceId, ImageResizer.ImageSize.ORIGINAL.getSize());
    }

    public int getImageCounter() {
        return prefs.getInt(IMAGE_COUNTER, 0);
    }

    /**
     * Reads the current count (0 if absent) and stores it plus one: a stored 4 becomes 5. The read
     * and the write are separate steps.
     */
    public void updateImageCounter() {
        int counter = getImageCounter();
        prefs.edit().putInt(IMAGE_COUNTER, ++counter).commit();
    }

    public void setActiveFragmentTag(String fragmentTag) {
        setString(ACTIVE_FRAGMENT_TAG, fragmentTag);
    }

    public String getActiveFragmentTag() {
        return prefs.getString(ACTIVE_FRAGMENT_TAG, null);
    }

    public void setActiveServiceId(long id) {
        prefs.edit().putLong(ACTIVE_SERVICE_ID, id).commit();
    }

    public long getActiveServiceId() {
        // Returns 0 when no active service was stored.
        return prefs.getLong(ACTIVE_SERVICE_ID, 0);
    }

    public void setCopyAssetsInProgress(boolean inProgress) {
        prefs.edit().putBoolean(COPYING_ASSETS, inProgress).commit();
    }

    public boolean isCopyAssetsInProgress() {
        // The flag is persisted, so once set to true it stays true across restarts until
        // setCopyAssetsInProgress(false) is called.
        return prefs.getBoolean(COPYING_ASSETS, false);
    }

    public void setCopiedAssets(int version) {
        prefs.edit().putInt(COPIED_ASSETS, version).commit();
    }

    public int getCopiedAssets() {
        // Returns -1 until setCopiedAssets has stored a version.
        return prefs.getInt(COPIED_ASSETS, -1);
    }

    public String getCustomHost() {
        return prefs.getString(CUSTOM_HOST, null);
    }

    public boolean setCustomHost(String customHost) {
        // Unlike most setters, this returns commit's result, which is true when the value was
        // written to storage; setCustomScheme does the same.
        return prefs.edit().putString(CUSTOM_HOST, customHost).commit();
    }

    public String getCustomScheme() {
        // Null when no custom scheme was stored.
        return prefs.getString(CUSTOM_SCHEME, null);
    }

    public boolean setCustomScheme(String customScheme) {
        return prefs.edit().putString(CUSTOM_SCHEME, customScheme).commit();
    }
}
