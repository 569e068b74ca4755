/*
 * Supplies the first tutorial page by inflating its layout unattached, leaving the ViewPager in
 * TutorialFragment to add it at position 0.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorroza.android.note.R;

public class TutorialStepOneFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tutorial_step_one, container, false);
    }
}
