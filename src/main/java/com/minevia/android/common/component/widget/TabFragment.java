/*
 * Base fragment that shows pages in a ViewPager under a row of tab views with a sliding cursor.
 * Subclasses call addFragmentPage and removeFragmentPage once onActivityCreated has set up the
 * adapter. Each call keeps the tab list, fragment list, page count and tab ids in step and resizes
 * the cursor. Page-change callbacks slide the cursor by scroll offset, report tab switches through
 * tabViewChanged and report scroll progress through onPageScrolling. Tapping a tab selects the
 * page whose index equals that tab's id.
 */
package com.minevia.android.common.component.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class TabFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private LinearLayout mTabContainer;
    private ViewPager mViewPager;
    private View mCursor;
    /**
     * Tab views and fragments share indexes: entry i of each list belongs to page i.
     */
    protected List<View> mTabViews = new ArrayList<View>();
    protected List<Fragment> mFragments = new ArrayList<Fragment>();
    private TabPagerAdapter mAdapter;
    private View tabLayout;
    /**
     * Number of pages, used to size the cursor; when it is zero, the page callbacks do nothing.
     */
    private int pagers = 0;
    /**
     * Page and fraction last reported by onPageScrolled, used to place the cursor.
     */
    private int currentPosition;
    private float currentPositionOffset;
    private int tabWidth;
    /**
     * Tab last passed to tabViewChanged as the current one.
     */
    private int lastPosition;

    /**
     * Called on each scroll step, and with offset 0 when a page is selected.
     */
    public abstract void onPageScrolling(int position, float rate);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getView();
        if (view == null) {
            view = inflater.inflate(R.layout.public_flow_tab_frame, container, false);
        }
        mViewPager = (ViewPager) view.findViewById(R.id.tab_viewpager);
        mCursor = view.findViewById(R.id.tab_cursor);
        mTabContainer = (LinearLayout) view.findViewById(R.id.tab_container);
        tabLayout = view.findViewById(R.id.tab_layout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new TabPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(2);
    }

    public void setOffscreenPageLimit(int limit) {
        mViewPager.setOffscreenPageLimit(limit);
    }

    public void hideUnderLine() {
        // Needs the fragment's view to exist, so call it only after onCreateView.
        getView().findViewById(R.id.shadow_line).setVisibility(View.GONE);
    }

    /**
     * The tab must be in mTabViews before initCursor, which reads tab 0. mAdapter must already
     * exist, so call this after onActivityCreated.
     */
    protected void addFragmentPage(Fragment fragment, View FragmentTabSampleView) {
        FragmentTabSampleView.setId(pagers);
        pagers++;
        addTab(FragmentTabSampleView);
        initCursor();
        mFragments.add(fragment);
        FragmentTabSampleView.setOnClickListener(this);
        updateTabId();
        mAdapter.notifyDataSetChanged();
    }

    protected void removeFragmentPage(int position) {
        // Positions out of range are ignored.
        if (mTabViews.size() <= position || position < 0) {
            return;
        }
        mTabContainer.removeViewAt(position);
        mTabViews.remove(position);
        mFragments.remove(position);
        pagers--;
        // With no pages left, initCursor returns early and no tab callback runs.
        initCursor();
        // initCursor marks the first tab as current, so the previous tab index is reset to match.
        lastPosition = 0;
        updateTabId();
        mAdapter.notifyDataSetChanged();
    }

    // tab view ids double as page indexes for onClick
    private void updateTabId() {
        for (int i = 0; i < mTabViews.size(); i++) {
            mTabViews.get(i).setId(i);
        }
    }

    /**
     * The cursor width is the screen width split evenly; for example, 1080 px over 3 pages gives
     * 360 px. Tab 0 is then reported as current to the subclass.
     */
    private void initCursor() {
        if (pagers == 0) {
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = mCursor.getLayoutParams();
        tabWidth = params.width = dm.widthPixels / pagers;
        mCursor.requestLayout();
        tabViewChanged(0, 0);
    }

    /**
     * Both indexes must be within mTabViews.
     */
    private void tabViewChanged(int lastPosition, int currentPosition) {
        tabViewChanged(mTabViews.get(lastPosition), mTabViews.get(currentPosition));
    }

    /**
     * Lets subclasses restyle the old and new current tab; both may be the same view.
     */
    protected abstract void tabViewChanged(View lastTab, View currentTab);

    private void addTab(View view) {
        // Zero width with weight 1 gives every tab an equal share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        mTabContainer.addView(view, params);
        mTabViews.add(view);
    }

    public void setCursorColor(int color) {
        mCursor.setBackgroundColor(color);
    }

    public void setCursorImageResource(int resid) {
        mCursor.setBackgroundResource(resid);
    }

    @Override
    public void onPageScrolled(int position, float rate, int detail) {
        if (pagers == 0) {
            return;
        }
        currentPosition = position;
        currentPositionOffset = rate;
        cursorDraw();
        onPageScrolling(position, rate);
    }

    @Override
    public void onPageSelected(int position) {
        if (pagers == 0) {
            return;
        }
        // Uses the old lastPosition before updating it, so the subclass sees which tab lost focus.
        tabViewChanged(lastPosition, position);
        currentPosition = position;
        lastPosition = currentPosition;
        currentPositionOffset = 0f;
        onPageScrolling(currentPosition, currentPositionOffset);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pagers == 0) {
            return;
        }
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // onPageScrolled may have moved currentPosition without a selection; once scrolling
            // stops, that page is reported as current.
            if (lastPosition != currentPosition) {
                tabViewChanged(lastPosition, currentPosition);
                lastPosition = currentPosition;
            }
        }
    }

    private void cursorDraw() {
        if (pagers == 0) {
            return;
        }
        // The cursor's left edge follows the scroll; for example, tab 1 at x 360 with offset 0.5
        // and tab width 360 gives 540, halfway to tab 2.
        int left = (int) (mTabContainer.getChildAt(currentPosition).getLeft() + currentPositionOffset * tabWidth);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCursor.getLayoutParams();
        params.leftMargin = left;
        mCursor.requestLayout();
    }

    @Override
    public void onClick(View v) {
        // Smooth-scrolls to the page of the tapped tab.
        mViewPager.setCurrentItem(v.getId(), true);
    }

    public void setBackgroundColor(int color) {
        tabLayout.setBackgroundColor(color);
    }

    public void setBackgroundResource(int resId) {
        tabLayout.setBackgroundResource(resId);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The identity hash ties each id to the fragment instance instead of its slot, so
            // FragmentPagerAdapter still finds the right fragment after pages shift on removal.
            return System.identityHashCode(mFragments.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // On notifyDataSetChanged, known fragments move to their new index and removed ones
            // are dropped through POSITION_NONE.
            int index = mFragments.indexOf(object);
            return index >= 0 ? index : POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Counted from the tab list, which holds the same number of entries as mFragments once
            // each add or remove finishes.
            return mTabViews.size();
        }
    }
}
