package com.lorroza.android.note.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;

/**
 * Theme, keyboard, icon and dialog helpers shared by the screens.
 */
public class VisualUtils {

    /**
     * Intent extra a screen restarted for a theme change carries; dialogs and fragments read it to
     * skip their animations and keep their state.
     */
    private static final String THEME_CHANGED = "THEME_CHANGED";

    /**
     * Must run before setContentView.
     */
    public static void setSelectedTheme(Activity activity, ThemeManager themeManager) {
        activity.setTheme(themeManager.getSavedTheme() == ThemeEnum.DARK ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
    }

    /**
     * Starts the activity again with its own intent plus THEME_CHANGED, so the new instance takes
     * the saved theme. An activity in the background (not active) is recreated in place instead,
     * so it shows the new theme when the user comes back to it.
     */
    public static void restartActivity(Activity activity, boolean isActive) {
        Intent intent = activity.getIntent();
        intent.putExtra(THEME_CHANGED, true);
        if (!isActive) {
            activity.recreate();
            return;
        }
        activity.finish();
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The services page stays in place under the note page (DepthPageTransformer), so no edge
     * glow is drawn over it.
     */
    public static void fixViewPager(ViewPager pager) {
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * A null view hides the keyboard of the activity's focused view, if any.
     */
    public static void hideKeyboard(View view, Context context) {
        if (context == null) {
            return;
        }
        if (view == null && context instanceof Activity) {
            view = ((Activity) context).getCurrentFocus();
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardDelayed(final View view, final Context context, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(view, context);
            }
        }, delayMillis);
    }

    public static void requestKeyboard(EditText editText, Activity activity) {
        if (editText == null || activity == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the done icon in edit mode and the edit icon otherwise. Both icons serve the light and
     * the dark theme.
     */
    public static void setEditIcon(ThemeManager themeManager, ImageView icon, boolean editMode) {
        icon.setImageResource(editMode ? R.drawable.ic_done : R.drawable.ic_edit);
    }

    /**
     * The dialog takes the screen width less a 24 dp margin each side, at most 400 dp.
     */
    public static void applyWidthToDialog(Dialog dialog, Activity activity) {
        if (dialog == null || dialog.getWindow() == null || activity == null) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = Math.min(metrics.widthPixels - Math.round(48 * metrics.density), Math.round(400 * metrics.density));
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
