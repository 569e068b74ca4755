/*
 * Flips the app theme between light and dark, persists it through the shared PreferenceAccessor,
 * and reports each change to NoteEventTracker.
 */
package com.lorroza.android.note.business;

import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.internal.InternalDepot;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.util.NoteEventTracker;

public class ThemeManager {

    private final PreferenceAccessor prefs;

    ThemeManager() {
        prefs = InternalDepot.get().getPreferencesAccessor();
    }

    public void toggleTheme() {
        // An unset or unreadable theme reads as LIGHT, so the first toggle on a fresh install
        // stores DARK.
        if (getSavedTheme() == ThemeEnum.LIGHT) {
            saveTheme(ThemeEnum.DARK);

        } else {
            saveTheme(ThemeEnum.LIGHT);
        }

        // Re-reads the stored value after saving, so the tracked flag is true exactly when DARK
        // was stored.
        NoteEventTracker.themeChange(getSavedTheme() == ThemeEnum.DARK);
    }

    public void saveTheme(ThemeEnum theme) {
        prefs.saveTheme(theme);
    }

    public ThemeEnum getSavedTheme() {
        return prefs.getSavedTheme();
    }
}
