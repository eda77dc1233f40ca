/*
 * Keeps a horizontal LinearLayout of tab views inside a scroll view and binds it to a ViewPager.
 * setCustomTabView must be called before setViewPager, because the tabs are inflated from those
 * ids. setViewPager then builds one tab per adapter page, wires taps to setCurrentItem and wires
 * page changes to markSelected, which recolours the tabs and scrolls the chosen one into view.
 */
package com.quasania.trip;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip over TripHome's ViewPager. Each tab is inflated from the custom tab view with the
 * page title and the icon that TripHome.SamplePagerAdapter gives for its position; the tab of the
 * page shown is marked with the selected indicator colour, and a tap on a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private final LinearLayout tabStrip;
	private ViewPager viewPager;
	private int tabViewLayoutId, tabViewTextViewId, tabViewImageViewId;
	private int selectedColor;
	private boolean distributeEvenly;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Filling the viewport lets evenly distributed tabs stretch across the full width when
		// they fit.
		setFillViewport(true);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabView(int layoutResId, int textViewId, int imageViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
		tabViewImageViewId = imageViewId;
	}

	public void setSelectedIndicatorColors(int... colors) {
		// Only the first colour is used, and at least one must be given.
		selectedColor = colors[0];
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		tabStrip.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// The pager must already have its adapter, since the adapter's count sets the number of
		// tabs.
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
			((TextView) tab.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
			if (adapter instanceof TripHome.SamplePagerAdapter)
				((ImageView) tab.findViewById(tabViewImageViewId)).setImageResource(((TripHome.SamplePagerAdapter) adapter).getDrawable(i));
			if (distributeEvenly)
				tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingTabLayout.this.viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tab);
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markSelected(position);
			}
		});
		markSelected(viewPager.getCurrentItem());
	}

	private void markSelected(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			View tab = tabStrip.getChildAt(i);
			tab.setSelected(i == position);
			// Colour 0 is transparent, so unselected tabs lose their highlight.
			tab.setBackgroundColor(i == position ? selectedColor : 0);
		}
		// Brings the selected tab's left edge to the start of the visible area, as far as the
		// scroll range allows.
		smoothScrollTo(tabStrip.getChildAt(position).getLeft(), 0);
	}
}
