/*
 * Shows local themes and, only when MarketUtils.IS_3DOBJECT_ON is set, local objects as pages of a
 * ViewPager kept in step with action bar tabs. Selecting a tab moves the pager, and swiping the
 * pager selects the matching tab. The two fragments live in fields that the pager adapter fills
 * lazily, and they are saved and restored through the FragmentManager so the fields point at the
 * restored instances after recreation. On every resume the theme fragment, once created, refreshes
 * its themes.
 */
package com.welrerio.homeani.market;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.R;
import com.welrerio.market.BasicActivity;
import com.welrerio.market.utils.MarketUtils;

public class LocalTabActivity extends BasicActivity implements ActionBar.TabListener{
	private final String TAG = "MarketHomeActivity";

	/**
	 * Page count when the object tab is enabled; otherwise getCount returns 1.
	 */
	static final int NUM_ITEMS = 2;
	static final String TAG_THEME = "TAG_THEME";
	static final String TAG_OBJECT = "TAG_OBJECT";

	/**
	 * These indices serve as both tab positions and pager pages, so they must match the order the
	 * tabs are added.
	 */
	static final int THEME_INDEX = 0;
	static final int OBJ_INDEX = 1;

	private ActionBar.Tab tabTheme = null;
	private ActionBar.Tab tabObj = null;
	private LocalThemeFragment themeFragment = null;
	private LocalObjectFragment objecttFragment = null;
	private MyAdapter mAdapter;
	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HLog.d(TAG, "onCreate(savedInstanceState)");

		setContentView(R.layout.local_tab_activity);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		tabTheme = getActionBar().newTab();
		tabTheme.setText(R.string.top_navigation_theme);
		tabTheme.setTabListener(this);
		// Adding the first tab selects it, which calls onTabSelected while mPager is still null.
		getActionBar().addTab(tabTheme, THEME_INDEX);
		
		if(MarketUtils.IS_3DOBJECT_ON){
			tabObj = getActionBar().newTab();
			tabObj.setText(R.string.top_navigation_object);
			tabObj.setTabListener(this);
			getActionBar().addTab(tabObj, OBJ_INDEX);
		}
		// mPager is still null here, so onTabSelected skips the pager; the pager is set to the
		// theme page directly below.
		getActionBar().setSelectedNavigationItem(THEME_INDEX);
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(THEME_INDEX);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// selectTab calls back into onTabSelected, which asks the pager for the page it
				// already shows.
				if(position == THEME_INDEX){
					getActionBar().selectTab(tabTheme);
				}else if(MarketUtils.IS_3DOBJECT_ON){
					getActionBar().selectTab(tabObj);
				}
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
								
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		HLog.d(TAG, "onSaveInstanceState(outState)");
		// Stores a reference to the fragment so getFragment can return the instance the
		// FragmentManager restores after recreation.
		getSupportFragmentManager().putFragment(outState, TAG_THEME, themeFragment);

		if (MarketUtils.IS_3DOBJECT_ON) {
			getSupportFragmentManager().putFragment(outState, TAG_OBJECT, objecttFragment);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		HLog.d(TAG, "onRestoreInstanceState(outState)");
		// Fields are null on a recreated activity, so they are taken from the saved state unless
		// already set.
		if (themeFragment == null){
			themeFragment = (LocalThemeFragment) getSupportFragmentManager().getFragment(
					savedInstanceState, TAG_THEME);
		}

		if (MarketUtils.IS_3DOBJECT_ON && objecttFragment == null) {
			objecttFragment = (LocalObjectFragment) getSupportFragmentManager().getFragment(savedInstanceState, TAG_OBJECT);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// themeFragment stays null until the adapter has created the theme page.
		if(themeFragment != null){
			themeFragment.tryRefreshingThemes();
		}
	}

	/**
	 * FragmentPagerAdapter calls getItem only when no fragment for a position exists in the
	 * FragmentManager, so reusing the fields keeps one instance per page.
	 */
	class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return MarketUtils.IS_3DOBJECT_ON ? NUM_ITEMS : 1;
		}

		@Override
		public Fragment getItem(int position) {
			GridFragment f = null;
			// Any position other than the theme index yields the object fragment.
			if (position == THEME_INDEX) {
				if (themeFragment == null) {
					themeFragment = new LocalThemeFragment();
				}
				f = themeFragment;
			} else {
				if (objecttFragment == null) {
					objecttFragment = new LocalObjectFragment();
				}
				f = objecttFragment;
			}
			return f;
		}
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if(mPager != null){
			// Passing false jumps to the page without a smooth scroll animation.
			mPager.setCurrentItem(tab.getPosition(), false);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// The Up/Home button closes this activity instead of navigating to a parent.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

}
