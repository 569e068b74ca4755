/*
 * Two display themes, each carrying a human-readable label that getName returns.
 */
package com.lorroza.android.note.ui.supplementary;

public enum ThemeEnum {

    LIGHT("Light"), DARK("Dark");

    String name;

    ThemeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
