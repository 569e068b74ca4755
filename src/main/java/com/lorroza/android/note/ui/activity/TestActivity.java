/*
 * An activity with no behaviour of its own beyond Activity.
 */
package com.lorroza.android.note.ui.activity;

import android.app.Activity;

public class TestActivity extends Activity {
}
