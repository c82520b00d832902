/*
 * Keeps a row of TabItem views in step with a ViewPager whose pages match the tabs in insertion
 * order. A tab click calls setTabAtPosition; the pager then calls onPageSelected, which marks the
 * matching tab active and passes the position to the listener, and the idle scroll state reports
 * the page that was settled on. mSmoothScroll carries the scroll mode from setTabAtPosition into
 * onPageSelected, which resets it to true for later swipes.
 */
package com.anchorer.lib.view;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部/顶部标签栏：标签与 ViewPager 的页面一一对应（按添加顺序），点击标签切换页面，滑动页面切换标签
 */
public class TabContainer implements ViewPager.OnPageChangeListener
{
	public interface TabListener
	{
		/**
		 * 选中页面改变
		 */
		void onTabChanged(int position, boolean smoothScroll);

		/**
		 * 页面滑动停止
		 */
		void onTabScrolledFixed(int position);
	}

	private ViewPager mViewPager;
	private TabListener mListener;
	private List<TabItem> mTabs = new ArrayList<>();
	private boolean mSmoothScroll = true;

	/**
	 * @param offscreenPageLimit 预加载的页面数，页面数减一时所有页面都保留
	 * @param listener 可以为 null
	 */
	public TabContainer(ViewPager viewPager, int offscreenPageLimit, FragmentPagerAdapter adapter, TabListener listener)
	{
		mViewPager = viewPager;
		mListener = listener;
		viewPager.setOffscreenPageLimit(offscreenPageLimit);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
	}

	public TabContainer addTabViews(TabItem tab)
	{
		// The tab's page index is its position in insertion order, captured for the click handler,
		// so tabs must be added in the adapter's page order.
		final int position = mTabs.size();
		mTabs.add(tab);
		// A new tab's look matches the pager's current item at the moment it is added.
		tab.setActive(position == mViewPager.getCurrentItem());
		// Tab clicks switch pages without smooth scrolling.
		tab.layout.setOnClickListener(v -> setTabAtPosition(position, false));
		return this;
	}

	public void setTabAtPosition(int position, boolean smoothScroll)
	{
		// Must be set before setCurrentItem, because that call can trigger onPageSelected, which
		// reads the flag.
		mSmoothScroll = smoothScroll || position == mViewPager.getCurrentItem();
		updateTabs(position);
		mViewPager.setCurrentItem(position, smoothScroll);
	}

	private void updateTabs(int position)
	{
		for (int i = 0; i < mTabs.size(); i++)
		{
			mTabs.get(i).setActive(i == position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		updateTabs(position);
		if (mListener != null)
		{
			mListener.onTabChanged(position, mSmoothScroll);
		}
		// 手指滑动切换的页面都是平滑滚动
		mSmoothScroll = true;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// Reports the settled page whenever scrolling comes to rest, after swipes and after
		// programmatic switches alike.
		if (state == ViewPager.SCROLL_STATE_IDLE && mListener != null)
		{
			mListener.onTabScrolledFixed(mViewPager.getCurrentItem());
		}
	}
}
