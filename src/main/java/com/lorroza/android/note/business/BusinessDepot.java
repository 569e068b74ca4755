/*
 * Lazily builds one shared holder for the theme, shake and Squarespace-login helpers. The
 * synchronized get() makes concurrent first calls create it only once.
 */
package com.lorroza.android.note.business;

public class BusinessDepot {

    private static BusinessDepot instance;

    public final ThemeManager themeManager;

    public final ShakeManager shakeManager;
    
    public final SquarespaceAuthenticator squarespaceAuthenticator;



    private BusinessDepot() {
        themeManager = new ThemeManager();
        // This must come after themeManager is assigned, because it receives that instance.
        shakeManager = new ShakeManager(themeManager);
        squarespaceAuthenticator = new SquarespaceAuthenticator();
    }


    public static synchronized BusinessDepot get() {
        if (instance == null) {
            instance = new BusinessDepot();
        }
        return instance;
    }

}
