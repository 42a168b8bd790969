/*
 * Supplies the eight pages of a camera setup wizard to a ViewPager and tracks which page is
 * active. The constructor wires the adapter and its page-change listener into the pager. getItem
 * builds each page fragment once and keeps it in pageFragments by position, so onPageSelected
 * later reaches the same instances. On a page change, the previously selected cached page is
 * deselected first. Then the new page, if it has been created and added, passes its title to the
 * parent setup fragment and is marked selected.
 */
package com.evnodex.monitor.activities.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.evnodex.monitor.fragments.ACPageFragment;
import com.evnodex.monitor.fragments.CameraSetupFragment;
import com.evnodex.monitor.fragments.CameraSetupPage1Fragment;
import com.evnodex.monitor.fragments.CameraSetupPage2Fragment;
import com.evnodex.monitor.fragments.CameraSetupPage3Fragment;
import com.evnodex.monitor.fragments.CameraSetupPage4WirelessNetworkFragment;
import com.evnodex.monitor.fragments.CameraSetupPage5Fragment;
import com.evnodex.monitor.fragments.CameraSetupPage6QRCodeFragment;
import com.evnodex.monitor.fragments.CameraSetupPage7Fragment;
import com.evnodex.monitor.fragments.CameraSetupPage8Fragment;

public class CameraSetupPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final CameraSetupFragment mCameraSetupFragment;
    private final Context mContext;
    private final ViewPager mViewPager;
    /**
     * Cache of created pages keyed by position, filled only by getItem; onPageSelected sees only
     * pages already created here.
     */
    private final SparseArray<ACPageFragment> pageFragments = new SparseArray<>();


    public CameraSetupPagerAdapter(CameraSetupFragment fragment, ViewPager pager) {
        // The setup fragment's child fragment manager owns the pages, so they are nested inside
        // that fragment rather than the activity.
        super(fragment.getChildFragmentManager());
        mContext = fragment.getActivity();
        mViewPager = pager;
        // Registers this object as both adapter and page-change listener, so constructing the
        // adapter is all the wiring the pager needs.
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
        mCameraSetupFragment = fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Each position is built at most once; later calls return the cached instance.
        if (pageFragments.get(position) == null) {
            ACPageFragment f = null;
            if (position == 0) {
                f = CameraSetupPage1Fragment.newInstance();
            } else if (position == 1) {
                f = CameraSetupPage2Fragment.newInstance();
            } else if (position == 2) {
                f = CameraSetupPage3Fragment.newInstance();
            } else if (position == 3) {
                f = CameraSetupPage4WirelessNetworkFragment.newInstance();
            } else if (position == 4) {
                f = CameraSetupPage5Fragment.newInstance();
            } else if (position == 5) {
                f = CameraSetupPage6QRCodeFragment.newInstance();
            }else if (position == 6) {
                f = CameraSetupPage7Fragment.newInstance();
            }else if (position == 7) {
                f = CameraSetupPage8Fragment.newInstance();
            }
            // A position outside 0 to 7 leaves f null, and that null is cached and returned.
            pageFragments.put(position, f);
        }
        return pageFragments.get(position);
    }

    @Override
    public int getCount() {
        // Fixed at eight, matching positions 0 to 7 handled in getItem.
        return 8;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {

        // Only the first cached page flagged isSelected is deselected, because the loop stops
        // there; at most one page is expected to hold the flag.
        for (int i = 0; i < pageFragments.size(); i++) {
            ACPageFragment f = pageFragments.get(pageFragments.keyAt(i));
            if (f.isSelected) {
                f.onDeselected();
                break;
            }
        }

        ACPageFragment f = pageFragments.get(position);
        // A page not yet created or not attached is skipped, so neither the title nor its
        // selection state changes.
        if (f != null && f.isAdded()) {
            mCameraSetupFragment.setTitle(f.getTitle());
            f.onSelected();
        }

    }

}
