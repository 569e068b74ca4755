/*
 * Shows a three-page tutorial in a ViewPager with a page indicator and a close button. The three
 * step fragments are created in onCreate only when there is no saved state, and TutorialAdapter
 * returns those same instances for positions 0 to 2. onViewCreated attaches the adapter through
 * the child fragment manager, links the indicator to the pager and hides the soft keyboard. The
 * close button calls the Callbacks listener, which must be set through setListener first.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorroza.android.note.R;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.ViewPagerIndicator;

public class TutorialFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "TutorialFragment";

    private ViewPager pager;
    private ViewPagerIndicator viewPagerIndicator;
    private View close;
    private boolean doAnimate = true;
    private TutorialStepOneFragment tutorialStepOneFragment;
    private TutorialStepTwoFragment tutorialStepTwoFragment;
    private TutorialStepThreeFragment tutorialStepThreeFragment;
    private TutorialFragment.Callbacks listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore the step fields stay null; FragmentPagerAdapter reuses pages restored into
        // the child fragment manager and calls getItem only for a page it cannot find there.
        if (savedInstanceState != null) {
            doAnimate = true;

        } else {
            tutorialStepOneFragment = new TutorialStepOneFragment();
            tutorialStepTwoFragment = new TutorialStepTwoFragment();
            tutorialStepThreeFragment = new TutorialStepThreeFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tutorial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pager = (ViewPager) view.findViewById(R.id.tutorial_pager);
        viewPagerIndicator = (ViewPagerIndicator) view.findViewById(R.id.viewpager_indicator);
        close = view.findViewById(R.id.close);

        // The child fragment manager nests the step pages inside this fragment, so they are saved
        // and restored along with it.
        pager.setAdapter(new TutorialAdapter(getChildFragmentManager()));
        // With three pages, a limit of 2 on each side keeps every page alive from any position, so
        // swiping never destroys a step view.
        pager.setOffscreenPageLimit(2);
        viewPagerIndicator.setViewPager(pager);
        // Called after setViewPager so the indicator refreshes against the adapter just attached.
        viewPagerIndicator.notifyDataSetChanged();
        close.setOnClickListener(this);

        VisualUtils.hideKeyboard(view, getActivity());
    }

    @Override
    public void onClick(final View v) {
        if (v == close) {
            listener.onBackPressed();
        }
    }


    public void setListener(TutorialFragment.Callbacks listener) {
        this.listener = listener;
    }

    private class TutorialAdapter extends FragmentPagerAdapter {
        public TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Maps positions 0, 1 and 2 to the step fragments made in onCreate; any other position
         * throws, and getCount of 3 keeps the pager from asking for one.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            switch(i){
            case 0:
                fragment = tutorialStepOneFragment;
                break;
            case 1:
                fragment = tutorialStepTwoFragment;
                break;
            case 2:
                fragment = tutorialStepThreeFragment;
                break;
            default:
                throw new RuntimeException("Unknown position!");
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of cases handled in getItem.
            return 3;
        }
    }

    public static interface Callbacks {
        public void onBackPressed();
    }
}
