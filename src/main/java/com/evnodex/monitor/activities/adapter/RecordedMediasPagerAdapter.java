/*
 * Pages through recorded media, with one RecordedMediaFragment per item and titles of the form "n
 * of total". Fragments are recorded by position when getItem creates them and dropped when
 * destroyItem runs. getFragment therefore returns a page only while the pager keeps it, and null
 * otherwise.
 */
package com.evnodex.monitor.activities.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evnodex.monitor.ACApplication;
import com.evnodex.monitor.R;
import com.evnodex.monitor.fragments.RecordedMediaFragment;
import com.evnodex.monitor.fragments.RecordedMediaPagerFragment;
import com.evnodex.monitor.model.RecordedMedia;

import java.util.ArrayList;

public class RecordedMediasPagerAdapter extends FragmentStatePagerAdapter {

    private SparseArray<RecordedMediaFragment> mPageReferenceMap = new SparseArray<>();

    private ArrayList<RecordedMedia> mAllMedias;
    private RecordedMediaPagerFragment mPagerFragment;

    public RecordedMediasPagerAdapter(RecordedMediaPagerFragment pagerFragment, ArrayList<RecordedMedia> allMedias) {
        // Uses the pager fragment's child fragment manager, so the pages are nested inside that
        // fragment.
        super(pagerFragment.getChildFragmentManager());

        mPagerFragment = pagerFragment;
        mAllMedias = allMedias;
    }


    @Override
    public Fragment getItem(int position) {
        RecordedMediaFragment fragment = RecordedMediaFragment.newInstance(mAllMedias.get(position), position, mPagerFragment);
        // Records the new page so getFragment can reach it until it is destroyed.
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removal follows the base class teardown, so getFragment returns null for pages that are
        // no longer kept.
        mPageReferenceMap.remove(position);
    }

    public RecordedMediaFragment getFragment(int position) {
        return mPageReferenceMap.get(position);
    }

    @Override
    public int getCount() {
        return mAllMedias.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // For example, position 0 of 5 items gives "1", the localized R.string.of text, and then
        // "5".
        return (position + 1) + " " + ACApplication.self.getString(R.string.of) + " " + getCount() ;
    }
}
