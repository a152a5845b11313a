/*
 * Supplies nine welcome pages, each a WelcomeFragment with its own layout and the shared
 * BottomListener. Built fragments are cached by position, so repeated getItem calls for a position
 * return the same instance. The behavior flag keeps only the current page resumed, and since
 * WelcomeFragment attaches its scroll listener in onResume, only the visible page reports reaching
 * the bottom. Layout names do not follow position order: position 4 uses fragment05, 5 uses
 * fragment06 and 6 uses fragment00_carga.
 */
package com.pelrelio.parent.register;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelrelio.ontab.R;

import java.util.HashMap;
import java.util.Map;

public class WelcomePagerAdapter extends FragmentStatePagerAdapter {


    private Map<Integer, WelcomeFragment> fragments;

    private BottomListener listener = null;


    public WelcomePagerAdapter(FragmentManager fm, BottomListener listener) {
        // Pages off screen stay below RESUMED, so their scroll listeners are detached.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        fragments = new HashMap<>();
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem; a position with no case gets a null fragment.
        return 9;
    }

    @Override
    public Fragment getItem(int position) {
        try {

            // A cached fragment already has its listener, so it is returned unchanged.
            if (fragments.containsKey(position)) {
                return fragments.get(position);
            }

            WelcomeFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = WelcomeFragment.newInstance(R.layout.welcome_fragment00, position);
                    fragment.setBottomListener(listener);
                    break;
                case 1:
                    fragment = WelcomeFragment.newInstance(R.layout.welcome_fragment01, position);
                    fragment.setBottomListener(listener);
                    break;
                case 2:
                    fragment = WelcomeFragment.newInstance(R.layout.welcome_fragment02, position);
                    fragment.setBottomListener(listener);
                    break;
                case 3:
                    fragment = WelcomeFragment.newInstance(R.layout.welcome_fragment03, position);
                    fragment.setBottomListener(listener);
                    break;
                case 4:
                    fragment = WelcomeFragment.newInstance(R.layout.welcome_fragment05, position);
                    fragment.setBottomListener(listener);
                    break;
                case 5:
                    fragment = WelcomeFragment.newInstance(R.layout.welcome_fragment06, position);
                    fragment.setBottomListener(listener);
                    break;
                case 6:
                    fragment = WelcomeFragment.newInstance(R.layout.welcome_fragment00_carga, position);
                    fragment.setBottomListener(listener);
                    break;
                case 7:
                    fragment = WelcomeFragment.newInstance(R.layout.welcome_fragment07, position);
                    fragment.setBottomListener(listener);
                    break;
                case 8:
                    fragment = WelcomeFragment.newInstance(R.layout.welcome_fragment08, position);
                    fragment.setBottomListener(listener);
                    break;
            }

            // Cached even when null, so an unmatched position keeps returning null.
            fragments.put(position, fragment);

            return fragment;
        } catch (Exception e) {
            // Any failure while building a page yields null.
            return null;
        }
    }
}
