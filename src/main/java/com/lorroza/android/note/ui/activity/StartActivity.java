/*
 * Entry screen that stores any text or image shared through the launching intent, opens the phone
 * or tablet main screen, and may then show the tutorial once. Shared text is added to the saved
 * note text on a new line. A share of either kind selects the note page and skips the tutorial.
 * The activity finishes itself on every path, either at once or from the delayed tutorial launch.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.lorroza.android.note.R;
import com.lorroza.android.note.db.PreferenceAccessor;

public class StartActivity extends Activity {

    private PreferenceAccessor prefs = PreferenceAccessor.getInstance();

    public static final String SHOW_TUTORIAL = "SHOW_TUTORIAL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean shouldSkipTutorial = false;

        String receivedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

        // Example: saved text "a" and received "b" give "a\nb"; with no saved text the result is
        // just "b".
        if (!TextUtils.isEmpty(receivedText)) {
            shouldSkipTutorial = true;

            String currentText = prefs.getTextForLabel();

            if (!TextUtils.isEmpty(currentText)) {
                currentText += "\n" + receivedText;
            } else {
                currentText = receivedText;
            }

            prefs.saveTextFromLabel(currentText);
            prefs.saveActiveFragment(MainActivity.POSITION_NOTE);
        }

        // An image share stores its Uri and picks the note page; text and image can both come in
        // one intent.
        if (imageUri != null) {
            shouldSkipTutorial = true;

            prefs.setCurrentImageUri(imageUri);
            prefs.saveActiveFragment(MainActivity.POSITION_NOTE);

        }

        final boolean isTutorialShown = prefs.isTutorialShown();

        // R.bool.isTablet is a resource flag, so the choice follows the device's resource
        // qualifiers.
        if (getResources().getBoolean(R.bool.isTablet)) {

            Intent intent = new Intent(this, TabletMainActivity.class);
            // SHOW_TUTORIAL is the inverse of the stored flag, which was read before it is changed
            // below.
            intent.putExtra(SHOW_TUTORIAL, !isTutorialShown);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        } else {

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(SHOW_TUTORIAL, !isTutorialShown);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        }

        if (!isTutorialShown && !shouldSkipTutorial) {

            // A Handler on this thread starts the tutorial 10 ms later, after the main screen has
            // been launched; the shown flag is saved only once the tutorial has actually started.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(StartActivity.this, TutorialActivity.class));
                    prefs.setTutorialShown(true);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }, 10);

        } else {
            finish();
        }
    }
}
