/*
 * Keeps the pager's pages as two parallel lists, fragments and titles. addFragment fills both in
 * step, and the pager reads the page count, fragment and tab title by the same position, so the
 * two lists must stay the same length.
 */
package com.ralsadex.vshining.manager;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private List<String> titles;
    private ArrayList<Fragment> fragments;

    public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        // Tells the attached pager that the page count changed, so the new page appears.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
