/*
 * Ties one action-bar tab to one comics fragment, identified by a tag in the activity's fragment
 * manager. The constructor picks up an existing fragment with that tag and detaches it. Selecting
 * the tab attaches it again, or creates it on first use and adds it to the comics_list container.
 * Unselecting detaches it. Each callback begins and commits its own transaction instead of using
 * the one passed in.
 */
package com.cytetec.ragecomics;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class TabListener<T extends RageComicsFragment> implements ActionBar.TabListener {
	protected SherlockFragmentActivity mActivity;
	protected String mTag;
	protected Class<T> mFragmentClass;
	protected T mFragment;
	protected RageComicsFragment.RageComicsFragmentListener mListener;
	protected String mSource;
	
	public TabListener(SherlockFragmentActivity activity, String tag, Class<T> fragmentClass, String source, RageComicsFragment.RageComicsFragmentListener listener) {

		mActivity = activity;
		mTag = tag;
		mFragmentClass = fragmentClass;
		mSource = source;
		mListener = listener;
		
		FragmentManager fm = mActivity.getSupportFragmentManager();
		T fragment = (T) fm.findFragmentByTag(mTag);
		if (fragment != null) {
			mFragment = fragment;
			if (mListener != null)
				mFragment.setListener(mListener);
			// Detached so that a restored fragment stays hidden until its tab is selected.
			if (!fragment.isDetached()) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		ft = fm.beginTransaction();
		if (mFragment == null) {
			mFragment = (T) RageComicsFragment.instantiate(mActivity, mFragmentClass.getName());
			// A non-null source requires the fragment class to be RageComicsRemoteFragment, since
			// the fragment is cast to set the URL.
			if (mSource != null)
				((RageComicsRemoteFragment) mFragment).setSourceUrl(mSource);
			if (mListener != null)
				mFragment.setListener(mListener);
			// This tag is what the constructor looks up when the activity is recreated.
			ft.add(R.id.comics_list, mFragment, mTag);
		}
		else {
			ft.attach(mFragment);
		}
		ft.commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment != null) {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			ft = fm.beginTransaction();
			ft.detach(mFragment);
			ft.commit();
		}
	}
}
