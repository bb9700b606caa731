package com.brinotra.forshared.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.brinotra.forshared.fragment.ListFileFragment;

import java.util.ArrayList;

/**
 * Hands the file-list pager its sort-order tabs, the same instances in the caller's order.
 */
public class ListFilePageAdapter extends SearchPagerAdapter {

    public ListFilePageAdapter(FragmentManager fm, ArrayList<ListFileFragment> listFragment) {
        super(fm, new ArrayList<Fragment>(listFragment));
    }
}
