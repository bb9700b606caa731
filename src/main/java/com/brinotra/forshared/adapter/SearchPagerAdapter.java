/*
 * Serves tab fragments to a FragmentPagerAdapter from a list the caller passes in. getItem returns
 * the fragment at the tab's position, and getCount returns the list's size. The list is kept by
 * reference and is not copied.
 */
package com.brinotra.forshared.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Hands the search pager its tab fragments, in the caller's order.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> listFragment;

    public SearchPagerAdapter(FragmentManager fm, ArrayList<Fragment> listFragment) {
        super(fm);
        this.listFragment = listFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return listFragment.get(position);
    }

    @Override
    public int getCount() {
        return listFragment.size();
    }
}
